/*
 * Scheduled job that repairs redundant personnel data in independent passes: the employment stage
 * on attached entities, employment-relationship status, duplicate trial-period records, the trial
 * flag on employment records and the primary organisation assignment kept on the employee. execute
 * reads the job parameters once (mode, a ';'-separated type list, employee numbers, a day range)
 * and then calls the passes in a fixed order. Each pass returns at once unless its type code is in
 * the selected set. Otherwise it pages through employees with getEmpIdList, using the largest
 * value of the previous page as a cursor, and hands each page to its own update method. The passes
 * share nothing but these parameters.
 */
package kd.hrmp.hrpi.business.task;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.hpfs.chgrecord.serialization.CustomDataEntitySerializer;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.application.service.IEmpStageApplicationService;
import kd.hrmp.hrpi.business.application.service.IEmployeeApplicationService;
import kd.hrmp.hrpi.business.domain.ITrialperiodDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IEmpEntRelDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IEmployeeDomainService;
import kd.hrmp.hrpi.business.domain.log.service.RedundantLogHandler;
import kd.hrmp.hrpi.common.model.log.RedundantLogModifyInfo;

/**
 * @Description: 人员信息数据修复定时任务
 */
public final class HRPIModelRenovateTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(HRPIModelRenovateTask.class);

    /**
     * 参数-更新范围
     */
    private static final String MODEL = "model";
    /**
     * Values of the model parameter: 1 scans all current employees, 2 only those modified within
     * the last range days, 3 only the employees named in empnumber. Any other value, including a
     * missing one, is treated as 2.
     */
    private static final String MODEL_ALL = "1";
    private static final String MODEL_INCREMENT = "2";
    private static final String MODEL_EMP_NUMBER = "3";
    /**
     * 类型
     */
    private static final String TYPE = "type";
    /**
     * Type codes; each pass checks its own code against the selected set before doing anything.
     */
    private static final String TYPE_EMP_STAGE = "1";
    private static final String TYPE_EMPENTREL_LATEST_RECORD = "2";
    private static final String TYPE_ASSIGNMENT_STATUS = "3";
    private static final String TYPE_EMPENTREL_STATUS = "4";
    private static final String TYPE_TRIALPERIOD = "5";
    private static final String TYPE_EMPENTREL_TRIAL = "6";
    private static final String TYPE_EMPLOYEE_ASSIGNMENT = "7";
    /**
     * Whitelist for the type parameter, and also the set used when the parameter yields no valid
     * code.
     */
    private static final Set<String> TYPE_SET = ImmutableSet.of(TYPE_EMP_STAGE, TYPE_EMPENTREL_LATEST_RECORD,
            TYPE_ASSIGNMENT_STATUS, TYPE_EMPENTREL_STATUS, TYPE_TRIALPERIOD, TYPE_EMPENTREL_TRIAL, TYPE_EMPLOYEE_ASSIGNMENT);
    /**
     * Serves both as the job parameter key and, in mode 3, as the employee field the numbers are
     * matched against.
     */
    private static final String EMP_NUMBER = "empnumber";

    /**
     * Job parameter for the day window in incremental mode; it falls back to DEFAULT_RANGE (3)
     * when absent or not positive.
     */
    private static final String RANGE = "range";

    /**
     * 默认范围参数：更新近DEFAULT_RANGE天变化的人员数据
     */
    private static final int DEFAULT_RANGE = 3;

    /**
     * 每批处理的人员数量
     */
    private static final int BATCH_COUNT = 10000;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("start to HRPIModelRenovateTask map|{}", map);
        String model = (String) map.get(MODEL);
        // Anything other than 1 or 3 falls back to incremental, so a job run without parameters
        // refreshes employees changed in the last DEFAULT_RANGE days.
        model = !HRStringUtils.equals(MODEL_ALL, model) && !HRStringUtils.equals(MODEL_EMP_NUMBER, model) ? MODEL_INCREMENT : model;
        String type = (String) map.get(TYPE);
        Set<String> typeSet = null;
        if (HRStringUtils.isNotBlank(type)) {
            String[] typeArr = type.split(";");
            // Unknown codes are dropped silently; for example '1;9;5' keeps {1,5}, while '9' alone
            // leaves an empty set, which falls back to all types below.
            typeSet = Arrays.stream(typeArr).filter(TYPE_SET::contains).collect(Collectors.toSet());
        }
        if (typeSet == null || typeSet.isEmpty()) {
            typeSet = TYPE_SET;
        }

        List<Long> employeeIds = null;
        if (HRStringUtils.equals(MODEL_EMP_NUMBER, model)) {
            String empNumber = (String) map.get(EMP_NUMBER);
            // Numbers are split on ';' and de-duplicated; an empty parameter, or no matching
            // current employee, ends the job before any pass runs.
            Set<String> empNumberArr = HRStringUtils.isEmpty(empNumber) ? null : Arrays.stream(empNumber.split(";")).collect(Collectors.toSet());
            if (empNumberArr == null || empNumberArr.isEmpty()) {
                LOGGER.info("empNumber is null");
                return;
            }
            // Only current versions are matched, and the id values selected here are what
            // getEmpIdList hands to every pass in this mode.
            QFilter qFilter = new QFilter(EMP_NUMBER, "in", empNumberArr).and(new QFilter("iscurrentversion", "=", Boolean.TRUE));
            DynamicObject[] employeeDys = IEmployeeDomainService.getInstance().query("id", new QFilter[] {qFilter});
            if (employeeDys == null || employeeDys.length == 0) {
                LOGGER.info("Can not find employeeDys, empNumber:{}", empNumber);
                return;
            }
            employeeIds = Arrays.stream(employeeDys).map(employee -> employee.getLong("id")).collect(Collectors.toList());
        }

        // 存在参数range，且range是一个大于0的整数时使用该值
        int range = DEFAULT_RANGE;
        if (HRStringUtils.equals(MODEL_INCREMENT, model)) {
            Object rangeObj = map.get(RANGE);
            String rangeStr = rangeObj != null ? rangeObj.toString() : null;
            // Only read in mode 2. A non-numeric value makes Integer.parseInt throw and aborts the
            // job; zero or a negative value keeps 3.
            range = HRStringUtils.isNotEmpty(rangeStr) && Integer.parseInt(rangeStr) > 0 ? Integer.parseInt(rangeStr) : range;
        }

        // The passes below run strictly one after another on the same parameters; an exception in
        // one propagates and leaves the later ones unrun for this execution.
        LOGGER.info("执行附表关联雇佣阶段定时任务, model = {}, typeSet = {}, employeeIdSize = {}, range = {}",
                model, typeSet, employeeIds == null ? 0 : employeeIds.size(), range);
        //1.更新附表数据的雇佣阶段
        executeEmpStageUpdate(model, typeSet, employeeIds, range);
        //2.更新雇佣信息中最新记录
        executeEmpStageLatestRecordUpdate(model, typeSet, employeeIds, range);
        LOGGER.info("执行雇佣信息用工关系状态定时任务");
        //4.更新雇佣信息用工关系状态
        executeEmpEntRelUpdate(model, typeSet, employeeIds, range);
        LOGGER.info("执行删除重复试用期记录定时任务");
        //5.删除重复的试用期记录
        executeTrialPeriodUpdate(model, typeSet, employeeIds, range);
        LOGGER.info("执行雇佣信息表升级定时任务【试用】字段维护");
        //6.维护雇佣信息【试用】字段
        executeEmpEntRelIsTrialUpdate(model, typeSet, employeeIds, range);
        
        LOGGER.info("执行员工上冗余主组织分配定时任务");
        //7.员工上冗余主组织分配
        executeEmployeeAssignmentUpdate(model, typeSet, employeeIds, range);
        LOGGER.info("任务执行完成");
    }

    /**
     *  员工上冗余主组织分配
     *
     */
    private void executeEmployeeAssignmentUpdate(String model, Set<String> typeSet, List<Long> employeeIds, int range) {
        LOGGER.info("HRPIModelRenovateTask.executeEmployeeAssignmentUpdate begin...");
        if (!typeSet.contains(TYPE_EMPLOYEE_ASSIGNMENT)) {
            LOGGER.info("未配置当前任务，跳过");
            return;
        }
        // The cursor starts at 0, so the first page takes the lowest values; the last element of
        // each page, the largest after sorting, becomes the next cursor.
        long id = 0L;
        List<Long> dbEmpIds;
        while (!CollectionUtils.isEmpty(dbEmpIds = getEmpIdList(model, employeeIds, range, id))) {
            updateEmployeeAssignment(dbEmpIds);
            id = dbEmpIds.get(dbEmpIds.size() - 1);
            // In mode 3 the list is fixed and ignores the cursor, so another call would return the
            // same ids again; one round is enough.
            if (MODEL_EMP_NUMBER.equals(model)) {
                break;
            }
            // A page shorter than BATCH_COUNT means the query ran out of rows; a page of exactly
            // 10000 triggers one more query, and the loop ends when that comes back empty.
            if (dbEmpIds.size() < BATCH_COUNT) {
                break;
            }
        }
    }

    /**
     * 员工上冗余主组织分配
     */
    private void updateEmployeeAssignment(List<Long> dbEmpIds) {
        LOGGER.info("HRPIModelRenovateTask.updateEmployeeAssignment begin...");
            // The whole page is passed as one set, so the service handles all its ids in a single
            // call.
            IEmployeeApplicationService.getInstance().updateEmployeeAssignment(new HashSet<>(dbEmpIds));
        LOGGER.info("HRPIModelRenovateTask.updateEmployeeAssignment end...");
    }

    /**
     * 更新附表数据的雇佣阶段
     */
    private void executeEmpStageUpdate(String model, Set<String> typeSet, List<Long> employeeIds, int range) {
        LOGGER.info("HRPIModelRenovateTask.executeEmpStageUpdate begin...");
        if (!typeSet.contains(TYPE_EMP_STAGE)) {
            LOGGER.info("未配置当前任务，跳过");
            return;
        }
        // Same paging scheme as the other passes: cursor from the last id, a single round in mode
        // 3, stop on a short page.
        long id = 0L;
        List<Long> dbEmpIds;
        while (!CollectionUtils.isEmpty(dbEmpIds = getEmpIdList(model, employeeIds, range, id))) {
            updateEmpStage(dbEmpIds);
            id = dbEmpIds.get(dbEmpIds.size() - 1);
            if (MODEL_EMP_NUMBER.equals(model)) {
                break;
            }
            if (dbEmpIds.size() < BATCH_COUNT) {
                break;
            }
        }
    }
    
    /**
     * Pass for type 4: delegates each page of ids to updateEmpEntRelStatus of the employment-stage
     * service.
     */
    private void executeEmpEntRelUpdate(String model, Set<String> typeSet, List<Long> employeeIds, int range) {
        if (!typeSet.contains(TYPE_EMPENTREL_STATUS)) {
        	return;
        }
        long id = 0L;
        List<Long> dbEmpIds;
        while (!CollectionUtils.isEmpty(dbEmpIds = getEmpIdList(model, employeeIds, range, id))) {
        	updateEmpEntRel(dbEmpIds);
        	id = dbEmpIds.get(dbEmpIds.size() - 1);
        	 if (MODEL_EMP_NUMBER.equals(model)) {
                 break;
             }
             if (dbEmpIds.size() < BATCH_COUNT) {
                 break;
             }
        }
    }

    /**
     * Pass for type 5: pages through employees and removes duplicate trial-period records page by
     * page.
     */
    private void executeTrialPeriodUpdate(String model, Set<String> typeSet, List<Long> employeeIds, int range) {
        if (!typeSet.contains(TYPE_TRIALPERIOD)) {
            return;
        }
        long id = 0L;
        List<Long> dbEmpIds;
        while (!CollectionUtils.isEmpty(dbEmpIds = getEmpIdList(model, employeeIds, range, id))) {
            updateTrialPeriod(dbEmpIds);
            id = dbEmpIds.get(dbEmpIds.size() - 1);
            if (MODEL_EMP_NUMBER.equals(model)) {
                break;
            }
            if (dbEmpIds.size() < BATCH_COUNT) {
                break;
            }
        }
    }

    /**
     * Pages through employees like the other passes and rebuilds the latest-record data of their
     * employment records; it is guarded by type 2.
     */
    private void executeEmpStageLatestRecordUpdate(String model, Set<String> typeSet, List<Long> employeeIds, int range) {
        if (!typeSet.contains(TYPE_EMPENTREL_LATEST_RECORD)) {
            return;
        }
        long id = 0L;
        List<Long> dbEmpIds;
        while (!CollectionUtils.isEmpty(dbEmpIds = getEmpIdList(model, employeeIds, range, id))) {
            updateEmpStageLatestRecord(dbEmpIds);
            id = dbEmpIds.get(dbEmpIds.size() - 1);
            if (MODEL_EMP_NUMBER.equals(model)) {
                break;
            }
            if (dbEmpIds.size() < BATCH_COUNT) {
                break;
            }
        }
    }

    /**
     * Pass for type 6: re-derives the trial flag of employment records page by page.
     */
    private void executeEmpEntRelIsTrialUpdate(String model, Set<String> typeSet, List<Long> employeeIds, int range) {
        if (!typeSet.contains(TYPE_EMPENTREL_TRIAL)) {
        	return;
        }
        long id = 0L;
        List<Long> dbEmpIds;
        while (!CollectionUtils.isEmpty(dbEmpIds = getEmpIdList(model, employeeIds, range, id))) {
        	updateEmpEntRelIsTrial(dbEmpIds);
        	id = dbEmpIds.get(dbEmpIds.size() - 1);
        	 if (MODEL_EMP_NUMBER.equals(model)) {
                 break;
             }
             if (dbEmpIds.size() < BATCH_COUNT) {
                 break;
             }
        }
    }

    /**
     * Builds one page of ids. Modes 1 and 2 query current-version employees with id above the
     * cursor, read boid, and take at most BATCH_COUNT rows ordered by boid. Mode 3 ignores the
     * cursor and returns the ids found in execute. The result goes through a set to remove
     * duplicates and is sorted ascending, so the caller can take the last element as the next
     * cursor.
     */
    private List<Long> getEmpIdList(String model, List<Long> employeeIds, int range, long id) {
        Set<Long> empIdList = new HashSet<>();

        QFilter filter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
        filter.and(new QFilter("id", ">", id));
        switch (model) {
            case MODEL_ALL:
                DynamicObject[] emps = IEmployeeDomainService.getInstance().query("boid", new QFilter[]{filter}, "boid", BATCH_COUNT);
                empIdList = Arrays.stream(emps).map(item -> item.getLong("boid")).collect(Collectors.toSet());
                break;
            case MODEL_INCREMENT:
                // Incremental window: with range 3 and a run at noon, only rows with modifytime
                // after noon three days earlier are included.
                filter.and(new QFilter("modifytime", ">", HRDateTimeUtils.addDay(new Date(), -range)));
                DynamicObject[] empDys = IEmployeeDomainService.getInstance().query("boid", new QFilter[]{filter}, "boid", BATCH_COUNT);
                empIdList = Arrays.stream(empDys).map(item -> item.getLong("boid")).collect(Collectors.toSet());
                break;
            case MODEL_EMP_NUMBER:
                empIdList = new HashSet<>(employeeIds);
                break;
            default:
                // No case is hit for the three modes execute produces; this branch would return an
                // empty list and end the calling loop.
                break;
        }
        LOGGER.info("HRPIModelRenovateTask.getEmpIdList,employee size：{}", empIdList.size());
        List<Long> needHandleEmpIdList = empIdList == null ? Collections.emptyList() : new ArrayList<>(empIdList);
        // A HashSet has no defined order, so this sort is what makes the last element the maximum.
        needHandleEmpIdList = needHandleEmpIdList.stream().sorted(Long::compareTo).collect(Collectors.toList());
        if (needHandleEmpIdList.size() > 0) {
            LOGGER.info("minEmpId = {}, maxEmpId = {}", needHandleEmpIdList.get(0), needHandleEmpIdList.get(needHandleEmpIdList.size() - 1));
        }
        return needHandleEmpIdList;
    }

    /**
     * 按用工关系状态维护雇佣信息的【试用】字段
     */
    private void updateEmpEntRelIsTrial(List<Long> empIds) {
    	// Full employment records of the page are loaded so they can be saved back; an empty
    	// result skips both saving and logging.
    	DynamicObject[] empEntRelObjs = IEmpEntRelDomainService.getInstance().loadDynamicObjectArray(new QFilter[] {new QFilter("employee.id", "in", empIds)});
    	if (HRArrayUtils.isEmpty(empEntRelObjs)) {
    		return;
    	}
    	List<RedundantLogModifyInfo> redundantLogModifyInfos = new ArrayList<>(10);
    	for (DynamicObject empEntRelDy : empEntRelObjs) {
    		boolean beforeValue = empEntRelDy.getBoolean("istrial");
    		boolean afterValue = empEntRelDy.getBoolean("laborrelstatus.istrial");
    		// The flag is copied from the linked labour relationship status onto the record
    		// itself; all loaded records are saved, whether changed or not.
    		empEntRelDy.set("istrial", afterValue);
            // 构造变更日志信息
            if (beforeValue != afterValue) {
                RedundantLogModifyInfo redundantLogModifyInfo = new RedundantLogModifyInfo(
                    "istrial", beforeValue ? "1" : "0", afterValue ? "1" : "0", empEntRelDy.getLong("id")
                );
                redundantLogModifyInfos.add(redundantLogModifyInfo);
            }
    	}
    	// Saving comes before writing the log, so a failed save leaves no log entries.
    	IEmpEntRelDomainService.getInstance().save(empEntRelObjs);
    	if (!CollectionUtils.isEmpty(redundantLogModifyInfos)) {
            // 写变更日志
            RedundantLogHandler.writeLog("hrpi_empentrel", "save", redundantLogModifyInfos);
        }
    }

    /**
     * 更新附表数据的雇佣阶段
     */
    private void updateEmpStage(List<Long> empIds) {
        List<DynamicObject> list = new ArrayList<>(10);
        
        // Records of every entity the service supports are gathered for the page; an entity counts
        // only if its first loaded record has an empstage property.
        IEmpStageApplicationService.getInstance().getSupportEntityNames().forEach(entityName -> {
            DynamicObject[] objs = getAttachDatas(entityName, empIds);
            if (!ObjectUtils.isEmpty(objs) && objs[0].containsProperty("empstage")) {
                list.addAll(Arrays.asList(objs));
                LOGGER.warn("HRPIModelRenovateTask.updateEmpStage,entity:{},size：{}", entityName, objs.length);
            }
            });
        LOGGER.warn("HRPIModelRenovateTask.updateEmpStage,total size：{}", list.size());
        // checkEmpStage runs on the whole page of ids before all collected records are saved in
        // one call.
        IEmpStageApplicationService.getInstance().checkEmpStage(empIds);
        IEmpStageApplicationService.getInstance().saveEmpStage(list.toArray(new DynamicObject[0]));
    }

    private void updateTrialPeriod(List<Long> empIdList) {
        // Ascending createtime order decides which record survives: the first one seen for a key
        // is kept.
        DynamicObject[] trialperiods = ITrialperiodDomainService.getInstance().query("id,createtime,trialstartdate,employee",
                new QFilter[] {new QFilter("employee.id", "in", empIdList)}, "createtime asc");
        if (ObjectUtils.isEmpty(trialperiods)) {
            return;
        }
        List<RedundantLogModifyInfo> recordList = new ArrayList<>(10);
        // 员工id+试用开始时间
        Set<String> leastSet = new HashSet<>(16);
        List<Long> deleteIdList = new ArrayList<>(10);
        Arrays.stream(trialperiods).forEach(trialperiod -> {
            // The key is employee id plus start date in milliseconds, so a record without
            // trialstartdate makes getTime throw. Example: three records of employee 100 with the
            // same start date, created at t1 < t2 < t3, keep t1 and delete t2 and t3.
            String key = trialperiod.getLong("employee.id") + "." + trialperiod.getDate("trialstartdate").getTime();
            if (leastSet.contains(key)) {
                deleteIdList.add(trialperiod.getLong("id"));
                // The deleted record is serialized whole into the before value, so the log keeps
                // its content after deletion.
                recordList.add(new RedundantLogModifyInfo(null, CustomDataEntitySerializer.serializerToString(trialperiod),null,trialperiod.getLong("id")));
            } else {
                leastSet.add(key);
            }
        });
        // Deleting and logging happen only when duplicates were found, with one call each for the
        // whole page.
        if (!deleteIdList.isEmpty()) {
            ITrialperiodDomainService.getInstance()
                    .deleteByFilter(new QFilter[] {new QFilter("id", "in", deleteIdList)});
            RedundantLogHandler.writeLog("hrpi_trialperiod", "delete", recordList);
        }
    }

    /**
     * Loads full records of entityName whose employee field is in the page; the same field name is
     * used for every entity passed in.
     */
    public DynamicObject[] getAttachDatas(String entityName, List<Long> empIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        DynamicObject[] objs = helper.loadDynamicObjectArray(new QFilter[] {new QFilter("employee", "in", empIds)});
        return objs;
    }

    private void updateEmpEntRel(List<Long> empIds) {
    	IEmpStageApplicationService.getInstance().updateEmpEntRelStatus(empIds);
    }

    /**
     * 更新雇佣信息中最新记录
     */
    public void updateEmpStageLatestRecord(List<Long> empIdList) {
        // Records that the service decides to update are collected here and saved together at the
        // end.
        List<DynamicObject> updateEmpEntRelList = new ArrayList<>(10);
        DynamicObject[] empEntRelObjs = IEmpEntRelDomainService.getInstance().loadDynamicObjectArray(
            new QFilter[] {new QFilter("employee.id", "in", empIdList)});
        // key为employee.id + entrydate
        Map<String, List<DynamicObject>> empEntRelObjMap = new HashMap<>(16);
        Arrays.stream(empEntRelObjs).forEach(obj -> {
            // Groups employment records by employee id and entry date in milliseconds; every
            // record needs an entrydate, or getTime throws.
            String key = obj.getLong("employee.id") + "." + obj.getDate("entrydate").getTime();
            if (!empEntRelObjMap.containsKey(key)) {
                empEntRelObjMap.put(key, new ArrayList<>(10));
            }
            empEntRelObjMap.get(key).add(obj);
        });

        for (List<DynamicObject> empEntRelList : empEntRelObjMap.values()) {
            // The standard stage is looked up once per group from its first record, since all
            // records in a group share employee and entry date.
            DynamicObject empStage = IEmpStageApplicationService.getInstance().getStandardEmpStageByDate(empEntRelList.get(0).getDate("entrydate"), empEntRelList.get(0).getLong("employee.id"));
            IEmpStageApplicationService.getInstance().processEmpEntRelLatestRecord(empEntRelList, empStage, updateEmpEntRelList);
        }
        if (!updateEmpEntRelList.isEmpty()) {
            // Only records the service put into the list are saved; if there are none, nothing is
            // written.
            IEmpEntRelDomainService.getInstance().save(updateEmpEntRelList.toArray(new DynamicObject[0]));
        }
    }
}
