package kd.hrmp.hrpi.business.domain.assigment.service.impl;

import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.hrmp.hrpi.business.domain.assigment.service.IAssignmentDomainService;
import kd.hrmp.hrpi.business.domain.base.service.abs.AbstractLogicDeleteDomainService;

/**
 * 任职Service类 同步 hrpi_assignment实体
 */
@EntityNumber("hrpi_assignment")
public final class AssignmentDomainServiceImpl extends AbstractLogicDeleteDomainService implements IAssignmentDomainService {

}
