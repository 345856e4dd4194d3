/*
 * Reads assignment-management records from hrpi_assignmentmag for a set of assignments and keeps
 * only those whose status is the effective value of AssignmentStatusEnum.
 */
package kd.hrmp.hrpi.business.domain.assigment.service.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.hrmp.hrpi.business.domain.assigment.service.IAssignmentMagDomainService;
import kd.hrmp.hrpi.business.domain.base.service.abs.AbstractHRBaseDomainService;
import kd.hrmp.hrpi.common.enums.AssignmentStatusEnum;

/**
 * 任职信息Service类 同步 hrpi_assignmentmag 实体
 */
@EntityNumber("hrpi_assignmentmag")
public final class AssignmentMagDomainServiceImpl extends AbstractHRBaseDomainService implements IAssignmentMagDomainService {

    @Override
    public DynamicObject[] queryEffectByAssignmentIdList(String selectedFields, List<Long> assignmentIdList) {
        // Both filters must hold, so a record has to belong to one of the listed assignments and
        // also be in EFFECT status. selectedFields is passed through unchanged, so the caller
        // decides which fields are filled.
        return super.query(selectedFields, new QFilter[]{
                new QFilter("assignment", "in", assignmentIdList),
                new QFilter("assignmentstatus", "=", AssignmentStatusEnum.EFFECT.getValue())
        });
    }
}
