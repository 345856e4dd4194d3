/*
 * Stand-in for the history model's copy helper: makes temporary version rows from rows of a
 * history entity. Each copy is a new, unsaved object of the source row's own type holding all of
 * its values (entries included), with id 0 (entry rows too) and iscurrentversion false, since a
 * version row is never the current row; the version service or operation then places it.
 */
package kd.hr.hbp.business.service.history.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.PKFieldProp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HisModelCopyUtil {

    /**
     * One copy per source row, in the same order. The helper names an entity, but callers pass one
     * for hrpi_employee whatever the rows are, so each copy takes its source row's type.
     */
    public List<DynamicObject> copyTempVersionDataList(List<DynamicObject> dataList, HRBaseServiceHelper helper) {
        List<DynamicObject> copies = new ArrayList<>(dataList.size());
        for (DynamicObject data : dataList) {
            DynamicObject copy = copy(data);
            if (copy.containsProperty("iscurrentversion")) {
                copy.set("iscurrentversion", Boolean.FALSE);
            }
            copies.add(copy);
        }
        return copies;
    }

    /** A new object with the source's values (values it does not hold keep their defaults) and id 0. */
    private static DynamicObject copy(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if (property instanceof PKFieldProp) {
                continue;
            }
            Object value = source.get(name);
            if (property instanceof ICollectionProperty) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copy(row));
                }
            } else if (value != null) {
                copy.set(name, value);
            }
        }
        return copy;
    }
}
