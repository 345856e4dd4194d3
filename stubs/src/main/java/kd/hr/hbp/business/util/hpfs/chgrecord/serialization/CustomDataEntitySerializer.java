/*
 * Stand-in for the change-record serializer: writes an object as a JSON object of
 * property -> value, the same format CustomDynamicObjectJsonSerializer reads back. References
 * are written as their ids, multi-select references as id lists, entries as lists of such
 * objects, multilingual text as language -> text, dates as "yyyy-MM-dd HH:mm:ss". Properties the
 * object does not hold (null) and the "<reference>_id" companions are left out; the binder
 * given (by default one that writes every property) decides for the rest.
 */
package kd.hr.hbp.business.util.hpfs.chgrecord.serialization;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;

public class CustomDataEntitySerializer {

    private static final ICustomDataEntityBinder DEFAULT_BINDER = new ICustomDataEntityBinder() {
    };

    public static String serializerToString(DynamicObject dataEntity) {
        return JSON.toJSONString(toMap(dataEntity, DEFAULT_BINDER, new CustomDataEntityOption()));
    }

    public static String serializerToString(DynamicObject dataEntity, ICustomDataEntityBinder binder) {
        return JSON.toJSONString(toMap(dataEntity, binder, new CustomDataEntityOption()));
    }

    private static Map<String, Object> toMap(DynamicObject object, ICustomDataEntityBinder binder, CustomDataEntityOption option) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            if ((property instanceof PKFieldProp && ((PKFieldProp) property).isRefId())
                    || !binder.isSerializeProperty(property, option)) {
                continue;
            }
            Object value = object.get(property.getName());
            if (value == null) {
                continue;
            }
            if (property instanceof MulBasedataProp) {
                List<Object> ids = new ArrayList<>();
                ((DynamicObjectCollection) value).forEach(row -> ids.add(row.getLong("fbasedataid_id")));
                value = ids;
            } else if (value instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                ((DynamicObjectCollection) value).forEach(row -> rows.add(toMap(row, binder, option)));
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof LocaleString) {
                value = new LinkedHashMap<>((LocaleString) value);
            } else if (value instanceof Date) {
                value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            }
            map.put(property.getName(), value);
        }
        return map;
    }
}
