package kd.hrmp.hrpi.business.domain.assigment.service.impl;

import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.hrmp.hrpi.business.domain.assigment.service.IPerSerLenDomainService;
import kd.hrmp.hrpi.business.domain.base.service.abs.AbstractHRBaseDomainService;

/**
 * 员工服务年限记录Service类 同步 hrpi_perserlen 实体
 */
@EntityNumber("hrpi_perserlen")
public class PerSerLenDomainServiceImpl extends AbstractHRBaseDomainService implements IPerSerLenDomainService {
}
