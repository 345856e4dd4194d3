/*
 * Stand-in: a time-of-day field (seconds of the day); its display value is "HH:mm:ss".
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.column.AbstractColumnDesc;

public class TimeProp extends DynamicSimpleProperty implements IFieldHandle {

    public TimeProp(String name, String alias) {
        super(name, alias, "int");
    }

    public Object getBasePropDisplayValue(DynamicObject dataEntity) {
        int seconds = dataEntity.getInt(getName());
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    @Override
    public AbstractColumnDesc getListColumnDesc(ListField listField) {
        return null;
    }
}
