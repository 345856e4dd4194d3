/*
 * Checks date edits on an employee position and organization relationship timeline before saving.
 * One method checks a modified segment against its neighbours. Another checks a new segment
 * against the earliest one, a third checks that new segments join with no gap, and the last two
 * check whether rows about to be deleted or covered still pass delete validation. Every failure is
 * appended to the shared TimelineHandlerResult as a data object plus a localized message, so the
 * fail list and the message list grow in step. Display names for start and end dates mostly come
 * from the caller's map.
 */
package kd.hrmp.hrpi.business.infrastructure.timeline.validator;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.domain.model.timeline.TimelineHandlerResult;
import kd.hr.hbp.common.constants.timeline.TimelineConstants;
import kd.hr.hbp.common.constants.timeline.TimelineModelTypeEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hrpi.business.infrastructure.timeline.dao.TimelineEntityConf;
import kd.hrmp.hrpi.business.infrastructure.timeline.model.EmpPosOrgRelDynamicObject;

/**
 * 任职经历时间轴数据校验器
 */
public class EmpPosOrgRelTimelineValidator implements TimelineConstants {

    private static final Log LOGGER = LogFactory.getLog(EmpPosOrgRelTimelineValidator.class);

    /**
     * Not read by any method below: the two validate methods declare local names that shadow it.
     */
    private final String startDateName;

    /**
     * Display name for the end date. validateAddDataContinues reads this field; the other methods
     * read the map value instead.
     */
    private final String endDateName;

    /**
     * Fallback for the batch's maximum end date when dataList is empty during a modify check.
     */
    private final Date maxEffEndDate;

    public EmpPosOrgRelTimelineValidator(String startDateName, String endDateName, Date maxEffEndDate) {
        this.startDateName = startDateName;
        this.endDateName = endDateName;
        this.maxEffEndDate = maxEffEndDate;
    }

    /**
     * 更新数据时校验修改的开始、结束日期
     * 1、开始日期不能早于等于前一段的开始日期；2、结束日期不能晚于等于后一段的结束日期；3、最后一段结束日期不可调整；
     */
    public boolean validateDataForModify(EmpPosOrgRelDynamicObject data, List<EmpPosOrgRelDynamicObject> dataList,
                                         List<EmpPosOrgRelDynamicObject> timelineList, TimelineEntityConf entityConfig,
                                         Map<String, String> dateDisplayNameMap, TimelineHandlerResult result) {
        // With no existing segments there is nothing to compare against, so the edit passes.
        if (timelineList.isEmpty()) {
            return true;
        }
        boolean validateResult = true;
        int index = 0;
        DynamicObject curEmpPosOrgRelDynamicObject = data.getDynamicObject();
        // Linear search by id. If the row is not found, index ends at size, so before becomes the
        // last segment, after stays null, and the last-segment rule below is skipped.
        for (; index < timelineList.size() && curEmpPosOrgRelDynamicObject
                .getLong("id") != timelineList.get(index).getLong("id"); index++) {
            // 定位当前记录在时间轴中的位置
        }
        // Example: for a timeline [A, B, C] with data equal to B, index is 1, before is A and
        // after is C; the first and last segments have only one neighbour.
        EmpPosOrgRelDynamicObject before = null, after = null;
        if (index > 0) {
            before = timelineList.get(index - 1);
        }
        if (index < timelineList.size() - 1) {
            after = timelineList.get(index + 1);
        }
        final String startDateName = dateDisplayNameMap.get("startdate");
        final String endDateName = dateDisplayNameMap.get("enddate");
        // The neighbour checks run only when the entity configuration does not allow covering.
        if (!entityConfig.getCover()) {
            // 当前记录两侧的都在此段之间，视为是完全重叠，此时修改日期提示“{开始日期}/{结束日期}不可与前后两段日期完全重叠。”
            if (before != null && after != null && data.getDate("startdate").getTime() <= before.getDate("startdate").getTime()
                    && data.getDate("enddate").getTime() >= after.getDate("enddate").getTime()) {
                validateResult = false;
                result.getFailDataList().add(curEmpPosOrgRelDynamicObject);
                result.getErrorMsgList().add(String
                        .format(ResManager.loadKDString("%1$s/%2$s不可与前后两段日期完全重叠。", "EmpPosOrgRelTimelineValidator_1", "hrmp-hrpi-business"), startDateName, endDateName));
            }
            // 当前记录开始日期修改后不能早于等于前一段开始日期、结束日期修改后不能晚于等于后一段结束日期
            if (validateResult && before != null && data.getDate("startdate").getTime() <= before.getDate("startdate").getTime()) {
                validateResult = false;
                result.getFailDataList().add(curEmpPosOrgRelDynamicObject);
                String tipsDate = HRDateTimeUtils.formatDate(before.getDate("startdate"));
                result.getErrorMsgList().add(String.format(ResManager.loadKDString("%1$s不可早于等于%2$s。", "EmpPosOrgRelTimelineValidator_2", "hrmp-hrpi-business"), startDateName, tipsDate));
            }
            if (validateResult && after != null && data.getDate("enddate").getTime() >= after.getDate("enddate").getTime()) {
                validateResult = false;
                result.getFailDataList().add(curEmpPosOrgRelDynamicObject);
                String tipsDate = HRDateTimeUtils.formatDate(after.getDate("enddate"));
                result.getErrorMsgList().add(String.format(ResManager.loadKDString("%1$s不可晚于等于%2$s。", "EmpPosOrgRelTimelineValidator_3", "hrmp-hrpi-business"), endDateName, tipsDate));
            }
        }

        // 最后一段的结束日期不可调整
        if (index == timelineList.size() - 1 && data.isPrimaryTimeLine()) {
            // Takes the latest end date across the whole batch, or maxEffEndDate when the batch is
            // empty.
            Date maxEndDate = dataList.stream().map(dy -> dy.getDate("enddate")).max(Date::compareTo)
                    .orElse(maxEffEndDate);
            // Fails only when neither the edited end date nor the batch maximum reaches the system
            // maximum-date threshold. Once either one reaches it, the last segment may change.
            if (!HRDateTimeUtils.isOverSysMaxDateThreshold(data.getDate("enddate")) && !HRDateTimeUtils
                    .isOverSysMaxDateThreshold(maxEndDate)) {
                validateResult = false;
                result.getFailDataList().add(curEmpPosOrgRelDynamicObject);
                result.getErrorMsgList()
                        .add(String.format(ResManager.loadKDString("最后一段%s不可调整。", "EmpPosOrgRelTimelineValidator_7", "hrmp-hrpi-business"), endDateName));
            }
        }
        return validateResult;
    }

