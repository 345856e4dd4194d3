/*
 * Stand-in: base of all properties built from the JSON schema: name, column alias, position and
 * caption; its value is read from a DynamicObject of a type that declares it.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public abstract class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String alias;
    private int ordinal;
    private DynamicObjectType parent;

    protected DynamicProperty(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public boolean isDbIgnore() {
        return false;
    }

    @Override
    public LocaleString getDisplayName() {
        return null;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    void attach(DynamicObjectType parent, int ordinal) {
        this.parent = parent;
        this.ordinal = ordinal;
    }

    @Override
    public Object getValue(Object dataEntity) {
        if (!(dataEntity instanceof DynamicObject)
            || ((DynamicObject) dataEntity).getDataEntityType().getProperties().get(name) != this) {
            throw new ORMArgInvalidException("property " + name + " does not belong to the object's type");
        }
        return ((DynamicObject) dataEntity).get(name);
    }

    /** Value a new object holds before anything is set. */
    public abstract Object defaultValue();

    /** The value as this property keeps it on an object. */
    public abstract Object convert(Object value);
}
