/*
 * Makes the given education record the only highest-degree record for each employee by clearing
 * the flag on that employee's other flagged records.
 */
package kd.hrmp.hrpi.business.application.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hrpi.business.application.service.IPerEduExpApplicationService;
import kd.hrmp.hrpi.business.domain.employee.service.IPerEduExpDomainService;

public class PerEduExpApplicationServiceImpl implements IPerEduExpApplicationService {
    @Override
    public void setIsHighestDegreeWithOthers(Map<Long, Long> employeeIdEduIdMap) {
        QFilter qFilter = new QFilter("employee", "in", employeeIdEduIdMap.keySet());
        qFilter.and(new QFilter("ishighestdegree", "=", Boolean.TRUE));
        // Every currently flagged record is loaded, including the one to keep.
        DynamicObject[] perEduExpDys = IPerEduExpDomainService.getInstance().query("id,employee,ishighestdegree", new QFilter[]{qFilter});
        if (perEduExpDys == null || perEduExpDys.length == 0) {
            return;
        }
        List<DynamicObject> perEduExpUpdateDys = new ArrayList<>(perEduExpDys.length);
        for (DynamicObject perEduExpDy : perEduExpDys) {
            Long employeeId, id;
            employeeId = perEduExpDy.getLong("employee.id");
            id = perEduExpDy.getLong("id");
            // For example, with the mapping {E1 -> D3}, flagged rows D3 and D8 give D8 a false
            // flag, while D3 is left unchanged. Only changed rows are saved.
            if (!id.equals(employeeIdEduIdMap.get(employeeId))) {
                perEduExpDy.set("ishighestdegree", Boolean.FALSE);
                perEduExpUpdateDys.add(perEduExpDy);
            }
        }
        IPerEduExpDomainService.getInstance().save(perEduExpUpdateDys.toArray(new DynamicObject[0]));
    }
}
