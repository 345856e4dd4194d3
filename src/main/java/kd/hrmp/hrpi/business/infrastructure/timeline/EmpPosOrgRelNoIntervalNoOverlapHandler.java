/*
 * Keeps each group's timeline of dated records free of gaps and overlaps while a batch of records
 * is added, modified or deleted. saveBatch and deleteBatch walk each
 * EmpPosOrgRelTimelineDataGroup, whose dataList holds the records being changed and whose
 * timeLineDys holds the group's existing timeline rows, each row carrying a list of same-day
 * history records. Neighbouring rows are trimmed, extended, split or removed, and every change is
 * logged in a TimelineHandlerResult. The handler either saves the changes through
 * HRBaseServiceHelper or, when needSave is false, keeps them in empPosOrgRelOpAffectRows for
 * modifyAffectRows to return. Rows that are removed are marked with the isdeleted flag instead of
 * being physically deleted.
 */
package kd.hrmp.hrpi.business.infrastructure.timeline;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.domain.model.timeline.TimelineHandlerResult;
import kd.hr.hbp.business.service.history.util.HisModelCommonUtil;
import kd.hr.hbp.business.service.timeline.util.TimeLineServiceUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.timeline.TimelineConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hrmp.hrpi.business.infrastructure.timeline.dao.TimelineEntityConf;
import kd.hrmp.hrpi.business.infrastructure.timeline.model.EmpPosOrgRelDynamicObject;
import kd.hrmp.hrpi.business.infrastructure.timeline.model.EmpPosOrgRelOpAffectRows;
import kd.hrmp.hrpi.business.infrastructure.timeline.model.EmpPosOrgRelTimelineDataGroup;
import kd.hrmp.hrpi.business.infrastructure.timeline.util.EmpPosOrgRelTimeLineServiceUtil;
import kd.hrmp.hrpi.business.infrastructure.timeline.validator.EmpPosOrgRelTimelineValidator;
import kd.hrmp.hrpi.business.infrastructure.utils.DateUtil;

/**
 * 无间隔无重叠数据处理器
 */
public class EmpPosOrgRelNoIntervalNoOverlapHandler implements IEmpPosOrgRelTimelineHandler, TimelineConstants {

    private static final Log LOG = LogFactory.getLog(EmpPosOrgRelNoIntervalNoOverlapHandler.class);

    /**
     * Bound to the entity number passed to the constructor; used to save rows and to create empty
     * objects for split copies.
     */
    private final HRBaseServiceHelper helper;

    private final TimelineEntityConf entityConfig;

    /**
     * Open end date given to the last timeline row, and to a new record that has no end date and
     * nothing after it.
     */
    private final Date maxEndDate;

    /**
     * Display names of the start and end date fields, looked up under the keys "startdate" and
     * "enddate" and passed to the validator.
     */
    private final Map<String, String> dateDisplayNameMap;

    private final EmpPosOrgRelTimelineValidator validator;

    /**
     * When false, isSameTimeSeqGroup always returns false, so all of the same-day history grouping
     * is switched off.
     */
    private boolean allowChangeInSameDay;

    /**
     * Chooses whether saveBatch saves through helper itself or only records the affected rows for
     * modifyAffectRows.
     */
    private boolean needSave;

    /**
     * Set only by a saveBatch call made with needSave false; modifyAffectRows reads it straight
     * after that call.
     */
    private EmpPosOrgRelOpAffectRows empPosOrgRelOpAffectRows;

    /**
     * The validator gets the same display names and maxEndDate as this handler, so its error
     * messages and open-end checks use the same values.
     */
    public EmpPosOrgRelNoIntervalNoOverlapHandler(String entityNumber, TimelineEntityConf entityConfig, boolean allowChangeInSameDay, boolean needSave) {
        this.helper = new HRBaseServiceHelper(entityNumber);
        this.entityConfig = entityConfig;
        this.maxEndDate = TimeLineServiceUtil.getMaxEffEndDate();
        this.dateDisplayNameMap = TimeLineServiceUtil.getStartDateAndEndDateDisplayName(EntityMetadataCache.getDataEntityType(entityNumber));
        this.validator = new EmpPosOrgRelTimelineValidator(dateDisplayNameMap.get("startdate"), dateDisplayNameMap.get("enddate"), maxEndDate);
        this.allowChangeInSameDay = allowChangeInSameDay;
        this.needSave = needSave;
    }

