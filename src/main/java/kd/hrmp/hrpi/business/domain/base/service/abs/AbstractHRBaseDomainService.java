/*
 * Implements the extra data-access calls by handing each one to the service helper supplied by
 * AbstractBaseDomainService, so subclasses only provide what that base class requires.
 */
package kd.hrmp.hrpi.business.domain.base.service.abs;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.base.service.abs.AbstractBaseDomainService;
import kd.hrmp.hrpi.business.domain.base.service.IHRBaseDomainService;

public abstract class AbstractHRBaseDomainService extends AbstractBaseDomainService implements
        IHRBaseDomainService {


    @Override
    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBys, int top) {
        return getServiceHelper().queryDataSet(algoKey,selectFields,filters,orderBys,top);
    }

    @Override
    public Object[] save(DynamicObjectCollection dyColl) {
        return getServiceHelper().save(dyColl);
    }

    @Override
    public DynamicObject loadOne(String selectFields, Object id) {
        return getServiceHelper().loadOne(selectFields, id);
    }

    @Override
    public DynamicObject load(Object id) {
        // Unlike loadOne, passes no field list to the helper.
        return getServiceHelper().loadOne(id);
    }

    @Override
    public DynamicObject[] queryByRequireNew(String selectFields, QFilter[] filters) {
        // TX.requiresNew runs the query in a new transaction apart from any current one, and
        // try-with-resources closes the handle whether the query returns or throws. query is
        // called virtually, so a subclass override such as the not-deleted filter still applies.
        try (TXHandle ignored = TX.requiresNew()) {
            return query(selectFields, filters);
        }
    }
}
