/*
 * Exposes the credential information service; it adds no methods, so all of its behaviour comes
 * from IHRBaseDomainService.
 */
package kd.hrmp.hrpi.business.domain.employee.service;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.domain.base.service.IHRBaseDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.impl.PerCreDomainServiceImpl;

/**
 * 证件信息-DomainService
 */
public interface IPerCreDomainService extends IHRBaseDomainService {

    /**
     * 获取证件信息DomainService实例
     *
     * @return 返回证件信息DomainService实例
     */
    static IPerCreDomainService getInstance() {
        // Callers obtain the implementation here instead of constructing it.
        return InstanceGenUtil.getSingletonInstance(PerCreDomainServiceImpl.class);
    }
}
