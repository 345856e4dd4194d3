/*
 * Declares lookups of employment-history records flagged as current. One lookup takes a single
 * assignment ID, and its second parameter is the property list; a null or empty list loads the
 * whole record. The other is a batch lookup by employee IDs, which the implementation also limits
 * to primary records.
 */
package kd.hrmp.hrpi.business.domain.assigment.service;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.domain.assigment.service.impl.EmpJobRelDomainServiceImpl;
import kd.hrmp.hrpi.business.domain.base.service.IHRBaseDomainService;

public interface IEmpJobRelDomainService extends IHRBaseDomainService {
    static IEmpJobRelDomainService getInstance() {
        return (IEmpJobRelDomainService) InstanceGenUtil.getSingletonInstance(EmpJobRelDomainServiceImpl.class);
    }

    /**
     * 根据任职ID查询当前有效任职经历
     * 
     * @param assigmentId
     * @param string
     * @return
     */
    DynamicObject queryCurrentdata(long assigmentId, String string);

    /**
     * 批量查询员工任职经历
     * 
     * @param properties
     * @param employeeIds
     * @return
     */
    DynamicObject[] queryCurrentdataByEmployeeIds(String properties, Collection<Long> employeeIds);
}
