/*
 * Builds reusable ORM QFilter conditions: fixed checks on version, status and latest-record flags,
 * date-range filters chosen by a query mode, and id-set filters resolved from labor relation type
 * or status categories. Each method returns a new QFilter, so callers can chain and/or onto the
 * result without affecting other callers. The two category methods first load matching rows from
 * the cache and then build an in filter over their ids. buildEmpEewF7Filter is the only method
 * that changes its argument: it appends to the caller's list.
 */
package kd.hrmp.hrpi.business.infrastructure.utils;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * @Description 过滤条件构建帮助类
 */
public class QFilterUtil {
    private static final Log LOG = LogFactory.getLog(QFilterUtil.class);

    /**
     * Matches rows whose iscurrentversion is the string "1"; getHisVersionQf builds the same check
     * with "0".
     */
    public static QFilter getCurrentQf() {
        return new QFilter("iscurrentversion", "=", "1");
    }

    public static QFilter getDataStatusFilter() {
        return new QFilter("datastatus", "=", "1");
    }

    public static QFilter getStatusFilters() {
        return new QFilter("businessstatus", "=", "1");
    }

    public static QFilter getInitStatusFinish() {
        return new QFilter("initstatus", "=", "2");
    }

    /**
     * @Description 根据关系类型分类，过滤出对应关系类型
     */
    public static QFilter getLaborreltypeByClsList(String selectProperty, List<Long> labreltypeclsList) {
        // Ids go into a set, so an id returned twice counts once; the set stays empty when no row
        // matches.
        Set<Long> laborreltype = new HashSet<>();
        // A candidate row must be in one of the given categories, have enable "1" and have status
        // "C". All three filters go into one cached load, so they apply together.
        QFilter qFilter = new QFilter("laborreltypecls", "in", labreltypeclsList);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");
        Map<Object, DynamicObject> entityCfMap =
                BusinessDataServiceHelper.loadFromCache("hbss_laborreltype", "id",
                        new QFilter[]{qFilter, enableFilter, statusFilter});
        if (!CollectionUtils.isEmpty(entityCfMap)) {
            entityCfMap.values().forEach(labrel -> laborreltype.add(labrel.getLong("id")));
        }
        // The filter compares selectProperty with the resolved ids rather than with the
        // categories, so the caller chooses which field is checked.
        return new QFilter(selectProperty, "in", laborreltype);
    }

    /**
     * @Description 根据关系状态分类，过滤出对应关系状态
     */
    public static QFilter getLaborrelstatusByClsList(String selectProperty, List<Long> labrelstatusclsList) {
        // Works like getLaborreltypeByClsList, but resolves ids of hbss_laborrelstatus through the
        // labrelstatuscls field.
        Set<Long> labrelstatus = new HashSet<>();
        QFilter qFilter = new QFilter("labrelstatuscls", "in", labrelstatusclsList);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");
        Map<Object, DynamicObject> entityCfMap =
                BusinessDataServiceHelper.loadFromCache("hbss_laborrelstatus", "id",
                        new QFilter[]{qFilter, enableFilter, statusFilter});
        if (!CollectionUtils.isEmpty(entityCfMap)) {
            entityCfMap.values().forEach(labrel -> labrelstatus.add(labrel.getLong("id")));
        }
        return new QFilter(selectProperty, "in", labrelstatus);
    }

    public static QFilter getHisVersionQf() {
        return new QFilter("iscurrentversion", "=", "0");
    }

    public static QFilter getHisDataStatusQf() {
        // Accepts datastatus "1", "2" or "3", which is wider than the single value in
        // getDataStatusFilter.
        return new QFilter("datastatus", "in", Arrays.asList("1", "2", "3"));
    }

    public static QFilter getTimeFilter(Map<String, Object> requestParams) {

        // Reads the mode from qTimeModel and the two dates from dateOne and dateTwo. A non-String
        // qTimeModel fails the cast with ClassCastException, and the three-argument overload then
        // checks the mode.
        return getTimeFilter((String) requestParams.get("qTimeModel"),
                DateUtil.getDate(requestParams.get("dateOne")),
                DateUtil.getDate(requestParams.get("dateTwo")));
    }

