/*
 * Declares lookups of employment-stage records: one returns an employee's latest stage as of a
 * business date, the other fetches stages for a list of employee ids. Both come on top of the
 * inherited base operations.
 */
package kd.hrmp.hrpi.business.domain.employee.service;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.domain.base.service.IHRBaseDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.impl.EmpStageDomainServiceImpl;

/**
 * 雇佣阶段信息-DomainService
 */
public interface IEmpStageDomainService extends IHRBaseDomainService {

    /**
     * Interface fields are implicitly public static final, so this select list is a constant
     * shared by implementers and callers.
     */
    String SELECT_STR = "id,employee,entrydate,enddate,departdate";

    /**
     * Callers get the implementation without naming it.
     */
    static IEmpStageDomainService getInstance() {
        return InstanceGenUtil.getSingletonInstance(EmpStageDomainServiceImpl.class);
    }

    /**
     * 查询指定业务日期下、指定人员的最新雇佣阶段信息
     * @param employeeId 员工id
     * @param businessDate 业务日期
     * @return 雇佣阶段信息
     */
    DynamicObject getLatestEmpStageByDate(long employeeId, Date businessDate);

    /**
     * 根据员工集合批量查询雇佣阶段信息
     *
     * @param employeeIdList 员工id信息
     * @return 返回员工对应的雇佣阶段信息
     */
    List<DynamicObject> getEmpStageByEmployeeIdList(List<Long> employeeIdList);
}
