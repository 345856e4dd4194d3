/*
 * Stand-in for the assignment repository of the person-file app: hrpi_assignment rows by id, read
 * from the store (complete, or only the selected fields and the id).
 */
package kd.sdk.hr.hpfs.business.internal.Repository;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AssignmentRepository {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("hrpi_assignment");

    public static DynamicObject[] queryByIds(List<Long> ids) {
        return HELPER.loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", ids)});
    }

    public static DynamicObject[] queryByIds(String select, List<Long> ids) {
        return HELPER.query(select, new QFilter[] {new QFilter("id", "in", ids)});
    }
}
