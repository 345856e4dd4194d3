/*
 * Declares the assignment-management service, whose one added query returns records for given
 * assignment IDs that are in effective status. Callers obtain the implementation through
 * getInstance, which delegates to InstanceGenUtil.
 */
package kd.hrmp.hrpi.business.domain.assigment.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.domain.assigment.service.impl.AssignmentMagDomainServiceImpl;
import kd.hrmp.hrpi.business.domain.base.service.IHRBaseDomainService;

public interface IAssignmentMagDomainService extends IHRBaseDomainService {
    static IAssignmentMagDomainService getInstance() {
        // The cast narrows the value returned by InstanceGenUtil to this interface type.
        return (IAssignmentMagDomainService) InstanceGenUtil.getSingletonInstance(AssignmentMagDomainServiceImpl.class);
    }

    /**
     * 根据任职ID查询生效的任职信息数据
     * @param selectedFields
     * @param assignmentIdList
     */
    DynamicObject[] queryEffectByAssignmentIdList(String selectedFields, List<Long> assignmentIdList);
}
