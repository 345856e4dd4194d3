/*
 * Stand-in for the employee repository of the person-file app: each employee's primary
 * assignment (the hrpi_assignment row of that employee with isprimary set and not deleted), read
 * from the store. Employees without one are absent from the map.
 */
package kd.sdk.hr.hpfs.business.internal.Repository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class EmployeeRepository {

    private static final HRBaseServiceHelper ASSIGNMENT_HELPER = new HRBaseServiceHelper("hrpi_assignment");

    /** Employee id -> primary assignment; the first one found when an employee has several. */
    public static Map<Long, DynamicObject> queryPrimaryAssignmentByEmployeeIds(List<Long> employeeIds) {
        Map<Long, DynamicObject> result = new HashMap<>();
        DynamicObject[] assignments = ASSIGNMENT_HELPER.loadDynamicObjectArray(new QFilter[] {
            new QFilter("employee", "in", employeeIds), new QFilter("isprimary", "=", Boolean.TRUE),
            new QFilter("isdeleted", "=", Boolean.FALSE)});
        for (DynamicObject assignment : assignments) {
            result.putIfAbsent(assignment.getLong("employee.id"), assignment);
        }
        return result;
    }
}
