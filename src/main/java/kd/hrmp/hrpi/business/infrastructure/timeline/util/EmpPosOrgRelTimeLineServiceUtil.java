/*
 * Helpers for the timeline records of employee, position and organization relations. They group
 * incoming records by a set of logical key fields and attach the stored records that share those
 * keys. They also give new records ids, keep the "iscurrentdata" flag in step with today's date,
 * and renumber each timeline's history sequence. Every change goes into a caller-owned save list
 * through addListNoRepeat, which keeps one entry per nonzero id. buildTimeLineDataGroups supplies
 * non-deleted stored rows, and addDeletedDynamicObjectToTimeLineDataGroups adds stored rows with
 * the same ids, deleted ones included.
 */
package kd.hrmp.hrpi.business.infrastructure.timeline.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.timeline.TimelineConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hrpi.business.application.service.IEmpPosOrgRelApplicationService;
import kd.hrmp.hrpi.business.infrastructure.timeline.model.EmpPosOrgRelDynamicObject;
import kd.hrmp.hrpi.business.infrastructure.timeline.model.EmpPosOrgRelTimelineDataGroup;
import kd.hrmp.hrpi.business.infrastructure.utils.DateUtil;

/**
 * All methods are static and hold no state of their own; everything they change lives in the lists
 * and dynamic objects passed in.
 */
public class EmpPosOrgRelTimeLineServiceUtil implements TimelineConstants {

    private static final Log LOGGER = LogFactory.getLog(EmpPosOrgRelTimeLineServiceUtil.class);

    /**
     * 设置新创建的数据的id
     * @param timelineDataGroups
     */
    public static void setEmpPosOrgRelNewDataIds(List<EmpPosOrgRelTimelineDataGroup> timelineDataGroups) {
        // Only the incoming records in each group's data list are checked, not the stored timeline
        // rows, and an id of 0 marks a record with no id yet.
        List<EmpPosOrgRelDynamicObject> noIdDataList = timelineDataGroups.stream().flatMap(dataGroup -> dataGroup.getDataList().stream()).filter(data -> data.getLong("id") == 0).collect(Collectors.toList());
        if (noIdDataList.isEmpty()) {
            return;
        }
        // Ids are generated in one batch, using the entity type of the first record for all of
        // them. For example, three records without ids get three ids, assigned in list order.
        long[] ids = ORM.create().genLongIds(noIdDataList.get(0).getDynamicObject().getDataEntityType(), noIdDataList.size());
        for (int i = 0; i < noIdDataList.size(); i++) {
            noIdDataList.get(i).set("id", ids[i]);
        }
    }

    /**
     * 更新“iscurrentdata”值
     * @param timelineDyList
     */
    public static void updateEmpPosOrgRelIsCurrentDataVal(List<EmpPosOrgRelDynamicObject> timelineDyList, List<DynamicObject> saveList) {
        // 当前日期，设置成日期
        Date now = HRDateTimeUtils.truncateDate(new Date());
        // Both ends of the range are inclusive: a record whose start and end dates both equal
        // today counts as current. A record joins the save list only when its flag actually
        // changes.
        for (EmpPosOrgRelDynamicObject timelineDy : timelineDyList) {
            Date startDate = timelineDy.getDate("startdate");
            Date endDate = timelineDy.getDate("enddate");
            if ((startDate.getTime() <= now.getTime()) && (endDate.getTime() >= now.getTime())) {
                if (!timelineDy.getBoolean("iscurrentdata")) {
                    timelineDy.set("iscurrentdata", Boolean.TRUE);
                    addListNoRepeat(timelineDy.getDynamicObject(), saveList);
                }
            } else {
                if (timelineDy.getBoolean("iscurrentdata")) {
                    timelineDy.set("iscurrentdata", Boolean.FALSE);
                    addListNoRepeat(timelineDy.getDynamicObject(), saveList);
                }
            }
        }
    }

