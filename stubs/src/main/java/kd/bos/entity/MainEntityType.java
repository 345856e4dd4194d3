/*
 * Stand-in: the type of a top-level entity, built from its JSON schema file.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private final Map<String, Object> options = new LinkedHashMap<>();

    public MainEntityType(String name, String alias) {
        super(name, alias);
    }

    /** The schema file's entity-level "$" entries (without the "$"), e.g. "name", "alias". */
    public Map<String, Object> getOptions() {
        return options;
    }

    /** The app prefix of the entity number, e.g. "hrpi". */
    public String getDBRouteKey() {
        int underscore = getName().indexOf('_');
        return underscore > 0 ? getName().substring(0, underscore) : getName();
    }

    /** Every field by name, entry fields included. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                ((DynamicCollectionProperty) property).getItemType().getProperties()
                    .forEach(item -> fields.putIfAbsent(item.getName(), item));
            } else {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }
}
