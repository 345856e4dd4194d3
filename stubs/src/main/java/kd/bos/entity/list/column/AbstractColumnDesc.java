/*
 * Stand-in: renders one field of a row for a list.
 */
package kd.bos.entity.list.column;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListField;

public abstract class AbstractColumnDesc {

    protected final ListField listField;
    protected int formatType;

    protected AbstractColumnDesc(ListField listField) {
        this.listField = listField;
    }

    public void setFormaType(int formatType) {
        this.formatType = formatType;
    }

    public abstract Object getValue(DynamicObject row);
}
