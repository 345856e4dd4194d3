/*
 * Declares employee services: uniqueness checks on employee numbers, lookups by id, user id or
 * employee number, and hire checks. It also saves and deletes employee objects, maps employees to
 * system user ids, and updates primary-assignment data during transfers and dispatches. Queries
 * accept id collections, property strings or QFilter arrays and return DynamicObject arrays,
 * id-keyed maps, an HrApiResponse or a DataSet. The implementation is an InstanceGenUtil singleton
 * of EmployeeApplicationServiceImpl.
 */
package kd.hrmp.hrpi.business.application.service;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.application.service.impl.EmployeeApplicationServiceImpl;

public interface IEmployeeApplicationService {

    static IEmployeeApplicationService getInstance() {
        return InstanceGenUtil.getSingletonInstance(EmployeeApplicationServiceImpl.class);
    }

    /**
     * 功能：检验人员工号的唯一性。
     *
     * @param dys
     *            人员基本信息动态对象集合
     */
    Set<String> validateNumberUnique(List<DynamicObject> dys);

    /**
     * Takes employee objects rather than number strings and returns the matched employees as an
     * array.
     */
    DynamicObject[] queryEmployeeByEmpNumber(List<DynamicObject> employeeSet);

    /**
     * Returns at most one first-entry Date per employee id.
     */
    Map<Long, Date> queryFirstEnterDate(Set<Long> employeeIds);

    /**
     * 功能：按人员的Id集合查询人员信息。
     *
     * @param employeeIds
     * @return java.util.List<java.util.Map               <               java.lang.String                 ,               java.lang.Object>>
     */
    List<Map<String, Object>> queryEmployees(List<Long> employeeIds);

    /**
     * 用户用户Id查询员工id与员工Model
     *
     * @param userIds
     */
    HrApiResponse queryEmployeeByUserIds(List<Long> userIds, String employeeProperties, String userProperties);


    /**
     * Returns plain field maps keyed by Long id. queryEmployeeByUserIds above instead wraps its
     * result in an HrApiResponse and takes property strings.
     */
    Map<Long, Map<String, Object>> getEmployeeByUserIds(List<Long> userIds);

    /**
     * Takes employee ids and a property string and returns user objects as a List rather than an
     * array.
     */
    List<DynamicObject> queryUsersByEmployeeIds(List<Long> employeeIds, String properties);

    /**
     * Takes a list of field maps plus an opt string and returns a list of maps.
     */
    List<Map<String, Object>> checkEmployeeByOpt(List<Map<String, Object>> dataList, String opt);

    /**
     * Overloaded with queryEmployee(String, QFilter[]) below. This form selects by a single
     * employee id yet still returns an array.
     */
    DynamicObject[] queryEmployee(String properties, long employeeId);

    /**
     * Returns a Boolean per employee id. checkEmployeeIsHiredByEmpNumber gives the same answer
     * keyed by employee number.
     */
    Map<Long, Boolean> checkEmployeeIsHired(Set<Long> employeeIds);

    /**
     * 判断人员是否入职
     *
     * @param employeeNumbers 人员编码
     * @return 是否入职
     */
    Map<String, Boolean> checkEmployeeIsHiredByEmpNumber(Set<String> employeeNumbers);

    /**
     * Takes only filters, with no property string.
     */
    DynamicObject[] loadDynamicObjectArray(QFilter[] qFilterList);

    /**
     * 根据员工id，获取员工相关信息
     *
     * @param employeeId
     * @param properties
     */
    DynamicObject queryEmployeeInfoById(long employeeId, String properties);

    /**
     * 根据员工id，获取员工相关信息
     *
     * @param employeeId
     * @param properties
     */
    Map<Long, DynamicObject> queryEmployeeInfos(Collection<Long> employeeId, String properties);

    /**
     * 根据条件，返回查询结果数据集RDD
     *
     * @param employeeId
     * @param properties
     * @param filters
     * @param orderBy
     * @param topCount
     */
    DataSet queryDataSet(String employeeId, String properties, QFilter[] filters, String orderBy, int topCount);

    /**
     * Returns Object[], so callers cast each element to the type they expect.
     */
    Object[] save(DynamicObjectCollection employeeColl);

    DynamicObject[] queryEmployee(String selectProperties, QFilter[] qFilterList);

    /**
     * Accepts the DynamicObject array type that the query methods return.
     */
    void deleteEmployee(DynamicObject[] employeeObjs);


    /**
     * 功能：调岗外派时，将未来已存在的数据作为入职、调岗、外派新生成的任职经历的主任职数据。
     *
     * @param employeeObjs
     */
    void updateOldEmployeePrimaryEmployee(DynamicObject[] employeeObjs);


	/**
	   * 根据人员Id查询人员对应的用户Id
	   * @param employeeIds
	   */
    List<Long> getSysUserId(List<Long> employeeIds);

    /**
     * Takes a Set and returns a Map from Long to Long, whereas getSysUserId takes a List and
     * returns a List.
     */
    Map<Long, Long> getSysUserIdMapByEmployeeIds(Set<Long> employeeIds);

    /**
     * 功能：调岗外派时，变更主任职信息更新。
     *
     * @param budsubjectIds
     */
    void updateEmployeeAssignment(Set<Long> budsubjectIds);

}
