/*
 * Exposes the assignment domain service, whose implementation is bound to hrpi_assignment with
 * logical-delete handling, through InstanceGenUtil. It adds no methods beyond
 * IHRBaseDomainService.
 */
package kd.hrmp.hrpi.business.domain.assigment.service;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.domain.assigment.service.impl.AssignmentDomainServiceImpl;
import kd.hrmp.hrpi.business.domain.base.service.IHRBaseDomainService;

public interface IAssignmentDomainService extends IHRBaseDomainService {
    static IAssignmentDomainService getInstance() {
        return (IAssignmentDomainService) InstanceGenUtil.getSingletonInstance(AssignmentDomainServiceImpl.class);
    }
}
