/*
 * Exposes the education experience service; it adds no methods, so all of its behaviour comes from
 * IHRBaseDomainService.
 */
package kd.hrmp.hrpi.business.domain.employee.service;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.domain.base.service.IHRBaseDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.impl.PerEduExpDomainServiceImpl;

/**
 * 教育经历-DomainService
 */
public interface IPerEduExpDomainService extends IHRBaseDomainService {

    /**
     * 获取教育经历DomainService实例
     *
     * @return 返回教育经历DomainService实例
     */
    static IPerEduExpDomainService getInstance() {
        // Callers obtain the implementation here instead of constructing it.
        return InstanceGenUtil.getSingletonInstance(PerEduExpDomainServiceImpl.class);
    }
}