    /**
     * 按逻辑key将数据分组，并加入数据库中对应的时间轴数据
     * @param entityNumber
     * @param logicKey
     * @param dataList
     * @return
     */
    public static List<EmpPosOrgRelTimelineDataGroup> buildTimeLineDataGroups(String entityNumber, Set<String> logicKey, List<DynamicObject> dataList) {
        // 时间轴逻辑key和数据的映射关系
        Map<String, EmpPosOrgRelTimelineDataGroup> timeLineDataGroupMap = getTimeLineDataGroupMap(logicKey, dataList);
        // 从数据库中查询到所有时间轴数据
        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(10);
        // For each key field, one IN filter is built from every group's value, and the filters are
        // combined with AND. With groups (A,X) and (B,Y), the query also matches a stored row
        // (A,Y), so the rows are filtered exactly again below.
        for (String logicKeyField : logicKey) {
            List<Object> values = Lists.newArrayListWithExpectedSize(10);
            for (EmpPosOrgRelTimelineDataGroup timeLineDataGroup : timeLineDataGroupMap.values()) {
                // The first record stands for the whole group, since all records in a group share
                // the same key values.
                EmpPosOrgRelDynamicObject data = timeLineDataGroup.getDataList().get(0);
                Object logicKeyVal = getLogicKeyVal(data.getDynamicObject(), logicKeyField);
                values.add(logicKeyVal);
            }
            QFilter qFilter = new QFilter(logicKeyField, "in", values);
            qFilters.add(qFilter);
        }
        // Each group's full key combination is recorded as a "|"-joined string, for exact matching
        // of the loaded rows.
        List<String> logicKeyValList = Lists.newArrayListWithExpectedSize(10);
        for (EmpPosOrgRelTimelineDataGroup timeLineDataGroup : timeLineDataGroupMap.values()) {
            EmpPosOrgRelDynamicObject data = timeLineDataGroup.getDataList().get(0);
            List<String> logicValList = Lists.newArrayListWithExpectedSize(logicKey.size());
            for (String logicKeyField : logicKey) {
                logicValList.add(String.valueOf(getLogicKeyVal(data.getDynamicObject(), logicKeyField)));
            }
            logicKeyValList.add(String.join("|", logicValList));
        }
        // Deleted rows are excluded here; addDeletedDynamicObjectToTimeLineDataGroups is the path
        // that brings them in.
        qFilters.add(new QFilter("isdeleted", "=", Boolean.FALSE));
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        DynamicObject[] timeLineDataArr = helper.loadDynamicObjectArray(qFilters.toArray(new QFilter[0]));
        // Only rows whose whole key combination belongs to one of the requested groups are kept.
        List<DynamicObject> timeLineDataList = Arrays.stream(timeLineDataArr).filter(data -> {
            List<String> logicValList = Lists.newArrayListWithExpectedSize(logicKey.size());
            for (String logicKeyField : logicKey) {
                logicValList.add(String.valueOf(getLogicKeyVal(data, logicKeyField)));
            }
            String logicKeyValString = String.join("|", logicValList);
            return logicKeyValList.contains(logicKeyValString);
        }).collect(Collectors.toList());
        // The map key is built the same way as in getTimeLineDataGroupMap, by concatenating each
        // field's string form in set iteration order, so the lookup can find the group.
        for (DynamicObject timeLineData : timeLineDataList) {
            // 将数据库中查询出来的数据加入到已在内存中的数据结果集中
            StringBuilder key = new StringBuilder();
            for (String logicKeyField : logicKey) {
                key.append(getLogicKeyValToString(timeLineData, logicKeyField));
            }
            EmpPosOrgRelTimelineDataGroup timeLineDataGroup = timeLineDataGroupMap.get(key.toString());
            // A row whose concatenated key matches no group is skipped.
            if (timeLineDataGroup != null) {
                // Stored rows go into the group's timeline list, while incoming records stay in
                // its data list.
                timeLineDataGroup.getTimeLineDys().add(new EmpPosOrgRelDynamicObject(timeLineData));
            }
        }
        // Groups come back in hash map order, not in the order of the input list.
        return new ArrayList<>(timeLineDataGroupMap.values());
    }

