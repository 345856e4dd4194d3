/*
 * Exposes the emergency contact service; it adds no methods, so all of its behaviour comes from
 * IHRBaseDomainService.
 */
package kd.hrmp.hrpi.business.domain.employee.service;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.domain.base.service.IHRBaseDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.impl.PerContactDomainServiceImpl;

/**
 * 紧急联系人-DomainService
 */
public interface IPerContactDomainService extends IHRBaseDomainService {

    /**
     * 获取紧急联系人DomainService实例
     *
     * @return 返回紧急联系人DomainService实例
     */
    static IPerContactDomainService getInstance() {
        // Callers obtain the implementation here instead of constructing it.
        return InstanceGenUtil.getSingletonInstance(PerContactDomainServiceImpl.class);
    }
}
