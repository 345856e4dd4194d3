/*
 * Stand-in: data access for one entity over the in-memory store. query/load give objects of the
 * entity (the selected fields and the id, references as objects); queryOriginal* give flat rows
 * keyed by the select strings; save lays the objects over their stored rows and gives new rows
 * an id.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.impl.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.DataQuery;

/**
 * Each instance serves only the entity named at construction and forwards every call to DataQuery.
 * The object reads (query, load, loadOne, the loadDynamicObject variants, getMapFromCache,
 * getSingleFromCache and queryPageCollection) all go through DataQuery.objects, and
 * queryPageCollection skips pageIndex × pageSize rows. The flat reads (queryOriginal* and
 * queryDataSet) go through DataQuery.flatRows, and queryDataSet orders each row's values by the
 * trimmed select items. Single-row methods ask for at most one row and give null when nothing
 * matches. The FromCache methods keep no cache and query every time. update, like save, hands the
 * objects to DataQuery.save.
 */
public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryName) {
        DynamicCollectionProperty entry = (DynamicCollectionProperty) EntityMetadataCache.getDataEntityType(entityName).getProperty(entryName);
        return new DynamicObject(entry.getItemType());
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null, 0);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return query(selectFields, filters, orderBy, 0);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy, int top) {
        return DataQuery.objects(entityName, selectFields, filters, orderBy, 0, top);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        return queryOne(selectFields, filters, null);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters, String orderBy) {
        return first(DataQuery.objects(entityName, selectFields, filters, orderBy, 0, 1));
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return DataQuery.flatRows(entityName, selectFields, filters, null, 0, 0);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, Object[] pkIds) {
        return queryOriginalArray(selectFields, DataQuery.byIds(pkIds));
    }

    public List<DynamicObject> queryOriginalList(String selectFields, QFilter[] filters) {
        return queryOriginalList(selectFields, filters, null);
    }

    public List<DynamicObject> queryOriginalList(String selectFields, QFilter[] filters, String orderBy) {
        return new ArrayList<>(Arrays.asList(DataQuery.flatRows(entityName, selectFields, filters, orderBy, 0, 0)));
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        return first(DataQuery.flatRows(entityName, selectFields, filters, null, 0, 1));
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String> columns = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            columns.add(item.trim());
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject row : DataQuery.flatRows(entityName, selectFields, filters, orderBy, 0, top)) {
            rows.add(columns.stream().map(row::get).toArray());
        }
        return new ListDataSet(columns, rows);
    }

    public DynamicObject[] queryPageCollection(String selectFields, QFilter[] filters, int pageIndex, int pageSize) {
        return queryPageCollection(selectFields, filters, null, pageIndex, pageSize);
    }

    public DynamicObject[] queryPageCollection(String selectFields, QFilter[] filters, String orderBy, int pageIndex, int pageSize) {
        return DataQuery.objects(entityName, selectFields, filters, orderBy, pageIndex * pageSize, pageSize);
    }

    public DynamicObject[] load(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null, 0);
    }

    public DynamicObject[] load(String selectFields, QFilter[] filters, String orderBy) {
        return query(selectFields, filters, orderBy, 0);
    }

    public DynamicObject[] load(String selectFields, QFilter[] filters, String orderBy, int top) {
        return query(selectFields, filters, orderBy, top);
    }

    public DynamicObject[] load(QFilter[] filters) {
        return loadDynamicObjectArray(filters);
    }

    public DynamicObject loadDynamicObject(QFilter... filters) {
        return first(loadDynamicObjectArray(filters));
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return DataQuery.objects(entityName, null, filters, null, 0, 0);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pkIds) {
        return loadDynamicObjectArray(DataQuery.byIds(pkIds));
    }

    public DynamicObject loadOne(Object pk) {
        return pk == null ? null : loadDynamicObject(DataQuery.byIds(new Object[] {pk}));
    }

    public DynamicObject loadOne(String selectFields, Object pk) {
        return pk == null ? null : first(query(selectFields, DataQuery.byIds(new Object[] {pk})));
    }

    public Map<Object, DynamicObject> getMapFromCache(String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject object : query(selectFields, filters)) {
            result.put(object.getPkValue(), object);
        }
        return result;
    }

    public DynamicObject getSingleFromCache(String selectFields, QFilter[] filters) {
        return queryOne(selectFields, filters);
    }

    public int count(QFilter[] filters) {
        return DataQuery.find(entityName, filters, null, 0, 0).size();
    }

    public boolean isExists(QFilter filter) {
        return !DataQuery.find(entityName, new QFilter[] {filter}, null, 0, 1).isEmpty();
    }

    public Object[] save(DynamicObject[] objects) {
        return DataQuery.save(objects);
    }

    public Object[] save(DynamicObjectCollection objects) {
        return DataQuery.save(objects.toArray(new DynamicObject[0]));
    }

    public void update(DynamicObject[] objects) {
        DataQuery.save(objects);
    }

    public void delete(Object[] pkIds) {
        DataQuery.delete(entityName, Arrays.asList(pkIds));
    }

    public void deleteByFilter(QFilter[] filters) {
        DataQuery.delete(entityName, DataQuery.ids(entityName, filters));
    }

    private static DynamicObject first(DynamicObject[] objects) {
        return objects.length == 0 ? null : objects[0];
    }
}