    /**
     * 根据指定的字段将数据分组
     * @param logicKeyFields
     * @param dataList
     * @return
     */
    private static Map<String, EmpPosOrgRelTimelineDataGroup> getTimeLineDataGroupMap(Set<String> logicKeyFields, List<DynamicObject> dataList) {
        // 时间轴逻辑key和数据的映射关系
        Map<String, EmpPosOrgRelTimelineDataGroup> timeLineDataGroupMap = Maps.newHashMapWithExpectedSize(16);
        // Records whose key fields give the same concatenated string fall into the same group, and
        // each record is wrapped once.
        for (DynamicObject data : dataList) {
            // 时间轴的主题数据
            StringBuilder key = new StringBuilder();
            for (String logicKeyField : logicKeyFields) {
                key.append(getLogicKeyValToString(data, logicKeyField));
            }
            // A fresh group is created on every pass, but putIfAbsent keeps the first group stored
            // under a key, and later records are added to that one.
            EmpPosOrgRelTimelineDataGroup dataGroup = timeLineDataGroupMap.getOrDefault(key.toString(), new EmpPosOrgRelTimelineDataGroup());
            dataGroup.getDataList().add(new EmpPosOrgRelDynamicObject(data));
            timeLineDataGroupMap.putIfAbsent(key.toString(), dataGroup);
        }
        return timeLineDataGroupMap;
    }

    /**
     * 将主数据的主键id相同，但是“isdeleted”为true的数据加入到相应的时间轴数据中
     * @param timeLineDataGroups
     */
    public static void addDeletedDynamicObjectToTimeLineDataGroups(List<EmpPosOrgRelTimelineDataGroup> timeLineDataGroups) {
        // The ids of all incoming records are collected, including 0 for records not yet saved.
        Set<Long> pkIds = timeLineDataGroups.stream().flatMap(timeLineDataGroup -> timeLineDataGroup.getDataList().stream()).map(data -> data.getLong("id")).collect(Collectors.toSet());
        DynamicObject[] dynamicObjectArray = IEmpPosOrgRelApplicationService.getInstance().getEmpPosOrgRelWithDeleted(pkIds);
        // If the lookup returns duplicate ids, the first object is kept.
        Map<Long, DynamicObject> empPosOrgPkMap = Arrays.stream(dynamicObjectArray).collect(Collectors.toMap(data -> data.getLong("id"), data -> data, (item1, item2) -> item1));
        timeLineDataGroups.forEach(timeLineDataGroup -> {
            List<EmpPosOrgRelDynamicObject> dataList = timeLineDataGroup.getDataList();
            for (EmpPosOrgRelDynamicObject data : dataList) {
                // Each incoming record found by id adds its stored version to its group's timeline
                // list, so a group with several matches gains several entries.
                if (empPosOrgPkMap.containsKey(data.getLong("id"))) {
                    timeLineDataGroup.getTimeLineDys().add(new EmpPosOrgRelDynamicObject(empPosOrgPkMap.get(data.getLong("id"))));
                }
            }
        });
    }

    /**
     * For a reference field, the referenced object's id is returned as a string; otherwise the
     * field's own string value is returned. These strings form the grouping keys.
     */
    public static String getLogicKeyValToString(DynamicObject data, String logicKey) {
        Object val = data.get(logicKey);
        if (val instanceof DynamicObject) {
            return ((DynamicObject)val).getString("id");
        } else {
            return data.getString(logicKey);
        }
    }

    /**
     * Like getLogicKeyValToString, but the raw value type is kept, so the query filters compare
     * values of the field's own type.
     */
    public static Object getLogicKeyVal(DynamicObject data, String logicKey) {
        Object val = data.get(logicKey);
        if (val instanceof DynamicObject) {
            return ((DynamicObject)val).get("id");
        } else {
            return val;
        }
    }