    /**
     * Runs once per group in this order: fold same-day duplicates, assign ids, place each changed
     * record, then update the current-data flag and recalculate sequences on the group's final
     * timeline. Rows that end up removed are taken out of the save list, reported as covers and
     * removeIds, and then saved again with isdeleted set.
     */
    @Override
    public TimelineHandlerResult saveBatch(List<EmpPosOrgRelTimelineDataGroup> timelineDataGroups) {
        // 结果
        TimelineHandlerResult result = new TimelineHandlerResult();
        // 去重
        this.distinctTimeSeqGroupList(timelineDataGroups);

        // 保存列表
        DynamicObjectCollection saveList = new DynamicObjectCollection();
        // 删除列表
        List<DynamicObject> removeList = Lists.newArrayListWithCapacity(10);

        // 设置新增数据的id
        EmpPosOrgRelTimeLineServiceUtil.setEmpPosOrgRelNewDataIds(timelineDataGroups);
        // Ids are collected after setEmpPosOrgRelNewDataIds, so new records are included; they are
        // used at the end to keep this operation's own records out of the rows this handler saves.
        List<Long> currentOpDataIds = Lists.newArrayListWithCapacity(timelineDataGroups.size());
        timelineDataGroups.forEach(timelineDataGroup -> timelineDataGroup.getDataList()
                .forEach(dy -> currentOpDataIds.add(dy.getLong("id"))));
        // 遍历所有记录进行业务操作和数据库更新
        if (timelineDataGroups.isEmpty() || timelineDataGroups.get(0).getDataList().isEmpty()) {
            // Only the first group's data list is checked, so a batch whose first group has no
            // data returns an empty result even when later groups have data.
            return result;
        }
        for (EmpPosOrgRelTimelineDataGroup timeLineDataGroup : timelineDataGroups) {
            // 处理的数据
            List<EmpPosOrgRelDynamicObject> batchData = timeLineDataGroup.getDataList();
            // Both the changed records and the timeline rows go through removeEmpPosOrgRelDateHMS
            // before any date comparison below.
            EmpPosOrgRelTimeLineServiceUtil.removeEmpPosOrgRelDateHMS(batchData);
            // 时间轴数据
            List<EmpPosOrgRelDynamicObject> timelineDys = timeLineDataGroup.getTimeLineDys();
            // The sort that follows matters because the front/behind search stops at the first
            // match in start-date order.
            EmpPosOrgRelTimeLineServiceUtil.removeEmpPosOrgRelDateHMS(timelineDys);
            // 时间轴按时间排序
            timelineDys = timelineDys.stream()
                .sorted(Comparator.comparing(dy -> dy.getDate("startdate")))
                .collect(Collectors.toList());
            // 按批处理的数据分别处理
            handleCurTimeLineDataList(batchData, timelineDys, saveList, removeList, result);
            // 更新当前数据标识
            EmpPosOrgRelTimeLineServiceUtil.updateEmpPosOrgRelIsCurrentDataVal(timelineDys, saveList);
            // 重新计算时间序列
            EmpPosOrgRelTimeLineServiceUtil.recalculateTimeSeq(timelineDys, saveList);
        }
        // Logical delete: rows only get the isdeleted flag here, and they are written by the save
        // at the end.
        removeList.forEach(removeData -> removeData.set("isdeleted", Boolean.TRUE));
        // Each removed row is reported as a full cover with its own start and end dates.
        removeList.forEach(data -> result.getCovers().add(new TimelineHandlerResult.DataChangeInfo(data.getLong("id"),
            data.getDate("startdate"), data.getDate("enddate"), true)));
        List<Long> removeIds = removeList.stream().map(data -> data.getLong("id")).collect(Collectors.toList());
        result.getRemoveIds().addAll(removeIds);
        // Removed rows are dropped from saveList first, so they are not reported as new or
        // modified as well as removed.
        saveList.removeIf(data -> removeIds.contains(data.getLong("id")));
        result.getNewOrModifyDataList().addAll(saveList);
        // This operation's own records stay in newOrModifyDataList but are left out of what helper
        // saves and out of the affect rows; only neighbouring rows changed as a side effect
        // remain.
        saveList.removeIf(data -> currentOpDataIds.contains(data.getLong("id")));
        if (!needSave) {
            DynamicObjectCollection deleteList = new DynamicObjectCollection();
            deleteList.addAll(removeList);
            // saveList holds only the side-effect changes at this point, and the removed rows go
            // into the delete list instead of getting a save.
            this.empPosOrgRelOpAffectRows = new EmpPosOrgRelOpAffectRows(saveList, deleteList);
            return result;
        }
        if (!removeIds.isEmpty()) {
            // Removed rows are added back only when saving, so their isdeleted flag is persisted
            // together with the changed neighbours.
            saveList.addAll(removeList);
        }
        // 持久化更新数据
        helper.save(saveList);
        return result;
    }

