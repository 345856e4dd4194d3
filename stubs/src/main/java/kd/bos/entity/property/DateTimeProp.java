/*
 * Stand-in: a date or date-time field; it renders through a date-time list column.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.DateTimeColumnDesc;

public class DateTimeProp extends DynamicSimpleProperty implements IFieldHandle {

    public DateTimeProp(String name, String alias, String dataType) {
        super(name, alias, dataType);
    }

    @Override
    public AbstractColumnDesc getListColumnDesc(ListField listField) {
        return new DateTimeColumnDesc(listField, "date".equals(getDataType()) ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss");
    }
}
