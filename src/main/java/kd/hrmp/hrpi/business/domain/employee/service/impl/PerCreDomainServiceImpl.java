package kd.hrmp.hrpi.business.domain.employee.service.impl;

import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.hrmp.hrpi.business.domain.base.service.abs.AbstractHRBaseDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IPerCreDomainService;

/**
 *  个人证件 服务实现
 */
@EntityNumber("hrpi_percre")
public class PerCreDomainServiceImpl extends AbstractHRBaseDomainService implements IPerCreDomainService {
}
