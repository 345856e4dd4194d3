/*
 * Exposes the China-specific employee tax service; it adds no methods, so all of its behaviour is
 * inherited from IHRBaseDomainService.
 */
package kd.hrmp.hrpi.business.domain.employee.service;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.domain.base.service.IHRBaseDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.impl.EmployeeTaxCNDomainServiceImpl;

/**
 * 人员税务信息信息（中国）-DomainService
 */
public interface IEmployeeTaxCNDomainService extends IHRBaseDomainService {

    /**
     * 获取人员税务信息信息（中国）DomainService实例
     *
     * @return 返回人员税务信息信息（中国）DomainService实例
     */
    static IEmployeeTaxCNDomainService getInstance() {
        // Callers obtain the implementation here instead of constructing it.
        return InstanceGenUtil.getSingletonInstance(EmployeeTaxCNDomainServiceImpl.class);
    }
}
