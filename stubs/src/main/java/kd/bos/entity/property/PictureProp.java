/*
 * Stand-in: a picture field; its value is the stored path.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.column.AbstractColumnDesc;

public class PictureProp extends DynamicSimpleProperty implements IFieldHandle {

    public PictureProp(String name, String alias) {
        super(name, alias, "text");
    }

    @Override
    public AbstractColumnDesc getListColumnDesc(ListField listField) {
        return null;
    }
}
