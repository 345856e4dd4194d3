/*
 * Declares queries about supervisor and org-head relations: direct supervisors of employees or
 * assignment records, heads of administrative orgs, and top-level superiors, mostly evaluated as
 * of a query date. Inputs are id lists plus a Date, or lists of maps carrying per-item ids and
 * dates. Most results are maps from an id or string key to lists of field maps, so one key can
 * yield several records. The implementation is an InstanceGenUtil singleton of
 * EmpSupRelApplicationServiceImpl.
 */
package kd.hrmp.hrpi.business.application.service;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.application.service.impl.EmpSupRelApplicationServiceImpl;
import kd.hrmp.hrpi.common.enums.RelationType;

/**
 * 功能：员工上级关系业务领域的应用服务接口。
 * <p>
 */

public interface IEmpSupRelApplicationService {

    /**
     * Each call asks InstanceGenUtil for the EmpSupRelApplicationServiceImpl singleton instead of
     * constructing a new service.
     */
    static IEmpSupRelApplicationService getInstance() {
        return InstanceGenUtil.getSingletonInstance(EmpSupRelApplicationServiceImpl.class);
    }

    /**
     * 查询分配给最上级的直接主管人员
     *
     * @param topSuperiorPositionId 最上级行政组织的负责人职位ID
     * @param queryDate             当前指定查询日期
     * @return 直接主管任职记录ID
     */
    List<Map<String, Object>> queryMainChargeInfoByOrg(List<Long> topSuperiorPositionId, Date queryDate);

    /**
     * 根据员工id查询直接主管关系
     *
     * @param employeeIds 员工ID
     * @param queryDate   查询日期
     * @return 员工与主管关系
     */
    Map<Long, List<Map<String, Object>>> queryChargeByEmployeeIds(List<Long> employeeIds, Date queryDate);

    /**
     * 根据行政组织id查询组织负责信息
     *
     * @param orgId     行政组织ID
     * @param queryDate 查询日期
     * @return 负责人信息
     */
    Map<Long, List<Map<String, Object>>> queryChargePersonByOrgId(List<Long> orgId, Date queryDate);

    /**
     * 根据任职经历id查询组织负责人信息
     *
     * @param empPosId     任职经历ID
     * @param empQueryDate 查询日期
     * @return 负责人信息
     */
    Map<Long, List<Map<String, Object>>> queryChargePersonByEmpPosId(List<Long> empPosId, Date empQueryDate);

    /**
     * 行政组织id和查询日期查询对应的组织负责信息
     *
     * @param chargeParams 负责人参数信息
     * @return 负责人信息
     */
    Map<String, List<Map<String, Object>>> queryChargePersonByOrgIdAndDate(List<Map<String, Object>> chargeParams);

    /**
     * 查询出最上级行政组织的中文名以及负责人的姓名，类别,部门id,岗位,最上级行政组织id
     *
     * @param orgId     行政组织ID
     * @param queryDate 查询日期
     * @return 最上级负责人信息
     */
    List<Map<String, Object>> querySuperiorByOrg(List<Long> orgId, Date queryDate);

    /**
     * 根据任职经历主任职组织获取最上级信息
     *
     * @param orgId     行政组织ID
     * @param queryDate 查询日期
     * @return 最上级负责人信息
     */
    Map<Long, List<Map<String, Object>>> querySuperiorByPosition(List<Long> orgId, Date queryDate);

    /**
     * 根据行政组织、生效日期查询组织所关联的上级部门负责人
     *
     * @param orgIdDates 组织、生效日期
     * @return 上级部门负责人(org|date,职位、姓名、类别、部门、最上级行政组织ID)
     */
    Map<Long, List<Map<String, Object>>> querySuperiors(List<Map<String, Object>> orgIdDates);

    /**
     * 通过任职经历查询直接主管
     *
     * @param empPosOrgRelId 任职经历ID
     * @param querydate      查询日前
     * @return 直接主管信息
     */
    Map<Long, List<Map<String, Object>>> queryDirectSuperiorByEmpPosOrgRelId(List<Long> empPosOrgRelId, Date querydate);

    /**
     * 批量根据员工Id查询直接上级
     *
     * @param empIds    员工Id列表
     * @param querydate 传入日期，空则当前日期
     * @return 直接上级
     */

    Map<Long, List<Map<String, Object>>> queryDirectSuperior(List<Long> empIds, Date querydate);

    /**
     * 上级员工Id
     *
     * @return 上级员工id
     */
    List<Long> queryEmpSupRel(List<Long> employeeIds, String selectProperties, String orderBy, Map<String, Object> filters,
                              RelationType relationType);

    /**
     * Unlike the other queries here, this takes its date as a String named yyyyMMdd, plus a type
     * string and an int groupby. It returns a kd.bos.algo DataSet rather than maps.
     */
    DataSet queryDataSet(String yyyyMMdd, String employeeId, QFilter[] qFilters, String type, int groupby);

    /**
     * Takes the same string date as queryDataSet but returns the matches as a DynamicObject array.
     */
    DynamicObject[] query(String yyyyMMdd, QFilter[] qFilters);
}