    /**
     * 将数据加入到保存集合中，如果当前集合中已经包含了保存数据的id，则替换。
     * @param data
     * @param addList
     */
    public static void addListNoRepeat(DynamicObject data, List<DynamicObject> addList) {
        // A matching entry is replaced in place, so its position in the list is kept. Entries with
        // id 0 never match, so an unsaved object is appended on every call, even when it is the
        // same object.
        boolean repeat = false;
        for (int i = 0; i < addList.size(); i++) {
            DynamicObject dy = addList.get(i);
            if ((dy.getLong("id") != 0) && (dy.getLong("id") == data.getLong("id"))) {
                addList.set(i, data);
                repeat = true;
                break;
            }
        }
        if (!repeat) {
            addList.add(data);
        }
    }

    /**
     * 合并时序集合
     * @param dataList
     * @param addList
     */
    public static void addTimeSeqListNoRepeat(List<DynamicObject> dataList, List<DynamicObject> addList) {
        // A null or empty data list adds nothing.
        if (CollectionUtils.isNotEmpty(dataList)) {
            for (DynamicObject data : dataList) {
                addListNoRepeat(data, addList);
            }
        }
    }

    /**
     * 时间轴数据时序重新计算比较器
     * @return
     */
    public static Comparator<DynamicObject> mulTimeSeqComparator() {
        // Records are sorted by end date, with id breaking ties. For example, two records ending
        // on the same day with ids 5 and 9 sort as 5, then 9.
        Comparator<DynamicObject> comparingSt = Comparator.comparing(dy -> dy.getDate("enddate"));
        Comparator<DynamicObject> comparingSec = Comparator.comparing(dy -> dy.getLong("id"));
        return comparingSt.thenComparing(comparingSec);
    }

    /**
     * 时间轴序号重新计算，时间轴时序必须从1开始递增
     * @param timelineDys
     */
    public static void recalculateTimeSeq(List<EmpPosOrgRelDynamicObject> timelineDys, List<DynamicObject> saveList) {
        // Each timeline record holds a list of history records. These are sorted and numbered 1 to
        // n, and the timeline record itself becomes n+1 and the max record. For example, three
        // history entries get 1, 2 and 3 and the timeline gets 4; with no history, the timeline
        // gets 1.
        for (EmpPosOrgRelDynamicObject timelineDy : timelineDys) {
            List<DynamicObject> timeSeqList = timelineDy.getTimeSeqList();
            // Sorting uses the end dates as they stand before the loop below resets them.
            timeSeqList.sort(mulTimeSeqComparator());
            for (int i = 0; i < timeSeqList.size(); i++) {
                DynamicObject timeSeqDy = timeSeqList.get(i);
                int oldTimeSeq = timeSeqDy.getInt("timeseq");
                if (oldTimeSeq != (i + 1)) {
                    timeSeqDy.set("timeseq", i + 1);
                    addListNoRepeat(timeSeqDy, saveList);
                }
                // Each history row is reduced to one day: its end date is set to its start date.
                // Several changes to one row still leave a single save entry when the id is
                // nonzero.
                if (!DateUtil.isSameDay(timeSeqDy.getDate("enddate"), timeSeqDy.getDate("startdate"))) {
                	timeSeqDy.set("enddate", timeSeqDy.getDate("startdate"));
                    addListNoRepeat(timeSeqDy, saveList);
				}
                if (timeSeqDy.getBoolean("ismaxtimeseqrecord")) {
                	timeSeqDy.set("ismaxtimeseqrecord", Boolean.FALSE);
                    addListNoRepeat(timeSeqDy, saveList);
				}
            }
            // The timeline record's sequence is one past the last history number.
            if (timelineDy.getInt("timeseq") != (timeSeqList.size() + 1)) {
                timelineDy.set("timeseq", timeSeqList.size() + 1);
                addListNoRepeat(timelineDy.getDynamicObject(), saveList);
            }
            if (!timelineDy.getBoolean("ismaxtimeseqrecord")) {
                timelineDy.set("ismaxtimeseqrecord", Boolean.TRUE);
                addListNoRepeat(timelineDy.getDynamicObject(), saveList);
            }
        }
    }

