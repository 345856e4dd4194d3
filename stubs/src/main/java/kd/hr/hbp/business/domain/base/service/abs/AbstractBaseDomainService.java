/*
 * Stand-in: base of domain services. The entity comes from the class's @EntityNumber; every call
 * goes to an HRBaseServiceHelper bound to it.
 */
package kd.hr.hbp.business.domain.base.service.abs;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.base.service.IBaseDomainService;
import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public abstract class AbstractBaseDomainService implements IBaseDomainService {

    private HRBaseServiceHelper serviceHelper;

    protected HRBaseServiceHelper getServiceHelper() {
        if (serviceHelper == null) {
            EntityNumber entityNumber = getClass().getAnnotation(EntityNumber.class);
            if (entityNumber == null) {
                throw new IllegalStateException(getClass().getName() + " has no @EntityNumber");
            }
            serviceHelper = new HRBaseServiceHelper(entityNumber.value());
        }
        return serviceHelper;
    }

    @Override
    public DynamicObject[] query(String selectProperties, QFilter[] qFilters) {
        return getServiceHelper().query(selectProperties, qFilters);
    }

    @Override
    public DynamicObject[] query(String selectProperties, QFilter[] qFilters, String orderBy) {
        return getServiceHelper().query(selectProperties, qFilters, orderBy);
    }

    @Override
    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy, int top) {
        return getServiceHelper().query(selectProperties, filters, orderBy, top);
    }

    @Override
    public DynamicObject queryOne(String selectProperties, QFilter[] qFilters) {
        return getServiceHelper().queryOne(selectProperties, qFilters);
    }

    @Override
    public DynamicObject queryOne(String selectProperties, QFilter[] qFilters, String order) {
        return getServiceHelper().queryOne(selectProperties, qFilters, order);
    }

    @Override
    public List<DynamicObject> queryOriginalList(String selectFields, QFilter[] filters) {
        return getServiceHelper().queryOriginalList(selectFields, filters);
    }

    @Override
    public List<DynamicObject> queryOriginalList(String selectFields, QFilter[] filters, String orderBys) {
        return getServiceHelper().queryOriginalList(selectFields, filters, orderBys);
    }

    @Override
    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return getServiceHelper().queryOriginalArray(selectFields, filters);
    }

    @Override
    public DynamicObject[] queryOriginalArray(String selectFields, Object[] pkIds) {
        return getServiceHelper().queryOriginalArray(selectFields, pkIds);
    }

    @Override
    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        return getServiceHelper().queryOriginalOne(selectFields, filters);
    }

    @Override
    public Map<Object, DynamicObject> getMapFromCache(String selectFields, QFilter[] filters) {
        return getServiceHelper().getMapFromCache(selectFields, filters);
    }

    @Override
    public DynamicObject getSingleFromCache(String selectFields, QFilter[] filters) {
        return getServiceHelper().getSingleFromCache(selectFields, filters);
    }

    @Override
    public DynamicObject[] queryPageCollection(String selectProperties, QFilter[] qFilters, int pageIndex, int pageSize) {
        return getServiceHelper().queryPageCollection(selectProperties, qFilters, pageIndex, pageSize);
    }

    @Override
    public DynamicObject[] queryPageCollection(String selectProperties, QFilter[] qFilters, String orderBy, int pageIndex, int pageSize) {
        return getServiceHelper().queryPageCollection(selectProperties, qFilters, orderBy, pageIndex, pageSize);
    }

    @Override
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return getServiceHelper().loadDynamicObjectArray(filters);
    }

    @Override
    public int count(QFilter[] filters) {
        return getServiceHelper().count(filters);
    }

    @Override
    public boolean isExists(QFilter filter) {
        return getServiceHelper().isExists(filter);
    }

    @Override
    public Object[] save(DynamicObject[] objects) {
        return getServiceHelper().save(objects);
    }

    @Override
    public void delete(Object[] pkIds) {
        getServiceHelper().delete(pkIds);
    }

    @Override
    public void deleteByFilter(QFilter[] filters) {
        getServiceHelper().deleteByFilter(filters);
    }

    @Override
    public DynamicObject generateEmptyDynamicObject() {
        return getServiceHelper().generateEmptyDynamicObject();
    }
}
