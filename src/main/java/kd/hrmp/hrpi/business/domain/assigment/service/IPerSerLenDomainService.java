/*
 * Exposes the service-length record service, whose implementation is bound to hrpi_perserlen,
 * through InstanceGenUtil. It adds no methods beyond IHRBaseDomainService.
 */
package kd.hrmp.hrpi.business.domain.assigment.service;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.domain.assigment.service.impl.PerSerLenDomainServiceImpl;
import kd.hrmp.hrpi.business.domain.base.service.IHRBaseDomainService;

public interface IPerSerLenDomainService extends IHRBaseDomainService {
    static IPerSerLenDomainService getInstance() {
        return (IPerSerLenDomainService) InstanceGenUtil.getSingletonInstance(PerSerLenDomainServiceImpl.class);
    }
}
