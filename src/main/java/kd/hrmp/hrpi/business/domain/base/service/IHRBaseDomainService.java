/*
 * Adds to the base domain service contract: data-set queries, saving a collection, loading one
 * record by id, and a query run in its own new transaction, so HR domain services share one set of
 * data-access calls.
 */
package kd.hrmp.hrpi.business.domain.base.service;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.base.service.IBaseDomainService;

public interface IHRBaseDomainService extends IBaseDomainService {

    DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBys, int top);

    Object[] save(DynamicObjectCollection dyColl);

    DynamicObject loadOne(String selectFields, Object id);

    DynamicObject load(Object id);

    /**
     * 启动独立事务查询
     */
    DynamicObject[] queryByRequireNew(String selectFields, QFilter[] filters);
}