    /**
     * Places each changed record on the sorted timeline of one group and adjusts the rows around
     * it, keeping timelineDys in step so later records in the same batch see the earlier results.
     */
    private void handleCurTimeLineDataList(List<EmpPosOrgRelDynamicObject> dataList, List<EmpPosOrgRelDynamicObject> timelineDys,
                                           DynamicObjectCollection saveList, List<DynamicObject> removeList,
                                           TimelineHandlerResult result) {
        for (EmpPosOrgRelDynamicObject data : dataList) {
            // A record is skipped when add or modify validation fails, when an earlier record in
            // this batch already scheduled it for removal, or when coverByRef rejects the rows it
            // would cover.
            if ((!data.getDataEntityState().getFromDatabase() && !validator.validateDataForAdd(data, dataList, timelineDys, entityConfig,
                dateDisplayNameMap, maxEndDate, result)) || (data.getDataEntityState().getFromDatabase()
                && !validator.validateDataForModify(data, dataList, timelineDys, entityConfig, dateDisplayNameMap, result)) || removeList.stream()
                .anyMatch(removeDy -> removeDy.getLong("id") == data.getLong("id")) || coverByRef(data, timelineDys, result)) {
                continue;
            }

            // 与当前数据部分重叠的前一条和后一条记录
            EmpPosOrgRelDynamicObject front = null;
            // front is the first row, in start order, that spans the record's start date; behind
            // is the first row that spans its end date.
            EmpPosOrgRelDynamicObject behind = null;
            // 数据的生效日期区间
            Date startDate = data.getDate("startdate");
            // endDate is read before handleDateShorten and the max-end-date default below, so
            // handleBehindData works from this value.
            Date endDate = data.getDate("enddate");
            // 处理覆盖的区间记录
            for (int index = 0; index < timelineDys.size(); index++) {
                // timelineDys.size() is read again on every pass because the time-sequence helpers
                // called in this loop can add or remove rows.
                EmpPosOrgRelDynamicObject timeLineDy = timelineDys.get(index);
                // 时间序列的修正
                if (data.getDataEntityState().getFromDatabase() && !timeLineDy.getTimeSeqList().isEmpty()) {
                    // A modified record is checked against every row that has history, because
                    // moving its dates can move history records on or off the timeline.
                    modifyTimeSeqLine(data, timeLineDy, timelineDys, removeList, saveList);
                }
                // 组内新增
                if (!data.getDataEntityState().getFromDatabase() && isSameTimeSeqGroup(data, timeLineDy)) {
                    // For a new record, any same-day row whose range contains the new end date is
                    // split by addNewTimeSeqLine.
                    addNewTimeSeqLine(data, timeLineDy, timelineDys, saveList);
                }
                if (timeLineDy.getLong("id") == data.getLong("id") || isSameTimeSeqGroup(data, timeLineDy)) {
                    // The record itself and its same-day group rows are not overlaps, so they are
                    // never trimmed or removed by the branches below.
                    continue;
                }
                Date currentStartDate = timeLineDy.getDate("startdate");
                Date currentEndDate = timeLineDy.getDate("enddate");

                // 分支1 被当前数据完全覆盖的记录需要删除
                if (currentStartDate.compareTo(startDate) >= 0 && currentEndDate.compareTo(endDate) <= 0) {
                    TimeLineServiceUtil.addListNoRepeat(timeLineDy.getDynamicObject(), removeList);
                    addTimeSeqGroupListNoRepeat(timeLineDy.getTimeSeqList(), removeList);
                } else {
                    // 分支2 覆盖当前数据开始日期的记录
                    if (front == null && currentStartDate.compareTo(startDate) <= 0 && currentEndDate.getTime() >= startDate.getTime()) {
                        front = timeLineDy;
                    }
                    // 分支3 覆盖当前数据结束日期的记录
                    if (behind == null && currentStartDate.getTime() <= endDate.getTime() && currentEndDate.compareTo(endDate) >= 0) {
                        // When the same row spans both the start and the end, the record lies
                        // inside one row; the search stops with only front set, and
                        // handleFrontData splits that row.
                        if (front != null && front.getLong("id") == timeLineDy.getLong("id")) {
                            break;
                        } else {
                            behind = timeLineDy;
                        }
                    }
                    if (front != null && behind != null) {
                        // Rows are sorted by start date, so once both neighbours are found no
                        // later row can be front or behind.
                        break;
                    }
                }
            }
            handleDateShorten(data, timelineDys, saveList, result);
            // A record with no end date gets maxEndDate when the timeline is empty or holds only
            // this record.
            if ((timelineDys.isEmpty() || (timelineDys.size() == 1 && timelineDys.get(0).getLong("id") == data.getLong("id")))
                && data.getDate("enddate") == null) {
                data.set("enddate", maxEndDate);
            }
            // handleFrontData runs before the record is put on the local timeline, and it may
            // return a copy that has to be inserted there as well.
            EmpPosOrgRelDynamicObject copyNewDy = handleFrontData(front, behind, data, saveList, timelineDys, result);
            handleBehindData(behind, endDate, saveList, result);
            // 添加到保存数据列表
            TimeLineServiceUtil.addListNoRepeat(data.getDynamicObject(), saveList);
            EmpPosOrgRelTimeLineServiceUtil.addTimeSeqListNoRepeat(data.getTimeSeqList(), saveList);
            // 调整本地的时间轴记录列表
            addEmpPosOrgRelListNoRepeat(data, timelineDys);
            if (copyNewDy != null) {
                timelineDys.add(copyNewDy);
                Collections.sort(timelineDys);
            }
            // Rows in removeList are taken off both the history lists and the main timeline before
            // continuity is fixed, so removed rows do not count as neighbours.
            EmpPosOrgRelTimeLineServiceUtil.removeEmpPosOrgRelTimeSeq(timelineDys, removeList);
            timelineDys.removeIf(dy -> removeList.stream().anyMatch(removeDy -> removeDy.getLong("id") == dy.getLong("id")));
            handleModifyTimelineContinuous(timelineDys, saveList, data.getDataEntityState().getFromDatabase(), result);
        }
        // The continuity check runs once on the group's final timeline, after every record in the
        // batch has been placed.
        validator.validateAddDataContinues(timelineDys, entityConfig, saveList, result);
    }

    /**
     * Collects the rows that lie fully inside the record's date range, leaving out the record
     * itself when it is being modified and leaving out rows of its same-day group. Returns true
     * when validateCoverDataRef rejects removing them, which makes the caller skip the record.
     */
    private boolean coverByRef(EmpPosOrgRelDynamicObject data, List<EmpPosOrgRelDynamicObject> timelineDys, TimelineHandlerResult result) {
        // 获取覆盖的数据
        List<EmpPosOrgRelDynamicObject> coverDys = timelineDys.stream().filter(timelineDy -> {
            if ((data.getDataEntityState().getFromDatabase() && timelineDy.getLong("id") == data.getLong("id"))) {
                return false;
            } else {
                Date currentStartDate = timelineDy.getDate("startdate");
                Date currentEndDate = timelineDy.getDate("enddate");
                boolean sameTimeSeqGroup = this.isSameTimeSeqGroup(data, timelineDy);
                if (sameTimeSeqGroup) {
                    return false;
                }
                return currentStartDate.compareTo(data.getDate("startdate")) >= 0 && currentEndDate.compareTo(data.getDate("enddate")) <= 0;
            }
        }).collect(Collectors.toList());
        return !validator.validateCoverDataRef(data, coverDys, result);
    }

    /**
     * 处理新旧日期缩短的情况
     *
     * @param data      数据
     * @param saveList  保存列表
     */
    private void handleDateShorten(EmpPosOrgRelDynamicObject data, List<EmpPosOrgRelDynamicObject> timeLineDys,
                                   List<DynamicObject> saveList, TimelineHandlerResult result) {
        // Only modified records on a timeline of two or more rows have neighbours that can be
        // stretched.
        if (timeLineDys.size() < 2 || !data.getDataEntityState().getFromDatabase()) {
            return;
        }
        // After the loop, index points at the modified record within the sorted timeline.
        int index = 0;
        EmpPosOrgRelDynamicObject currentDy = null;
        for (; index < timeLineDys.size(); index++) {
            currentDy = timeLineDys.get(index);
            if (currentDy.getLong("id") == data.getLong("id")) {
                break;
            }
        }
        if (currentDy == null) {
            return;
        }
        // Example: previous row ends day 5 and the record now starts day 10: newEndDate is day 9,
        // so the previous row is extended to day 9 and the gap is closed.
        if (index > 0) {// 跟前一条比较
            EmpPosOrgRelDynamicObject before = timeLineDys.get(index - 1);
            // 获取修改数据开始日期
            Date startDate = data.getDate("startdate");
            // 前一条新的结束日期
            Date newEndDate = HRDateTimeUtils.addDay(startDate, -1L);
            // 前一条的结束日期
            Date beforeEndDate = before.getDate("enddate");
            // 若前一条结束日期早于当前数据开始日期前一天，延长前一条的结束日期
            if (beforeEndDate.getTime() < newEndDate.getTime() && startDate.getTime() < currentDy.getDate("enddate").getTime()) {
                before.set("enddate", newEndDate);
                TimeLineServiceUtil.addListNoRepeat(before.getDynamicObject(), saveList);
                result.getEndDateChanges().add(new TimelineHandlerResult.DataChangeInfo(before.getLong("id"),
                    before.getDate("startdate"), before.getDate("startdate"), beforeEndDate, newEndDate));
            }
        }
        // Example: record now ends day 20 and the next row starts day 25: newStartDate is day 21,
        // so the next row is pulled back to start on day 21.
        if (index < timeLineDys.size() - 1) {// 跟后一条比较
            // 修改后一条生效日期
            EmpPosOrgRelDynamicObject after = timeLineDys.get(index + 1);
            Date endDate = data.getDate("enddate");
            Date newStartDate = HRDateTimeUtils.addDay(endDate, 1L);
            Date beforeStartDate = after.getDate("startdate");
            // 若后一条开始日期晚于当前数据结束日期后一天，提前后一条的开始日期
            if (beforeStartDate.getTime() > newStartDate.getTime() && endDate.getTime() >= currentDy.getDate("startdate").getTime()) {
                after.set("startdate", HisModelCommonUtil.removeDateHMS(newStartDate));
                TimeLineServiceUtil.addListNoRepeat(after.getDynamicObject(), saveList);
                result.getStartDateChanges().add(new TimelineHandlerResult.DataChangeInfo(after.getLong("id"), beforeStartDate, newStartDate,
                    after.getDate("enddate"), after.getDate("enddate")));
            }
        }
    }

