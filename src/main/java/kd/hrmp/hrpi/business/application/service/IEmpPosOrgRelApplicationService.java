/*
 * Declares services over emp-pos-org relation records. Before a save, it assigns sequence numbers,
 * default values and version ids and checks date overlaps. It also saves collections, maintains
 * admin-org leader part-time records, and offers many query forms. Queries take either a property
 * string plus ORM QFilter arrays or employee and assignment id collections. They return
 * DynamicObject arrays, id-keyed maps or a DataSet. The implementation is an InstanceGenUtil
 * singleton of EmpPosOrgRelApplicationServiceImpl.
 */
package kd.hrmp.hrpi.business.application.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.application.service.impl.EmpPosOrgRelApplicationServiceImpl;

public interface IEmpPosOrgRelApplicationService {

	static IEmpPosOrgRelApplicationService getInstance() {
		return InstanceGenUtil.getSingletonInstance(EmpPosOrgRelApplicationServiceImpl.class);
	}

    /**
     * Returns nothing, so its effect must be read back from the given objects or from storage.
     */
    void updateEmpPosOrgRelVid(DynamicObject[] empPosOrgRelObjs);
	/**
	 * 功能：为任职经历分配排序号。
	 *
	 * @param dataEntities
	 */
	void assignSeq(DynamicObject[] dataEntities);

    void setDefaultValue(DynamicObject[] dataEntities);

    /**
     * Returns a Set of the offending DynamicObjects rather than a boolean, so callers get the
     * records themselves.
     */
    Set<DynamicObject> validateDateOverlap(DynamicObject[] dataEntities);

    /**
     *
     * 查询某个人已生效的主任职（兼职）
     * 不存在时返回空对象
     * @param employeeId
     * @param selectProperties 选择属性
     * @return DynamicObject
     */
    DynamicObject queryPrimaryEmpPosOrgRel(long employeeId, String selectProperties);

    /**
     * Takes a List of employee ids and returns a plain array, so the caller must match records
     * back to employees. queryPrimaryEmpPosOrgRelsMap returns the same kind of record keyed by
     * employee id instead.
     */
    DynamicObject[] queryPrimaryEmpPosOrgRelByEmployeeIds(List<Long> employeeIds, String selectProperties);

    /**
     * 查询员工已生效的主任职任职经历
     *
     * @param employeeId 员工Id
     * @param selectField 选择字段
     * @return DynamicObject
     */
    DynamicObject queryPrimaryEmpPosOrgRelByEmployeeId(Long employeeId, String selectField);


    /**
     * 批量查询员工已生效的主任职任职经历
     *
     * @param employeeIds 多个员工Id
     * @param selectField 默认查询主任职对应的组织
     * @return <员工Id,任职经历>
     */
    Map<Long, DynamicObject> queryPrimaryEmpPosOrgRelsMap(Collection<Long> employeeIds, String selectField);


    /**
     *查询任职经历
     *
     * @return dataSet
     */
    DataSet queryDataSet(String properties, String entityName, QFilter[] qFilters, String orderBy, int topCount);

    /**
     *查询任职经历
     *
     * @return 任职经历数据
     */

    DynamicObject[] queryEmpposorgrel(String properties, QFilter[] qFilters);

    /**
     * Returns Object[] rather than typed ids, so callers must cast each element.
     */
    Object[] save(DynamicObjectCollection empPosOrgRelColl);

    /**
     * Despite the Map in its name, this returns a DynamicObject array for the given assignment
     * ids.
     */
    DynamicObject[] queryEmpPosOrgRelMapByAssignmentIds(String properties, Collection<Long> assignmentIds);

    /**
     * queryOriginalArray and queryDynamicArray have the same properties-plus-QFilter signature and
     * return type as queryEmpposorgrel.
     */
    DynamicObject[] queryOriginalArray(String properties, QFilter[] qFilters);

    DynamicObject[] queryDynamicArray(String properties, QFilter[] qFilters);

    /**
     * 功能：废弃任职经历里的行政组织负责人兼职
     *
     * @param adminOrgIds 组织ID列表
     */
    void discardAdminOrgLeader(List<Long> adminOrgIds);

    /**
     * 功能：同步任职经历中的行政组织负责人兼职。
     *
     * @param empPosOrgRelObjs 任职经历数据对象
     */
    void syncAdminOrgLeader(DynamicObject[] empPosOrgRelObjs);


    /**
     * 获取现任现岗人员的任职经历
     *
     * @param employeeIds 员工集合数据
     * @return 现任现岗任职经历
     */
    DynamicObject[] getOnPositionEmpPosOrgRel(Set<Long> employeeIds);

    /**
     * 功能：将任职经历中最新记录的部分字段值更新到员工上。
     *
     * @param empPosOrgRelObjs
     */
    void setLatestRecordValue(DynamicObject[] empPosOrgRelObjs);

    /**
     * 获取现任现岗人员的任职经历，包含已逻辑删除掉的数据
     *
     * @param employeeIds 员工集合数据
     * @return 现任现岗任职经历
     */
    DynamicObject[] getEmpPosOrgRelWithDeleted(Set<Long> employeeIds);

    /**
     * Takes only filters, with no property string, unlike the other QFilter queries here.
     */
    DynamicObject[] loadEmpPosOrgRel(QFilter[] qFilters);
}
