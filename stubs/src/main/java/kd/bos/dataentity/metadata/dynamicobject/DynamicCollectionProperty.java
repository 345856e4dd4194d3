/*
 * Stand-in: a property holding rows of an item type (entries and multi-select references).
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;

public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {

    private final DynamicObjectType itemType;

    public DynamicCollectionProperty(String name, String alias, DynamicObjectType itemType) {
        super(name, alias);
        this.itemType = itemType;
    }

    @Override
    public DynamicObjectType getItemType() {
        return itemType;
    }

    @Override
    public Object getValueFast(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(getName());
    }

    public DynamicObjectCollection newCollection(DynamicObject parent) {
        return new DynamicObjectCollection(itemType, parent);
    }

    @Override
    public Object defaultValue() {
        return null;
    }

    @Override
    public Object convert(Object value) {
        return value;
    }
}
