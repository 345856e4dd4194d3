/*
 * Declares assignment services: overlap checks and validation before saving, saves through the
 * operation layer, primary and default assignment marking, deletion, and lookups by employee or
 * assignment id. Data moves as platform DynamicObject arrays or sets and as id collections.
 * Results come back as maps keyed by Long id or by string. getInstance requests a singleton of
 * AssignmentApplicationServiceImpl from InstanceGenUtil rather than going through ServiceFactory.
 */
package kd.hrmp.hrpi.business.application.service;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.application.service.impl.AssignmentApplicationServiceImpl;

/**
 * 功能：任职经历功能的应用服务接口。
 * <p>
 */
public interface IAssignmentApplicationService {

	static IAssignmentApplicationService getInstance() {
		return InstanceGenUtil.getSingletonInstance(AssignmentApplicationServiceImpl.class);
	}

	/**
	 * 功能：判断这些任职经历数据中有没有时间重叠的数据，如果有则说明此次新增任职经历操作，不被允许。
	 *
	 * @param dynamicObjects 需要新增的任职经历信息对象
	 */
	Set<Long> hasOverlapEmployeeIds(Set<DynamicObject> dynamicObjects);

	/**
	 * 功能：调用任职经历表的操作。
	 *
	 * @param dynamicObjects 任职经历数据对象
	 * @param operateOption  操作选项
	 * @return java.util.Map<java.lang.String       ,       java.lang.Object>
	 */
	Map<String, Object> localInvokeOperationSave(DynamicObject[] dynamicObjects, OperateOption operateOption);

	/**
	 * 功能：任职经历数据执行保存前的校验。
	 *
	 * @param sourceObjs 任职经历数据
	 * @return java.util.Map<java.lang.String       ,       java.lang.Object>
	 */
	Map<String, Object> localInvokeOperationValidate(DynamicObject[] sourceObjs);
	/**
	 * 功能：插入任职经历，并设为主任职。
	 *
	 * @param employeeObjs
	 */
	void setPrimaryAssignment(DynamicObject[] employeeObjs);



	/**
	 * 功能：查询人员第一次任职经历开始日期。
	 *
	 * @param employeeIds
	 * @return java.util.Map<java.lang.Long       ,       java.util.Date>
	 */
	Map<Long, Date> queryStartDateById(Set<Long> employeeIds);

	/**
	 * Takes the fields to load as one selectFields string, together with the assignment ids to
	 * look up.
	 */
	DynamicObject[] queryAssignmentInfos(Collection<Long> assignMentIds, String selectFields);

	/**
	 * Returns the card fields for each id, keyed by that Long id. queryCardFieldsByEmpPosOrgRel
	 * below takes the same id collection and returns the same shape.
	 */
	Map<Long, Map<String, Object>> queryCardFields(Collection<Long> assignMentIds);

	Map<Long, Map<String, Object>> queryCardFieldsByEmpPosOrgRel(Collection<Long> assignMentIds);

	/**
	 * Returns at most one Date per employee id, because the result is a Map keyed by id.
	 */
	Map<Long, Date> getTerminationDate(Set<Long> employeeIds);

	/**
	 * 功能：保存任职经历，并标记为主任职。
	 *
	 * @param employeeObjs
	 */
	Set<Long> savePrimaryAssignment(DynamicObject[] employeeObjs);

	/**
	 * Loads assignment objects for a set of employee ids as a DynamicObject array, the same type
	 * that deleteAssignment accepts.
	 */
	DynamicObject[] queryAssignmentByEmp(Set<Long> employeeIds);

	void deleteAssignment(DynamicObject[] assignmentObjs);

	/**
	 * 功能：按主任职数据设置默认任职经历。
	 *
	 * @param employeeObjs
	 */
	void setDefaultAssignment(DynamicObject[] employeeObjs);

	/**
	 * 根据信息主表任职经历Id查询所属于人员Id
	 *
	 * @param assignmentId
	 */
	Long queryEmployeeIdByAssignmentId(Object assignmentId);

}