    /**
     * 前一条完全包含变动数据时拆分：复制前一条，复制出的数据开始日期为变动数据结束日期+1天。
     * 前一条开始日期与变动数据开始日期相同且没有后一条时，前一条开始日期改为变动数据结束日期+1天。
     * 其余情况前一条结束日期改为变动数据开始日期-1天。
     *
     * @param front    在此条之前的覆盖数据
     * @param behind   在此条之后的覆盖数据
     * @param data     当前修改的数据
     * @param saveList 需要保存的数据
     * @return 拆分时复制出的数据，未拆分时为null
     */
    private EmpPosOrgRelDynamicObject handleFrontData(EmpPosOrgRelDynamicObject front, EmpPosOrgRelDynamicObject behind,
                                                      EmpPosOrgRelDynamicObject data, DynamicObjectCollection saveList, List<EmpPosOrgRelDynamicObject> timeLineDys,
                                                      TimelineHandlerResult result) {
        // Without a front row there is nothing to trim or split, and the record's end date is not
        // defaulted here.
        if (front == null) {
            return null;
        }
        // 数据的生效日期区间
        Date startDate = data.getDate("startdate");
        Date endDate = data.getDate("enddate");
        boolean partition = false;
        DynamicObject copyNewDy = null;
        // A split happens only when front starts strictly before the record and ends strictly
        // after it. Example: front from day 1 to day 30, record from day 10 to day 20: the copy,
        // with a new id, runs from day 21 to day 30.
        if (front.getDate("enddate").compareTo(data.getDate("enddate")) > 0 && front.getDate("startdate").compareTo(data.getDate("startdate")) < 0) {
            partition = true;
            // 分区情况，复制前一条（front）为新数据，将新数据开始日期变为此次变化的结束日期后一天
            copyNewDy = helper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(front.getDynamicObject(), copyNewDy);
            copyNewDy.set("id", ORM.create().genLongId(helper.getEntityName()));
            Date beforeDate = front.getDate("startdate");
            Date afterDate = HRDateTimeUtils.addDay(endDate, 1L);
            copyNewDy.set("startdate", HisModelCommonUtil.removeDateHMS(afterDate));
            TimeLineServiceUtil.addListNoRepeat(copyNewDy, saveList);
            result.getPartitionChanges().add(new TimelineHandlerResult.DataChangeInfo(front.getLong("id"),
                beforeDate, afterDate, front.getDate("enddate"), front.getDate("enddate")));
        }
        // After a split front always starts before the record, so this branch never runs then; in
        // that case front is trimmed in the else branch and logged as a partition change.
        if (front.getDate("startdate").compareTo(data.getDate("startdate")) == 0 && behind == null) {
            // 此条开始日期为变动数据开始日期，该条开始日期设定为变动数据结束日期的后一天
            Date beforeDate = front.getDate("startdate");
            Date afterDate = HRDateTimeUtils.addDay(endDate, 1L);
            front.set("startdate", HisModelCommonUtil.removeDateHMS(afterDate));
            TimeLineServiceUtil.addListNoRepeat(front.getDynamicObject(), saveList);
            TimelineHandlerResult.DataChangeInfo dataChangeInfo = new TimelineHandlerResult.DataChangeInfo(front.getLong("id"), beforeDate,
                afterDate, front.getDate("enddate"), front.getDate("enddate"));
            result.getStartDateChanges().add(dataChangeInfo);
        } else {
            // 其余情况该条结束日期设定为变动数据开始日期的前一天
            Date beforeDate = front.getDate("enddate");
            // Example: record starts day 10, so front now ends day 9, the day before.
            Date afterDate = HRDateTimeUtils.addDay(startDate, -1L);
            front.set("enddate", afterDate);
            TimeLineServiceUtil.addListNoRepeat(front.getDynamicObject(), saveList);
            TimelineHandlerResult.DataChangeInfo dataChangeInfo = new TimelineHandlerResult.DataChangeInfo(front.getLong("id"),
                front.getDate("startdate"), front.getDate("startdate"), beforeDate, afterDate);
            if (partition) {
                result.getPartitionChanges().add(dataChangeInfo);
            } else {
                result.getEndDateChanges().add(dataChangeInfo);
            }
        }
        // When nothing was split and the last timeline row starts before the record, a record with
        // no end date becomes the open-ended last row.
        if (!partition && timeLineDys.get(timeLineDys.size() - 1).getDate("startdate").before(data.getDate("startdate"))
            && data.getDate("enddate") == null) {
            data.set("enddate", maxEndDate);
        }
        return copyNewDy == null ? null : new EmpPosOrgRelDynamicObject(copyNewDy);
    }

