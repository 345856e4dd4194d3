/*
 * Overrides every query, page query, count, cache lookup and data-set query of the base service so
 * that a not-deleted condition built by QFilterUtil is appended to the caller's filters before
 * handing off to the superclass. Save, loadOne and load by id in AbstractHRBaseDomainService are
 * not overridden and so are not filtered. queryByRequireNew goes through the overridden query and
 * is filtered.
 */
package kd.hrmp.hrpi.business.domain.base.service.abs;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;

/**
 * 加上QFilter是未删除的逻辑删除类Service
 */
public class AbstractLogicDeleteDomainService extends AbstractHRBaseDomainService {

    @Override
    public DynamicObject[] query(String selectProperties, QFilter[] qFilters) {
        return super.query(selectProperties, addNotDeletedQFilter(qFilters));
    }

    @Override
    public DynamicObject[] query(String selectProperties, QFilter[] qFilters, String orderBy) {
        return super.query(selectProperties, addNotDeletedQFilter(qFilters), orderBy);
    }

    @Override
    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy, int top) {
        return super.query(selectProperties, addNotDeletedQFilter(filters), orderBy, top);
    }

    @Override
    public DynamicObject queryOne(String selectProperties, QFilter[] qFilters) {
        return super.queryOne(selectProperties, addNotDeletedQFilter(qFilters));
    }

    @Override
    public DynamicObject queryOne(String selectProperties, QFilter[] qFilters, String order) {
        return super.queryOne(selectProperties, addNotDeletedQFilter(qFilters), order);
    }

    @Override
    public List<DynamicObject> queryOriginalList(String selectFields, QFilter[] filters) {
        return super.queryOriginalList(selectFields, addNotDeletedQFilter(filters));
    }

    @Override
    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return super.queryOriginalArray(selectFields, addNotDeletedQFilter(filters));
    }

    @Override
    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        return super.queryOriginalOne(selectFields, addNotDeletedQFilter(filters));
    }

    @Override
    public List<DynamicObject> queryOriginalList(String selectFields, QFilter[] filters, String orderBys) {
        return super.queryOriginalList(selectFields, addNotDeletedQFilter(filters), orderBys);
    }

    @Override
    public Map<Object, DynamicObject> getMapFromCache(String selectFields, QFilter[] filters) {
        return super.getMapFromCache(selectFields, addNotDeletedQFilter(filters));
    }

    @Override
    public DynamicObject getSingleFromCache(String selectFields, QFilter[] filters) {
        return super.getSingleFromCache(selectFields, addNotDeletedQFilter(filters));
    }

    /**
     * Paging works on the filtered result, so pages hold only undeleted rows and pageSize counts
     * those rows.
     */
    @Override
    public DynamicObject[] queryPageCollection(String selectProperties, QFilter[] qFilters, int pageIndex, int pageSize) {
        return super.queryPageCollection(selectProperties, addNotDeletedQFilter(qFilters), pageIndex, pageSize);
    }

    @Override
    public DynamicObject[] queryPageCollection(String selectProperties, QFilter[] qFilters, String orderBy, int pageIndex, int pageSize) {
        return super.queryPageCollection(selectProperties, addNotDeletedQFilter(qFilters), orderBy, pageIndex, pageSize);
    }

    @Override
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return super.loadDynamicObjectArray(addNotDeletedQFilter(filters));
    }

    @Override
    public int count(QFilter[] filters) {
        // Counts only undeleted records, matching what the query methods return.
        return super.count(addNotDeletedQFilter(filters));
    }

    @Override
    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBys, int top) {
        // Goes through super, which hands the call to the service helper, so the data set is
        // filtered as well.
        return super.queryDataSet(algoKey, selectFields, addNotDeletedQFilter(filters), orderBys, top);
    }

    /**
     * Copies the caller's array one slot longer and puts the not-deleted filter last, leaving the
     * caller's array unchanged. Two filters become three, with the new one at index 2. A null
     * array becomes an array holding only the not-deleted filter.
     */
    private QFilter[] addNotDeletedQFilter(QFilter[] filters) {
        if (filters == null) {
            return new QFilter[] {QFilterUtil.buildNotDeletedQFilter()};
        }
        QFilter isNotDeleted = QFilterUtil.buildNotDeletedQFilter();
        QFilter[] newArray = Arrays.copyOf(filters, filters.length + 1);
        newArray[filters.length] = isNotDeleted;
        return newArray;
    }
}
