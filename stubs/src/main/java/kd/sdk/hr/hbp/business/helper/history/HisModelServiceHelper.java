/*
 * Stand-in for the history-model service. An entity is history-modelled when the inherit path in
 * its schema ("$inheritpath") holds the history template "hbp_historytpl"; such an entity keeps,
 * per business object (boid), one current row (id = boid, iscurrentversion true) and version rows
 * (iscurrentversion false) whose bsed..bsled ranges follow each other without gap or overlap, the
 * last one ending on the system's max date. A version's datastatus says where it stands today:
 * "1" in force, "2" ended, "3" not yet started. createDataVersions places new versions in that
 * chain and brings the current row in line with the version in force.
 */
package kd.sdk.hr.hbp.business.helper.history;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.constants.history.EntityInheritTypeEnum;
import kd.hr.hbp.common.model.history.param.HisCreateVersionParam;
import kd.hr.hbp.common.model.history.param.HisCreateVersionReturnData;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

public class HisModelServiceHelper {

    private static final Log LOG = LogFactory.getLog(HisModelServiceHelper.class);

    private static final String HISTORY_TEMPLATE = "hbp_historytpl";
    private static final String IN_FORCE = "1";
    private static final String ENDED = "2";
    private static final String NOT_STARTED = "3";

    /** NO_INTERRUPTION_NO_OVERLAP for history-modelled entities, COMMON_TPL for any other (never null). */
    public static EntityInheritTypeEnum queryEntityModelType(String entityNumber) {
        if (entityNumber == null || !EntityMetadataCache.exists(entityNumber)) {
            return EntityInheritTypeEnum.COMMON_TPL;
        }
        Object inheritPath = EntityMetadataCache.getDataEntityType(entityNumber).getOptions().get("inheritpath");
        if (inheritPath != null && Arrays.asList(inheritPath.toString().split(",")).contains(HISTORY_TEMPLATE)) {
            return EntityInheritTypeEnum.NO_INTERRUPTION_NO_OVERLAP;
        }
        return EntityInheritTypeEnum.COMMON_TPL;
    }

    /**
     * Places each given row as a version of its business object, starting on its bsed (today when
     * empty). A row without boid starts a new business object; a row without id gets one. A
     * failure undoes the writes and gives an unsuccessful response.
     */
    public static HrApiResponse<HisCreateVersionReturnData> createDataVersions(HisCreateVersionParam param) {
        try (TXHandle tx = TX.required()) {
            try {
                for (DynamicObject version : param.getDataList()) {
                    String entity = param.getEntityNumber() != null ? param.getEntityNumber() : version.getDataEntityType().getName();
                    placeVersion(new HRBaseServiceHelper(entity), version);
                }
                return HrApiResponse.success(new HisCreateVersionReturnData());
            } catch (RuntimeException e) {
                LOG.error("createDataVersions failed: {}", e.getMessage(), e);
                tx.markRollback();
                return new HrApiResponse<>();
            }
        }
    }

    /**
     * The new version replaces a version starting the same day, cuts the version before it to end
     * the day before, and ends the day before the next version starts (or on the max date).
     */
    private static void placeVersion(HRBaseServiceHelper helper, DynamicObject version) {
        Date start = HRDateTimeUtils.truncateDate(version.getDate("bsed"));
        if (start == null) {
            start = HRDateTimeUtils.getNowDate();
        }
        long boid = version.getLong("boid") != 0L ? version.getLong("boid") : ID.genLongId();
        if (version.getLong("id") == 0L) {
            version.set("id", ID.genLongId());
        }
        List<DynamicObject> versions = new ArrayList<>(Arrays.asList(helper.loadDynamicObjectArray(new QFilter[] {
            new QFilter("boid", "=", boid), new QFilter("iscurrentversion", "=", Boolean.FALSE),
            new QFilter("datastatus", "in", Arrays.asList(IN_FORCE, ENDED, NOT_STARTED)),
            new QFilter("id", "!=", version.getLong("id"))})));
        List<Object> replaced = new ArrayList<>();
        DynamicObject previous = null;
        DynamicObject next = null;
        for (DynamicObject existing : new ArrayList<>(versions)) {
            Date existingStart = HRDateTimeUtils.truncateDate(existing.getDate("bsed"));
            if (existingStart.equals(start)) {
                replaced.add(existing.getPkValue());
                versions.remove(existing);
            } else if (existingStart.before(start)) {
                previous = previous == null || existingStart.after(previous.getDate("bsed")) ? existing : previous;
            } else {
                next = next == null || existingStart.before(next.getDate("bsed")) ? existing : next;
            }
        }
        if (previous != null) {
            previous.set("bsled", HRDateTimeUtils.getBeforeDay(start));
        }
        version.set("boid", boid);
        version.set("bsed", start);
        version.set("bsled", next != null ? HRDateTimeUtils.getBeforeDay(HRDateTimeUtils.truncateDate(next.getDate("bsed")))
            : HRDateTimeUtils.getSysMaxDate());
        version.set("iscurrentversion", Boolean.FALSE);
        versions.add(version);
        Date today = HRDateTimeUtils.getNowDate();
        for (DynamicObject each : versions) {
            each.set("datastatus", each.getDate("bsed").after(today) ? NOT_STARTED
                : each.getDate("bsled").before(today) ? ENDED : IN_FORCE);
        }
        if (!replaced.isEmpty()) {
            helper.delete(replaced.toArray());
        }
        helper.save(versions.toArray(new DynamicObject[0]));
        refreshCurrent(helper, boid, versions);
    }

    /**
     * Copies the version in force today onto the current row (id = boid). Without a version in
     * force, an existing current row stays as it is and a missing one is made from the earliest
     * version.
     */
    private static void refreshCurrent(HRBaseServiceHelper helper, long boid, List<DynamicObject> versions) {
        versions.sort(Comparator.comparing(each -> each.getDate("bsed")));
        DynamicObject source = versions.stream().filter(each -> IN_FORCE.equals(each.getString("datastatus")))
            .findFirst().orElse(null);
        DynamicObject current = helper.loadOne(boid);
        if (source == null) {
            if (current != null) {
                return;
            }
            source = versions.get(0);
        }
        if (current == null) {
            current = helper.generateEmptyDynamicObject();
            current.set("id", boid);
        }
        HRDynamicObjectUtils.copy(source, current, new HashSet<>(Arrays.asList("id", "boid", "iscurrentversion", "sourcevid")));
        current.set("boid", boid);
        current.set("iscurrentversion", Boolean.TRUE);
        if (current.containsProperty("sourcevid")) {
            current.set("sourcevid", source.getLong("id"));
        }
        helper.save(new DynamicObject[] {current});
    }
}
