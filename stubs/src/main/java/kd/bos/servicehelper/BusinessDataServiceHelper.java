/*
 * Stand-in: loads objects of any entity from the in-memory store.
 */
package kd.bos.servicehelper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.DataQuery;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return new HRBaseServiceHelper(entityName).query(selectFields, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        return new HRBaseServiceHelper(entityName).getMapFromCache(selectFields, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pkIds, String entityName) {
        return loadFromCache(entityName, null, DataQuery.byIds(pkIds));
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return new HRBaseServiceHelper(entityName).queryOne(null, filters);
    }
}
