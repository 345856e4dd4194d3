/*
 * Stand-in helper for the service handlers: history versions of a business object are rows of
 * one entity sharing a boid (a row with boid 0 is its own object), each valid from bsed to bsled
 * (an empty end is open). The version valid on a day is the row covering that day; a version row
 * (id != boid) answers before the object's main row (id == boid) when both cover it.
 */
package kd.hr.hbp.business.servicehelper.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

final class HisVersions {

    private HisVersions() {
    }

    /** boid -> the raw row valid on the date's day (null date: today), or null when none is. */
    static Map<Long, Map<String, Object>> on(String entity, Collection<Long> boids, Date date) {
        Date day = HRDateTimeUtils.truncateDate(date == null ? new Date() : date);
        Map<Long, Map<String, Object>> result = new LinkedHashMap<>();
        boids.forEach(boid -> result.put(boid, null));
        for (Map<String, Object> row : EntityStore.get().rows(entity)) {
            long boid = boid(row);
            if (!result.containsKey(boid) || !covers(row.get("bsed"), row.get("bsled"), day)) {
                continue;
            }
            Map<String, Object> chosen = result.get(boid);
            if (chosen == null || isMain(chosen) && !isMain(row)) {
                result.put(boid, row);
            }
        }
        return result;
    }

    /** The entity's objects for the chosen rows, with the select fields, keyed like the rows; boid shows the object answered. */
    static Map<Long, DynamicObject> objects(String entity, String select, Map<Long, Map<String, Object>> rows) {
        List<Long> ids = new ArrayList<>();
        rows.values().forEach(row -> {
            if (row != null) {
                ids.add(toLong(row.get("id")));
            }
        });
        Map<Long, DynamicObject> byId = new LinkedHashMap<>();
        for (DynamicObject object : new HRBaseServiceHelper(entity).query(select, new QFilter[] {new QFilter("id", "in", ids)})) {
            byId.put(object.getLong("id"), object);
        }
        Map<Long, DynamicObject> result = new LinkedHashMap<>();
        rows.forEach((boid, row) -> {
            DynamicObject object = row == null ? null : byId.get(toLong(row.get("id")));
            if (object != null && object.containsProperty("boid") && object.getLong("boid") == 0) {
                object.set("boid", boid);
            }
            result.put(boid, object);
        });
        return result;
    }

    static boolean covers(Object start, Object end, Date day) {
        Date from = DynamicSimpleProperty.toDate(start);
        Date to = DynamicSimpleProperty.toDate(end);
        return (from == null || !from.after(day)) && (to == null || !to.before(day));
    }

    static long boid(Map<String, Object> row) {
        long boid = toLong(row.get("boid"));
        return boid != 0 ? boid : toLong(row.get("id"));
    }

    private static boolean isMain(Map<String, Object> row) {
        return boid(row) == toLong(row.get("id"));
    }

    static long toLong(Object value) {
        BigDecimal number = DynamicSimpleProperty.toDecimal(value);
        return number == null ? 0L : number.longValue();
    }

    static List<Long> longs(Object values) {
        List<Long> result = new ArrayList<>();
        for (Object value : (Collection<?>) values) {
            if (value != null) {
                result.add(toLong(value));
            }
        }
        return result;
    }
}
