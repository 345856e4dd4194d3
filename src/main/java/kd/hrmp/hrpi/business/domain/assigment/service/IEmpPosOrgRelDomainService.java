/*
 * Declares reads of records that link an employment to a position and an organisation, by
 * assignment, record ID or employee. Most reads apply the inherited logical-delete filtering. Two
 * of them, queryEmpPosOrgRelForDeleted and loadEmpPosOrgRelWithDeleted, bypass it so that
 * deleted-flagged rows can be returned.
 */
package kd.hrmp.hrpi.business.domain.assigment.service;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.domain.assigment.service.impl.EmpPosOrgRelDomainServiceImpl;
import kd.hrmp.hrpi.business.domain.base.service.IHRBaseDomainService;

public interface IEmpPosOrgRelDomainService extends IHRBaseDomainService {
    static IEmpPosOrgRelDomainService getInstance() {
        return (IEmpPosOrgRelDomainService) InstanceGenUtil.getSingletonInstance(EmpPosOrgRelDomainServiceImpl.class);
    }

    /**
     * 根据任职ID查询主任职记录
     * 
     * @param assigmentId
     * @return
     */
    DynamicObject queryPrimaryEmpPosOrgRel(long assigmentId, String properties);

    /**
     * 根据任职ID查询任职与组织记录
     * 
     * @param empPosOrgRelIds
     * @return
     */
    DynamicObject[] queryEmpPosOrgRels(Collection<Long> empPosOrgRelIds);

    /**
     * 根据任职ID查询任职与组织记录，包含职位、职务信息
     * 
     * @param empPosOrgRelIds
     * @return
     */
    DynamicObject[] queryEmpPosOrgRelsByDate(Collection<Long> empPosOrgRelIds);

    /**
     * Returns the employees' records whose period covers queryDate, with the start inclusive and
     * the end exclusive. The implementation keeps only the latest record of each sequence.
     */
    DynamicObject[] queryEmpPosOrgRelByEmployee(Collection<Long> employeeIds, Date queryDate);

    /**
     * Works like the dated overload but has no date condition, so every latest-sequence record of
     * these employees is returned.
     */
    DynamicObject[] queryEmpPosOrgRelByEmployee(List<Long> employeeIds);

    /**
     * The caller supplies every condition, while the implementation fixes the selected fields:
     * employee, admin organisation, position and job details.
     */
    DynamicObject[] queryOriginalArray(QFilter[] filters);

    /**
     * Passes the caller's fields and filters through unchanged, so any condition on the delete
     * flag must be part of qFilters.
     */
    DynamicObject[] queryEmpPosOrgRelForDeleted(String selectProperties, QFilter[] qFilters);

    /**
     * Loads complete records by primary key, and records flagged as deleted can be among them.
     */
    DynamicObject[] loadEmpPosOrgRelWithDeleted(Set<Long> pkIdSet);

    /**
     * 查询非离职任职的任职与组织记录
     * @param selectProperties
     * @param assignmentIdList 任职id list
     * @return
     */
    DynamicObject[] queryNotQuitEmpPosOrgRelByAssignmentIdList(String selectProperties, List<Long> assignmentIdList);
}
