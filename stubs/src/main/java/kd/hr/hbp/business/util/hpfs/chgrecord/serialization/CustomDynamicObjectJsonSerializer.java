/*
 * Stand-in for the change-record JSON reader: rebuilds an object of the given entity from the
 * JSON a change-record entry stores (the format CustomDataEntitySerializer writes: property ->
 * value, references as ids, dates as text). Names the entity does not have are left out;
 * references are read from the store when their values are asked. Blank JSON gives null.
 */
package kd.hr.hbp.business.util.hpfs.chgrecord.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.RowMapper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class CustomDynamicObjectJsonSerializer {

    /** The change record the JSON belongs to is not needed to read it. */
    public static DynamicObject parseDynamicObjectJson(DynamicObject chgRecord, String json, String entityNumber) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, Object> plain = new LinkedHashMap<>();
        JSON.parseObject(json).forEach((name, value) -> {
            if (type.getProperty(name) != null) {
                plain.put(name, value);
            }
        });
        DynamicObject object = RowMapper.toObject(type, RowMapper.fromPlain(type, plain), null);
        object.getDataEntityState().setFromDatabase(false);
        return object;
    }
}
