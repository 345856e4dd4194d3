/*
 * Lookups for superior/subordinate relations and charge persons, each forwarding its arguments
 * unchanged to a domain-service singleton fetched on every call. Results come back as the service
 * returns them, with no validation, caching or conversion here. Org, position, assignment and
 * employee lookups go to IEmpSupRelDomainService, while the workflow relation lookup goes to
 * IWorkFlowDomainService. Behaviour on empty lists, null dates or unknown ids is therefore
 * whatever those services define.
 */
package kd.hrmp.hrpi.business.application.service.impl;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hrpi.business.application.service.IEmpSupRelApplicationService;
import kd.hrmp.hrpi.business.domain.assigment.service.IEmpSupRelDomainService;
import kd.hrmp.hrpi.business.domain.assigment.service.IWorkFlowDomainService;
import kd.hrmp.hrpi.common.enums.RelationType;

/**
 * @Description 人员上下级关系服务类
 */
public class EmpSupRelApplicationServiceImpl implements IEmpSupRelApplicationService {

    /**
     * 通过输入组织id和日期批量获取负责人
     *
     * @param queryParam 查询参数
     * @return 负责人信息
     */
    @Override
    public Map<String, List<Map<String, Object>>> queryChargePersonByOrgIdAndDate(List<Map<String, Object>> queryParam) {

        // Batch form: each parameter map carries its own inputs, and the result is keyed by String
        // rather than by Long as in queryChargePersonByOrgId.
        return IEmpSupRelDomainService.getInstance().queryChargePersonByOrgIdAndDate(queryParam);
    }


    /**
     * 通过输入组织id和日期获取负责人
     *
     * @param orgIdList 组织id
     * @param queryDate 指定日期
     * @return 负责人信息
     */
    @Override
    public Map<Long, List<Map<String, Object>>> queryChargePersonByOrgId(List<Long> orgIdList, Date queryDate) {

        // One date applies to every org id in the list; the result maps each Long key to a list of
        // row maps.
        return IEmpSupRelDomainService.getInstance().queryChargePersonByOrgId(orgIdList, queryDate);

    }

    /**
     * 通过输入员工任职经历id组和日期批量获取负责人
     *
     * @param empPosIdList 任职经历id组
     * @param queryDate    指定日期
     * @return 负责人信息
     */
    @Override
    public Map<Long, List<Map<String, Object>>> queryChargePersonByEmpPosId(List<Long> empPosIdList, Date queryDate) {
        // Same result shape as the org lookup, but it starts from employment-position relation
        // ids.
        return IEmpSupRelDomainService.getInstance().queryChargePersonByEmpPosId(empPosIdList, queryDate);
    }

    /**
     * 通过输入组织ID组和日期批量获取主要负责人信息
     *
     * @param orgIdList 组织ID组
     * @param queryDate 指定日期
     * @return 主要负责人信息
     */
    @Override
    public List<Map<String, Object>> queryMainChargeInfoByOrg(List<Long> orgIdList, Date queryDate) {
        // Returns a flat list rather than a map, so no key ties a row to an input org id.
        return IEmpSupRelDomainService.getInstance().queryMainChargeInfoByOrg(orgIdList, queryDate);
    }

    /**
     * 根据员工ID和日期获取负责人
     *
     * @param employeeIds 人员Id
     * @param queryDate 日期
     * @return 负责人信息
     */
    @Override
    public Map<Long, List<Map<String, Object>>> queryChargeByEmployeeIds(List<Long> employeeIds, Date queryDate) {
        // Starts from employee ids, with one date shared by all of them.
        return IEmpSupRelDomainService.getInstance().queryChargeByEmployeeIds(employeeIds, queryDate);
    }

    /**
     * 根据组织id获取主管或上级主管
     *
     * @param orgIds    组织Id组
     * @param queryDate 日期
     * @return 主管信息
     */
    @Override
    public List<Map<String, Object>> querySuperiorByOrg(List<Long> orgIds, Date queryDate) {
        // Flat list result, like queryMainChargeInfoByOrg.
        return IEmpSupRelDomainService.getInstance().querySuperiorByOrg(orgIds, queryDate);
    }

    /**
     * 根据编制岗位id获取上级主管
     *
     * @param positionIdList 编制岗位id组
     * @param queryDate      日期
     * @return 上级主管信息
     */
    @Override
    public Map<Long, List<Map<String, Object>>> querySuperiorByPosition(List<Long> positionIdList, Date queryDate) {
        // Keyed by Long, with a list of rows per key, like the other map-returning lookups.
        return IEmpSupRelDomainService.getInstance().querySuperiorByPosition(positionIdList, queryDate);
    }

    /**
     * 获取上级主管
     *
     * @param paramList 参数
     * @return 上级主管信息
     */
    @Override
    public Map<Long, List<Map<String, Object>>> querySuperiors(List<Map<String, Object>> paramList) {
        // Takes no separate date argument, unlike the other superior lookups; every input arrives
        // through the parameter maps.
        return IEmpSupRelDomainService.getInstance().querySuperiors(paramList);
    }

    /**
     * 根据员工任职经历ID获取直接上级
     *
     * @param empPosOrgRelIds 员工任职经历ID组
     * @param queryDate       日期
     * @return 直接上级信息
     */
    @Override
    public Map<Long, List<Map<String, Object>>> queryDirectSuperiorByEmpPosOrgRelId(List<Long> empPosOrgRelIds, Date queryDate) {
        // Starts from employment-position relation ids and returns only direct superiors.
        return IEmpSupRelDomainService.getInstance().queryDirectSuperiorByEmpPosOrgRelId(empPosOrgRelIds, queryDate);
    }

    /**
     * 根据主体员工ID查询直接上级
     *
     * @param employeeIds 员工IDs
     * @param queryDate   特定日期
     * @return 直接上级信息
     */
    @Override
    public Map<Long, List<Map<String, Object>>> queryDirectSuperior(List<Long> employeeIds, Date queryDate) {
        // The direct-superior lookup keyed by employee ids instead of relation ids.
        return IEmpSupRelDomainService.getInstance().queryDirectSuperior(employeeIds, queryDate);
    }

    /**
     * 根据主体责任人、业务单据实体查询员工上下级关系
     *
     * @param referencePersons 责任人
     * @param businessKey      业务单据ID
     * @param entityNumber     业务单据实体
     * @param params           参数
     * @param relationType     关系类型
     * @return 人员ID
     */
    @Override
    public List<Long> queryEmpSupRel(List<Long> referencePersons, String businessKey, String entityNumber, Map<String, Object> params, RelationType relationType) {
        // The only method routed to the workflow domain service; it returns plain person ids
        // rather than row maps.
        return IWorkFlowDomainService.getInstance().queryEmpSupRel(referencePersons, businessKey, entityNumber, params, relationType);
    }

    /**
     * 查询dataSet
     *
     * @param algoKey      引用的字符串
     * @param selectFields 选择的字段
     * @param filters      过滤用的QFilter
     * @param orderBys     排序的字段
     * @param top          获取前top行数据
     * @return 查询结果
     */
    @Override
    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBys, int top) {
        // Passes the DataSet query through unchanged, including algoKey and the top row limit.
        return IEmpSupRelDomainService.getInstance().queryDataSet(algoKey, selectFields, filters, orderBys, top);
    }

    /**
     * 查询数据
     *
     * @param selectFields 选择的字段
     * @param filters      过滤用的QFilter
     */
    @Override
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        // Returns records from the domain service's entity, loading only the fields in
        // selectFields.
        return IEmpSupRelDomainService.getInstance().query(selectFields, filters);
    }

}
