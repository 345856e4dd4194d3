/*
 * Maintains employment stages: it finds the stage covering a date and falls back to the nearest
 * one when none covers it. It pushes stage links onto attachment entities named in the dev-param
 * config, keeps the latest-record flag and stage link current on employment relations, and adjusts
 * relation status from trial-period data. saveEmpStage groups records by entity type and hands
 * each group to an AttachmentTableEmpStageProcessor. All those processors wrap one
 * EmpStageProcessor whose processAttachEmpStage has already run, and syncAttachEmpStage loads the
 * configured entities' records and feeds them into that path. Every change to an employment
 * relation is saved in a batch and paired with a redundant log entry holding old and new values.
 */
package kd.hrmp.hrpi.business.application.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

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
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hrpi.business.application.service.IEmpStageApplicationService;
import kd.hrmp.hrpi.business.application.service.impl.processor.EmpStageProcessor;
import kd.hrmp.hrpi.business.application.service.impl.processor.empstage.AttachmentTableEmpStageProcessor;
import kd.hrmp.hrpi.business.domain.employee.service.IEmpEntRelDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IEmpStageDomainService;
import kd.hrmp.hrpi.business.domain.impl.DevParamConfigRepository;
import kd.hrmp.hrpi.business.domain.log.service.RedundantLogHandler;
import kd.hrmp.hrpi.common.model.log.RedundantLogModifyInfo;

public class EmpStageApplicationServiceImpl implements IEmpStageApplicationService {

    private static final Log LOGGER = LogFactory.getLog(EmpStageApplicationServiceImpl.class);

    /**
     * Field list shared by every stage query, so callers of the stage getters only receive these
     * properties.
     */
    private static final String empStageSql = "id,employee,entrydate,enddate,departdate";


    @Override
    public DynamicObject getEmpStageByDate(Date date, Long employeeId) {
        // Finds the employee's stages whose entrydate-to-enddate span contains the date, both ends
        // inclusive; if several match, the first one returned wins.
        DynamicObject[] empStages = IEmpStageDomainService.getInstance().query(empStageSql, new QFilter[]{new QFilter("employee.id", "=", employeeId)
                .and(new QFilter("entrydate","<=",date).and(new QFilter("enddate",">=",date)))
        });
        if (ObjectUtils.isEmpty(empStages)){
            LOGGER.info("EmpStageApplicationServiceImpl.getEmpStageByDate,EmpStageByDate is null,need find closest data...");
            // With no covering stage, the nearest stage by entry date is returned instead, so the
            // result may not contain the date at all.
            return getClosestEmpStages(date,employeeId);
        }
        LOGGER.info("EmpStageApplicationServiceImpl.getEmpStageByDate,EmpStageByDate is {}",empStages[0].getLong("id"));
        return empStages[0];
    }

    @Override
    public DynamicObject getStandardEmpStageByDate(Date date, Long employeeId) {
        // Unlike getEmpStageByDate, this never falls back: a lone stage is returned whatever the
        // date, with several stages only one covering the date counts, and otherwise the result is
        // null.
        DynamicObject[] empStages = IEmpStageDomainService.getInstance().query(empStageSql, new QFilter[]{new QFilter("employee.id", "=", employeeId)});
        if (empStages.length == 0){
            return null;
        }
        if (empStages.length == 1){
            return empStages[0];
        }
        // The second query runs only when the employee has more than one stage, and it applies the
        // same inclusive date-range filter as getEmpStageByDate.
        empStages = IEmpStageDomainService.getInstance().query(empStageSql, new QFilter[]{new QFilter("employee.id", "=", employeeId)
                .and(new QFilter("entrydate","<=",date).and(new QFilter("enddate",">=",date)))
        });
        return ObjectUtils.isEmpty(empStages) ? null : empStages[0];
    }