    /**
     * 新增数据时校验开始、结束日期
     */
    public boolean validateDataForAdd(EmpPosOrgRelDynamicObject data, List<EmpPosOrgRelDynamicObject> dataList,
                                      List<EmpPosOrgRelDynamicObject> timelineList, TimelineEntityConf entityConfig,
                                      Map<String, String> dateDisplayNameMap, Date maxEndDate,
                                      TimelineHandlerResult result) {
        final String startDateName = dateDisplayNameMap.get("startdate");
        final String endDateName = dateDisplayNameMap.get("enddate");
        // 新增第一条，结束日期必须是最大日期
        if (timelineList.isEmpty()) {
            // Applies only to a single-row batch on the primary timeline under the
            // no-interruption, no-overlap model. The maxEndDate parameter is used only to show the
            // required value in the message.
            if (data.isPrimaryTimeLine()
                    && entityConfig.getModelTypeEnum() == TimelineModelTypeEnum.NOINTERRUPTION_NOOVERLAP
                    && !HRDateTimeUtils.isOverSysMaxDateThreshold(data.getDate("enddate")) && dataList.size() == 1) {
                result.getFailDataList().add(data.getDynamicObject());
                result.getErrorMsgList()
                        .add(String.format(ResManager.loadKDString("第一条数据的%1$s只能为%2$s。",
                                        "EmpPosOrgRelTimelineValidator_4", "hrmp-hrpi-business"), endDateName,
                                HRDateTimeUtils.formatDate(maxEndDate)));
                return false;
            }
            return true;
        }
        boolean validateResult = true;
        // Element 0 is treated as the earliest segment, so timelineList is expected in ascending
        // start-date order.
        DynamicObject firstDy = timelineList.get(0).getDynamicObject();
        // 未限制开始日期时，新增数据不可早于最早一段的开始日期
        if (!entityConfig.getStartDateLimit()) {
            String firstStartDateStr = HRDateTimeUtils.formatDate(firstDy.getDate("startdate"));
            // The comparison is strict, so a start date equal to the earliest start date is
            // accepted.
            if (data.getDate("startdate").before(firstDy.getDate("startdate"))) {
                result.getFailDataList().add(data.getDynamicObject());
                result.getErrorMsgList().add(
                        String.format(ResManager.loadKDString("新增数据不可早于最早%1$s%2$s。",
                                        "EmpPosOrgRelTimelineValidator_6", "hrmp-hrpi-business"), startDateName,
                                firstStartDateStr));
                validateResult = false;
            }
        }
        return validateResult;
    }

