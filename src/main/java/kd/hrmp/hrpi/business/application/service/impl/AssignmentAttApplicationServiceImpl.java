/*
 * Application-layer methods for assignment data, each forwarding to a domain-service singleton
 * that is fetched on every call. It reads the current job-relation record for one assignment and
 * bulk-loads service-length records keyed by assignment id. It also reports termination as the
 * negation of the hire check. The class holds no state beyond its logger.
 */
package kd.hrmp.hrpi.business.application.service.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hrpi.business.application.service.IAssignmentAttApplicationService;
import kd.hrmp.hrpi.business.domain.assigment.service.IEmpJobRelDomainService;
import kd.hrmp.hrpi.business.domain.assigment.service.IPerSerLenDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IEmpEntRelDomainService;

public class AssignmentAttApplicationServiceImpl implements IAssignmentAttApplicationService {
    private static final Log LOGGER = LogFactory.getLog(AssignmentAttApplicationServiceImpl.class);

    /**
     * 查询当前任职记录
     *
     * @param assigmentId 任职 id
     * @param properties  属性
     * @return 任职记录
     */
    @Override
    public DynamicObject queryCurrentEmpjobrel(long assigmentId, String properties) {
        return IEmpJobRelDomainService.getInstance().queryCurrentdata(assigmentId, properties);
    }

    /**
     * 按任职ID查询服务年限信息
     *
     * @param assigmentIds 任职ID
     * @param properties   属性
     * @return 以任职ID为键的服务年限信息
     */
    @Override
    public Map<Long, DynamicObject> queryPerSerLensMap(Collection<Long> assigmentIds, String properties) {
        // One query loads every service-length row whose assignment is in the given id collection,
        // returning only the requested properties.
        DynamicObject[] perSerLenInfos = IPerSerLenDomainService.getInstance().query(properties, new QFilter[]{new QFilter("assignment", "in", assigmentIds)});
        if (perSerLenInfos == null || perSerLenInfos.length == 0) {
            // No rows, or a null array, yields an empty mutable map rather than null.
            return new HashMap<>(0);
        }
        // When two rows share an assignment id, the merge function keeps the one later in array
        // order, so the map holds one record per assignment instead of throwing on a duplicate
        // key.
        return Stream.of(perSerLenInfos).collect(Collectors.toMap(perSerLenInfo -> perSerLenInfo.getLong("assignment.id"), perSerLenInfo -> perSerLenInfo, (oldValue, newValue) -> newValue));
    }

    @Override
    public boolean isEmployeeTerminated(Long employeeId) {
        // Termination is defined only as "not hired", so any employee the hire check rejects
        // counts as terminated.
        return !IEmpEntRelDomainService.getInstance().isEmployeeHired(employeeId);
    }
}
