/*
 * Prepares EmpPosOrgRel records before they are saved and keeps their derived flags and the
 * related charge-person rows in step. Before saving, callers can use assignSeq to fill sequence
 * numbers and setDefaultValue to fill company and job. updateEmpPosOrgRelVid fills the version ids
 * and then saves. validateDateOverlap reports primary records whose dates collide within one
 * assignment, and setLatestRecordValue recomputes the latest-record flags for each assignment and
 * orgrelseq timeline. syncAdminOrgLeader compares incoming records with their stored state and
 * then calls discardAdminOrgLeader and newAdminOrgLeader, which run charge-person operations and
 * throw KDBizException on failure. The other methods pass straight to IEmpPosOrgRelDomainService,
 * and the class holds no state beyond its logger.
 */
package kd.hrmp.hrpi.business.application.service.impl;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.service.timeline.util.TimeLineServiceUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hrpi.business.application.service.IEmpPosOrgRelApplicationService;
import kd.hrmp.hrpi.business.domain.assigment.service.IEmpPosOrgRelDomainService;
import kd.hrmp.hrpi.business.infrastructure.client.adminorg.IAdminOrgService;
import kd.hrmp.hrpi.business.infrastructure.client.adminorg.IChangePersonService;
import kd.hrmp.hrpi.business.infrastructure.client.job.IJobService;
import kd.hrmp.hrpi.business.infrastructure.client.position.IPositionService;
import kd.hrmp.hrpi.business.infrastructure.utils.DateUtil;

/**
 * @ClassName EmpPosOrgRelApplicationServiceImpl.java
 * @Description 任职经历应用服务
 */
public class EmpPosOrgRelApplicationServiceImpl implements IEmpPosOrgRelApplicationService {
    /**
     * Logger used by the leader-sync paths to record early exits, list sizes and operation
     * results.
     */
    private static final Log LOGGER = LogFactory.getLog(EmpPosOrgRelApplicationServiceImpl.class);

    @Override
    public void assignSeq(DynamicObject[] dataEntities) {
        // Starts from the highest orgrelseq already stored for each assignment. The map is updated
        // in place, so several new non-primary records of one assignment in the same batch get
        // consecutive numbers instead of the same one.
        Map<Long, Integer> dbOrgRelSeqMap = getAssignmentMaxOrgRelSeq(dataEntities);

        for (DynamicObject dataEntity : dataEntities) {
            Long assignmentId = dataEntity.getLong("assignment.id");
            int orgRelSeq = dataEntity.getInt("orgrelseq");
            int timeSeq = dataEntity.getInt("timeseq");
            boolean isPrimary = dataEntity.getBoolean("isprimary");

            // Only records with no sequence yet (0) are numbered, and a nonzero orgrelseq is kept
            // as given.
            if (orgRelSeq == 0) {
                if (isPrimary) {
                    // A primary record always takes sequence 1, whatever is stored.
                    orgRelSeq = 1;
                } else {
                    // The default of 1 keeps 1 for the primary record, so the first non-primary
                    // record of an assignment with nothing stored gets 2. Example: a stored
                    // maximum of 3 and two new non-primary records in the batch give 4, then 5.
                    Integer orgRelSeqMax = dbOrgRelSeqMap.getOrDefault(assignmentId, 1);
                    orgRelSeq = orgRelSeqMax + 1;
                    dbOrgRelSeqMap.put(assignmentId, orgRelSeq);
                }
                dataEntity.set("orgrelseq", orgRelSeq);
            }
            // A missing timeseq starts at 1, and an existing value is left alone.
            if (timeSeq == 0) {
                dataEntity.set("timeseq", 1);
            }
        }
    }