    /**
     * 校验新增数据结束日期连续性
     */
    public void validateAddDataContinues(List<EmpPosOrgRelDynamicObject> timelineDys, TimelineEntityConf entityConfig,
                                         DynamicObjectCollection saveList, TimelineHandlerResult result) {
        // Continuity is enforced only in the no-interruption, no-overlap model; other models
        // return with no change.
        if (entityConfig.getModelTypeEnum() != TimelineModelTypeEnum.NOINTERRUPTION_NOOVERLAP) {
            return;
        }
        List<Long> removeIds = Lists.newArrayListWithCapacity(10);
        // For each segment i, every later consecutive pair is walked, so one gap anywhere after i
        // marks segment i as broken.
        for (int i = 0; i < timelineDys.size(); i++) {
            EmpPosOrgRelDynamicObject empPosOrgRelDy = timelineDys.get(i);
            DynamicObject currentData = empPosOrgRelDy.getDynamicObject();
            boolean continues = true;
            Date tipDate = null;
            DynamicObject beforeData = currentData;
            for (int j = i + 1; j < timelineDys.size(); j++) {
                DynamicObject afterData = timelineDys.get(j).getDynamicObject();
                Date beforeEndDate = beforeData.getDate("enddate");
                Date afterStartDate = afterData.getDate("startdate");

                // Example: if the previous segment ends on day 10, a following segment starting on
                // day 11 gives day 10 and matches. One starting on day 13 gives day 12, which
                // becomes tipDate.
                Date continuousDate = HRDateTimeUtils.addDays(-1, afterStartDate);
                // Compares epoch milliseconds, so time-of-day parts must match too, not just the
                // calendar day.
                if (beforeEndDate.getTime() != continuousDate.getTime()) {
                    continues = false;
                    tipDate = continuousDate;
                    break;
                }
                beforeData = afterData;
            }
            // Only rows not loaded from the database are rejected; gaps between stored rows are
            // logged nowhere and left alone.
            if (!continues && !currentData.getDataEntityState().getFromDatabase()) {
                LOGGER.warn("not continues id|{},tipDate|{},timelineDys|{} ", currentData.getLong("id"), tipDate,
                        timelineDys);
                // The row's time-sequence companions are rejected with it. Each gets its own copy
                // of the message, keeping the fail and message lists the same length.
                List<DynamicObject> timeSeqList = empPosOrgRelDy.getTimeSeqList();
                timeSeqList.forEach(dy -> removeIds.add(dy.getLong("id")));
                removeIds.add(currentData.getLong("id"));
                String tipDateStr = HRDateTimeUtils.formatDate(tipDate);
                result.getFailDataList().add(currentData);
                result.getFailDataList().addAll(timeSeqList);
                String errorMsg = String.format(
                        ResManager.loadKDString("%1$s必须晚于等于%2$s。", "EmpPosOrgRelTimelineValidator_10", "hrmp-hrpi-business"), endDateName, tipDateStr);
                timeSeqList.forEach(dy -> result.getErrorMsgList().add(errorMsg));
                result.getErrorMsgList().add(errorMsg);
            }
        }
        // Removal waits until after the scan, so the index-based loops above see a stable list.
        // Ids are matched in both the save list and the timeline.
        saveList.removeIf(dy -> removeIds.contains(dy.getLong("id")));
        timelineDys.removeIf(dy -> removeIds.contains(dy.getLong("id")));
    }


    /**
     * 覆盖时校验被覆盖的数据不能被引用
     */
    public boolean validateCoverDataRef(EmpPosOrgRelDynamicObject data, List<EmpPosOrgRelDynamicObject> deleteDataList,
                                        TimelineHandlerResult result) {
        // Any info reported by the delete check fails the cover.
        List<Long> failIds = validateDeleteDataRef(data, deleteDataList, result);
        return failIds.isEmpty();
    }


    /**
     * 删除数据时校验数据不能被引用
     */
    public List<Long> validateDeleteDataRef(EmpPosOrgRelDynamicObject data, List<EmpPosOrgRelDynamicObject> deleteDataList,
                                            TimelineHandlerResult result) {
        List<Long> failIds = Lists.newArrayListWithCapacity(16);
        // An empty list returns at once, without invoking the delete operation.
        if (deleteDataList.isEmpty()) {
            return failIds;
        }
        DynamicObject[] deleteDynamicObject =
                deleteDataList.stream().map(EmpPosOrgRelDynamicObject::getDynamicObject).toArray(DynamicObject[]::new);
        // These options run the delete in validate-only mode with permission checks bypassed and
        // the keep-one relationship rule ignored. Only the remaining delete validators can report
        // errors.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", Boolean.TRUE.toString());
        operateOption.setVariableValue("skipCheckDataPermission", Boolean.TRUE.toString());
        operateOption.setVariableValue("onlyvalidate", String.valueOf(true));
        operateOption.setVariableValue("ignore_keep_one_empposorgrel", String.valueOf(true));
        OperationServiceImpl operationService = new OperationServiceImpl();
        // Runs the registered delete operation in-process on the rows about to be removed. Its
        // error and validation infos become the result here.
        OperationResult operationResult = operationService.localInvokeOperation("delete", deleteDynamicObject,
                operateOption);

        List<IOperateInfo> operateInfos = operationResult.getAllErrorOrValidateInfo();
        if (CollectionUtils.isNotEmpty(operateInfos)) {
            operateInfos.forEach(operateInfo -> {
                // Casts the primary key to Long, so the deleted entity's keys are expected to be
                // Long.
                Long pkValue = (Long) operateInfo.getPkValue();
                failIds.add(pkValue);
                // The row being saved is recorded as failed, not the referenced row. It is added
                // once per info, each paired with that info's message.
                result.getFailDataList().add(data.getDynamicObject());
                result.getErrorMsgList().add(operateInfo.getMessage());
            });
        }
        return failIds;
    }
}
