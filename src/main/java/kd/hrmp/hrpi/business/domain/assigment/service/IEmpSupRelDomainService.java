/*
 * Declares lookups of reporting superiors and organisation heads as they stand on a given date.
 * Most methods take a batch of IDs (employees, employment-history records, organisations or
 * positions) plus a date. They return a map from each input ID to a list of field-name-to-value
 * maps, one map per superior or head found. The methods that take a list of maps have no separate
 * date parameter, so each query map supplies its own criteria. queryChargePersonByOrgIdAndDate
 * keys its result by String rather than Long. Callers reach the implementation through
 * getInstance.
 */
package kd.hrmp.hrpi.business.domain.assigment.service;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.domain.assigment.service.impl.EmpSupRelDomainServiceImpl;
import kd.hrmp.hrpi.business.domain.base.service.IHRBaseDomainService;

public interface IEmpSupRelDomainService extends IHRBaseDomainService {
    static IEmpSupRelDomainService getInstance() {
        // The cast narrows the value returned by InstanceGenUtil to this interface type.
        return (IEmpSupRelDomainService) InstanceGenUtil.getSingletonInstance(EmpSupRelDomainServiceImpl.class);
    }

    /**
     * 批量查询人员在指定日期的上级关系
     * @param cachePropList 混合字段
     * @param logIdCollection 多个员工任职经历Id
     * @param queryDate 查询日期
     * @return
     */
    Map<Long,List<Map<String,Object>>> getPerSuperior(String cachePropList, List<Long> logIdCollection, Date queryDate);

    /**
     * 通过 组织id 批量查询组织的负责人信息
     * @param orgIdList
     * @param queryDate
     * @return
     */
    List<Map<String, Object>> queryMainChargeInfoByOrg(List<Long> orgIdList, Date queryDate);

    /**
     *
     * @param orgIds 组织id 集合
     * @param date 查询日期
     * @return key == 组织id，value == 组织负责人
     */
    Map<Long,List<Map<String,Object>>> queryChargePersonByOrgId(List<Long> orgIds,Date date);

    /**
     *
     * @param empPosOrgRelIds 任职经历id 集合
     * @param date 查询日期
     * @return key == 任职经历id，value == 负责人信息
     */
    Map<Long,List<Map<String,Object>>> queryChargePersonByEmpPosId(List<Long> empPosOrgRelIds,Date date);

    /**
     *
     * @param employeeIds 人员id 集合
     * @param date 查询日期
     * @return key == 人员id，value == 负责人信息
     */
    Map<Long,List<Map<String,Object>>> queryChargeByEmployeeIds(List<Long> employeeIds,Date date);

    /**
     * 按组织和日期查询负责人
     * @param data
     * @return
     */
    Map<String,List<Map<String, Object>>> queryChargePersonByOrgIdAndDate(List<Map<String, Object>> data);

    /**
     * 按组织查询上级
     * @param personIds
     * @param date
     * @return
     */
    List<Map<String, Object>> querySuperiorByOrg(List<Long> personIds, Date date);

    /**
     * 按职位查询上级
     * @param positionIds
     * @param date
     * @return
     */
    Map<Long, List<Map<String, Object>>> querySuperiorByPosition(List<Long> positionIds, Date date);

    /**
     * 批量查询上级
     * @param queryDataList
     * @return
     */
    Map<Long, List<Map<String, Object>>> querySuperiors(List<Map<String, Object>> queryDataList);

    /**
     * 根据任职经历id 查询直接上级
     * @param empPosOrgRelIds
     * @param queryDate
     * @return Map Key - 任职经历ID，Value - 查询的上级
     */
    Map<Long, List<Map<String, Object>>> queryDirectSuperiorByEmpPosOrgRelId(List<Long> empPosOrgRelIds, Date queryDate);

    /**
     * 根据人员id 查询直接上级
     * @param employeeIds
     * @param startDate
     * @return
     */
    Map<Long, List<Map<String, Object>>> queryDirectSuperior(List<Long> employeeIds, Date startDate);

    /**
     * Unlike the other lookups here, this takes a whole relation record as input rather than IDs.
     * It also returns record objects, not field maps.
     */
    DynamicObject[] getOverlapEmpSupRel(DynamicObject obj);
}
