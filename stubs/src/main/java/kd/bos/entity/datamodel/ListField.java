/*
 * Stand-in: a list column definition for one field.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ListField {

    private final String fieldKey;
    private IDataEntityProperty srcFieldProp;
    private IDataEntityProperty fieldProp;

    public ListField(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setSrcFieldProp(IDataEntityProperty srcFieldProp) {
        this.srcFieldProp = srcFieldProp;
    }

    public void setFieldProp(IDataEntityProperty fieldProp) {
        this.fieldProp = fieldProp;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp != null ? fieldProp : srcFieldProp;
    }
}
