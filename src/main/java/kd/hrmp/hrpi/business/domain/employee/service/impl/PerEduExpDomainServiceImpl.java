package kd.hrmp.hrpi.business.domain.employee.service.impl;

import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.hrmp.hrpi.business.domain.base.service.abs.AbstractHRBaseDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IPerEduExpDomainService;

/**
 *
 *  教育经历 服务实现
 */

@EntityNumber("hrpi_pereduexp")
public class PerEduExpDomainServiceImpl extends AbstractHRBaseDomainService implements IPerEduExpDomainService {
}
