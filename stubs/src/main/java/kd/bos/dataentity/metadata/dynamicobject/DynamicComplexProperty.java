/*
 * Stand-in: a reference property; on an object it holds the referenced object, and in the store
 * the referenced row's id.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.entity.EntityMetadataCache;

public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {

    private final String refEntity;

    public DynamicComplexProperty(String name, String alias, String refEntity) {
        super(name, alias);
        this.refEntity = refEntity;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getComplexType() {
        return EntityMetadataCache.getDataEntityType(refEntity);
    }

    @Override
    public Object defaultValue() {
        return null;
    }

    /** A referenced object, or a raw id that becomes a reference to that row. */
    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        Object id = DynamicSimpleProperty.convert("long", value);
        if (id == null || (Long) id == 0L) {
            return null;
        }
        return DynamicObject.reference(getComplexType(), (Long) id);
    }
}
