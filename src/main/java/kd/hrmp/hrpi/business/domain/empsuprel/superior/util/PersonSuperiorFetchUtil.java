/*
 * Static helpers that prepare superior lookups and bring their results into one shape. They
 * normalise the query date, build ".id" query keys and build one charge-person request per org.
 * Two converters turn charge-person maps or record objects into info maps with the same key
 * layout: "employee.*", "superioradminorg.*", "superiorempposorgrel.*" and "empposorgrel.*". This
 * lets callers merge superiors from different sources into one list.
 */
package kd.hrmp.hrpi.business.domain.empsuprel.superior.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class PersonSuperiorFetchUtil {

    private static final String QUERYKEY_SUFFIX = ".id";

    /**
     * A null date falls back to getNowDate; any other date goes through truncateDate.
     */
    public static Date handleQueryDate(Date queryDate) {
        if (queryDate != null) {
            return HRDateTimeUtils.truncateDate(queryDate);
        }
        return HRDateTimeUtils.getNowDate();
    }

    /**
     * For example, "employee" becomes "employee.id".
     */
    public static String getQueryKey(String queryType) {
        return queryType + QUERYKEY_SUFFIX;
    }

    /**
     * Source keys are preserved, and entries whose list is null or empty are dropped. Some fields
     * are renamed, e.g. "number" -> "employee.number", "adminorg" -> "superioradminorg.id",
     * "empposrel" -> "empposorgrel.id". Every target key is always written, so a missing source
     * key gives a null value via HashMap.get.
     */
    public static Map<Long, List<Map<String, Object>>> translateDepChargeToSuperior(
        Map<Long, List<Map<String, Object>>> depChargeMap) {
        Map<Long, List<Map<String, Object>>> superior = new HashMap<>(depChargeMap.size());
        for (Map.Entry<Long, List<Map<String, Object>>> entry : depChargeMap.entrySet()) {
            List<Map<String, Object>> values = entry.getValue();
            if (values != null && !values.isEmpty()) {
                List<Map<String, Object>> list = new ArrayList<>(values.size());
                for (Map<String, Object> value : values) {
                    Map<String, Object> infoMap = new HashMap<>(16);
                    infoMap.put("employee.id", value.get("employee.id"));
                    infoMap.put("employee.number", value.get("number"));
                    infoMap.put("employee.name", value.get("name"));
                    // 员工头像
                    infoMap.put("employee.headsculpture", value.get("headsculpture"));
                    infoMap.put("superioradminorg.id", value.get("adminorg"));
                    infoMap.put("superioradminorg.name", value.get("adminorg.name"));
                    infoMap.put("superioradminorg.number", value.get("adminorg.number"));
                    infoMap.put("superiorempposorgrel.position.id", value.get("position.id"));
                    infoMap.put("superiorempposorgrel.position.name", value.get("position.name"));
                    infoMap.put("superiorempposorgrel.position.number", value.get("position.number"));
                    infoMap.put("superiorempposorgrel.job.id", value.get("job.id"));
                    infoMap.put("superiorempposorgrel.job.name", value.get("job.name"));
                    infoMap.put("superiorempposorgrel.job.number", value.get("job.number"));
                    infoMap.put("empposorgrel.id", value.get("empposrel"));
                    infoMap.put("empposorgrel.number", value.get("empposorgrel.number"));
                    list.add(infoMap);
                }
                superior.put(entry.getKey(), list);
            }
        }
        return superior;
    }

    /**
     * Appends to the caller's list rather than returning a new one. The identity and org fields
     * are always written. Position, job and number fields are written only when the record's
     * entity type declares that property, so here they can be absent, while
     * translateDepChargeToSuperior always writes them.
     */
    public static void addSuperiorList(List<Map<String, Object>> result, List<DynamicObject> superiorList) {
        for (DynamicObject superior : superiorList) {
            Map<String, Object> infoMap = new HashMap<>(16);
            infoMap.put("employee.id", superior.get("employee.id"));
            infoMap.put("employee.number", superior.getString("employee.empnumber"));
            infoMap.put("employee.name", superior.getString("employee.name"));
            // 员工头像
            infoMap.put("employee.headsculpture", superior.getString("employee.headsculpture"));
            infoMap.put("superioradminorg.id", superior.getLong("adminorg"));
            infoMap.put("superioradminorg.name", superior.getString("adminorg.name"));
            infoMap.put("superioradminorg.number", superior.getString("adminorg.number"));
            if (superior.getDataEntityType().getProperties().containsKey("position.id")) {
                infoMap.put("superiorempposorgrel.position.id", superior.getLong("position.id"));
            }
            if (superior.getDataEntityType().getProperties().containsKey("position.name")) {
                infoMap.put("superiorempposorgrel.position.name", superior.getString("position.name"));
            }
            if (superior.getDataEntityType().getProperties().containsKey("position.number")) {
                infoMap.put("superiorempposorgrel.position.number", superior.getString("position.number"));
            }
            if (superior.getDataEntityType().getProperties().containsKey("job.id")) {
                infoMap.put("superiorempposorgrel.job.id", superior.getLong("job.id"));
            }
            if (superior.getDataEntityType().getProperties().containsKey("job.name")) {
                infoMap.put("superiorempposorgrel.job.name", superior.getString("job.name"));
            }
            if (superior.getDataEntityType().getProperties().containsKey("job.number")) {
                infoMap.put("superiorempposorgrel.job.number", superior.getString("job.number"));
            }
            // Taken from the record's own id, unlike the charge-person path, which reads
            // "empposrel".
            infoMap.put("empposorgrel.id", superior.get("id"));
            if (superior.getDataEntityType().getProperties().containsKey("number")) {
                infoMap.put("empposorgrel.number", superior.getString("number"));
            }
            result.add(infoMap);
        }
    }

    /**
     * Builds one map per org id in iteration order, keeping duplicates, with the same date in
     * each. An empty collection gives an empty list.
     */
    public static List<Map<String, Object>> getDepChargeReqParam(Collection<Long> orgIds, Date queryDate) {
        List<Map<String, Object>> queryParams = new ArrayList<>(orgIds.size());
        for (Long orgId : orgIds) {
            Map<String, Object> param = new HashMap<>(2);
            param.put("date", queryDate);
            param.put("orgid", orgId);
            queryParams.add(param);
        }
        return queryParams;
    }
}