    /**
     * 处理此条之后的覆盖数据
     *
     * @param behind    在此条之后的覆盖数据
     * @param endDate   当前修改数据的结束日期
     * @param saveList  需要保存的数据
     */
    private void handleBehindData(EmpPosOrgRelDynamicObject behind, Date endDate, List<DynamicObject> saveList,
                                  TimelineHandlerResult result) {
        // Example: record ends day 20 and behind runs from day 15 to day 30: behind now starts on
        // day 21 and keeps its end date.
        if (behind != null) {
            Date beforeDate = behind.getDate("startdate");
            Date afterDate = HRDateTimeUtils.addDay(endDate, 1L);
            behind.set("startdate", HisModelCommonUtil.removeDateHMS(afterDate));
            TimeLineServiceUtil.addListNoRepeat(behind.getDynamicObject(), saveList);
            result.getStartDateChanges().add(new TimelineHandlerResult.DataChangeInfo(behind.getLong("id"), beforeDate,
                afterDate, behind.getDate("enddate"), behind.getDate("enddate")));
        }
    }

    /**
     * 修改时间轴的连续性
     */
    private void handleModifyTimelineContinuous(List<EmpPosOrgRelDynamicObject> timelineDys, DynamicObjectCollection saveList, boolean isModify,
                                                TimelineHandlerResult result) {
        // Only modifications get this pass; new records rely on the front and behind trimming
        // above.
        if (!isModify || timelineDys.size() < 2) {
            return;
        }
        // Each row's end is forced to the day before the next row's start. Example: row A ends day
        // 12 and row B starts day 10, so A now ends day 9; this closes gaps and trims overlaps
        // alike.
        EmpPosOrgRelDynamicObject beforeData = timelineDys.get(0);
        for (int i = 1; i < timelineDys.size(); i++) {
            EmpPosOrgRelDynamicObject afterData = timelineDys.get(i);
            Date beforeEndDate = beforeData.getDate("enddate");
            Date afterStartDate = afterData.getDate("startdate");
            Date continuousDate = HRDateTimeUtils.addDays(-1, afterStartDate);
            if (beforeEndDate.getTime() != continuousDate.getTime()) {
                beforeData.set("enddate", continuousDate);
                TimeLineServiceUtil.addListNoRepeat(beforeData.getDynamicObject(), saveList);
                result.getEndDateChanges().add(new TimelineHandlerResult.DataChangeInfo(beforeData.getLong("id"),
                    beforeData.getDate("startdate"), beforeData.getDate("startdate"), beforeEndDate, continuousDate));
            }
            beforeData = afterData;
        }
    }

    /**
     * Closes the hole each deleted timeline row leaves: its last history record takes its place
     * when it has history, otherwise the previous row is extended. Deleted rows get isdeleted set
     * and are reported in removeIds, while only the neighbours changed in modifyList are saved
     * here.
     */
    @Override
    public TimelineHandlerResult deleteBatch(List<EmpPosOrgRelTimelineDataGroup> timelineDataGroups) {
        // 初始化
        TimelineHandlerResult result = new TimelineHandlerResult();
        // Stays empty unless modifyList has changes, so the save below is skipped when no
        // neighbour changed.
        List<DynamicObject> saveList = new ArrayList<>(16);
        List<DynamicObject> modifyList = new ArrayList<>(16);
        // 待删除的数据
        List<DynamicObject> deleteList = timelineDataGroups.stream()
            .flatMap(dataGroup -> dataGroup.getDataList().stream().map(EmpPosOrgRelDynamicObject::getDynamicObject))
            .collect(Collectors.toList());
        // Nothing is flagged or saved when no group has data to delete.
        if (deleteList.isEmpty()) {
            return result;
        }
        // 处理逻辑
        for (EmpPosOrgRelTimelineDataGroup timeLineDataGroup : timelineDataGroups) {
            // 处理的数据
            List<EmpPosOrgRelDynamicObject> batchData = timeLineDataGroup.getDataList();
            // 时间轴数据
            List<EmpPosOrgRelDynamicObject> timeLineDys = timeLineDataGroup.getTimeLineDys();

            // 首先去重
            distinctTimeSeq(timeLineDys);

            // Ids of main timeline rows only; any other deleted id must be a history record inside
            // some row's list.
            Set<Long> primaryLineIds = timeLineDys.stream().map(EmpPosOrgRelDynamicObject::getDynamicObject)
                .map(dy -> dy.getLong("id")).collect(Collectors.toSet());
            for (EmpPosOrgRelDynamicObject data : batchData) {
                // 删除的数据不在时间轴上说明是其它数据的时间序列记录，直接将其从时间序列中删除即可
                if (!primaryLineIds.contains(data.getLong("id"))) {
                    timeLineDys.forEach(timeLineDy -> {
                        timeLineDy.getTimeSeqList().removeIf(timeSeqDy -> timeSeqDy.getLong("id") == data.getLong("id"));
                    });
                    continue;
                }

                // Starts at -1 so that after the loop it is the index of the row before the
                // deleted one, and -1 when the deleted row is first.
                int frontIdx = -1;
                for (EmpPosOrgRelDynamicObject timeLineDy : timeLineDys) {
                    if (timeLineDy.getLong("id") == data.getLong("id")) {
                        break;
                    }
                    frontIdx++;
                }

                // 判断删除记录是否有时间序列记录
                EmpPosOrgRelDynamicObject currentEmpPosOrgRelDy = timeLineDys.get(frontIdx + 1);
                List<DynamicObject> timeSeqList = currentEmpPosOrgRelDy.getTimeSeqList();
                if (!timeSeqList.isEmpty()) {
                    // 时间序列的最后一条代替删除的记录，其结束日期修改为删除记录的结束日期
                    timeLineDys.removeIf(dy -> dy.getLong("id") == data.getLong("id"));
                    // Example: deleted row from day 10 to day 20 with history whose last record
                    // ends day 10: that record now ends day 20, takes over the remaining history
                    // and goes on the timeline.
                    DynamicObject lastDy = timeSeqList.remove(timeSeqList.size() - 1);
                    Date beforeDate = lastDy.getDate("enddate");
                    Date afterDate = currentEmpPosOrgRelDy.getDate("enddate");
                    lastDy.set("enddate", afterDate);
                    EmpPosOrgRelDynamicObject lastDyEmpPosOrgRel = new EmpPosOrgRelDynamicObject(lastDy);
                    lastDyEmpPosOrgRel.getTimeSeqList().addAll(timeSeqList);
                    addEmpPosOrgRelListNoRepeat(lastDyEmpPosOrgRel, timeLineDys);
                    TimeLineServiceUtil.addListNoRepeat(lastDy, modifyList);
                    result.getEndDateChanges().add(new TimelineHandlerResult.DataChangeInfo(lastDy.getLong("id"), lastDy.getDate("startdate"),
                        lastDy.getDate("startdate"), beforeDate, afterDate));
                } else if (frontIdx >= 0) {
                    // 没有时间序列记录时，删除的数据的结束日期赋值给前一条的结束日期
                    DynamicObject front = timeLineDys.get(frontIdx).getDynamicObject();
                    Date beforeDate = front.getDate("enddate");
                    DynamicObject current = currentEmpPosOrgRelDy.getDynamicObject();
                    Date afterDate = current.getDate("enddate");
                    front.set("enddate", afterDate);
                    LOG.info("refresh end date ,id:{} " + front.getLong("id"));
                    TimeLineServiceUtil.addListNoRepeat(front, modifyList);
                    result.getEndDateChanges().add(new TimelineHandlerResult.DataChangeInfo(front.getLong("id"), front.getDate("startdate"),
                        front.getDate("startdate"), beforeDate, afterDate));
                }
                // This also covers the no-history case, where the deleted row is still on the
                // timeline at this point.
                timeLineDys.removeIf(dy -> dy.getLong("id") == data.getLong("id"));
            }
            // 更新当前数据标识
            EmpPosOrgRelTimeLineServiceUtil.updateIsCurrentDataVal(timeLineDys, deleteList, modifyList);
            // 重新计算时间序列
            EmpPosOrgRelTimeLineServiceUtil.recalculateTimeSeq(timeLineDys, modifyList);
            // 时间轴最后一条的结束日期设为最大结束日期
            if (!timeLineDys.isEmpty() && timeLineDys.get(timeLineDys.size() - 1).getDate("enddate").getTime() != maxEndDate.getTime()) {
                timeLineDys.get(timeLineDys.size() - 1).set("enddate", maxEndDate);
                modifyList.add(timeLineDys.get(timeLineDys.size() - 1).getDynamicObject());
            }
        }
        // 设置数据逻辑删除
        deleteList.forEach(deleteData -> deleteData.set("isdeleted", Boolean.TRUE));
        List<Long> deleteIds = deleteList.stream().map(deleteDy -> deleteDy.getLong("id")).collect(Collectors.toList());
        result.getRemoveIds().addAll(deleteIds);
        result.getNewOrModifyDataList().addAll(modifyList);
        // 执行保存
        if (!modifyList.isEmpty()) {
            saveList.addAll(modifyList);
        }
        if (!saveList.isEmpty()) {
            helper.save(saveList.toArray(new DynamicObject[0]));
        }
        return result;
    }

