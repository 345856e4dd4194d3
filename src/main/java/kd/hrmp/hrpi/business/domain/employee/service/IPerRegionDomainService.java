/*
 * Exposes the country or region experience service; it adds no methods, so all of its behaviour
 * comes from IHRBaseDomainService.
 */
package kd.hrmp.hrpi.business.domain.employee.service;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.domain.base.service.IHRBaseDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.impl.PerRegionDomainServiceImpl;

/**
 * 国家/地区经历-DomainService
 */
public interface IPerRegionDomainService extends IHRBaseDomainService {

    /**
     * 获取国家/地区经历DomainService实例
     *
     * @return 返回国家/地区经历DomainService实例
     */
    static IPerRegionDomainService getInstance() {
        // Callers obtain the implementation here instead of constructing it.
        return InstanceGenUtil.getSingletonInstance(PerRegionDomainServiceImpl.class);
    }
}
