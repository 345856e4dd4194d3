/*
 * Declares the main employee-information queries and checks. Records can be found by employee
 * number, given either as DynamicObject entries or as a set of strings with a caller-chosen field
 * list. They can also be found by employee id, by user id in either direction through
 * caller-supplied QFilter arrays, and among deleted records. validateNumberUnique is documented to
 * return the duplicated numbers, and checkEmployeeByOpt to return the entries that fail for the
 * named operation. queryEmployeeGlobalPersonIds returns a Long-to-Long map of global person ids.
 * Several methods take raw select strings and filters, so the caller chooses which fields come
 * back and must request every field it later reads.
 */
package kd.hrmp.hrpi.business.domain.employee.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.domain.base.service.IHRBaseDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.impl.EmployeeDomainServiceImpl;

/**
 * 人员信息-DomainService
 */
public interface IEmployeeDomainService extends IHRBaseDomainService {

    /**
     * 获取人员信息DomainService实例
     *
     * @return 返回人员信息DomainService实例
     */
    static IEmployeeDomainService getInstance() {
        // As with the other domain services, callers receive the EmployeeDomainServiceImpl
        // instance through InstanceGenUtil instead of constructing it.
        return InstanceGenUtil.getSingletonInstance(EmployeeDomainServiceImpl.class);
    }

    /**
     * 校验工号唯一性
     *
     * @param empNumbers 工号
     * @return 重复工号
     */
    Set<String> validateNumberUnique(List<DynamicObject> empNumbers);

    /**
     * 根据工号查询人员信息
     *
     * @param empNumbers 工号
     * @return 返回根据指定工号查询的人员信息
     */
    DynamicObject[] queryEmployeeByEmpNumber(List<DynamicObject> empNumbers);

    /**
     * 根据工号查询人员信息
     *
     * @param selectFields 选择字段
     * @param empNumbers 工号
     * @return 返回根据指定工号查询的人员信息
     */
    DynamicObject[] queryEmployeeByEmpNumbers(String selectFields, Set<String> empNumbers);

    /**
     * 根据人员id获得用户id
     *
     * @param selectProperties 选择的字段
     * @param filters   过滤条件
     * @return 根据人员id获得的用户id
     */
    DynamicObject[] queryUserIdsByEmployeeIds(String selectProperties, QFilter[] filters);

    /**
     * 根据用户id获得人员id
     *
     * @param selectProperties 选择的字段
     * @param filters   过滤条件
     * @return 根据用户id获得的人员id
     */
    DynamicObject[] queryEmployeeByUserIds(String selectProperties, QFilter[] filters);

    /**
     * 根据人员id查询人员信息
     *
     * @param employeeId 人员id
     * @param selectComponent 需要查询的字段
     * @return 返回根据指定人员id查询的人员对象信息
     */
    DynamicObject queryEmployeeInfoById(long employeeId, String selectComponent);

    /**
     * 人员操作前校验参数校验
     *
     * @param employeeMapList 人员信息集合
     * @param operateName     操作名称
     * @return 异常的人员信息
     */
    List<Map<String, Object>> checkEmployeeByOpt(List<Map<String, Object>> employeeMapList, String operateName);

    /**
     * 根据人员ID集合批量查询人员信息
     *
     * @param employeeIdList 人员ID集合
     * @return 根据指定人员ID集合批量查询的人员信息
     */
    List<Map<String, Object>> queryEmployees(List<Long> employeeIdList);

    /**
     * 删除人员时获取已删除的人员
     *
     * @param selectFields 选择的字段
     * @param filters 请求过滤条件
     * @return 已删除的人员数据
     */
    DynamicObject[] queryEmployeeForDeleted(String selectFields, QFilter[] filters);

    /**
     * 查询人员对应的全局人员id
     *
     * @param arrayList 过滤条件
     * @return 返回人员对应的全局人员id
     */
    Map<Long, Long> queryEmployeeGlobalPersonIds(QFilter[] arrayList);

}
