/*
 * Stand-in: a field that builds the list column that renders it.
 */
package kd.bos.entity.property;

import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.column.AbstractColumnDesc;

public interface IFieldHandle {

    AbstractColumnDesc getListColumnDesc(ListField listField);
}
