/*
 * Stand-in: the data-access contract of a domain service bound to one entity.
 */
package kd.hr.hbp.business.domain.base.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public interface IBaseDomainService {

    DynamicObject[] query(String selectProperties, QFilter[] qFilters);

    DynamicObject[] query(String selectProperties, QFilter[] qFilters, String orderBy);

    DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy, int top);

    DynamicObject queryOne(String selectProperties, QFilter[] qFilters);

    DynamicObject queryOne(String selectProperties, QFilter[] qFilters, String order);

    List<DynamicObject> queryOriginalList(String selectFields, QFilter[] filters);

    List<DynamicObject> queryOriginalList(String selectFields, QFilter[] filters, String orderBys);

    DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters);

    DynamicObject[] queryOriginalArray(String selectFields, Object[] pkIds);

    DynamicObject queryOriginalOne(String selectFields, QFilter[] filters);

    Map<Object, DynamicObject> getMapFromCache(String selectFields, QFilter[] filters);

    DynamicObject getSingleFromCache(String selectFields, QFilter[] filters);

    DynamicObject[] queryPageCollection(String selectProperties, QFilter[] qFilters, int pageIndex, int pageSize);

    DynamicObject[] queryPageCollection(String selectProperties, QFilter[] qFilters, String orderBy, int pageIndex, int pageSize);

    DynamicObject[] loadDynamicObjectArray(QFilter[] filters);

    int count(QFilter[] filters);

    boolean isExists(QFilter filter);

    Object[] save(DynamicObject[] objects);

    void delete(Object[] pkIds);

    void deleteByFilter(QFilter[] filters);

    DynamicObject generateEmptyDynamicObject();
}
