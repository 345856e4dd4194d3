/*
 * Fetches termination records from hrpi_terminationinfo for a batch of employees, selecting a
 * fixed set of fields. The result is returned as a list instead of an array.
 */
package kd.hrmp.hrpi.business.domain.assigment.service.impl;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.hrmp.hrpi.business.domain.assigment.service.ITerminationInfoDomainService;
import kd.hrmp.hrpi.business.domain.base.service.abs.AbstractHRBaseDomainService;

/**
 * 离职信息Service类 同步 hrpi_terminationinfo 实体
 */
@EntityNumber("hrpi_terminationinfo")
public final class TerminationInfoDomainServiceImpl extends AbstractHRBaseDomainService implements ITerminationInfoDomainService {
    @Override
    public List<DynamicObject> getTerminateInfoByEmployeeIdList(List<Long> employeeIdList) {
        // Selects only employee, empstage, departdate, modifytime and modifier. toArray wraps the
        // single filter into the array form that query expects.
        DynamicObject[] dynamicObjects = super.query("employee,empstage,departdate,modifytime,modifier", new QFilter("employee", "in",employeeIdList).toArray());
        // A null or empty result becomes an immutable empty list, so callers never get null but
        // must not add to the list in this case.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return Collections.emptyList();
        }
        // Otherwise the records are copied into a new ArrayList, which callers may modify.
        return Lists.newArrayList(dynamicObjects);
    }
}
