package kd.hrmp.hrpi.business.domain.assigment.service.impl;

import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.hrmp.hrpi.business.domain.assigment.service.IContractInfoDomainService;
import kd.hrmp.hrpi.business.domain.base.service.abs.AbstractHRBaseDomainService;

/**
 * 合同信息Service类 同步 hrpi_contractinfo 实体
 */
@EntityNumber("hrpi_contractinfo")
public final class ContractInfoDomainServiceImpl extends AbstractHRBaseDomainService implements IContractInfoDomainService {
}
