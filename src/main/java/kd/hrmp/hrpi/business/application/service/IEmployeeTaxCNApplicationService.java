/*
 * Declares lookups for employee individual income tax records. It resolves employee basics and
 * primary assignments from lists of position or employee info maps. It also fetches existing tax
 * records filtered by employee or assignment ids together with tax unit ids. The implementation is
 * an InstanceGenUtil singleton of EmployeeTaxCNApplicationServiceImpl.
 */
package kd.hrmp.hrpi.business.application.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.application.service.impl.EmployeeTaxCNApplicationServiceImpl;

public interface IEmployeeTaxCNApplicationService {

    static IEmployeeTaxCNApplicationService getInstance() {
        return InstanceGenUtil.getSingletonInstance(EmployeeTaxCNApplicationServiceImpl.class);
    }

    /**
     * 判断任职经历是否唯一
     * @return 是否唯一
     */
    boolean isAssignmentUnique();


    /**
     * 根据任职经历id查询员工基本信息
     *
     * @param positionInfos 任职经历ID
     * @return 员工基本信息
     */
    Map<Long, Map<String, Object>> queryEmployeeInfoForTaxCN(List<Map<String, Object>> positionInfos);

    /**
     * 根据人员，任职经历查询生效日期对应的主任职经历
     * @param employeeList
     * @return Map<Long,Map <String, Object>>
     */
    Map<Long, Map<String, Object>> queryMainEmpPosOrgRelMap(List<Map<String, Object>> employeeList);

    /**
     * 根据员工和税务单位查询已存在的员工个税信息
     *
     * @param employeeIds 员工ids
     * @param taxUnitIds 税务单位ids
     * @return 员工个税信息
     */

    Map<Long, List<DynamicObject>> queryExistEmployeeTaxCNByEmployeeId(Set<Long> employeeIds, Set<Long> taxUnitIds);

    /**
     * Like queryExistEmployeeTaxCNByEmployeeId but keyed by assignment id. Each key holds a list,
     * so one assignment may map to several tax records.
     */
    Map<Long, List<DynamicObject>> queryExistEmployeeTaxCNByAssigmentId(Set<Long> assigmentIds, Set<Long> taxUnitIds);

    /**
     * Takes both id sets but keys its result by String instead of Long.
     */
    Map<String, List<DynamicObject>> queryExistEmployeeTaxCNByEmployeeIdAndTaxUnitId(Set<Long> employeeIds, Set<Long> taxUnitIds);

}
