/*
 * Exposes the service for the relation between persons and users; it adds no methods, so all of
 * its behaviour comes from IHRBaseDomainService.
 */
package kd.hrmp.hrpi.business.domain.employee.service;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.domain.base.service.IHRBaseDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.impl.PersonUserRelDomainServiceImpl;

/**
 * 人员与用户关系-DomainService
 */
public interface IPersonUserRelDomainService extends IHRBaseDomainService {

    /**
     * 获取人员与用户关系DomainService实例
     *
     * @return 返回人员与用户关系DomainService实例
     */
    static IPersonUserRelDomainService getInstance() {
        // Callers obtain the implementation here instead of constructing it.
        return InstanceGenUtil.getSingletonInstance(PersonUserRelDomainServiceImpl.class);
    }

}