    public static QFilter getTimeFilter(String queryModel, Date dateStart, Date dateEnd) {

        QFilter filter;

        // The system maximum date separates open-ended rows (enddate at or beyond it) from rows
        // with an earlier enddate.
        final Date sysEndDate = HRDateTimeUtils.getSysMaxDate();

        // 之前
        if ("-1".equals(queryModel)) {
            // Mode -1 matches open-ended rows that started on or before dateStart, or closed rows
            // whose enddate is on or before dateStart; dateEnd is ignored.
            filter = new QFilter("startdate", "<=", dateStart)
                    .and(new QFilter("enddate", ">=", sysEndDate))
                    .or(new QFilter("enddate", "<=", dateStart)
                            .and(new QFilter("enddate", "<", sysEndDate)));
        } else if ("0".equals(queryModel)) {
            // 当前
            if (null == dateEnd) {
                // Mode 0 without dateEnd is a point-in-time check: the row's startdate to enddate
                // range must cover dateStart, inclusive at both ends.
                filter = new QFilter("startdate", "<=", dateStart)
                        .and(new QFilter("enddate", ">=", dateStart));
            } else {
                // Mode 0 with a range matches open-ended rows that start inside dateStart to
                // dateEnd. It also matches closed rows that start on or after dateStart and end on
                // or before dateEnd, so a closed row ending after dateEnd is excluded.
                filter = new QFilter("enddate", ">=", sysEndDate)
                        .and(new QFilter("startdate", ">=", dateStart))
                        .and(new QFilter("startdate", "<=", dateEnd))
                        .or(new QFilter("enddate", "<", sysEndDate)
                                .and(new QFilter("startdate", ">=", dateStart))
                                .and(new QFilter("enddate", "<=", dateEnd)));
            }
        } else if ("1".equals(queryModel)) {
            // 之后
            if (null == dateEnd) {
                // Mode 1 compares startdate inclusively with dateEnd when it is given, otherwise
                // with dateStart.
                filter = new QFilter("startdate", ">=", dateStart);
            } else {
                filter = new QFilter("startdate", ">=", dateEnd);
            }
        } else {
            // Any other mode, including null, is rejected, and the message carries all three
            // inputs.
            throw new IllegalArgumentException(String.format(
                    "error data input , check  queryModel:%1$s, dateStart:%2$s, dateEnd:%3$s ", queryModel, dateStart,
                    dateEnd));
        }

        return filter;
    }

    public static QFilter getCurrentAndHisEffectFilter() {
        // Chains three conditions with and: current version, datastatus "1" and initstatus "2".
        return getCurrentQf().and(getDataStatusFilter()).and(getInitStatusFinish());
    }
    /**
     * These flag filters compare islatestrecord with a char literal; notLatestRecord and
     * isNotLatestRecord build the same condition.
     */
    public static QFilter notLatestRecord(){return new QFilter("islatestrecord", "=", '0');}
    public static QFilter isLatestRecord(){return new QFilter("islatestrecord", "=", '1');}
    public static QFilter isNotLatestRecord() {return new QFilter("islatestrecord", "=", '0');}
    /**
     * Reads islatestrecord through the employee property path instead of from the queried entity
     * itself.
     */
    public static QFilter empLatestRecord() {return new QFilter("employee.islatestrecord", "=", '1');}

    public static QFilter getContainFilter(Date date) {
        // The range is half-open: a row whose sysenddate equals date does not contain it, while a
        // row starting on date does.
        return new QFilter("startdate", "<=", date)
                .and(new QFilter("sysenddate", ">", date));
    }

    /**
     * 恒成立的通用过滤条件
     *
     * @return kd.bos.orm.query.QFilter
     */
    public static QFilter alwaysEqualsFilter() {
        // Puts a constant on the field side, so the condition holds for every row and adds no
        // restriction when chained with other filters.
        QFilter alwaysEqualsFilter = new QFilter("1", "=", 1);
        return alwaysEqualsFilter;
    }
    /**
     * 启用的
     */
    public static QFilter getEnable() {
        return new QFilter("enable", "=", "1");
    }

    /**
     * 是当前版本的数据
     */
    public static QFilter getIsCurrentData() {
        return new QFilter("iscurrentdata", "=", "1");
    }
    /**
     * 是岗位组织关系序列最后一条记录的数据
     */
    public static QFilter isEmpPosOrgRelSeqLatestRecordFilter() {
        // Compares with Boolean.TRUE, unlike the string or char comparisons of the other flag
        // filters.
        return new QFilter("isseqlatestrecord", "=", Boolean.TRUE);
    }
    /**
     * 构建员工动态基础资料的查询过滤条件
     */
    public static void buildEmpEewF7Filter(String billFormId, List<QFilter> qFilters) {
        // A null or empty form id, or a null list, leaves the caller's filters unchanged.
        if (StringUtils.isEmpty(billFormId) || qFilters == null) {
            return;
        }
        switch (billFormId) {
            // The three listed form ids get the current-version condition appended to the caller's
            // list; any other form id adds nothing.
            case "hrpi_emptreef7querylist":
            case "hrpi_empnewf7querylist":
            case "hrpi_employeenewf7query":
                qFilters.add(new QFilter("iscurrentversion", "=", "1"));
                break;
            default:
                break;
        }
    }
    /** 构建过滤条件是否删除0 */
    public static QFilter buildNotDeletedQFilter() {
        return new QFilter("isdeleted", "=", '0');
    }
}
