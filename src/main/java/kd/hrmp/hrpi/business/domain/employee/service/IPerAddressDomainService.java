/*
 * Exposes the home address service; it adds no methods, so all of its behaviour comes from
 * IHRBaseDomainService.
 */
package kd.hrmp.hrpi.business.domain.employee.service;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.domain.base.service.IHRBaseDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.impl.PerAddressDomainServiceImpl;

/**
 * 家庭住址-DomainService
 */
public interface IPerAddressDomainService extends IHRBaseDomainService {

    /**
     * 获取家庭住址DomainService实例
     *
     * @return 返回家庭住址DomainService实例
     */
    static IPerAddressDomainService getInstance() {
        // Callers obtain the implementation here instead of constructing it.
        return InstanceGenUtil.getSingletonInstance(PerAddressDomainServiceImpl.class);
    }
}