    /**
     * 将时间序列添加到列表，去除重复数据
     *
     * @param list    时间序列列表
     * @param addList 目标列表
     */
    public void addTimeSeqGroupListNoRepeat(List<DynamicObject> list, List<DynamicObject> addList) {
        // Each history record is passed to addListNoRepeat one at a time; a null or empty list
        // adds nothing.
        if (CollectionUtils.isNotEmpty(list)) {
            for (DynamicObject data : list) {
                TimeLineServiceUtil.addListNoRepeat(data, addList);
            }
        }
    }

    /**
     * 将时间轴数据添加到列表，且去除重复数据。
     * 若与原列表的某条数据属于同一时间序列组，排序较大的一条作为时间轴数据，另一条并入其时间序列列表
     * @param data         当前时间轴数据
     * @param timelineDys 目标列表
     */
    public void addEmpPosOrgRelListNoRepeat(EmpPosOrgRelDynamicObject data, List<EmpPosOrgRelDynamicObject> timelineDys) {
        // Looks for a different row that starts on the same day; whether one exists decides
        // between merging into a group and a plain insert or replace.
        Optional<EmpPosOrgRelDynamicObject> sameTimeSeqGroupOptional = timelineDys.stream()
            .filter(item -> this.isSameTimeSeqGroup(data, item) && (data.getLong("id") != item.getLong("id"))).findFirst();
        if (sameTimeSeqGroupOptional.isPresent()) {
            EmpPosOrgRelDynamicObject timelineDy = sameTimeSeqGroupOptional.get();
            timelineDys.removeIf(dy -> dy.getLong("id") == data.getLong("id"));
            // Uses EmpPosOrgRelDynamicObject's own ordering: the greater of the two stays on the
            // timeline and the other goes into its history list, with any older copy of the record
            // removed first.
            if (timelineDy.compareTo(data) > 0) {
                List<DynamicObject> timeSeqList = timelineDy.getTimeSeqList();
                timeSeqList.removeIf(dy -> dy.getLong("id") == data.getLong("id"));
                timeSeqList.add(data.getDynamicObject());
            } else {
                // 要新增的数据排序不小于组内数据，由新增的数据作为时间轴数据
                timelineDys.remove(timelineDy);
                timelineDys.add(data);
                List<DynamicObject> timeSeqList = data.getTimeSeqList();
                DynamicObject empPosOrgRelDy = timelineDy.getDynamicObject();
                timeSeqList.add(empPosOrgRelDy);
                timeSeqList.addAll(timelineDy.getTimeSeqList());
            }
        } else {
            // With no same-day group, a row with the same id has its DynamicObject replaced while
            // keeping its history list; otherwise the record is appended.
            Optional<EmpPosOrgRelDynamicObject> oldEmpPosOrgRelDyOptional = timelineDys.stream().filter(item -> item.getLong("id") == data.getLong("id")).findFirst();
            if (oldEmpPosOrgRelDyOptional.isPresent()) {
                oldEmpPosOrgRelDyOptional.get().setDynamicObject(data.getDynamicObject());
            } else {
                timelineDys.add(data);
            }
        }
        // Both the timeline and every history list are sorted again, since inserts above go to the
        // end or into arbitrary positions.
        Collections.sort(timelineDys);
        for (EmpPosOrgRelDynamicObject timelineDy : timelineDys) {
            timelineDy.getTimeSeqList().sort(EmpPosOrgRelTimeLineServiceUtil.mulTimeSeqComparator());
        }
    }

