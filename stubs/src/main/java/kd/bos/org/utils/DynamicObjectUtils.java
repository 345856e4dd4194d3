/*
 * Stand-in: copies the values of one object onto another: every property of the source that the
 * target's type also has, except the ignored names. Entry rows are copied as new rows (without
 * their ids).
 */
package kd.bos.org.utils;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class DynamicObjectUtils {

    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreKeys) {
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (ignoreKeys.contains(name) || !target.containsProperty(name)) {
                continue;
            }
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                rows.clear();
                for (DynamicObject row : source.getDynamicObjectCollection(name)) {
                    DynamicObject copy = rows.addNew();
                    copy(row, copy, Set.of("id"));
                }
            } else {
                target.set(name, source.get(name));
            }
        }
    }
}