    /**
     * Company is always overwritten from the admin org's belongcompany. Job is copied from the
     * position's job only when neither a job object nor a job id is present, so an explicit job is
     * never replaced.
     */
    @Override
    public void setDefaultValue(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("company", dataEntity.getDynamicObject("adminorg.belongcompany"));
            if (dataEntity.getDynamicObject("job") == null && dataEntity.getLong("job.id") == 0) {
                Optional.ofNullable(dataEntity.getDynamicObject("position.job")).ifPresent(jobDy -> dataEntity.set("job", jobDy));
            }
        }
    }

    @Override
    public void updateEmpPosOrgRelVid(DynamicObject[] dataEntities) {
        // Groups the records by their truncated end date, treating a null end date as the
        // timeline's maximum effective end date. All records in a group can then share one history
        // lookup date.
        Map<Date, List<DynamicObject>> endDateEmpPosOrgRelMap = Stream.of(dataEntities)
                .collect(Collectors.groupingBy(dy -> HRDateTimeUtils.truncateDate(Optional.ofNullable(dy.getDate("enddate")).orElseGet(TimeLineServiceUtil::getMaxEffEndDate))));
        endDateEmpPosOrgRelMap.forEach((endDate, empPosOrgRelDys) -> {
            Date today = HRDateTimeUtils.truncateDate(new Date());
            // Records ending after today point their version fields straight at the current ids.
            // Records ending today or earlier need the versions that were valid on their end date.
            if (endDate.after(today)) {
                setWithBoId(empPosOrgRelDys);
            } else {
                // Batches of 100 limit the size of each id list sent to the history services.
                for (List<DynamicObject> partitionEmpPosOrgRelDys : Lists.partition(empPosOrgRelDys, 100)) {
                    setWithVid(endDate, partitionEmpPosOrgRelDys);
                }
            }
        });
        // All records from both branches are saved in one call, and only after every version field
        // has been set.
        IEmpPosOrgRelDomainService.getInstance().save(dataEntities);
    }

    /**
     * Copies the current adminorg, position and job ids into the version fields unchanged.
     */
    private void setWithBoId(List<DynamicObject> empPosOrgRelDys) {
        empPosOrgRelDys.forEach(dataEntity -> {
            long adminOrgId = dataEntity.getLong("adminorg.id");
            long positionId = dataEntity.getLong("position.id");
            long jobId = dataEntity.getLong("job.id");
            dataEntity.set("adminorgvid", adminOrgId);
            dataEntity.set("positionvid", positionId);
            dataEntity.set("jobvid", jobId);
        });
    }

    /**
     * Resolves, for each referenced admin org, position and job, the version valid on endDate. It
     * makes one lookup per reference type for the whole batch. If an id is absent from a returned
     * map, the get call yields null for that version field.
     */
    private void setWithVid(Date endDate, List<DynamicObject> empPosOrgRelDys) {
        int size = empPosOrgRelDys.size();
        List<Long> adminOrgIds = Lists.newArrayListWithCapacity(size);
        List<Long> positionIds = Lists.newArrayListWithCapacity(size);
        List<Long> jobIds = Lists.newArrayListWithCapacity(size);
        empPosOrgRelDys.forEach(dataEntity -> {
            adminOrgIds.add(dataEntity.getLong("adminorg.id"));
            positionIds.add(dataEntity.getLong("position.id"));
            jobIds.add(dataEntity.getLong("job.id"));
        });
        Map<Long, Long> adminOrgHisMap = IAdminOrgService.getInstance().getAdminOrgHis(adminOrgIds, endDate);
        Map<Long, Long> positionHisMap = IPositionService.getInstance().getPositionHis(positionIds, endDate);
        Map<Long, Long> jobHisMap = IJobService.getInstance().getJobHis(jobIds, endDate);
        empPosOrgRelDys.forEach(dataEntity -> {
            long adminOrgId = dataEntity.getLong("adminorg.id");
            long positionId = dataEntity.getLong("position.id");
            long jobId = dataEntity.getLong("job.id");
            dataEntity.set("adminorgvid", adminOrgHisMap.get(adminOrgId));
            dataEntity.set("positionvid", positionHisMap.get(positionId));
            dataEntity.set("jobvid", jobHisMap.get(jobId));
        });
    }

    /**
     * Returns, for each assignment in the batch, the largest stored orgrelseq, merging repeated
     * keys with Math::max. Assignments with no stored records are absent from the map, and
     * assignSeq then assumes a maximum of 1.
     */
    private Map<Long, Integer> getAssignmentMaxOrgRelSeq(DynamicObject[] dataEntities) {
        Set<Long> assignmentIds = Arrays.stream(dataEntities)
                .map(dy -> dy.getLong("assignment.id")).collect(Collectors.toSet());
        String selectFields = "assignment.id,orgrelseq";
        DynamicObject[] dbEmpPosOrgRelDys = IEmpPosOrgRelApplicationService.getInstance().queryEmpPosOrgRelMapByAssignmentIds(selectFields, assignmentIds);
        return Arrays.stream(dbEmpPosOrgRelDys)
                .collect(Collectors.toMap(dy -> dy.getLong("assignment.id"), dy -> dy.getInt("orgrelseq"), Math::max));
    }

    /**
     * Returns the batch records whose date range overlaps another primary record of the same
     * assignment, counting both other batch records and stored records.
     */
    @Override
    public Set<DynamicObject> validateDateOverlap(DynamicObject[] dataEntities) {
        int length = dataEntities.length;
        Set<Long> empPosOrgRelSet = Sets.newHashSetWithExpectedSize(length);
        Set<Long> assignmentSet = Sets.newHashSetWithExpectedSize(length);
        Map<Long, List<DynamicObject>> curEmpPosOrgRelMap = Maps.newHashMapWithExpectedSize(length);
        for (DynamicObject dataEntity : dataEntities) {
            // Only primary records of a primary assignment with orgtype id 1010 take part. They
            // are grouped by assignment, and their ids are collected so the stored copies can be
            // excluded from the query and the batch version is used instead.
            if (isCheckedForOverlap(dataEntity)) {
                long empPosOrgRelId = dataEntity.getLong("id");
                long assignmentId = dataEntity.getLong("assignment.id");
                List<DynamicObject> curEmpPosOrgRelList = curEmpPosOrgRelMap.get(assignmentId);
                if (CollectionUtils.isEmpty(curEmpPosOrgRelList)) {
                    curEmpPosOrgRelMap.put(assignmentId, Lists.newArrayList(dataEntity));
                } else {
                    curEmpPosOrgRelList.add(dataEntity);
                }
                assignmentSet.add(assignmentId);
                // A new record has id 0 and no stored copy to exclude.
                if (empPosOrgRelId != 0) {
                    empPosOrgRelSet.add(empPosOrgRelId);
                }
            }
        }
        // Loads the stored primary records of the same assignments, except those being edited in
        // this batch.
        QFilter idFilter = new QFilter("id", "not in", empPosOrgRelSet);
        QFilter primaryFilter = new QFilter("isprimary", "=", Boolean.TRUE);
        QFilter assignmentFilter = new QFilter("assignment", "in", assignmentSet);
        DynamicObject[] dbEmpPosOrgRelDys = IEmpPosOrgRelDomainService.getInstance().queryOriginalArray("id,assignment.id,startdate,enddate",
                new QFilter[]{idFilter, primaryFilter, assignmentFilter});
        Map<Long, List<DynamicObject>> dbEmpPosOrgRelMap = Arrays.stream(dbEmpPosOrgRelDys)
                .collect(Collectors.groupingBy(dy -> dy.getLong("assignment.id")));
        Set<DynamicObject> result = Sets.newHashSetWithExpectedSize(length);
        // Each qualifying batch record is compared with the qualifying batch records and the stored
        // primary records of its assignment. If the assignment has neither, the merged list is
        // empty and no overlap is reported.
        for (DynamicObject dataEntity : dataEntities) {
            if (!isCheckedForOverlap(dataEntity)) {
                continue;
            }
            long assignmentId = dataEntity.getLong("assignment.id");
            List<DynamicObject> curAssignmentEmpPosOrgRelDys = curEmpPosOrgRelMap.get(assignmentId);
            List<DynamicObject> dbAssignmentEmpPosOrgRelDys = dbEmpPosOrgRelMap.get(assignmentId);
            List<DynamicObject> assignmentEmpPosOrgRelMergeList = Lists.newArrayListWithExpectedSize(length);
            Optional.ofNullable(curAssignmentEmpPosOrgRelDys).ifPresent(assignmentEmpPosOrgRelMergeList::addAll);
            Optional.ofNullable(dbAssignmentEmpPosOrgRelDys).ifPresent(assignmentEmpPosOrgRelMergeList::addAll);
            // A match adds the checked record itself, so when two batch records overlap each
            // other, both are reported.
            if (hasOverlapBruteForce(dataEntity, assignmentEmpPosOrgRelMergeList)) {
                result.add(dataEntity);
            }
        }
        return result;
    }

    @Override
    public DynamicObject queryPrimaryEmpPosOrgRel(long assigmentId, String properties) {
        // Passes the assignment id and properties straight to the domain service.
        return IEmpPosOrgRelDomainService.getInstance().queryPrimaryEmpPosOrgRel(assigmentId, properties);
    }

    @Override
    public DynamicObject[] queryPrimaryEmpPosOrgRelByEmployeeIds(List<Long> employeeIds, String properties) {
        // Selects the current primary record of each employee's primary assignment. The flag
        // filters compare against the string "1", and the result order is whatever the domain
        // query returns.
        QFilter employeeFilter = new QFilter("employee.id", "in", employeeIds);
        QFilter isPrimaryFilter = new QFilter("isprimary", "=", "1");
        QFilter isAssignPrimaryFilter = new QFilter("assignment.isprimary", "=", "1");
        QFilter currentFilter = new QFilter("iscurrentdata", "=", "1");
        return IEmpPosOrgRelDomainService.getInstance().query(properties, new QFilter[]{employeeFilter, isPrimaryFilter, isAssignPrimaryFilter, currentFilter});
    }

    @Override
    public DynamicObject queryPrimaryEmpPosOrgRelByEmployeeId(Long employeeId, String properties) {
        // Returns the first match, or null when the employee has no such record.
        DynamicObject[] dynamicObjects = queryPrimaryEmpPosOrgRelByEmployeeIds(Collections.singletonList(employeeId), properties);
        return dynamicObjects.length > 0 ? dynamicObjects[0] : null;
    }

    /**
     * Keys the current primary records by assignment id. When one assignment has several, the
     * later one in the query result wins. A null or empty result gives an empty mutable map.
     */
    @Override
    public Map<Long, DynamicObject> queryPrimaryEmpPosOrgRelsMap(Collection<Long> assigmentIds, String properties) {
        DynamicObject[] primaryEmpPosOrgRels = IEmpPosOrgRelDomainService.getInstance().query(properties
                , new QFilter[]{
                        new QFilter("assignment", "in", assigmentIds),
                        new QFilter("iscurrentdata", "=", "1"),
                        new QFilter("isprimary", "=", "1")}
        );

        if (primaryEmpPosOrgRels == null || primaryEmpPosOrgRels.length == 0) {
            return new HashMap<>(0);
        }

        return Stream.of(primaryEmpPosOrgRels)
                .collect(Collectors.toMap(primaryEmpPosOrgRel -> primaryEmpPosOrgRel.getLong("assignment.id"),
                        primaryEmpPosOrgRel -> primaryEmpPosOrgRel,
                        (oldValue, newValue) -> newValue));
    }

    /**
     * Builds the timeline key assignment_orgrelseq. For example, assignment_id 42 with orgrelseq 2
     * gives "42_2". Locale.ROOT keeps the digits independent of the default locale.
     */
    private String makeTimeLineKey(DynamicObject dataEntity) {
        return String.format(Locale.ROOT, "%d_%d", dataEntity.getLong("assignment_id"), dataEntity.getInt("orgrelseq"));
    }

    /**
     * Whether a batch record takes part in the overlap check.
     */
    private boolean isCheckedForOverlap(DynamicObject dataEntity) {
        return dataEntity.getBoolean("isprimary") && dataEntity.getBoolean("assignment.isprimary")
                && dataEntity.getLong("assignment.orgtype.id") == 1010L;
    }

    /**
     * Linear scan that skips the entry that is the checked record object itself, which is how a
     * record avoids being compared with itself.
     */
    private boolean hasOverlapBruteForce(DynamicObject dataEntity, List<DynamicObject> assignmentEmpPosOrgRelMergeList) {
        for (DynamicObject assignmentEmpPosOrgRel : assignmentEmpPosOrgRelMergeList) {
            if (dataEntity != assignmentEmpPosOrgRel && isOverlap(dataEntity, assignmentEmpPosOrgRel)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Closed-interval test on whole days: two ranges overlap when each start is on or before the
     * other's end, and a null end date counts as the system maximum date. Example: a range from
     * day 10 to day 20 and another starting on day 20 overlap, because sharing a single day
     * counts.
     */
    private boolean isOverlap(DynamicObject a, DynamicObject b) {
        Date sysMaxDate = HRDateTimeUtils.getSysMaxDate();
        Date bDate = Optional.ofNullable(b.getDate("enddate")).orElse(sysMaxDate);
        Date aDate = Optional.ofNullable(a.getDate("enddate")).orElse(sysMaxDate);
        return HRDateTimeUtils.truncateDate(a.getDate("startdate")).getTime() <= HRDateTimeUtils.truncateDate(bDate).getTime()
                && HRDateTimeUtils.truncateDate(b.getDate("startdate")).getTime() <= HRDateTimeUtils.truncateDate(aDate).getTime();
    }

    @Override
    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBys, int top) {
        // Passes all query arguments unchanged to the domain service and returns its DataSet.
        return IEmpPosOrgRelDomainService.getInstance().queryDataSet(algoKey, selectFields, filters, orderBys, top);
    }

    @Override
    public DynamicObject[] queryEmpposorgrel(String selectFields, QFilter[] filters) {
        return IEmpPosOrgRelDomainService.getInstance().query(selectFields, filters);
    }

    @Override
    public Object[] save(DynamicObjectCollection dyColl) {
        // Returns whatever the domain save returns for the collection.
        return IEmpPosOrgRelDomainService.getInstance().save(dyColl);
    }

    /**
     * For the given record ids whose position is a leader, marks the matching charge-person rows
     * with change source 1050 and runs donothing_discard on them. Empty input, no matching leader
     * records and no matching charge-person rows each log and return early, without an operation.
     */
    @Override
    public void discardAdminOrgLeader(List<Long> removeIds) {
        if (CollectionUtils.isEmpty(removeIds)) {
            LOGGER.info("removeIds isEmpty");
            return;
        }

        DynamicObject[] empPosOrgRelDys;
        // The lookup runs inside a TX.requiresNew handle that is closed as soon as the query
        // finishes.
        try (TXHandle txHandle = TX.requiresNew()) {
            empPosOrgRelDys = IEmpPosOrgRelDomainService.getInstance().queryEmpPosOrgRelForDeleted("id,startdate,adminorg.id",
                    new QFilter[]{new QFilter("id", "in", removeIds), new QFilter("position.isleader", "=", Boolean.TRUE)});
        }
        if (empPosOrgRelDys == null || empPosOrgRelDys.length == 0) {
            LOGGER.info("empPosOrgRelDys length=0");
            return;
        }
        // toMap has no merge function here, so a repeated id in the query result would make it
        // throw IllegalStateException.
        Map<Long, DynamicObject> empPosOrgRelDyMap = Arrays.stream(empPosOrgRelDys).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
        Set<Long> adminOrgIds = Arrays.stream(empPosOrgRelDys).map(dy -> dy.getLong("adminorg.id")).collect(Collectors.toSet());
        // The query filters on record and admin org separately. A charge-person row could match
        // each set on its own, so the loop below also requires the pair to match on the same row.
        DynamicObject[] dbChargePersonDys = IChangePersonService.getInstance().getChangePersonDys(new QFilter[]{
                new QFilter("empposorgrel", "in", empPosOrgRelDyMap.keySet()),
                new QFilter("adminorg", "in", adminOrgIds)
        });
        List<DynamicObject> discardChargePersonDys = Lists.newArrayListWithExpectedSize(dbChargePersonDys.length);
        for (DynamicObject dbChargePersonDy : dbChargePersonDys) {
            long empPosOrgRelId = dbChargePersonDy.getLong("empposorgrel.id");
            DynamicObject empPosOrgRelDy = empPosOrgRelDyMap.get(empPosOrgRelId);
            if (empPosOrgRelDy != null && empPosOrgRelDy.getLong("adminorg.id") == dbChargePersonDy.getLong("adminorg.id")) {
                // Change source 1050 is the same value that newAdminOrgLeader writes on the rows
                // it creates.
                dbChargePersonDy.set("changesource", 1050L);
                discardChargePersonDys.add(dbChargePersonDy);
            }
        }
        if (discardChargePersonDys.isEmpty()) {
            LOGGER.info("discardChargePersonDys isEmpty");
            return;
        }
        // A locally built operation service runs donothing_discard with ishasright,
        // skipCheckDataPermission and ignorewarn all set to true.
        OperationServiceImpl operationService = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", Boolean.TRUE.toString());
        operateOption.setVariableValue("skipCheckDataPermission", Boolean.TRUE.toString());
        operateOption.setVariableValue("ignorewarn", String.valueOf(Boolean.TRUE));
        OperationResult operationResult = operationService.localInvokeOperation("donothing_discard",
                discardChargePersonDys.toArray(new DynamicObject[0]), operateOption);
        LOGGER.info("donothing_discard operationResult|{}", operationResult);
        // On failure, every error and validation message is joined with commas into one
        // KDBizException. This also stops syncAdminOrgLeader before it creates any new rows.
        if (!operationResult.isSuccess()) {
            String errorMsg = operationResult.getAllErrorOrValidateInfo()
                    .stream().map(IOperateInfo::getMessage)
                    .collect(Collectors.joining(","));
            throw new KDBizException(errorMsg);
        }
    }

    /**
     * Recomputes islatestrecord and isseqlatestrecord for every stored record on the timelines
     * touched by the batch, keyed by assignment plus orgrelseq, and then saves those stored rows.
     */
    @Override
    public void setLatestRecordValue(DynamicObject[] dataEntities) {
        int length = dataEntities.length;
        Set<Long> assignmentIdSet = Sets.newHashSetWithExpectedSize(length);
        Set<Integer> orgRelSeqSet = Sets.newHashSetWithExpectedSize(length);
        Set<String> timeLineSet = Sets.newHashSetWithExpectedSize(length);
        for (DynamicObject dataEntity : dataEntities) {
            assignmentIdSet.add(dataEntity.getLong("assignment_id"));
            orgRelSeqSet.add(dataEntity.getInt("orgrelseq"));
            timeLineSet.add(makeTimeLineKey(dataEntity));
        }
        // The query filters assignments and sequences separately, so it can return cross
        // combinations; the key filter keeps only the exact timelines from the batch. Example:
        // batch keys 1_1 and 2_2 query assignments {1,2} and sequences {1,2}, and rows 1_2 and 2_1
        // are dropped.
        DynamicObject[] empPosOrgRelDys = IEmpPosOrgRelDomainService.getInstance().query("id,isseqlatestrecord,assignment.id,startdate,orgrelseq,timeseq,islatestrecord,isquitassignment",
                new QFilter[]{new QFilter("assignment", "in", assignmentIdSet), new QFilter("orgrelseq", "in", orgRelSeqSet)});
        Map<String, List<DynamicObject>> empPosOrgRelMap = Arrays.stream(empPosOrgRelDys)
                .filter(dy -> timeLineSet.contains(makeTimeLineKey(dy)))
                .collect(Collectors.groupingBy(this::makeTimeLineKey));
        List<DynamicObject> timeLineDys = Lists.newArrayListWithCapacity(empPosOrgRelDys.length);

        for (List<DynamicObject> timeLineDyList : empPosOrgRelMap.values()) {
            // "Latest" means the greatest startdate, with ties broken by the greater timeseq.
            Comparator<DynamicObject> startComparator = Comparator.comparing(dy -> dy.getDate("startdate"));
            Comparator<DynamicObject> timeSeqComparator = Comparator.comparing(dy -> dy.getInt("timeseq"));
            // 最新记录不考虑离任中的任职经历
            Long latestRecordId = timeLineDyList.stream().filter(dy -> !dy.getBoolean("isquitassignment"))
                    .max(startComparator.thenComparing(timeSeqComparator)).map(dy -> dy.getLong("id")).orElse(0L);
            // isseqlatestrecord considers every record, so it may land on a record flagged
            // isquitassignment, which islatestrecord skips. If every record on a timeline is
            // quitting, islatestrecord falls back to id 0 and no record gets it.
            Long seqLatestRecordId = timeLineDyList.stream().max(startComparator.thenComparing(timeSeqComparator))
                    .map(dy -> dy.getLong("id")).orElse(0L);
            // Each flag is set true on at most one record per timeline, and every other record has
            // it cleared, including records that had it before.
            timeLineDyList.forEach(timeLineDy -> {
                timeLineDy.set("islatestrecord", Objects.equal(latestRecordId, timeLineDy.getLong("id")));
                timeLineDy.set("isseqlatestrecord", Objects.equal(seqLatestRecordId, timeLineDy.getLong("id")));
            });
            timeLineDys.addAll(timeLineDyList);
        }
        // Only the queried stored rows are saved here; the objects in the batch are not changed by
        // this method.
        IEmpPosOrgRelDomainService.getInstance().save(timeLineDys.toArray(new DynamicObject[0]));
    }

    /**
     * Sorts records into three cases by comparing them with their stored state: becoming leader,
     * no longer leader, and still leader but with a changed position, admin org, start date or end
     * date. The second and third cases have their charge-person rows discarded first, and then the
     * first and third cases get new rows, so a changed leader record is replaced rather than
     * edited.
     */
    @Override
    public void syncAdminOrgLeader(DynamicObject[] dataEntities) {
        Set<Long> empPosOrgRelIds = Arrays.stream(dataEntities)
                .map(row -> row.getLong("id")).collect(Collectors.toSet());
        DynamicObject[] dbEmpPosOrgRelDys;
        // Stored state is read in its own requiresNew handle. If an id repeats, the first row is
        // kept.
        try (TXHandle txHandle = TX.requiresNew()) {
            dbEmpPosOrgRelDys = IEmpPosOrgRelDomainService.getInstance().query("id,adminorg,position.id,position.isleader,startdate,enddate",
                    new QFilter[]{new QFilter("id", "in", empPosOrgRelIds)});
        }
        Map<Long, DynamicObject> dbEmpPosOrgRelMap = Arrays.stream(dbEmpPosOrgRelDys)
                .collect(Collectors.toMap(row -> row.getLong("id"), dy -> dy, (v1, v2) -> v1));

        int length = dataEntities.length;
        List<DynamicObject> newEmpPosOrgRelLeaderDys = Lists.newArrayListWithExpectedSize(length);
        List<DynamicObject> disableEmpPosOrgRelLeaderDys = Lists.newArrayListWithExpectedSize(length);
        List<DynamicObject> disableAndNewEmpPosOrgRelLeaderDys = Lists.newArrayListWithExpectedSize(length);
        for (DynamicObject dataEntity : dataEntities) {
            long empPosOrgRelId = dataEntity.getLong("id");
            // A record with no stored row counts as new, and it matters only if its position is a
            // leader.
            if (dbEmpPosOrgRelMap.containsKey(empPosOrgRelId)) {
                DynamicObject dbEmpPosOrgRelDy = dbEmpPosOrgRelMap.get(empPosOrgRelId);
                // 修改部门负责人标识时的不同场景
                boolean beforeModifyIsLeader = dbEmpPosOrgRelDy.getBoolean("position.isleader");
                boolean afterModifyIsLeader = dataEntity.getBoolean("position.isleader");
                // 1 非部门负责人 -> 部门负责人
                if (!beforeModifyIsLeader && afterModifyIsLeader) {
                    newEmpPosOrgRelLeaderDys.add(dataEntity);
                }
                if (beforeModifyIsLeader) {
                    // 2 部门负责人 -> 非部门负责人
                    if (!afterModifyIsLeader) {
                        disableEmpPosOrgRelLeaderDys.add(dataEntity);
                    } else if (!Objects.equal(dataEntity.getLong("position.id"), dbEmpPosOrgRelDy.getLong("position.id"))
                            || !Objects.equal(dataEntity.getLong("adminorg.id"), dbEmpPosOrgRelDy.getLong("adminorg.id"))
                            || !DateUtil.isSameDay(dataEntity.getDate("startdate"), dbEmpPosOrgRelDy.getDate("startdate"))
                            || !DateUtil.isSameDay(dataEntity.getDate("enddate"), dbEmpPosOrgRelDy.getDate("enddate"))
                    ) {
                        // 3 部门负责人 -> 部门负责人，但是修改了关键信息
                        disableAndNewEmpPosOrgRelLeaderDys.add(dataEntity);
                    }
                }
            } else if (dataEntity.getBoolean("position.isleader")) {
                // 新增任职经历为负责人
                newEmpPosOrgRelLeaderDys.add(dataEntity);
            }
        }

        // Ids collected here go to discardAdminOrgLeader, which keeps only the ids whose stored
        // position is a leader.
        List<Long> disableEmpPosOrgRelIds = Lists.newArrayListWithExpectedSize(disableEmpPosOrgRelLeaderDys.size()
                + disableAndNewEmpPosOrgRelLeaderDys.size());
        disableEmpPosOrgRelLeaderDys.forEach(empPosOrgRelLeaderDy -> disableEmpPosOrgRelIds.add(empPosOrgRelLeaderDy.getLong("id")));
        disableAndNewEmpPosOrgRelLeaderDys.forEach(empPosOrgRelLeaderDy -> disableEmpPosOrgRelIds.add(empPosOrgRelLeaderDy.getLong("id")));
        // Discarding runs before creation, so a changed leader's old rows are discarded before the
        // replacement is saved. If the discard fails, it throws and no new rows are created.
        discardAdminOrgLeader(disableEmpPosOrgRelIds);

        List<DynamicObject> newEmpPosOrgRelLeaderMergeDys = Lists
                .newArrayListWithExpectedSize(newEmpPosOrgRelLeaderDys.size() + disableAndNewEmpPosOrgRelLeaderDys.size());
        newEmpPosOrgRelLeaderMergeDys.addAll(newEmpPosOrgRelLeaderDys);
        newEmpPosOrgRelLeaderMergeDys.addAll(disableAndNewEmpPosOrgRelLeaderDys);
        LOGGER.debug("newEmpPosOrgRelLeaderMergeDys size|{}", newEmpPosOrgRelLeaderMergeDys.size());

        // New leaders and changed leaders both get fresh charge-person rows, except records
        // flagged isquitassignment.
        newAdminOrgLeader(newEmpPosOrgRelLeaderMergeDys);
    }

    /**
     * 为部门负责人任职经历生成部门负责人变更记录并保存，离任中的任职经历跳过
     */
    private void newAdminOrgLeader(List<DynamicObject> empPosOrgRelLeaderDys) {
        LOGGER.debug("newAdminOrgLeader empPosOrgRelLeaderDys size|{}", empPosOrgRelLeaderDys.size());
        List<DynamicObject> chargePersonDys = Lists.newArrayListWithExpectedSize(empPosOrgRelLeaderDys.size());
        empPosOrgRelLeaderDys.forEach(empPosOrgRelLeaderDy -> {
            boolean isQuitAssignment = empPosOrgRelLeaderDy.getBoolean("isquitassignment");
            if (isQuitAssignment) {
                // 离任中的部门负责人不维护到部门负责人变更中
                return;
            }
            // Each new row takes the admin org, startdate as effdt and enddate as leffdt, with
            // ismain 1, isagencycharge 0 and change source 1050. The record itself goes into the
            // mulemployee multi-select collection through fbasedataid.
            DynamicObject chargePersonDy = IChangePersonService.getInstance().generateEmptyDynamicObject();
            chargePersonDy.set("adminorg", empPosOrgRelLeaderDy.getDynamicObject("adminorg"));
            chargePersonDy.set("leffdt", empPosOrgRelLeaderDy.getDate("enddate"));
            chargePersonDy.set("effdt", empPosOrgRelLeaderDy.getDate("startdate"));
            chargePersonDy.set("isagencycharge", "0");
            chargePersonDy.set("ismain", "1");
            chargePersonDy.set("changesource", 1050L);
            // 多选基础资料
            DynamicObjectCollection mulEmployee = chargePersonDy.getDynamicObjectCollection("mulemployee");
            mulEmployee.addNew().set("fbasedataid", empPosOrgRelLeaderDy);
            chargePersonDys.add(chargePersonDy);
        });
        // When the input was empty or every record was quitting, no operation runs.
        if (chargePersonDys.isEmpty()) {
            LOGGER.info("chargePersonDys is empty");
            return;
        }

        OperationServiceImpl operationService = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", Boolean.TRUE.toString());
        operateOption.setVariableValue("skipCheckDataPermission", Boolean.TRUE.toString());
        operateOption.setVariableValue("ignorewarn", Boolean.TRUE.toString());
        LOGGER.debug("chargePersonDys|{}", chargePersonDys);
        // Runs save with the same three option flags as the discard path, and any error becomes
        // one comma-joined KDBizException.
        OperationResult operationResult = operationService.localInvokeOperation("save",
                chargePersonDys.toArray(new DynamicObject[0]), operateOption);
        LOGGER.info("save operationResult|{}", operationResult);
        if (!operationResult.isSuccess()) {
            String errorMsg = operationResult.getAllErrorOrValidateInfo()
                    .stream().map(IOperateInfo::getMessage)
                    .collect(Collectors.joining(","));
            throw new KDBizException(errorMsg);
        }
    }

    @Override
    public DynamicObject[] queryEmpPosOrgRelMapByAssignmentIds(String properties, Collection<Long> assigmentIds) {
        // Returns every record of the given assignments, with no primary or current-data filter.
        return IEmpPosOrgRelDomainService.getInstance().query(properties
                , new QFilter[]{new QFilter("assignment", "in", assigmentIds)});
    }

    @Override
    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return IEmpPosOrgRelDomainService.getInstance().queryOriginalArray(selectFields, filters);
    }

    @Override
    public DynamicObject[] queryDynamicArray(String selectFields, QFilter[] filters) {
        // Calls the same domain queryOriginalArray as queryOriginalArray above, with the same
        // arguments.
        return IEmpPosOrgRelDomainService.getInstance().queryOriginalArray(selectFields, filters);
    }

    @Override
    public DynamicObject[] getOnPositionEmpPosOrgRel(Set<Long> employeeIdSet) {
        QFilter employeeFilter = new QFilter("employee", "in", employeeIdSet);
        // Excludes records whose posstatus poststatecls is 1030. The query then goes through the
        // interface's getInstance rather than through this object.
        QFilter postStateFilter = new QFilter("posstatus.poststatecls", "!=", 1030L);
        return IEmpPosOrgRelApplicationService.getInstance().queryDynamicArray(
                "id,employee.id,isprimary,assignment.id,orgrelseq,startdate,enddate," +
                        "adminorg.id,position.id,job.id,posstatus.poststatecls.id", new QFilter[]{employeeFilter, postStateFilter});
    }

    @Override
    public DynamicObject[] getEmpPosOrgRelWithDeleted(Set<Long> pkIdSet) {
        // Passes the id set to the domain service's loadEmpPosOrgRelWithDeleted and returns its
        // array.
        return IEmpPosOrgRelDomainService.getInstance().loadEmpPosOrgRelWithDeleted(pkIdSet);
    }

    @Override
    public DynamicObject[] loadEmpPosOrgRel(QFilter[] filters) {
        // Loads the objects matching the filters through the domain service's
        // loadDynamicObjectArray.
        return IEmpPosOrgRelDomainService.getInstance().loadDynamicObjectArray(filters);
    }
}
