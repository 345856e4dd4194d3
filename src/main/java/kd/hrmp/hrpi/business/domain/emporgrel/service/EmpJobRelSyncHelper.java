/*
 * Keeps the employment-history records (EmpJobRel) in line with edited position-organization
 * records (EmpPosOrgRel) and returns which history rows may be saved. matchAndSync loads all
 * candidate history rows in one query, indexes them by the key assignment id plus "_" plus
 * orgrelseq, and snapshots their original dates. It then walks each old database row and tries
 * three ways to find its history row: exact date match, start-date range match, and reverse
 * containment. Matched rows collect in toUpdate, and jobRelIdToPosOrgRelId links each one to its
 * position row. A validate-only save then removes rejected rows. All working state lives in
 * instance fields that each matchAndSync call resets, so one instance must not run two calls at
 * once.
 */
package kd.hrmp.hrpi.business.domain.emporgrel.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domain.assigment.service.IEmpJobRelDomainService;
import kd.hrmp.hrpi.business.domain.assigment.service.IEmpPosOrgRelDomainService;

/**
 * 员工任职经历同步辅助类
 * <p>将岗位信息子体（EmpPosOrgRel）的修改同步到任职经历（EmpJobRel）子体。</p>
 *
 * <h3>处理流程</h3>
 * <pre>
 *   matchAndSync
 *     ① 过滤无效输入（空的 newOrModifyList / posOrgRelIdToDbData）
 *     ② queryJobRels：按 assignment IN 与 orgrelseq IN 批量查询关联的 EmpJobRel
 *     ③ buildJobRelIndex：构建复合键索引与原始日期快照
 *     ④ iterateAndMatch：遍历 posOrgRelIdToDbData，调用 matchSinglePosOrgRel 逐条匹配
 *       ├─ findExactMatch：精确匹配 → 更新日期，isCurrentEdit 时回填字段
 *       ├─ findRangeMatch：范围匹配 → 多条时取结束日期最大的一条（仅 isCurrentEdit），单条时区分 1:1 / N:1
 *       └─ handleNoRangeMatch：N:1 逆推 → 找到原始区间包含 posOrgRel 开始日期的 EmpJobRel，
 *           更新其中结束日期最大的一条；非 currentEdit 时跳过
 *     ⑤ validateJobRels：调用原生保存服务做业务校验（onlyvalidate），校验失败的记录从结果中移除
 * </pre>
 */
public class EmpJobRelSyncHelper {

    private static final Log LOGGER = LogFactory.getLog(EmpJobRelSyncHelper.class);

    /**
     * 员工岗位组织关系领域服务
     */
    private final IEmpPosOrgRelDomainService empPosOrgRelDomainService;

    /**
     * 操作选项上下文，用于读取当前行的 clearFields 变量（import 场景字段清除标记）
     */
    private final OperateOption operateOption;

    /**
     * 以 {@code assignment.id + "_" + orgrelseq} 为复合键，将同一任职关系下的多条 EmpJobRel 分组索引，
     * 方便每条 posOrgRel 快速定位对应的任职记录。
     */
    private Map<String, List<DynamicObject>> jobRelByAssignmentSeq;
    /**
     * 快照 EmpJobRel 在匹配开始前的原始日期，匹配过程中日期可能被修改，比较均基于此快照。
     * key=empJobRelId, value=[startdate, enddate]
     */
    private Map<Long, Date[]> jobRelOriginalDateSnapshot;
    /**
     * 缓存按 assignment + orgrelseq 查询得到的员工岗位组织关系对象，避免重复查询 DB。
     */
    private Map<String, DynamicObject[]> posOrgRelQueryCache;

    /**
     * 收集需要更新的 EmpJobRel。
     * <p>匹配成功的 EmpJobRel 会添加到此集合中，最后通过 validateJobRels 进行批量校验。</p>
     */
    private List<DynamicObject> toUpdate;

    /**
     * 记录每个匹配成功的 EmpJobRel ID → 对应的 EmpPosOrgRel ID 映射，用于后续校验失败时通过 jobRel ID 定位对应的 EmpPosOrgRel。
     */
    private Map<Long, Long> jobRelIdToPosOrgRelId;

    /**
     * @param empPosOrgRelDomainService EmpPosOrgRel 领域服务
     * @param operateOption             操作选项上下文（用于 clearFields 等变量传递）
     */
    public EmpJobRelSyncHelper(
            IEmpPosOrgRelDomainService empPosOrgRelDomainService,
            OperateOption operateOption) {
        // Only two places read operateOption: fillJobRelFields reads the per-row clearFields
        // variables, and validateJobRels writes its flags on the object returned by copy(), never
        // on this field.
        this.empPosOrgRelDomainService = empPosOrgRelDomainService;
        this.operateOption = operateOption;
    }

    /**
     * 匹配结果：包含需要同步的 EmpJobRel 列表和校验失败的结果。
     */
    public static class SyncResult {
        /**
         * 需要同步的 EmpJobRel 列表
         */
        private final List<DynamicObject> jobRelToSave;
        /**
         * 同步失败的 EmpPosOrgRel ID 集合
         */
        private final Set<Long> failedPosOrgRelIds;
        /**
         * 业务校验错误详情列表
         */
        private final List<ValidationErrorInfo> validationErrors;

        /**
         * The list and sets are stored as passed. On the success path jobRelToSave is the helper's
         * own toUpdate list, whose objects already carry the new dates and fields.
         */
        public SyncResult(List<DynamicObject> jobRelToSave, Set<Long> failedPosOrgRelIds, List<ValidationErrorInfo> validationErrors) {
            this.jobRelToSave = jobRelToSave;
            this.failedPosOrgRelIds = failedPosOrgRelIds;
            this.validationErrors = validationErrors;
        }

