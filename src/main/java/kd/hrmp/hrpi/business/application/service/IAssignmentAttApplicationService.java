/*
 * Declares queries about an employee's current job relation, current service periods keyed by
 * employee id, and whether an employee is terminated. The implementation is an InstanceGenUtil
 * singleton of AssignmentAttApplicationServiceImpl.
 */
package kd.hrmp.hrpi.business.application.service;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.application.service.impl.AssignmentAttApplicationServiceImpl;

public interface IAssignmentAttApplicationService {

    /**
     * Returns the shared implementation typed as this interface, so callers see only the three
     * queries below.
     */
    static IAssignmentAttApplicationService getInstance() {
        return InstanceGenUtil.getSingletonInstance(AssignmentAttApplicationServiceImpl.class);
    }

    /**
     * 获取人员当前的任职经历
     *
     * @param employeeId 员工ID
     * @param fileds 查询字段
     * @return DynamicObject 任职经历数据
     */
    DynamicObject queryCurrentEmpjobrel(long employeeId, String fileds);

    /**
     * 根据员工id批量获取当前服务期间
     *
     * @param employeeIds 员工ID
     * @param properties 服务期间属性
     * @return <员工ID,服务期间数据>
     */
    Map<Long, DynamicObject> queryPerSerLensMap(Collection<Long> employeeIds, String properties);


    /**
     * 根据员工id判断员工是否已离职
     *
     * @param employeeId 员工ID
     * @return boolean 是否离职
     */
    boolean isEmployeeTerminated(Long employeeId);

}