    /**
     * 将时间序列去重
     *
     * @param timeLineDataGroupList 时间轴及时间序列列表
     */
    public void distinctTimeSeqGroupList(List<EmpPosOrgRelTimelineDataGroup> timeLineDataGroupList) {
        // Only the timeline lists are folded; the groups' data lists are left as they are.
        for (EmpPosOrgRelTimelineDataGroup timeLineDataGroup : timeLineDataGroupList) {
            distinctTimeSeq(timeLineDataGroup.getTimeLineDys());
        }
    }

    /**
     * 将时间轴去重
     *
     * @param list 时间轴列表
     */
    public void distinctTimeSeq(List<EmpPosOrgRelDynamicObject> list) {
        // Example: rows with ids 3, 2, 1 all start on the same day: after the descending sort row
        // 3 comes first, takes 2 and then 1 at position 0, and ends with history [1, 2] while it
        // alone stays on the timeline.
        if (CollectionUtils.isNotEmpty(list)) {
            Comparator<EmpPosOrgRelDynamicObject> startComparator = Comparator.comparing(dy -> dy.getDate("startdate"));
            Comparator<EmpPosOrgRelDynamicObject> endComparator = Comparator.comparing(dy -> dy.getDate("enddate"));
            Comparator<EmpPosOrgRelDynamicObject> idComparator = Comparator.comparing(dy -> dy.getLong("id"));
            Comparator<EmpPosOrgRelDynamicObject> comparator = startComparator.thenComparing(endComparator).thenComparing(idComparator);
            // 根据生效日期、结束日期和id倒序排列
            list.sort(comparator.reversed());
            for (int i = 0; i < list.size(); i++) {
                EmpPosOrgRelDynamicObject curEmpPosOrgRelDy = list.get(i);
                // There is no increment: remove shifts the next candidate into nextIndex, and the
                // loop stops at the first row outside the group because the list is sorted by
                // start date.
                for (int nextIndex = i + 1; nextIndex < list.size(); ) {
                    EmpPosOrgRelDynamicObject nextEmpPosOrgRelDy = list.get(nextIndex);
                    if (this.isSameTimeSeqGroup(curEmpPosOrgRelDy, nextEmpPosOrgRelDy)) {
                        EmpPosOrgRelDynamicObject removeEmpPosOrgRelDy = list.remove(nextIndex);
                        List<DynamicObject> timeSeqList = curEmpPosOrgRelDy.getTimeSeqList();
                        timeSeqList.add(0, removeEmpPosOrgRelDy.getDynamicObject());
                    } else {
                        break;
                    }
                }
            }
            // The final ascending sort restores the start-date order that the callers expect.
            list.sort(comparator);
        }
    }

    /**
     * 允许同一天变动时，开始日期在同一天且为主时间轴数据的两条数据属于同一时间序列组
     */
    public boolean isSameTimeSeqGroup(EmpPosOrgRelDynamicObject data, EmpPosOrgRelDynamicObject timeLineDy) {
        Date dataStartDate = data.getDate("startdate");
        Date timeLineStartDate = timeLineDy.getDate("startdate");
        // Only the first argument's primary-timeline flag is checked, so the result can change
        // when the two arguments are swapped.
        return allowChangeInSameDay && DateUtil.isSameDay(dataStartDate, timeLineStartDate) && data.isPrimaryTimeLine();
    }

    /**
     * 修正修改的记录是当前记录前一条的情况
     */
    private boolean modifyOneBeforeTimeSeqLineData(EmpPosOrgRelDynamicObject data, EmpPosOrgRelDynamicObject timeLineDy,
                                                   List<EmpPosOrgRelDynamicObject> timelineDys, List<DynamicObject> saveList) {
        // The caller runs this only when timeLineDy has history, so removing index 0 below always
        // has an element.
        List<DynamicObject> timeSeqList = timeLineDy.getTimeSeqList();
        // 判断修改的是不是当前记录的上一条
        int preIndex = -1;
        for (int i = 0; i < timelineDys.size(); i++) {
            EmpPosOrgRelDynamicObject curEmpPosOrgRelDy = timelineDys.get(i);
            if (timeLineDy.getLong("id") == curEmpPosOrgRelDy.getLong("id")) {
                preIndex = i - 1;
            }
        }
        // Example: timeLineDy starts day 20 and the previous row, which is the modified record,
        // now ends day 15, before day 19: the first history record moves onto the timeline and
        // starts on day 16, filling the gap.
        if (preIndex >= 0) {
            if (data.getLong("id") == timelineDys.get(preIndex).getLong("id")
                && data.getDate("enddate").before(HRDateTimeUtils.getBeforeDay(timeLineDy.getDate("startdate")))) {
                // 修改的上一条结束日期提前，将时间序列的第一条移到时间轴上
                DynamicObject firstTimeSeqDy = timeSeqList.remove(0);
                // 确保时间序列的第一条的开始日期是修改后记录的下一日期
                firstTimeSeqDy.set("startdate", HRDateTimeUtils.getNextDay(data.getDate("enddate")));
                addEmpPosOrgRelListNoRepeat(new EmpPosOrgRelDynamicObject(firstTimeSeqDy), timelineDys);
                // 放到保存列表
                TimeLineServiceUtil.addListNoRepeat(firstTimeSeqDy, saveList);
                return true;
            }
        }
        return false;
    }