        /**
         * On the exception path in validateJobRels this is an immutable empty list, so callers
         * should not add to it.
         */
        public List<DynamicObject> getJobRelToSave() {
            return jobRelToSave;
        }

        public Set<Long> getFailedPosOrgRelIds() {
            return failedPosOrgRelIds;
        }

        public List<ValidationErrorInfo> getValidationErrors() {
            return validationErrors;
        }
    }

    /**
     * 将 newOrModifyList 中需要同步的 EmpPosOrgRel 数据匹配到对应的 EmpJobRel 并更新。
     *
     * <h3>处理分支</h3>
     * <ul>
     *   <li>分支1（精确匹配）：EmpJobRel 原始日期与数据库旧日期完全相同 → 更新日期，当前编辑行额外回填字段</li>
     *   <li>分支2（范围匹配 1:1/1:N）：EmpJobRel 开始日期在当前区间内 → 按 handleSingleMatch/handleMultiMatch 处理</li>
     *   <li>分支2（N:1 逆推）：范围内无匹配时，找到原始区间包含 EmpPosOrgRel 开始日期的 EmpJobRel</li>
     * </ul>
     *
     * @param newOrModifyList     新增或修改的 EmpPosOrgRel 列表
     * @param posOrgRelIdToDbData EmpPosOrgRel ID 到数据库旧数据的映射
     * @param dataEntityIds       当前实际编辑过的 EmpPosOrgRel ID 集合，用于区分当前编辑行
     * @return 同步结果：需要保存的 EmpJobRel 列表、失败的 EmpPosOrgRel ID 集合及校验错误；无需同步时返回 null
     */
    public SyncResult matchAndSync(List<DynamicObject> newOrModifyList,
                               Map<Long, DynamicObject> posOrgRelIdToDbData,
                               Set<Long> dataEntityIds) {
        // Missing or empty input returns null rather than an empty SyncResult. Callers must treat
        // null as "nothing to sync", which is also what happens when no history rows or no matches
        // are found.
        if (newOrModifyList == null || newOrModifyList.isEmpty()
                || posOrgRelIdToDbData == null || posOrgRelIdToDbData.isEmpty()) {
            LOGGER.info("matchAndSync skip: newOrModifyList={}, posOrgRelIdToDbData={}",
                    newOrModifyList == null ? 0 : newOrModifyList.size(),
                    posOrgRelIdToDbData == null ? 0 : posOrgRelIdToDbData.size());
            return null;
        }
        LOGGER.info("matchAndSync start: newOrModifyCount={}, dbDataCount={}",
                newOrModifyList.size(), posOrgRelIdToDbData.size());

        // queryJobRels returns null when no non-zero assignment id exists or the query finds no
        // rows. That ends the call before any instance state is touched.
        DynamicObject[] allJobRels = queryJobRels(posOrgRelIdToDbData, newOrModifyList.size());
        if (allJobRels == null) {
            return null;
        }

        // The index and the date snapshot must be built before any matching. Every match then
        // compares against the dates as loaded, even after earlier iterations have overwritten
        // startdate/enddate on the same objects.
        buildJobRelIndex(allJobRels);
        // Duplicate ids keep the first object seen, so a later entry with the same id in
        // newOrModifyList is ignored.
        Map<Long, DynamicObject> newOrModifyById = newOrModifyList.stream()
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (v1, v2) -> v1));

        // These three fields are recreated on every call, so matches, claimed ids and cached
        // queries from a previous call never carry over.
        toUpdate = Lists.newArrayListWithExpectedSize(newOrModifyList.size());
        jobRelIdToPosOrgRelId = new HashMap<>();
        posOrgRelQueryCache = new HashMap<>();

        iterateAndMatch(posOrgRelIdToDbData, newOrModifyById, dataEntityIds);

        // An empty toUpdate skips validation entirely and yields null, the same as the early
        // exits.
        if (toUpdate.isEmpty()) {
            LOGGER.info("matchAndSync end: toUpdate is empty, no jobRel to sync");
            return null;
        }

        LOGGER.info("matchAndSync matched: toUpdateCount={}, matchedPairs={}",
                toUpdate.size(), jobRelIdToPosOrgRelId.size());
        // Validation runs once over the whole batch, not per position row.
        SyncResult syncResult = validateJobRels();
        LOGGER.info("matchAndSync end: toSaveCount={}, failedPosOrgRelCount={}, validationErrorCount={}",
                syncResult.getJobRelToSave().size(), syncResult.getFailedPosOrgRelIds().size(), syncResult.getValidationErrors().size());
        return syncResult;
    }

    /**
     * 根据 allJobRels 构建索引：
     * <ul>
     *   <li>jobRelByAssignmentSeq：复合键 {@code assignment.id + "_" + orgrelseq} → 该复合键下的任职记录列表</li>
     *   <li>jobRelOriginalDateSnapshot：empJobRelId → [startDate, endDate]，供后续匹配使用原始日期</li>
     * </ul>
     */
    private void buildJobRelIndex(DynamicObject[] allJobRels) {
        // 构建索引：key = assignment.id + "_" + orgrelseq，值 = EmpJobRel DO 列表
        jobRelByAssignmentSeq = Arrays.stream(allJobRels)
                .collect(Collectors.groupingBy(dy -> dy.getLong("assignment.id") + "_" + dy.getInt("orgrelseq")));

        // 快照原始日期：empJobRelId → [startdate, enddate]
        jobRelOriginalDateSnapshot = Arrays.stream(allJobRels)
                .collect(Collectors.toMap(
                        dy -> dy.getLong("id"),
                        dy -> new Date[]{dy.getDate("startdate"), dy.getDate("enddate")},
                        (v1, v2) -> v1));
    }

    /**
     * 遍历 posOrgRelIdToDbData 中每条 EmpPosOrgRel，调用 matchSinglePosOrgRel 逐条处理。
     * <p>跳过以下情况：字段不完整、newOrModifyById 无对应数据、索引中无对应 EmpJobRel。</p>
     */
    private void iterateAndMatch(Map<Long, DynamicObject> posOrgRelIdToDbData,
                                 Map<Long, DynamicObject> newOrModifyById, Set<Long> dataEntityIds) {
        // Rows are processed in the map's iteration order. A history row claimed by one position
        // row is skipped by every later one through jobRelIdToPosOrgRelId, so this order decides
        // who wins when two position rows reach the same history row.
        for (Map.Entry<Long, DynamicObject> entry : posOrgRelIdToDbData.entrySet()) {
            long posOrgRelId = entry.getKey();
            DynamicObject dbPosOrgRel = entry.getValue();
            long assignmentId = dbPosOrgRel.getLong("assignment.id");
            int orgRelSeq = dbPosOrgRel.getInt("orgrelseq");
            Date dbStartDate = dbPosOrgRel.getDate("startdate");
            Date dbEndDate = dbPosOrgRel.getDate("enddate");
            DynamicObject posOrgRel = newOrModifyById.get(posOrgRelId);

            // A row is skipped when its old data has no assignment or no start/end date, or when
            // no new version of the row was passed in newOrModifyList. Without both old dates none
            // of the three matching rules can be applied.
            if (assignmentId == 0 || dbStartDate == null || dbEndDate == null || posOrgRel == null) {
                LOGGER.info("matchAndSync skip row: posOrgRelId={}, assignmentId={}, reason={}",
                        posOrgRelId, assignmentId,
                        (assignmentId == 0 ? "assignmentId=0" : "")
                                + (dbStartDate == null ? " dbStartDate=null" : "")
                                + (dbEndDate == null ? " dbEndDate=null" : "")
                                + (posOrgRel == null ? " posOrgRel=null(not in newOrModify)" : ""));
                continue;
            }

            // The key must be built exactly as in buildJobRelIndex. For example, assignment 1001
            // with orgrelseq 2 gives "1001_2".
            String key = assignmentId + "_" + orgRelSeq;
            List<DynamicObject> jobRelList = jobRelByAssignmentSeq.get(key);
            if (jobRelList == null || jobRelList.isEmpty()) {
                LOGGER.info("matchAndSync skip: no jobRel index for key={}, posOrgRelId={}", key, posOrgRelId);
                continue;
            }
            // A null dataEntityIds makes every row a non-edited row. Such rows can then only have
            // their dates moved, never their fields refilled.
            boolean isCurrentEdit = dataEntityIds != null && dataEntityIds.contains(posOrgRelId);
            matchSinglePosOrgRel(key, jobRelList, posOrgRel, posOrgRelId, dbStartDate, dbEndDate, assignmentId, orgRelSeq, isCurrentEdit);
        }
    }

    /**
     * 对单条 EmpPosOrgRel 执行匹配逻辑：
     * <ol>
     *   <li>分支1：精确匹配（EmpJobRel 原始日期 == DB 旧日期）</li>
     *   <li>分支2：范围匹配（EmpJobRel 开始日期在当前区间内）</li>
     *   <li>分支2（N:1 逆推）：范围内无匹配时的兜底处理</li>
     * </ol>
     */
    private void matchSinglePosOrgRel(String key, List<DynamicObject> jobRelList,
                                      DynamicObject posOrgRel, long posOrgRelId,
                                      Date dbStartDate, Date dbEndDate,
                                      long assignmentId, int orgRelSeq, boolean isCurrentEdit) {
        // 分支1：精确匹配（JobRel 原始日期 == EmpPosOrgRel 旧日期）时更新日期，当前编辑行额外回填字段
        DynamicObject exactMatch = findExactMatch(jobRelList, dbStartDate, dbEndDate);
        // An exact match ends processing for this row, even when it is skipped as already claimed.
        // The range and reverse rules are never tried after it.
        if (exactMatch != null) {
            handleExactMatch(exactMatch, posOrgRel, posOrgRelId, isCurrentEdit, key);
            return;
        }

        // 分支2：范围匹配，EmpJobRel 的开始日期在当前行区间内（允许不完全重叠）
        List<DynamicObject> matchedList = findRangeMatch(jobRelList, dbStartDate, dbEndDate);
        // An empty range result falls through to the reverse (N:1) rule. That rule only acts when
        // the key has at least two position rows in the database.
        if (matchedList.isEmpty()) {
            handleNoRangeMatch(key, jobRelList, posOrgRel, posOrgRelId, dbStartDate, assignmentId, orgRelSeq, isCurrentEdit);
            return;
        }

        LOGGER.info("matchAndSync branch2: key={}, matchedCount={}", key, matchedList.size());
        // With several candidates only one is updated. Which handler runs decides whether dates
        // change at all: handleMultiMatch never changes dates, while handleSingleMatch may.
        if (matchedList.size() > 1) {
            handleMultiMatch(matchedList, posOrgRel, posOrgRelId, isCurrentEdit, key);
        } else {
            handleSingleMatch(matchedList.get(0), posOrgRel, posOrgRelId, assignmentId, orgRelSeq, isCurrentEdit, key);
        }
    }

    /**
     * 分支1：查找精确匹配的 EmpJobRel（原始日期 == DB 旧日期）。
     *
     * @return 精确匹配到的 EmpJobRel；未找到返回 null
     */
    private DynamicObject findExactMatch(List<DynamicObject> jobRelList, Date dbStartDate, Date dbEndDate) {
        // Matching uses only the snapshot, so a history row whose dates were already rewritten
        // earlier in this call can still be found by its original dates. findFirst takes the first
        // match in query order if two rows share identical dates.
        return jobRelList.stream()
                .filter(jr -> {
                    Date[] snapshot = jobRelOriginalDateSnapshot.get(jr.getLong("id"));
                    // A history row with a missing original start or end date can never be an
                    // exact match.
                    if (snapshot == null || snapshot[0] == null || snapshot[1] == null) {
                        return false;
                    }
                    // end 若双方都超过系统最大日期阈值也视为相等
                    boolean startEquals = snapshot[0].compareTo(dbStartDate) == 0;
                    // End dates also count as equal when both lie past the system maximum-date
                    // threshold. For example, two open-ended records whose far-future end dates
                    // differ slightly in time part still match.
                    boolean endEquals = snapshot[1].compareTo(dbEndDate) == 0
                            || (isMaxDate(snapshot[1]) && isMaxDate(dbEndDate));
                    return startEquals && endEquals;
                })
                .findFirst()
                .orElse(null);
    }

    /**
     * 分支1精确匹配的处理：
     * <ul>
     *   <li>若 exactMatch 已被其他 posOrgRel 匹配（通过 jobRelIdToPosOrgRelId Map 判断），跳过</li>
     *   <li>更新 startdate/enddate</li>
     *   <li>若为当前编辑行，额外全量回填字段</li>
     * </ul>
     */
    private void handleExactMatch(DynamicObject exactMatch, DynamicObject posOrgRel, long posOrgRelId,
                                  boolean isCurrentEdit, String key) {
        long exactJobRelId = exactMatch.getLong("id");
        // The first position row to claim a history row keeps it, and later claims are dropped
        // without touching the object.
        if (jobRelIdToPosOrgRelId.containsKey(exactJobRelId)) {
            LOGGER.info("matchAndSync branch1 skip duplicate: jobRelId={} already matched by posOrgRelId={}",
                    exactJobRelId, jobRelIdToPosOrgRelId.get(exactJobRelId));
            return;
        }
        LOGGER.info("matchAndSync branch1 exactMatch: key={}, jobRelId={}, isCurrentEdit={}",
                key, exactJobRelId, isCurrentEdit);
        // Dates are copied from the new position row for edited and non-edited rows alike. Only
        // the business fields depend on isCurrentEdit.
        exactMatch.set("startdate", posOrgRel.getDate("startdate"));
        exactMatch.set("enddate", posOrgRel.getDate("enddate"));
        if (isCurrentEdit) {
            fillJobRelFields(exactMatch, posOrgRel);
        }
        toUpdate.add(exactMatch);
        jobRelIdToPosOrgRelId.put(exactJobRelId, posOrgRelId);
    }

    /**
     * 分支2：查找 EmpJobRel 开始日期在当前区间内的匹配记录。
     *
     * @return 所有开始日期在 [dbStartDate, dbEndDate] 范围内的 EmpJobRel 列表（可能 1 条或多条）
     */
    private List<DynamicObject> findRangeMatch(List<DynamicObject> jobRelList, Date dbStartDate, Date dbEndDate) {
        // The start date is tested against the old (database) range, not the new one, because the
        // history row was aligned with the position row before the edit.
        return jobRelList.stream()
                .filter(jr -> {
                    Date[] snapshot = jobRelOriginalDateSnapshot.get(jr.getLong("id"));
                    if (snapshot == null || snapshot[0] == null) {
                        return false;
                    }
                    Date jrStart = snapshot[0];
                    // Both ends are inclusive. For an old range of day 10 to day 20, history rows
                    // starting on day 10, 15 or 20 match, while one starting on day 9 or day 21
                    // does not.
                    return !jrStart.before(dbStartDate) && !jrStart.after(dbEndDate);
                })
                .collect(Collectors.toList());
    }

    /**
     * 分支2：多条 EmpJobRel 命中同一区间。
     * <p>仅处理当前编辑行（非编辑行跳过），回填原始结束日期最大的一条 EmpJobRel；
     *    若该记录已被其他 posOrgRel 匹配则跳过。</p>
     */
    private void handleMultiMatch(List<DynamicObject> matchedList, DynamicObject posOrgRel, long posOrgRelId,
                                  boolean isCurrentEdit, String key) {
        // Non-edited rows leave every candidate untouched here; neither dates nor fields change.
        if (!isCurrentEdit) {
            LOGGER.info("matchAndSync branch2 1:N skip: not currentEdit, key={}, posOrgRelId={}, matchedCount={}",
                    key, posOrgRelId, matchedList.size());
            return;
        }
        // The candidate with the latest original end date is chosen. For candidates ending on day
        // 12 and day 18, the day-18 row is picked.
        DynamicObject latestJobRel = findLatestByEndDate(matchedList);
        if (latestJobRel == null) {
            return;
        }
        long latestId = latestJobRel.getLong("id");
        if (jobRelIdToPosOrgRelId.containsKey(latestId)) {
            LOGGER.info("matchAndSync branch2 1:N skip duplicate: jobRelId={} already matched",
                    latestId);
            return;
        }
        LOGGER.info("matchAndSync branch2 1:N latest: jobRelId={}, key={}",
                latestId, key);
        // Only business fields are refilled here; startdate and enddate keep their current values.
        fillJobRelFields(latestJobRel, posOrgRel);
        toUpdate.add(latestJobRel);
        jobRelIdToPosOrgRelId.put(latestId, posOrgRelId);
    }

    /**
     * 分支2：单条 EmpJobRel 命中当前区间，区分 1:1 和 N:1 关系。
     *
     * <ul>
     *   <li>already matched（已有其他 posOrgRel 匹配过同一 EmpJobRel）→ 跳过</li>
     *   <li>非 N:1 关系 → 更新日期；N:1 关系 → 不更新日期</li>
     *   <li>isCurrentEdit → 全量回填业务字段</li>
     *   <li>非 isCurrentEdit → 非 N:1 时仅更新日期，N:1 时跳过</li>
     * </ul>
     */
    private void handleSingleMatch(DynamicObject singleMatch, DynamicObject posOrgRel, long posOrgRelId,
                                   long assignmentId, int orgRelSeq, boolean isCurrentEdit, String key) {
        // This is evaluated before the duplicate check, so it may query the database even for a
        // row that is then skipped. Its result is cached per key for the rest of the call.
        boolean updateDate = !isNToOneRelation(singleMatch, assignmentId, orgRelSeq, key);
        long singleJobRelId = singleMatch.getLong("id");

        if (jobRelIdToPosOrgRelId.containsKey(singleJobRelId)) {
            // already matched：已被某 posOrgRel 匹配，跳过
            LOGGER.info("matchAndSync branch2 1:1 skip duplicate: jobRelId={} already matched by posOrgRelId={}",
                    singleJobRelId, jobRelIdToPosOrgRelId.get(singleJobRelId));
            return;
        }

        // When several position rows start inside this history row's original range, copying one
        // row's dates would shrink the shared history row. The dates are therefore left alone in
        // that case.
        if (updateDate) {
            singleMatch.set("startdate", posOrgRel.getDate("startdate"));
            singleMatch.set("enddate", posOrgRel.getDate("enddate"));
        }

        // For a non-edited row that is not N:1, only the dates change, and the row is still queued
        // for validation and save.
        if (!isCurrentEdit) {
            // 非当前编辑行：若需要更新日期才写入，否则完全跳过
            if (updateDate) {
                toUpdate.add(singleMatch);
                jobRelIdToPosOrgRelId.put(singleJobRelId, posOrgRelId);
                LOGGER.info("matchAndSync branch2 1:1 dateOnly: jobRelId={}, key={}", singleJobRelId, key);
            } else {
                LOGGER.info("matchAndSync branch2 1:1 skip: N:1 + notCurrentEdit, jobRelId={}, key={}",
                        singleJobRelId, key);
            }
        } else {
            // 当前编辑行：无论是否更新日期，均全量回填字段
            fillJobRelFields(singleMatch, posOrgRel);
            toUpdate.add(singleMatch);
            jobRelIdToPosOrgRelId.put(singleJobRelId, posOrgRelId);
            LOGGER.info("matchAndSync branch2 1:1 full: jobRelId={}, key={}, updateDate={}", singleJobRelId, key, updateDate);
        }
    }

    /**
     * 判断该 EmpJobRel 是否为 N:1 关系：同一 assignment、orgrelseq 下有多条 EmpPosOrgRel，
     * 且开始日期落在该 EmpJobRel 原始区间内的超过一条。
     */
    private boolean isNToOneRelation(DynamicObject jobRel, long assignmentId, int orgRelSeq, String key) {
        Date[] snapshot = jobRelOriginalDateSnapshot.get(jobRel.getLong("id"));
        if (snapshot == null || snapshot[0] == null || snapshot[1] == null) {
            return false;
        }
        // This cache is shared with handleNoRangeMatch, so each key costs at most one database
        // query per call. The loaded rows are every position row stored for that assignment and
        // orgrelseq, not just those being edited.
        DynamicObject[] allPosOrgRelsByKey = posOrgRelQueryCache.computeIfAbsent(key, k ->
                empPosOrgRelDomainService.loadDynamicObjectArray(new QFilter[]{
                        new QFilter("assignment", "=", assignmentId),
                        new QFilter("orgrelseq", "=", orgRelSeq)})
        );
        // With at most one position row in the database, the relation cannot be N:1.
        if (allPosOrgRelsByKey == null || allPosOrgRelsByKey.length <= 1) {
            return false;
        }
        Date jrStart = snapshot[0];
        Date jrEnd = snapshot[1];
        // This counts stored position rows that start inside the history row's original range.
        // With a range of day 1 to day 30 and rows starting on days 1, 15 and 40, the count is 2,
        // so the relation is N:1 and dates are kept.
        long countInRange = Arrays.stream(allPosOrgRelsByKey)
                .filter(p -> {
                    Date pStart = p.getDate("startdate");
                    return pStart != null
                            && !pStart.before(jrStart)
                            && !pStart.after(jrEnd);
                })
                .count();
        if (countInRange > 1) {
            LOGGER.info("matchAndSync N:1 detected: countInRange={}, range=[{}, {}], key={}",
                    countInRange, jrStart, jrEnd, key);
            return true;
        }
        return false;
    }

    /**
     * 分支2兜底：范围内无匹配时，找到原始区间包含 EmpPosOrgRel 旧开始日期的 EmpJobRel，
     * 对当前编辑行回填其中结束日期最大的一条。
     *
     * <p><b>执行条件</b>：同一 {@code assignment.id + orgrelseq} 下有两条及以上员工岗位组织关系记录时才执行。</p>
     */
    private void handleNoRangeMatch(String key, List<DynamicObject> jobRelList,
                                    DynamicObject posOrgRel, long posOrgRelId,
                                    Date dbStartDate, long assignmentId, int orgRelSeq, boolean isCurrentEdit) {
        // The same per-call cache as isNToOneRelation, so a key queried there is not loaded again
        // here.
        DynamicObject[] allPosOrgRelsByKey = posOrgRelQueryCache.computeIfAbsent(key, k ->
                empPosOrgRelDomainService.loadDynamicObjectArray(new QFilter[]{
                        new QFilter("assignment", "=", assignmentId),
                        new QFilter("orgrelseq", "=", orgRelSeq)})
        );
        // The reverse rule needs at least two position rows under the key. A lone position row
        // with no range match is left unsynced.
        if (allPosOrgRelsByKey == null || allPosOrgRelsByKey.length <= 1) {
            LOGGER.info("matchAndSync branch2 noRangeMatch skip: single posOrgRel, key={}, posOrgRelId={}",
                    key, posOrgRelId);
            return;
        }

        // The old start date is used, so a history row is found by where the position row used to
        // begin.
        List<DynamicObject> reverseMatchedList = findReverseRangeMatch(jobRelList, dbStartDate);
        if (reverseMatchedList.isEmpty()) {
            LOGGER.info("matchAndSync branch2 noRangeMatch skip: reverseMatch empty, key={}, posOrgRelId={}",
                    key, posOrgRelId);
            return;
        }

        // This check comes after the reverse match, so a non-edited row still pays for the query
        // and the filter before being skipped.
        if (!isCurrentEdit) {
            LOGGER.info("matchAndSync branch2 N:1 reverse skip: not currentEdit, key={}, posOrgRelId={}",
                    key, posOrgRelId);
            return;
        }

        // As in handleMultiMatch, the candidate with the latest original end date wins.
        DynamicObject targetJobRel = findLatestByEndDate(reverseMatchedList);
        if (targetJobRel == null) {
            return;
        }
        long targetJobRelId = targetJobRel.getLong("id");
        if (jobRelIdToPosOrgRelId.containsKey(targetJobRelId)) {
            LOGGER.info("matchAndSync branch2 N:1 reverse skip duplicate: jobRelId={} already matched",
                    targetJobRelId);
            return;
        }
        LOGGER.info("matchAndSync branch2 N:1 reverse match: jobRelId={}, key={}, posOrgRelId={}",
                targetJobRelId, key, posOrgRelId);
        // Only fields are refilled, not dates, because the history row covers several position
        // rows.
        fillJobRelFields(targetJobRel, posOrgRel);
        toUpdate.add(targetJobRel);
        jobRelIdToPosOrgRelId.put(targetJobRelId, posOrgRelId);
    }

    /**
     * 逆向范围匹配：查找原始区间 [startdate, enddate] 包含 dbStartDate 的 EmpJobRel 列表。
     *
     * @return 原始区间包含 dbStartDate 的 EmpJobRel 列表
     */
    private List<DynamicObject> findReverseRangeMatch(List<DynamicObject> jobRelList, Date dbStartDate) {
        // This is the inverse of findRangeMatch: here the position row's old start must lie inside
        // the history row's original range.
        return jobRelList.stream()
                .filter(jr -> {
                    Date[] snapshot = jobRelOriginalDateSnapshot.get(jr.getLong("id"));
                    if (snapshot == null || snapshot[0] == null || snapshot[1] == null) {
                        return false;
                    }
                    Date jrStart = snapshot[0];
                    Date jrEnd = snapshot[1];
                    // Both ends are inclusive. A history row spanning day 5 to day 25 contains an
                    // old start of day 5, 17 or 25, but not day 26.
                    return !dbStartDate.before(jrStart) && !dbStartDate.after(jrEnd);
                })
                .collect(Collectors.toList());
    }

    /**
     * 从候选列表中找出原始结束日期 enddate 最大的一条 EmpJobRel。
     *
     * <p>比较基于原始日期快照，不受匹配过程中日期修改的影响；无结束日期的记录按最小日期处理。</p>
     */
    private DynamicObject findLatestByEndDate(List<DynamicObject> jobRelList) {
        // An empty candidate list yields null, which callers treat as "no update".
        return jobRelList.stream()
                .max(Comparator.comparing(jr -> {
                    Date[] snap = jobRelOriginalDateSnapshot.get(jr.getLong("id"));
                    // A history row with no snapshot or no original end date is ranked at epoch
                    // time zero. It is therefore only chosen when no candidate has a real end
                    // date.
                    return snap != null && snap[1] != null ? snap[1] : new Date(0L);
                }))
                .orElse(null);
    }

    /**
     * 调用原生保存操作（onlyvalidate）对需要更新的 EmpJobRel 数据进行校验，不保存数据库。
     * <p>校验调用异常时所有匹配行均标记为失败；校验失败时返回包含错误详情的 {@link SyncResult}。</p>
     *
     * @return 校验结果，包含校验通过的 EmpJobRel 列表和校验失败的 EmpPosOrgRel ID 集合
     */
    private SyncResult validateJobRels() {
        LOGGER.info("validateJobRels: count={}", toUpdate.size());
        // The flags are set on the copy, so operateOption keeps only the caller's variables, such
        // as clearFields, for later reads.
        OperateOption option = operateOption.copy();
        option.setVariableValue("ishasright", Boolean.TRUE.toString());
        option.setVariableValue("skipCheckDataPermission", Boolean.TRUE.toString());
        // onlyvalidate runs the save operation's validators without writing rows. Permission
        // checks are switched off because this is a system-driven follow-up update.
        option.setVariableValue("onlyvalidate", Boolean.TRUE.toString());
        OperationServiceImpl operationService = new OperationServiceImpl();
        OperationResult result;
        try {
            // All matched history rows go through one "save" invocation, so validator errors come
            // back together and are split per row by primary key.
            result = operationService.localInvokeOperation("save",
                    toUpdate.toArray(new DynamicObject[0]), option);
        } catch (Exception e) {
            LOGGER.error("validateJobRels localInvokeOperation exception: toUpdateCount={}, jobRelIds={}, error={}",
                    toUpdate.size(),
                    toUpdate.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList()),
                    e.getMessage(), e);
            // A failing call saves nothing and marks every matched position row as failed, with
            // one error per row carrying the exception message.
            Set<Long> failedPosOrgRelIds = new HashSet<>(jobRelIdToPosOrgRelId.values());
            List<ValidationErrorInfo> errors = new ArrayList<>();
            for (Long failedId : failedPosOrgRelIds) {
                errors.add(buildValidationError(failedId, e.getMessage()));
            }
            return new SyncResult(Collections.emptyList(), failedPosOrgRelIds, errors);
        }
        if (result.isSuccess()) {
            // On success every matched row is returned, and no position row is marked failed.
            return new SyncResult(toUpdate, Collections.emptySet(), Collections.emptyList());
        }

        return handleValidateErrors(result);
    }

    /**
     * 从校验结果中提取业务错误，移除校验失败的 EmpJobRel，返回包含错误详情的 {@link SyncResult}。
     *
     * @return 校验结果，包含校验通过的 EmpJobRel 列表、失败的 EmpPosOrgRel ID 集合和校验错误详情列表
     */
    private SyncResult handleValidateErrors(OperationResult result) {
        Set<Long> errorJobRelIds = new HashSet<>();
        Set<Long> failedPosOrgRelIds = new HashSet<>();
        List<ValidationErrorInfo> errors = new ArrayList<>();
        // A failed result without a validate collection removes nothing, so every matched row is
        // still returned for saving.
        ValidateResultCollection validateResult = result.getValidateResult();
        if (validateResult != null) {
            for (ValidateResult vr : validateResult.getValidateErrors()) {
                if (vr == null) {
                    continue;
                }
                collectErrors(vr, errorJobRelIds, failedPosOrgRelIds, errors);
            }
        }
        // Only history rows named by a validator error are dropped. The others in the same batch
        // are still saved.
        toUpdate.removeIf(dy -> errorJobRelIds.contains(dy.getLong("id")));
        LOGGER.warn("validateJobRels failed: errorCount={}, remainCount={}",
                errorJobRelIds.size(), toUpdate.size());
        // If every row failed, an empty immutable list is returned in place of the now-empty
        // toUpdate.
        List<DynamicObject> jobRelToSave = toUpdate.isEmpty() ? Collections.emptyList() : toUpdate;
        return new SyncResult(jobRelToSave, failedPosOrgRelIds, errors);
    }

    /**
     * 遍历单个 ValidateResult 的所有错误信息，提取 pkValue 为 jobRelId 并累加到对应集合中。
     */
    private void collectErrors(ValidateResult vr, Set<Long> errorJobRelIds,
                               Set<Long> failedPosOrgRelIds, List<ValidationErrorInfo> errors) {
        for (OperateErrorInfo errorInfo : vr.getAllErrorInfo()) {
            // Errors without a primary key cannot be traced to a row, so they are ignored and do
            // not appear in the returned errors.
            if (errorInfo == null || errorInfo.getPkValue() == null) {
                continue;
            }
            Long jobRelId;
            try {
                // The key is expected to be numeric. Any other type is logged and skipped without
                // marking the row failed.
                jobRelId = ((Number) errorInfo.getPkValue()).longValue();
            } catch (ClassCastException e) {
                LOGGER.warn("collectErrors pkValue cast failed: pkValue={}, type={}, message={}",
                        errorInfo.getPkValue(), errorInfo.getPkValue().getClass().getName(),
                        errorInfo.getMessage());
                continue;
            }
            errorJobRelIds.add(jobRelId);
            // This maps the history row back to the position row that claimed it, so errors can be
            // reported against the record the user edited.
            Long posOrgRelId = jobRelIdToPosOrgRelId.get(jobRelId);
            LOGGER.warn("validateJobRels biz error: jobRelId={}, posOrgRelId={}, message={}",
                    jobRelId, posOrgRelId, errorInfo.getMessage());
            if (posOrgRelId != null) {
                failedPosOrgRelIds.add(posOrgRelId);
            }
            // The error is keyed by the position row id when known and by the history row id
            // otherwise. Callers matching errors to their own rows should expect either.
            errors.add(buildValidationError(posOrgRelId != null ? posOrgRelId : jobRelId, errorInfo.getMessage()));
        }
    }

    private static ValidationErrorInfo buildValidationError(Long pkValue, String message) {
        ValidationErrorInfo validationError = new ValidationErrorInfo();
        validationError.setPkValue(pkValue);
        validationError.setErrorLevel(ErrorLevel.Error.toString());
        validationError.setMessage(message);
        return validationError;
    }

    /**
     * 批量查询所有关联的 EmpJobRel。
     *
     * <p>以数据库旧数据中非 0 的 assignment.id 集合与 orgrelseq 集合做 IN 过滤。</p>
     *
     * @param posOrgRelIdToDbData 数据库旧数据映射
     * @param newOrModifyCount    newOrModify 条数，仅用于日志
     * @return 查询到的 EmpJobRel 数组；查询结果为空时返回 null
     */
    private DynamicObject[] queryJobRels(
            Map<Long, DynamicObject> posOrgRelIdToDbData, int newOrModifyCount) {
        // A zero assignment id is dropped here, matching the per-row skip in iterateAndMatch.
        Set<Long> assignmentIdSet = posOrgRelIdToDbData.values().stream()
                .map(dy -> dy.getLong("assignment.id"))
                .filter(id -> id != 0)
                .collect(Collectors.toSet());
        // Assignments and sequences are filtered independently. Old rows for 1001_1 and 1002_2
        // therefore also load 1001_2 and 1002_1, which sit in the index but are never looked up.
        Set<Integer> seqSet = posOrgRelIdToDbData.values().stream()
                .map(dy -> dy.getInt("orgrelseq"))
                .collect(Collectors.toSet());
        LOGGER.info("queryJobRels: newOrModifyCount={}, assignmentIds={}, seqSet={}",
                newOrModifyCount, assignmentIdSet, seqSet);
        // The seq set is only empty when the assignment set is empty too, so this exit covers "no
        // usable assignment".
        if (assignmentIdSet.isEmpty() || seqSet.isEmpty()) {
            return null;
        }
        DynamicObject[] allJobRels = IEmpJobRelDomainService.getInstance().loadDynamicObjectArray(new QFilter[]{
                new QFilter("assignment", "in", assignmentIdSet),
                new QFilter("orgrelseq", "in", seqSet)});
        // Null and an empty array both end the whole sync through the null check in matchAndSync.
        if (allJobRels == null || allJobRels.length == 0) {
            LOGGER.info("queryJobRels: no empJobRel found");
            return null;
        }
        LOGGER.info("queryJobRels: found count={}", allJobRels.length);
        return allJobRels;
    }

    /**
     * 将 EmpPosOrgRel 的任职相关字段回填到匹配到的 EmpJobRel 上。
     *
     * <h3>回填字段</h3>
     * <ul>
     *   <li>company、adminorg、position、job、chgaction、hrbu：始终回填</li>
     *   <li>jobscm、jobgradescm、jobgrade、joblevelscm、joblevel：按 syncJobRelField 规则回填</li>
     *   <li>jobseq、jobfamily、jobclass：从 job 取值</li>
     * </ul>
     *
     * <h3>import 模式</h3>
     * <p>当 {@code operateOption} 中存在变量 {@code "clearFields_" + posOrgRelId} 时视为导入行：
     *    非空值照常回填，空值仅在字段列于该变量（逗号分隔）中时置空，否则保留 jobRel 原值。</p>
     */
    private void fillJobRelFields(DynamicObject jobRel, DynamicObject posOrgRel) {
        // These six fields are always overwritten, null included, even on import rows; clearFields
        // does not protect them.
        jobRel.set("company", posOrgRel.getDynamicObject("company"));
        jobRel.set("adminorg", posOrgRel.getDynamicObject("adminorg"));
        jobRel.set("position", posOrgRel.getDynamicObject("position"));
        jobRel.set("job", posOrgRel.getDynamicObject("job"));
        jobRel.set("chgaction", posOrgRel.getDynamicObject("chgaction"));
        jobRel.set("hrbu", posOrgRel.getDynamicObject("hrbu"));

        long posOrgRelId = posOrgRel.getLong("id");
        // The row counts as an import row whenever the variable exists. If it holds no names, the
        // clear set is empty and empty values keep the history row's current values.
        String clearFieldsStr = operateOption.getVariableValue("clearFields_" + posOrgRelId, null);
        boolean isImportRow = clearFieldsStr != null;
        // The value is split on commas with no trimming. For example, "jobgrade,joblevel" makes
        // those two fields cleared when the position row leaves them empty.
        Set<String> clearFieldSet = isImportRow && HRStringUtils.isNotEmpty(clearFieldsStr)
                ? new HashSet<>(Arrays.asList(clearFieldsStr.split(",")))
                : Collections.emptySet();
        syncJobRelField(jobRel, posOrgRel, "jobscm", "jobscm", isImportRow, clearFieldSet);
        syncJobRelField(jobRel, posOrgRel, "jobgradescm", "jobgradescm", isImportRow, clearFieldSet);
        syncJobRelField(jobRel, posOrgRel, "jobgrade", "jobgrade", isImportRow, clearFieldSet);
        syncJobRelField(jobRel, posOrgRel, "joblevelscm", "joblevelscm", isImportRow, clearFieldSet);
        syncJobRelField(jobRel, posOrgRel, "joblevel", "joblevel", isImportRow, clearFieldSet);

        // 职位派生字段 (jobseq, jobfamily, jobclass，从 job 取)
        DynamicObject jobDy = posOrgRel.getDynamicObject("job");
        jobRel.set("jobseq", jobDy != null ? jobDy.getDynamicObject("jobseq") : null);
        jobRel.set("jobfamily", jobDy != null ? jobDy.getDynamicObject("jobfamily") : null);
        jobRel.set("jobclass", jobDy != null ? jobDy.getDynamicObject("jobclass") : null);
    }

    /**
     * 同步单个 EmpPosOrgRel 字段值到 EmpJobRel：值不为空则回填；为空时非导入行置空，
     * 导入行仅在字段位于 clearFields 中时置空，否则跳过。
     */
    private void syncJobRelField(DynamicObject jobRel, DynamicObject posOrgRel, String jobRelField, String posOrgRelField,
                                 boolean isImportRow, Set<String> clearFields) {
        // Every call passes the same name for both fields, and clearFields is checked against the
        // position-side name.
        DynamicObject value = posOrgRel.getDynamicObject(posOrgRelField);
        if (value != null) {
            jobRel.set(jobRelField, value);
        } else if (!isImportRow) {
            jobRel.set(jobRelField, null);
        } else if (clearFields.contains(posOrgRelField)) {
            jobRel.set(jobRelField, null);
        }
    }

    /**
     * 判断日期是否超过系统最大日期阈值，避免最大日期的精度差异导致比较失败。
     */
    private static boolean isMaxDate(Date date) {
        // Null is never a maximum date, so a missing end date only matches through exact compareTo
        // equality, which findExactMatch already rules out.
        if (date == null) {
            return false;
        }
        return HRDateTimeUtils.isOverSysMaxDateThreshold(date);
    }
}
