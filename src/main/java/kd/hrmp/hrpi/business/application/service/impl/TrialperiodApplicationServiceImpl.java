/*
 * Looks up per-key dates for trial-period handling: the entry date per employee and the current
 * departure date per assignment. Each method returns a map keyed by the requested IDs. IDs with no
 * matching rows are simply absent, and when several rows match, the first one returned wins.
 */
package kd.hrmp.hrpi.business.application.service.impl;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hrpi.business.application.service.ITrialperiodApplicationService;
import kd.hrmp.hrpi.business.domain.assigment.service.ITerminationInfoDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IEmpEntRelDomainService;

public class TrialperiodApplicationServiceImpl implements ITrialperiodApplicationService {
    @Override
    public Map<Long, Date> getEmpEntrelDateByEmpIds(List<Long> empList) {
        DynamicObject[] objs = IEmpEntRelDomainService.getInstance().query("employee.id,entrydate",
                new QFilter[]{new QFilter("employee.id", "in", empList)}, "entrydate");
        HashMap<Long, Date> dateMap = new HashMap<>(empList.size());
        if (ObjectUtils.isEmpty(objs)) {
            return dateMap;
        }
        Arrays.stream(objs).forEach(obj -> {
            if (!dateMap.containsKey(obj.getLong("employee.id"))) {
                dateMap.put(obj.getLong("employee.id"), obj.getDate("entrydate"));
            }
        });
        return dateMap;
    }

    @Override
    public Map<Long, Date> getEmpDepartDateByAssignment(List<Long> assinmentList) {
        DynamicObject[] objs = ITerminationInfoDomainService.getInstance().query("assignment.id,departdate",
                new QFilter[]{new QFilter("assignment.id", "in", assinmentList)
                        .and(new QFilter("iscurrentdata", "=", Boolean.TRUE))});
        HashMap<Long, Date> dateMap = new HashMap<>(assinmentList.size());
        if (ObjectUtils.isEmpty(objs)) {
            return dateMap;
        }
        Arrays.stream(objs).forEach(obj -> {
            if (!dateMap.containsKey(obj.getLong("assignment.id"))) {
                dateMap.put(obj.getLong("assignment.id"), obj.getDate("departdate"));
            }
        });
        return dateMap;
    }
}
