/*
 * Declares queries over employment records: by employee ids as of a business date, the same
 * restricted to employees currently hired, and a bulk lookup by an id list. It also has two
 * yes-or-no checks on one employee, for hired status and for trial period. It extends
 * IHRBaseDomainService, so the base domain operations come with it. The hired query takes a
 * Set<Object>, while the other queries take Long collections.
 */
package kd.hrmp.hrpi.business.domain.employee.service;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.domain.base.service.IHRBaseDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.impl.EmpEntRelDomainServiceImpl;

/**
 * 任职记录 - DomainService
 *
 */
public interface IEmpEntRelDomainService extends IHRBaseDomainService {

    /**
     * 获取人员任职记录DomainService实例
     *
     * @return 返回人员任职记录DomainService实例
     */
    static IEmpEntRelDomainService getInstance() {
        return InstanceGenUtil.getSingletonInstance(EmpEntRelDomainServiceImpl.class);
    }

    /**
     * 查询人员任职信息
     *
     * @param empIds   员工ids
     * @param bizDate  业务日期
     * @return 返回指定业务日期、指定人员的人员任职信息
     */
    DynamicObject[] queryEmpEntRels(Collection<Long> empIds, Date bizDate);

    /**
     * 查询当前已入职的人员任职信息
     *
     * @param empIds   员工ids
     * @param bizDate  业务日期
     * @return 返回指定业务日期、指定人员的人员任职信息
     */
    DynamicObject[] queryIsHiredEmpEntRels(Set<Object> empIds, Date bizDate);

    /**
     * 根据员工id批量查询任职信息
     *
     * @param employeeIdList 员工id信息
     * @return 返回根据指定员工id批量查询的任职信息
     */
    List<DynamicObject> getEmpEntRelByEmployeeIdList(List<Long> employeeIdList);

    /**
     * 判断员工是否已任职
     *
     * @param personId 员工id
     * @return 是否已任职
     */
    boolean isEmployeeHired(Long personId);

    /** 判断员工是否处于试用期
     * @param employeeId 员工id
     * @return 是否处于试用期
     */
    boolean isEmployeeInTrialPeriod(Long employeeId);

}
