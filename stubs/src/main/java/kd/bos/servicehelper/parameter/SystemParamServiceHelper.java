/*
 * Stand-in: custom system parameters, read from the store's bos_customparam rows
 * (paramkey -> paramvalue). Answers the requested keys that are stored; a key without a row is
 * left out of the map.
 */
package kd.bos.servicehelper.parameter;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.CustomParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.DataQuery;

public class SystemParamServiceHelper {

    public static Map<String, String> loadCustomParameterFromCache(CustomParam customParam) {
        Map<String, String> values = new LinkedHashMap<>();
        if (customParam.getSearchKeySet().isEmpty()) {
            return values;
        }
        for (DynamicObject row : DataQuery.flatRows("bos_customparam", "paramkey,paramvalue",
            new QFilter[] {new QFilter("paramkey", "in", customParam.getSearchKeySet())}, null, 0, 0)) {
            values.put(row.getString("paramkey"), row.getString("paramvalue"));
        }
        return values;
    }
}