    /**
     * 将时间轴时间的小时、分钟、秒去掉
     * @param dataList
     */
    public static void removeEmpPosOrgRelDateHMS(List<EmpPosOrgRelDynamicObject> dataList) {
        // Both dates are truncated in place, and no save list entry is made for this change.
        dataList.forEach(data -> {
            data.set("startdate", HRDateTimeUtils.truncateDate(data.getDate("startdate")));
            data.set("enddate", HRDateTimeUtils.truncateDate(data.getDate("enddate")));
        });
    }

    /**
     * 从时间轴数据的时序集合中移除要删除的数据
     * @param timelineDys
     * @param removeList
     */
    public static void removeEmpPosOrgRelTimeSeq(List<EmpPosOrgRelDynamicObject> timelineDys, List<DynamicObject> removeList) {
        timelineDys.forEach(timelineDy -> {
            List<DynamicObject> timeSeqList = timelineDy.getTimeSeqList();
            if (CollectionUtils.isNotEmpty(timeSeqList)) {
                // Rows are matched by id, and each history row scans the whole remove list.
                timeSeqList.removeIf(dy -> removeList.stream().anyMatch(removeDy -> removeDy.getLong("id") == dy.getLong("id")));
            }
        });
    }

    /**
     * 更新“iscurrentdata”值，要删除的数据置为非当前数据。
     *
     * @param timelineDyList
     */
    public static void updateIsCurrentDataVal(List<EmpPosOrgRelDynamicObject> timelineDyList, List<DynamicObject> removeList, List<DynamicObject> saveList) {
        // 当前日期，设置成天
        Date now = HRDateTimeUtils.truncateDate(new Date());
        // Unlike updateEmpPosOrgRelIsCurrentDataVal, this path goes through setIsCurrentData, so
        // missing dates are handled. Every record is judged against the same truncated "now".
        for (EmpPosOrgRelDynamicObject timelineDy : timelineDyList) {
            setIsCurrentData(timelineDy, now, saveList);
        }
        // Removed rows are cleared in place but not added to the save list.
        removeList.stream().filter(data -> data.getBoolean("iscurrentdata")).forEach(data -> data.set("iscurrentdata", Boolean.FALSE));
    }

    /**
     * 设置“iscurrentdata”
     * @param data
     * @param now
     */
    public static void setIsCurrentData(EmpPosOrgRelDynamicObject data, Date now, List<DynamicObject> saveList) {
        // A null "now" falls back to today, truncated to the day. Passing "now" in lets a loop
        // judge every record against one value.
        if (now == null) {
            now = HRDateTimeUtils.truncateDate(new Date());
        }
        Date startDate = data.getDate("startdate");
        Date endDate = data.getDate("enddate");
        // A record missing either date is treated as not current.
        if ((startDate == null) || (endDate == null)) {
        	if (data.getBoolean("iscurrentdata")) {
				data.set("iscurrentdata", Boolean.FALSE);
				addListNoRepeat(data.getDynamicObject(), saveList);
			}
        	return;
		}
        if ((startDate.getTime() <= now.getTime()) && (endDate.getTime() >= now.getTime())) {
            if (!data.getBoolean("iscurrentdata")) {
                data.set("iscurrentdata", Boolean.TRUE);
                addListNoRepeat(data.getDynamicObject(), saveList);
            }
        } else {
            if (data.getBoolean("iscurrentdata")) {
                data.set("iscurrentdata", Boolean.FALSE);
                addListNoRepeat(data.getDynamicObject(), saveList);
            }
        }
    }
}