    /**
     * 修改生效日期涉及组内数据的修正
     */
    private void modifyTimeSeqLineData(EmpPosOrgRelDynamicObject data, EmpPosOrgRelDynamicObject timeLineDy, List<EmpPosOrgRelDynamicObject> timelineDys, List<DynamicObject> removeList,
                                       List<DynamicObject> saveList) {
        // timeSeqIds is taken before any change so it can later tell whether the modified record
        // was a history record of this row.
        List<DynamicObject> timeSeqList = timeLineDy.getTimeSeqList();
        Set<Long> timeSeqIds = timeSeqList.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        long currentId = data.getLong("id");
        // 组内的主要记录修改生效日期过大，需要把主要记录的历史记录对换
        if (timeLineDy.getLong("id") == currentId) {
            // When the main record moves later, the newest history record ends the day before the
            // new start and becomes its own timeline row, carrying the remaining history.
            if (data.getDate("startdate").after(timeLineDy.getDate("startdate"))) {
                // 时间序列的最后一条结束于当前修改记录开始日期的前一天
                DynamicObject lastTimeSeqDy = timeSeqList.remove(timeSeqList.size() - 1);
                Date newEndDate = HRDateTimeUtils.getBeforeDay(data.getDate("startdate"));
                lastTimeSeqDy.set("enddate", newEndDate);
                // 记录放到时间轴上
                addEmpPosOrgRelListNoRepeat(data, timelineDys);
                EmpPosOrgRelDynamicObject newTimelineDy = new EmpPosOrgRelDynamicObject(lastTimeSeqDy);
                newTimelineDy.getTimeSeqList().addAll(timeSeqList);
                // 清空时间序列
                timeSeqList.clear();
                addEmpPosOrgRelListNoRepeat(data, timelineDys);
                addEmpPosOrgRelListNoRepeat(newTimelineDy, timelineDys);
                // 放到保存列表
                TimeLineServiceUtil.addListNoRepeat(lastTimeSeqDy, saveList);
            } else if (data.getDate("startdate").before(timeLineDy.getDate("startdate"))) {
                // 主要记录修改生效日期过小，需要删除所有的历史记录
                removeList.addAll(timeSeqList);
                timeSeqList.clear();
            }
        }
        // 组内的历史记录需要作特别处理
        if (timeSeqIds.contains(currentId)) {
            // A history record moved before its main row goes onto the timeline itself, and the
            // rest of the history is removed.
            if (data.getDate("startdate").before(timeLineDy.getDate("startdate"))) {
                // 历史记录的生效日期在主要记录的开始之前，去掉其余历史记录
                timeSeqList.removeIf(dy -> dy.getLong("id") == currentId);
                removeList.addAll(timeSeqList);
                timeSeqList.clear();
                addEmpPosOrgRelListNoRepeat(data, timelineDys);
            } else if (data.getDate("enddate").after(timeLineDy.getDate("startdate"))) {
                // 修改记录的结束日期在主要记录区间内，主要记录的开始日期修改成修改记录的结束日期+1
                if (data.getDate("enddate").before(timeLineDy.getDate("enddate"))) {
                    timeLineDy.set("startdate", HRDateTimeUtils.getNextDay(data.getDate("enddate")));
                } else {
                    // 否则删除主要记录
                    timelineDys.remove(timeLineDy);
                    removeList.add(timeLineDy.getDynamicObject());
                }
                // 删除时间序列中id大于当前修改记录的历史记录
                List<DynamicObject> needRemoveList = timeSeqList.stream()
                    .filter(dy -> dy.getLong("id") > currentId)
                    .collect(Collectors.toList());
                removeList.addAll(needRemoveList);
                timeSeqList.removeAll(needRemoveList);
                timeSeqList.removeIf(dy -> dy.getLong("id") == currentId);
                data.getTimeSeqList().addAll(timeSeqList);
                timeSeqList.clear();
                addEmpPosOrgRelListNoRepeat(data, timelineDys);
            }
        }
    }

    /**
     * 修正时间序列：先处理修改前一条记录的情况，否则处理组内数据
     */
    public void modifyTimeSeqLine(EmpPosOrgRelDynamicObject data, EmpPosOrgRelDynamicObject timeLineDy, List<EmpPosOrgRelDynamicObject> timelineDys, List<DynamicObject> removeList,
                                  List<DynamicObject> saveList) {
        // The two cases exclude each other: when the previous-row case applies, the group logic is
        // skipped for this row.
        if (!this.modifyOneBeforeTimeSeqLineData(data, timeLineDy, timelineDys, saveList)) {
            this.modifyTimeSeqLineData(data, timeLineDy, timelineDys, removeList, saveList);
        }
    }

    /**
     * 当前新增记录的结束日期落在同组时间轴记录的区间内时，拆分该记录，复制出的记录从新增记录结束日期的后一天开始
     */
    private void addNewTimeSeqLine(EmpPosOrgRelDynamicObject data, EmpPosOrgRelDynamicObject timeLineDy, List<EmpPosOrgRelDynamicObject> timelineDys, DynamicObjectCollection saveList) {
        // Runs only when the new record's end lies strictly inside the row's range. Example:
        // record ends day 15 and the row runs from day 10 to day 30: the copy, with a new id,
        // starts on day 16.
        if (data.getDate("enddate").after(timeLineDy.getDate("startdate"))
            && data.getDate("enddate").before(timeLineDy.getDate("enddate"))) {
            DynamicObject empPosOrgRelDy = timeLineDy.getDynamicObject();
            DynamicObject copyNewDy = helper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(empPosOrgRelDy, copyNewDy);
            empPosOrgRelDy.set("enddate", empPosOrgRelDy.getDate("startdate"));
            copyNewDy.set("startdate", HRDateTimeUtils.getNextDay(data.getDate("enddate")));
            copyNewDy.set("id", ORM.create().genLongId(helper.getEntityName()));
            // 记录放到时间轴上
            addEmpPosOrgRelListNoRepeat(new EmpPosOrgRelDynamicObject(copyNewDy), timelineDys);
            // 放到保存列表
            TimeLineServiceUtil.addListNoRepeat(copyNewDy, saveList);
        }
    }

    /**
     * Returns rows set by this saveBatch call only when the handler was built with needSave false;
     * otherwise saveBatch saves directly and the field keeps whatever an earlier call left there.
     */
    @Override
    public EmpPosOrgRelOpAffectRows modifyAffectRows(List<EmpPosOrgRelTimelineDataGroup> timelineDataGroups) {
        saveBatch(timelineDataGroups);
        return this.empPosOrgRelOpAffectRows;
    }
}
