/*
 * Declares the termination-information service, whose one added method returns the termination
 * records of a list of employees. The implementation returns an empty list rather than null when
 * no employee matches.
 */
package kd.hrmp.hrpi.business.domain.assigment.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.domain.assigment.service.impl.TerminationInfoDomainServiceImpl;
import kd.hrmp.hrpi.business.domain.base.service.IHRBaseDomainService;

public interface ITerminationInfoDomainService extends IHRBaseDomainService {
    static ITerminationInfoDomainService getInstance() {
        return (ITerminationInfoDomainService) InstanceGenUtil.getSingletonInstance(TerminationInfoDomainServiceImpl.class);
    }

    /**
     * 根据人员id查询离职信息
     * @param employeeIdList
     * @return
     */
    List<DynamicObject> getTerminateInfoByEmployeeIdList(List<Long> employeeIdList);
}
