/*
 * Reads employee employment-relation records of hrpi_empentrel through the inherited base-service
 * query helpers. Records are filtered by employee id, by an effective date window and by the hired
 * flag. The date lookups treat a record as valid on queryDate when startdate <= queryDate <
 * enddate, so a record ending on that very day is excluded. The two existence checks return false
 * early for a null or zero id without querying storage.
 */
package kd.hrmp.hrpi.business.domain.employee.service.impl;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.hrmp.hrpi.business.domain.base.service.abs.AbstractHRBaseDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IEmpEntRelDomainService;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;

/**
 * 员工任职经历服务
 */
@EntityNumber("hrpi_empentrel")
public final class EmpEntRelDomainServiceImpl extends AbstractHRBaseDomainService implements IEmpEntRelDomainService {

    /**
     * 劳动关系状态-已解聘（已终止）：1020
     */
    private static final Long LABREL_STATUSPRD_TERMINATED = 1020L;

    @Override
    public DynamicObject[] queryEmpEntRels(Collection<Long> employeeIds, Date queryDate) {
        QFilter qf = new QFilter("employee", "in", employeeIds);
        qf.and("startdate", "<=", queryDate);
        qf.and("enddate", ">", queryDate);

        // Only rows that also pass QFilterUtil.getIsCurrentData() are returned, carrying just the
        // employee id and the names of the labour relation type and status.
        return super.queryOriginalArray("employee.id,laborreltype.name,laborrelstatus.name",
                new QFilter[]{qf, QFilterUtil.getIsCurrentData()});
    }

    @Override
    public DynamicObject[] queryIsHiredEmpEntRels(Set<Object> superEmployeeIds, Date queryDate) {
        // An empty or null id set yields null rather than an empty array, so callers must check
        // for null.
        if (CollectionUtils.isEmpty(superEmployeeIds)) {
            return null;
        }
        QFilter empEntRelFilter = new QFilter("employee.id", "in",
                superEmployeeIds);
        QFilter startQFilter = new QFilter("startdate", "<=", queryDate);
        QFilter endQFilter = new QFilter("enddate", ">", queryDate);
        QFilter isHiredQFilter = new QFilter("ishired", "=", "1");
        // Only employee.id is selected, so the result serves as the set of employees whose
        // relation is hired, with ishired matched as the string "1", on queryDate.
        return super.queryOriginalArray("employee.id",
                new QFilter[]{empEntRelFilter, startQFilter, endQFilter, isHiredQFilter});
    }

    @Override
    public List<DynamicObject> getEmpEntRelByEmployeeIdList(List<Long> employeeIdList) {
        DynamicObject[] dynamicObjects = query("employee,entrydate,empstage,empstagelatestrecord,startdate,enddate,modifytime,modifier",
                new QFilter[]{new QFilter("employee.id", "in", employeeIdList)});
        // A null query result becomes an empty mutable list, so callers never receive null.
        return dynamicObjects == null ? Lists.newArrayList() : Lists.newArrayList(dynamicObjects);
    }

    @Override
    public boolean isEmployeeHired(Long employeeId) {
        if (employeeId == null || employeeId == 0L) {
            return false;
        }
        QFilter employeeFilter = new QFilter("employee.id", "=", employeeId);
        QFilter isHiredQFilter = new QFilter("ishired", "=", "1");
        return super.isExists(
                employeeFilter.and(isHiredQFilter)
                        .and(QFilterUtil.getIsCurrentData())
        );
    }

    @Override
    public boolean isEmployeeInTrialPeriod(Long employeeId) {
        if (employeeId == null || employeeId == 0L) {
            return false;
        }
        QFilter employeeFilter = new QFilter("employee.id", "=", employeeId);
        QFilter isHiredQFilter = new QFilter("ishired", "=", "1");
        // Trial status is read through the laborrelstatus reference, so a match needs a current,
        // hired record whose labour relation status is flagged as trial.
        QFilter isTrialQFilter = new QFilter("laborrelstatus.istrial", "=", "1");
        return super.isExists(
                employeeFilter.and(isHiredQFilter)
                        .and(isTrialQFilter)
                        .and(QFilterUtil.getIsCurrentData())
        );
    }
}
