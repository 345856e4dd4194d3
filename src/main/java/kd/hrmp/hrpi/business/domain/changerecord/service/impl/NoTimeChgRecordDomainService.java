/*
 * Implements the no-time log lookups on the entity annotated as hrpi_operatelog. Both public
 * methods build the same conditions: the employee id matched as text against bizcustomval,
 * entitynumber in the given list, and an optional userid condition. They then hand these to the
 * inherited isExists or query.
 */
package kd.hrmp.hrpi.business.domain.changerecord.service.impl;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.hrmp.hrpi.business.domain.base.service.abs.AbstractHRBaseDomainService;
import kd.hrmp.hrpi.business.domain.changerecord.service.INoTimeChgRecordDomainService;

/**
 * 日志表服务-不带时间
 */
@EntityNumber("hrpi_operatelog")
public final class NoTimeChgRecordDomainService extends AbstractHRBaseDomainService implements INoTimeChgRecordDomainService {

    @Override
    public boolean queryExistLog(List<String> entityNumList, long employeeId, long opUserId) {
        return this.isExists(getFilter(entityNumList, employeeId, opUserId));
    }

    @Override
    public DynamicObject[] querySortLog(String selectProps, List<String> entityNumList, long employeeId, long opUserId, String orderBy) {
        QFilter[] filterArr = getFilterArr(entityNumList, employeeId, opUserId);
        return this.query(selectProps, filterArr, orderBy);
    }

    /**
     * Builds one combined filter by and-ing the entity-number condition onto the employee
     * condition, so isExists receives a single QFilter.
     */
    private QFilter getFilter(List<String> entityNumList, long employeeId, long opUserId) {
        QFilter eFilter = new QFilter("entitynumber", "in", entityNumList);
        // bizcustomval is compared as text, so the long id is converted first; for example, 1001
        // becomes "1001".
        QFilter bFilter = new QFilter("bizcustomval", "=", String.valueOf(employeeId));
        bFilter.and(eFilter);
        // opUserId acts only as a switch. Zero skips the user condition, and any other value adds
        // one compared against the current request's user id rather than opUserId itself.
        if (opUserId != 0) {
            QFilter uFilter = new QFilter("userid", "=", RequestContext.get().getCurrUserId());
            bFilter.and(uFilter);
        }
        return bFilter;
    }

    /**
     * Same conditions as getFilter, but returned as separate array elements for the inherited
     * query, with the same zero switch on opUserId.
     */
    private QFilter[] getFilterArr(List<String> entityNumList, long employeeId, long opUserId) {
        QFilter bFilter = new QFilter("bizcustomval", "=", String.valueOf(employeeId));
        QFilter eFilter = new QFilter("entitynumber", "in", entityNumList);
        if (opUserId != 0) {
            QFilter uFilter = new QFilter("userid", "=", RequestContext.get().getCurrUserId());
            return new QFilter[]{bFilter, eFilter, uFilter};
        } else {
            return new QFilter[]{bFilter, eFilter};
        }
    }
}
