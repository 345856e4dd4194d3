/*
 * Builds filters for the hbp_timelinelog entity named in the EntityNumber annotation and runs them
 * through the inherited isExists and query helpers. Both entry points apply the same conditions,
 * once chained into one filter and once as an array of separate filters.
 */
package kd.hrmp.hrpi.business.infrastructure.client.changerecord.service.impl;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.hrmp.hrpi.business.domain.base.service.abs.AbstractHRBaseDomainService;
import kd.hrmp.hrpi.business.infrastructure.client.changerecord.service.ITimeChgRecordDomainService;

/**
 * @description：时间维度变更记录实现类
 */
@EntityNumber("hbp_timelinelog")
public final class TimeChgRecordDomainService extends AbstractHRBaseDomainService implements ITimeChgRecordDomainService {
    @Override
    public boolean queryExistLog(List<String> entityNumlist,long employeeId, long opUserId) {
        return isExists(this.getFilter(entityNumlist, employeeId, opUserId));
    }

    @Override
    public DynamicObject[] querySortLog(String selectProps, List<String> entityNumlist,long employeeId,
                                            long opUserId,String orderBy) {
        QFilter[] filterArr = this.getFilterArr(entityNumlist, employeeId, opUserId);
        return query(selectProps,filterArr,orderBy);
    }

    private QFilter getFilter(List<String> entityNumlist, long employeeId,long opUserId) {
        QFilter eFilter = new QFilter("entitynumber", QCP.in, entityNumlist);
        // The employee id is compared as text against bizcustomval, so 1001 becomes "1001" before
        // matching.
        QFilter bFilter = new QFilter("bizcustomval", QCP.equals, String.valueOf(employeeId));
        bFilter.and(eFilter);

        //opUserId不为0时按当前操作人过滤
        if (opUserId!=0){
            // opUserId only turns this condition on; the id compared is always the user of the
            // current request.
            QFilter uFilter = new QFilter("userid", QCP.equals, RequestContext.get().getCurrUserId());
            bFilter.and(uFilter);
        }
        return bFilter;
    }

    private QFilter[] getFilterArr(List<String> entityNumlist,long employeeId,long opUserId){
        QFilter bFilter = new QFilter("bizcustomval", QCP.equals, String.valueOf(employeeId));
        QFilter eFilter = new QFilter("entitynumber", QCP.in, entityNumlist);
        // Uses the same switch as getFilter, but the conditions stay separate array entries handed
        // to query as they are.
        if (opUserId!=0){
            QFilter uFilter = new QFilter("userid", QCP.equals, RequestContext.get().getCurrUserId());
            return new QFilter[]{bFilter, eFilter, uFilter};
        }else {
            return new QFilter[]{bFilter, eFilter};
        }
    }

}