    private DynamicObject getClosestEmpStages(Date date, Long employeeId) {
        // First takes the earliest stage entered on or after the date (ascending entrydate, one
        // row). Example: stages entered in years 3 and 7 and a date in year 5 return the year-7
        // stage.
        DynamicObject empStage = IEmpStageDomainService.getInstance().queryOne(empStageSql, new QFilter[]{new QFilter("employee.id", "=", employeeId)
                .and(new QFilter("entrydate", ">=", date))
        }, "entrydate");
        if (empStage == null){
            LOGGER.info("EmpStageApplicationServiceImpl.getClosestEmpStages,getLargerData,targetDate:{},targetEmployee:{},not found,then find lesserData",date,employeeId);
            // Only when no later stage exists does it take the latest stage entered on or before
            // the date; this can still be null if the employee has no stages.
            return IEmpStageDomainService.getInstance().queryOne(empStageSql, new QFilter[]{new QFilter("employee.id", "=", employeeId)
                    .and(new QFilter("entrydate", "<=", date))
            }, "entrydate desc");
        }
        LOGGER.info("EmpStageApplicationServiceImpl.getClosestEmpStages,getLargeData,targetDate:{},targetEmployee:{},empStageId:{}",new Object[]{date,employeeId,empStage.getLong("id")});
        return empStage;
    }

    @Override
    public void addEmpStage(DynamicObject dynamicObject) {
        // Wraps the single record in an array so it follows the same batch path.
        saveEmpStage(new DynamicObject[]{dynamicObject});
    }

    @Override
    public void saveEmpStage(DynamicObject[] dynamicObjects) {
        // Null or empty input returns before any processor is built or queried.
        if (ObjectUtils.isEmpty(dynamicObjects)){
            return;
        }
        // Collects distinct employee ids, so the processor works once per employee even when
        // several records belong to the same person.
        Set<Long> employeeIdSet = Stream.of(dynamicObjects).map(it->it.getLong("employee.id")).collect(Collectors.toSet());
        EmpStageProcessor empStageProcessor=new EmpStageProcessor(Lists.newArrayList(employeeIdSet));
        // Called once, before the per-entity passes below, on the processor instance those passes
        // all share.
        empStageProcessor.processAttachEmpStage();

        Map<String, List<DynamicObject>> entityMap=new HashMap<>(16);
        // Groups the records by entity type name, keeping input order within each group, so each
        // entity type is processed as one batch.
        Arrays.stream(dynamicObjects).forEach(dynamicObject->{
            String entityName = dynamicObject.getDataEntityType().getName();
            if (!entityMap.containsKey(entityName)){
                entityMap.put(entityName,new ArrayList<>(10));
            }
            entityMap.get(entityName).add(dynamicObject);
        });
        Set<Long> empIdSet=new HashSet<>(10);
        Arrays.stream(dynamicObjects).forEach(obj->empIdSet.add(obj.getLong("employee.id")));
        long start = System.currentTimeMillis();
        // A fresh attachment processor is built for each entity group, but all of them wrap the
        // same stage processor; the logged cost covers only this loop.
        entityMap.forEach((entityName,objList)->{
            AttachmentTableEmpStageProcessor attachmentTableEmpStageProcessor = new AttachmentTableEmpStageProcessor(empStageProcessor);
            attachmentTableEmpStageProcessor.process(entityMap.get(entityName));
        });

        LOGGER.info("EmpStageApplicationServiceImpl saveEmpStage,cost:{}",System.currentTimeMillis()-start);
    }

    @Override
    public void syncAttachEmpStage(List<Long> employeeIds) {
        List<DynamicObject> list=new ArrayList<>(10);
        // Walks every configured attachment entity except hrpi_empentrel and loads all of its
        // records for the given employees.
        IEmpStageApplicationService.getInstance().getSupportEntityNames().forEach(entityName->{
            DynamicObject[] objs = getAttachDatas(entityName, employeeIds);
            // An entity's records are kept only when the first record has an empstage property;
            // entities without that field or without rows are skipped.
            if (!ObjectUtils.isEmpty(objs) && objs[0].containsProperty("empstage")){
                list.addAll(Arrays.asList(objs));
                LOGGER.warn("HRPIModelRenovateTask.updateEmpStage,entity:{},size：{}",entityName,objs.length);
            }
        });
        LOGGER.warn("HRPIModelRenovateTask.updateEmpStage,total size：{}",list.size());
        // The save goes through getInstance rather than this, so whatever implementation is
        // registered there handles it; an empty list ends in saveEmpStage's early return.
        IEmpStageApplicationService.getInstance().saveEmpStage(list.toArray(new DynamicObject[0]));
    }

