/*
 * Exposes the contract-information service, whose implementation is bound to hrpi_contractinfo,
 * through InstanceGenUtil. It adds no methods beyond IHRBaseDomainService.
 */
package kd.hrmp.hrpi.business.domain.assigment.service;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.domain.assigment.service.impl.ContractInfoDomainServiceImpl;
import kd.hrmp.hrpi.business.domain.base.service.IHRBaseDomainService;

public interface IContractInfoDomainService extends IHRBaseDomainService {
    static IContractInfoDomainService getInstance() {
        return (IContractInfoDomainService) InstanceGenUtil.getSingletonInstance(ContractInfoDomainServiceImpl.class);
    }
}
