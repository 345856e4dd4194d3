/*
 * Queries person stage records of hrpi_empstage by employee, calling the service instance from
 * IEmpStageDomainService.getInstance() instead of the current object.
 */
package kd.hrmp.hrpi.business.domain.employee.service.impl;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.hrmp.hrpi.business.domain.base.service.abs.AbstractHRBaseDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IEmpStageDomainService;

/**
 * 人员阶段 服务实现
 */
@EntityNumber("hrpi_empstage")
public class EmpStageDomainServiceImpl extends AbstractHRBaseDomainService implements IEmpStageDomainService {

    private static final Log LOGGER = LogFactory.getLog(EmpStageDomainServiceImpl.class);

    @Override
    public DynamicObject getLatestEmpStageByDate(long employeeId, Date date) {
        // Sorting by entrydate descending and taking one row gives the stage with the latest entry
        // date strictly before the given date; a stage entered on that date itself is not
        // returned.
        return IEmpStageDomainService.getInstance().queryOne("id,employee,entrydate,enddate,departdate", new QFilter[]{
                new QFilter("employee.id", "=", employeeId).and(new QFilter("entrydate", "<", date))},
                "entrydate desc");

    }

    @Override
    public List<DynamicObject> getEmpStageByEmployeeIdList(List<Long> employeeIdList) {
        DynamicObject[] dynamicObjects = IEmpStageDomainService.getInstance().query(
                "employee,entrydate,departdate,enddate,modifytime,modifier",
                new QFilter[]{new QFilter("employee.id", "in", employeeIdList)});
        // A null query result is turned into an empty mutable list, so callers never receive null.
        return dynamicObjects == null ? Lists.newArrayList() : Lists.newArrayList(dynamicObjects);
    }
}