    private DynamicObject[] getAttachDatas(String entityName,List<Long> empIds){
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        // Loads whole records filtered on employee in the id list, not a field subset.
        DynamicObject[] objs = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("employee","in", empIds)});
        return objs;
    }

    @Override
    public Set<String> getSupportEntityNames() {
        Set<String> entityNames = new HashSet<>(16);
        for (String entityName : getEmpStageConfigMaps().keySet()) {
            // hrpi_empentrel is dropped from the supported set even when the config lists it.
            if (Sets.newHashSet("hrpi_empentrel").contains(entityName)){
                continue;
            }
            entityNames.add(entityName);
        }
        return entityNames;
    }

    @Override
    public Map<String, String> getEmpStageConfigMaps() {
        // Each config entry is a map whose field value is expected in entity.field form.
        List<Map> empStageConfigList = DevParamConfigRepository.getEmpStageConfig();
        if (empStageConfigList == null) {
            return Collections.emptyMap();
        }

        Map<String, String> entityKeyMap = new HashMap<>(16);
        for (Map map : empStageConfigList) {
            LOGGER.debug("EmpStageApplicationServiceImpl.setEmpStage,value:{}", map.get("field"));
            String fieldTag = (String) map.get("field");
            // Splits on dots: "abc.stagefield" maps key abc to stagefield, and "a.b.c" maps a to
            // b. Entries without a dot are skipped, and a later entry for the same entity
            // overwrites an earlier one.
            String[] strs = fieldTag.split("\\.");
            if (ObjectUtils.isEmpty(strs) || strs.length < 2) {
                continue;
            }
            LOGGER.debug("EmpStageApplicationServiceImpl.setEmpStage,entity:{},field:{}", strs[0], strs[1]);
            entityKeyMap.put(strs[0], strs[1]);
        }
        return entityKeyMap;
    }

    @Override
    public void checkEmpStage(List<Long> empIdList) {
        // Hands the whole check to a processor built for the given employees.
        new EmpStageProcessor(empIdList).process();
    }

    @Override
    public void processEmpEntRelLatestRecord(List<DynamicObject> empEntRelList, DynamicObject empStageByDate) {
        // 排序
        empEntRelList.sort(new DateComparator("startdate"));
        List<DynamicObject> updateEmpEntRelList = new ArrayList<>(10);
        List<RedundantLogModifyInfo> updateEmpEntRelRecordList = new ArrayList<>(10);
        // The list is sorted ascending by startdate first because the flag pass treats the last
        // element as the latest record.
        doProcessEmpEntRelLatestRecord(updateEmpEntRelList, updateEmpEntRelRecordList, empEntRelList, empStageByDate);
        if (!updateEmpEntRelList.isEmpty()) {
            // Only records that actually changed are saved and logged; when nothing changed,
            // neither call happens.
            IEmpEntRelDomainService.getInstance().save(updateEmpEntRelList.toArray(new DynamicObject[0]));
        }
        if (!updateEmpEntRelRecordList.isEmpty()) {
            RedundantLogHandler.writeLog("hrpi_empentrel", "save", updateEmpEntRelRecordList);
        }
    }

    @Override
    public void processEmpEntRelLatestRecord(List<DynamicObject> empEntRelList, DynamicObject empStageByDate, List<DynamicObject> needUpdateEntRel) {
        empEntRelList.sort(new DateComparator("startdate"));
        List<DynamicObject> updateEmpEntRelList = new ArrayList<>(10);
        List<RedundantLogModifyInfo> updateEmpEntRelRecordList = new ArrayList<>(10);
        doProcessEmpEntRelLatestRecord(updateEmpEntRelList, updateEmpEntRelRecordList, empEntRelList, empStageByDate);
        // This variant saves nothing itself: changed records go into the caller's list, yet the
        // log entries are written here right away.
        needUpdateEntRel.addAll(updateEmpEntRelList);
        if (!updateEmpEntRelRecordList.isEmpty()) {
            RedundantLogHandler.writeLog("hrpi_empentrel", "save", updateEmpEntRelRecordList);
        }
    }

    private void doProcessEmpEntRelLatestRecord(List<DynamicObject> updateEmpEntRelList, List<RedundantLogModifyInfo> updateEmpEntRelRecordList, List<DynamicObject> empEntRelList, DynamicObject empStageByDate) {
        // Only the last record (latest startdate) is flagged as latest, and the flag is cleared on
        // every other record. Example: sorted flags true, false, false become false, false, true,
        // and the middle record is queued only if its stage differs.
        for (int i = 0; i < empEntRelList.size(); i++) {
            boolean isUpdateEmpentrel = false;
            if (i == empEntRelList.size() - 1 && !empEntRelList.get(i).getBoolean("empstagelatestrecord")) {
                isUpdateEmpentrel = true;
                empEntRelList.get(i).set("empstagelatestrecord", true);
                updateEmpEntRelRecordList.add(new RedundantLogModifyInfo("empstagelatestrecord", "0", "1", empEntRelList.get(i).getLong("id")));
            } else {
                if (i != empEntRelList.size() - 1 && empEntRelList.get(i).getBoolean("empstagelatestrecord")) {
                    isUpdateEmpentrel = true;
                    empEntRelList.get(i).set("empstagelatestrecord", false);
                    updateEmpEntRelRecordList.add(new RedundantLogModifyInfo("empstagelatestrecord", "1", "0", empEntRelList.get(i).getLong("id")));
                }
            }
            // With a target stage given, every record is relinked to it whether or not it is
            // latest; a null target leaves stage links untouched, and the old value is logged as
            // null when a record had no stage.
            if (empStageByDate != null && (empEntRelList.get(i).getDynamicObject("empstage") == null || empEntRelList.get(i).getLong("empstage.id") != empStageByDate.getLong("id"))) {
                isUpdateEmpentrel = true;
                updateEmpEntRelRecordList.add(new RedundantLogModifyInfo("empstage",
                        empEntRelList.get(i).getDynamicObject("empstage") == null ? null : String.valueOf(empEntRelList.get(i).getLong("empstage.id")),
                        String.valueOf(empStageByDate.getLong("id")), empEntRelList.get(i).getLong("id")
                ));
                // The stage is set after the log entry is built, so the entry captures the old
                // stage id first.
                empEntRelList.get(i).set("empstage", empStageByDate);
            }
            if (isUpdateEmpentrel) {
                // Each record is queued at most once, even when both its flag and its stage
                // changed.
                updateEmpEntRelList.add(empEntRelList.get(i));
            }
        }
    }

    /**
     * 根据试用期数据修改任职经历的状态
     *
     * @param empIdList 人员id
     */
    @Override
    public void updateEmpEntRelStatus(List<Long> empIdList) {
        // Loads whole employment relations for all listed employees, since matching ones are saved
        // back.
        DynamicObject[] empEntRels = IEmpEntRelDomainService.getInstance().loadDynamicObjectArray(new QFilter[]{new QFilter("employee.id", "in", empIdList)});
        if (ObjectUtils.isEmpty(empEntRels)) {
            return;
        }
        List<RedundantLogModifyInfo> updateRecordList = new ArrayList<>(10);
        List<RedundantLogModifyInfo> newRecordList = new ArrayList<>(10);
        // One helper is reused for every per-relation trial-period query.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_trialperiod");
        List<DynamicObject> needUpdateEntRelList = new ArrayList<>(10);
        Arrays.stream(empEntRels).forEach(empEntRel -> {
            // Only relations whose laborrelstatus id is 1010 are examined; all others are left as
            // they are.
            if (1010L != empEntRel.getLong("laborrelstatus.id")) {
                return;
            }
            // 查询工作经历内试用期数据
            DynamicObject[] trialperiods = helper.load("id,trialstatus,startdate,enddate,employee,realendate,trialstartdate", new QFilter[]{
                    new QFilter("trialstartdate", ">=", empEntRel.getDate("startdate"))
                            .and(new QFilter("trialstartdate", "<=", empEntRel.getDate("enddate"))
                                    .and(new QFilter("employee.id", "=", empEntRel.getLong("employee.id"))))}, "startdate asc");
            // The trial periods checked are the same employee's periods whose trialstartdate lies
            // within the relation's start and end dates inclusive, sorted by startdate so the last
            // one is the latest.
            if (ObjectUtils.isEmpty(trialperiods)) {
                return;
            }
            // 最新试用期尚无实际结束日期时，修改状态为在职
            if ((trialperiods.length == 1 && trialperiods[0].getDate("realendate") == null && "10".equals(trialperiods[0].getString("trialstatus"))) ||
                    (trialperiods.length > 1 && (trialperiods[trialperiods.length - 1].getDate("realendate") == null) && "20".equals(trialperiods[trialperiods.length - 1].getString("trialstatus")))) {
                // Matches either a single trial period with no real end date and trialstatus 10,
                // or several periods whose latest has no real end date and status 20. The relation
                // then gets status 1005, which the code marks as in-service, and joins one batch
                // save.
                empEntRel.set("laborrelstatus", 1005L);
                needUpdateEntRelList.add(empEntRel);
                updateRecordList.add(new RedundantLogModifyInfo("laborrelstatus", "1010", "1005", empEntRel.getLong("id")));
            } else if (trialperiods.length > 1 && trialperiods[trialperiods.length - 1].getDate("realendate") != null && "30".equals(trialperiods[trialperiods.length - 1].getString("trialstatus"))) {
                // 最新试用期已有实际结束日期时，新增一条在职的任职经历
                DynamicObject newEmpEntRel = addEmpEntRel(empEntRel.getDate("startdate"), HRDateTimeUtils.addHour(trialperiods[trialperiods.length - 1].getDate("realendate"), -24L), empEntRel.getDate("entrydate"), empEntRel);
                // The new relation runs from the original start date to 24 hours before the latest
                // trial's real end date; addEmpEntRel has already saved it, and the original
                // relation stays unchanged. Example: a real end at day 10 gives an end at day 9.
                newRecordList.add(new RedundantLogModifyInfo(null, null, null, newEmpEntRel.getLong("id")));
            }
        });
        // Status updates are saved once after the loop, whereas new relations were each saved
        // inside addEmpEntRel.
        if (!needUpdateEntRelList.isEmpty()) {
            IEmpEntRelDomainService.getInstance().save(needUpdateEntRelList.toArray(new DynamicObject[0]));
        }
        if (!newRecordList.isEmpty()) {
            // New relations are logged under saveandnew with no field values, only the id; status
            // changes are logged under save.
            RedundantLogHandler.writeLog("hrpi_empentrel", "saveandnew", newRecordList);
        }
        if (!updateRecordList.isEmpty()) {
            RedundantLogHandler.writeLog("hrpi_empentrel", "save", updateRecordList);
        }
    }

    /**
     * 根据条件新增一条员工工作经历
     *
     * @param startDate      任职开始日期
     * @param endDate        任职结束日期
     * @param entryDate      入职日期
     * @param sourceEmpEntRel 源任职经历
     * @return 新的任职经历
     */
    private DynamicObject addEmpEntRel(Date startDate, Date endDate, Date entryDate, DynamicObject sourceEmpEntRel) {
        // Starts from an empty relation object supplied by the domain service.
        DynamicObject newEmpEntRel = IEmpEntRelDomainService.getInstance().generateEmptyDynamicObject();
        Set<String> ignoreKeys = new HashSet<>(10);
        ignoreKeys.add("id");
        ignoreKeys.add("laborrelstatus");
        ignoreKeys.add("createtime");
        ignoreKeys.add("laborrelstatus_id");
        // Copies every property except id, createtime and status (both the reference and
        // laborrelstatus_id), so the copy gets a new identity and the status set below.
        DynamicObjectUtils.copy(sourceEmpEntRel, newEmpEntRel, ignoreKeys);
        newEmpEntRel.set("startdate", startDate);
        newEmpEntRel.set("enddate", endDate);
        newEmpEntRel.set("entrydate", entryDate);
        // 在职
        newEmpEntRel.set("laborrelstatus", 1005L);
        // The status reference and its id column are both set to 1005, so either one reads the
        // same status.
        newEmpEntRel.set("laborrelstatus_id", 1005L);
        OperateOption operateOption = OperateOption.create();
        // Sets the ishasright, skipCheckDataPermission and ignorewarn options to true before the
        // save operation is invoked locally on the one new record.
        operateOption.setVariableValue("ishasright","true");
        operateOption.setVariableValue("skipCheckDataPermission","true");
        operateOption.setVariableValue("ignorewarn",String.valueOf(true));
        OperationServiceImpl operationService = new OperationServiceImpl();
        operationService.localInvokeOperation("save", new DynamicObject[]{newEmpEntRel}, operateOption);
        // Returns the same object that was passed to save; the caller reads its id for logging.
        return newEmpEntRel;
    }
}
