/*
 * Stand-in for the HR base layer's DynamicObject helper: copies values between objects by
 * property name (across entity types too), and turns an object into a name -> value map.
 */
package kd.hr.hbp.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class HRDynamicObjectUtils {

    public static void copy(DynamicObject src, DynamicObject dest) {
        copy(src, dest, Collections.emptySet());
    }

    /**
     * Sets on dest every property of src that dest's type also has, the id included, except
     * the ignored names. References are copied as they are; entry collections are not copied.
     */
    public static void copy(DynamicObject src, DynamicObject dest, Set<String> ignoreFields) {
        for (IDataEntityProperty property : src.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (property instanceof ICollectionProperty || ignoreFields.contains(name)
                    || !dest.containsProperty(name)) {
                continue;
            }
            dest.set(name, src.get(name));
        }
    }

    /**
     * Property name -> value; a referenced object becomes its id and an entry collection a list
     * of such maps.
     */
    public static Map<String, Object> convertDynamicObjectToMap(DynamicObject dy) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty property : dy.getDataEntityType().getProperties()) {
            Object value = dy.get(property.getName());
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof DynamicObjectCollection) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(convertDynamicObjectToMap(row));
                }
                value = rows;
            }
            map.put(property.getName(), value);
        }
        return map;
    }
}
