/*
 * Creates and saves assignment change rows from assignment entities, works out each employee's
 * primary assignment, checks primary assignments for overlapping validity periods, and builds flat
 * card maps per assignment or per position relation. Save and validate both go through
 * localInvokeOperationSaveAssignmentMag, which fills in missing ids, reuses or creates one change
 * row per assignment, and runs the platform "save" operation on those rows.
 * calculatePrimaryAssignment merges the unsaved entities of the current call with stored rows, and
 * setPrimaryAssignment and savePrimaryAssignment write its result onto assignments or employees.
 * Card queries start from getCardFieldsByAssignment, which creates one map per assignment. Later
 * helpers then add fields to those same map objects, and setOrgRelationInfo runs last because it
 * reads the empposorgrel_id key set earlier.
 */
package kd.hrmp.hrpi.business.application.service.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.application.service.IAssignmentApplicationService;
import kd.hrmp.hrpi.business.application.service.IAssignmentAttApplicationService;
import kd.hrmp.hrpi.business.application.service.IEmpPosOrgRelApplicationService;
import kd.hrmp.hrpi.business.application.service.IEmpSupRelApplicationService;
import kd.hrmp.hrpi.business.application.service.IEmployeeApplicationService;
import kd.hrmp.hrpi.business.application.service.IEmployeeAttApplicationService;
import kd.hrmp.hrpi.business.domain.assigment.service.IAssignmentDomainService;
import kd.hrmp.hrpi.business.domain.assigment.service.IAssignmentMagDomainService;
import kd.hrmp.hrpi.business.domain.assigment.service.IEmpPosOrgRelDomainService;
import kd.hrmp.hrpi.business.domain.assigment.service.ITerminationInfoDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IEmployeeDomainService;
import kd.hrmp.hrpi.business.infrastructure.utils.DateUtil;
import kd.hrmp.hrpi.business.infrastructure.utils.EmployeeBatchOperationContextUtil;
import kd.hrmp.hrpi.common.enums.AssignmentStatusEnum;
import kd.hrmp.hrpi.business.infrastructure.utils.DynamicTransformUtil;

/**
 * 任职经历应用层-impl
 */
public class AssignmentApplicationServiceImpl implements IAssignmentApplicationService {

    /**
     * Shared logger for diagnostics from primary-assignment calculation, default-assignment
     * filling and the superior and charge-person lookups; nothing here depends on what it logs.
     */
    private final static Log LOGGER = LogFactory.getLog(AssignmentApplicationServiceImpl.class);

    @Override
    public Map<String, Object> localInvokeOperationSave(DynamicObject[] dataEntities, OperateOption orgOperateOption) {
        // A new option object receives the caller's values, so the permission variables below are
        // set on this copy rather than on the caller's instance.
        OperateOption operateOption = OperateOption.create();
        operateOption.mergeValue(orgOperateOption);
        // 设置变量跳过权限校验
        operateOption.setVariableValue("ishasright", Boolean.TRUE.toString());
        operateOption.setVariableValue("skipCheckDataPermission", Boolean.TRUE.toString());
        // The save path and the validate path differ only in the variables set on the option; both
        // run the same change-row generation, including id generation on the passed entities.
        return localInvokeOperationSaveAssignmentMag(dataEntities, operateOption);
    }

    @Override
    public Map<String, Object> localInvokeOperationValidate(DynamicObject[] dataEntities) {
        // Unlike the save entry point, no caller option is merged in, so only the variables set
        // below reach the operation.
        OperateOption operateOption = OperateOption.create();
        // 设置变量跳过权限校验
        operateOption.setVariableValue("ishasright", Boolean.TRUE.toString());
        operateOption.setVariableValue("skipCheckDataPermission", Boolean.TRUE.toString());
        //仅校验
        operateOption.setVariableValue("onlyvalidate", Boolean.TRUE.toString());
        // Even when only validating, genPkId still writes generated ids into entities whose id is
        // 0, so callers see mutated input.
        return localInvokeOperationSaveAssignmentMag(dataEntities, operateOption);
    }

    /**
     * Returns a map with "result" (the platform operation result), "assignment_mg_rel" (assignment
     * id to the change rows built for it) and "assignmentmg_data" (the flat list that was passed
     * to save).
     */
    private Map<String, Object> localInvokeOperationSaveAssignmentMag(DynamicObject[] dataEntities, OperateOption operateOption) {
        Map<String, Object> retMap = new HashMap<>();
        // Ids are read before genPkId runs, so a new assignment adds 0 here and then finds no
        // current change row under its freshly generated id, which sends it to the create branch.
        Set<Long> assignmentIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("id")).collect(Collectors.toSet());

        // Only change rows flagged as current are loaded, so an assignment is compared with at
        // most its latest change row.
        DynamicObject[] dbAssignmentMagDys = IAssignmentMagDomainService.getInstance().loadDynamicObjectArray(new QFilter[]{new QFilter("assignment", "in", assignmentIds), new QFilter("iscurrentdata", "=", Boolean.TRUE)});
        // If two current rows point to the same assignment, the merge function keeps the one read
        // later.
        Map<Long, DynamicObject> dbAssignmentMagMap = Arrays.stream(dbAssignmentMagDys).collect(Collectors.toMap(dy -> dy.getLong("assignment.id"), dy -> dy, (v1, v2) -> v2));

        // 缓存任职经历/任职经历变动信息-键是任职经历id
        Map<Long, List<DynamicObject>> assAndAssMgMap = new HashMap<>(dataEntities.length);
        // Flat list of all generated or updated change rows, in assignment order, which becomes
        // the array handed to the save operation.
        List<DynamicObject> assignmentMagDys = Lists.newArrayListWithExpectedSize(dataEntities.length);
        // Fields listed here are not copied from the assignment onto a new change row, so those
        // values on the change row come from the empty template.
        Set<String> ignoreSet = Sets.newHashSet("enable", "createtime", "creator");
        for (DynamicObject dataEntity : dataEntities) {
            // Per-assignment list; each branch below adds exactly one row, so every list ends up
            // with a single element.
            List<DynamicObject> tmpAssMgDys = Lists.newArrayListWithExpectedSize(dataEntities.length);
            // 任职主键生成
            genPkId(dataEntity);
            // Read after genPkId so a new assignment is keyed by its generated id in the map and
            // in the lookup below.
            long assId = dataEntity.getLong("id");
            DynamicObject dbAssignmentMagDy = dbAssignmentMagMap.get(assId);
            // 当前修改的任职经历日期
            Date assStartDate = dataEntity.getDate("startdate");
            // Comparison is by calendar day; if the current change row starts on the same day as
            // the assignment it is overwritten in place, while any other start day, or no current
            // row, creates a new change row.
            if (dbAssignmentMagDy != null && DateUtil.isSameDay(dbAssignmentMagDy.getDate("startdate"), assStartDate)) {
                // 任职经历变动已存在，且开始日期与当前任职经历相同，则更新
                generateUpdateAssMagDyByAss(tmpAssMgDys, dataEntity, dbAssignmentMagDy);
            } else {
                // 否则新增任职经历变动
                generateNewAssMagDyByAss(tmpAssMgDys, dataEntity, ignoreSet);
            }
            // The same list objects are placed in both the relation map and the flat list, so
            // later edits to a row show in both.
            assAndAssMgMap.put(assId, tmpAssMgDys);
            assignmentMagDys.addAll(tmpAssMgDys);
        }
        // A new operation service instance is used for the single save call below.
        OperationServiceImpl operationService = new OperationServiceImpl();
        // 设置变动记录id
        String chgRecordIdParam = (String) operateOption.getVariables().get("chgRecordId");
        // When the caller passes a JSON map of assignment id to change record id, each generated
        // change row id is added to that map with its assignment's value, and the extended map
        // replaces the variable before saving.
        if (HRStringUtils.isNotEmpty(chgRecordIdParam)) {
            Map<Long, Long> map = JSON.parseObject(chgRecordIdParam,
                    Map.class);
            assAndAssMgMap.forEach((assId, assMgDys) -> {
                Long chgRecordId = map.get(assId);
                assMgDys.forEach(assMgDy -> map.put(assMgDy.getLong("id"), chgRecordId));
            });
            operateOption.setVariableValue("chgRecordId", JSON.toJSONString(map));
        }
        // The result is returned unchanged; success or failure of the save is not checked here.
        OperationResult operationResult = operationService.localInvokeOperation("save", assignmentMagDys.toArray(new DynamicObject[0]), operateOption);
        retMap.put("result", operationResult);
        retMap.put("assignment_mg_rel", assAndAssMgMap);
        retMap.put("assignmentmg_data", assignmentMagDys);
        return retMap;
    }

    /**
     * 根据已有的任职经历变动对象生成更新的assignmentMagDy
     *
     * @param assignmentMagDys
     * @param dataEntity
     * @param dbAssignmentMagDy
     */
    private void generateUpdateAssMagDyByAss(List<DynamicObject> assignmentMagDys, DynamicObject dataEntity, DynamicObject dbAssignmentMagDy) {
        // The copy also transfers the assignment's own id onto the change row, so the stored row
        // id is captured first and restored afterwards.
        long pkId = dbAssignmentMagDy.getLong("id");
        // Same ignore fields as the set built in the caller, so the stored row keeps its enable
        // flag, creation time and creator.
        HRDynamicObjectUtils.copy(dataEntity, dbAssignmentMagDy, Sets.newHashSet("enable", "createtime", "creator"));
        // 设置任职经历变动主键不做更改
        dbAssignmentMagDy.set("id", pkId);
        // The stored row object itself is updated and saved, so no new change row id is generated
        // on this path.
        assignmentMagDys.add(dbAssignmentMagDy);
    }

    /**
     * 根据已有的任职经历对象生成新的assignmentMagDy
     *
     * @param assignmentMagDys
     * @param dataEntity
     * @param ignoreSet
     */
    private void generateNewAssMagDyByAss(List<DynamicObject> assignmentMagDys, DynamicObject dataEntity, Set<String> ignoreSet) {
        // Starts from an empty change-row template supplied by the domain service.
        DynamicObject assignmentMagDy = IAssignmentMagDomainService.getInstance().generateEmptyDynamicObject();
        // 任职经历变动以任职经历的整条数据作为参数
        HRDynamicObjectUtils.copy(dataEntity, assignmentMagDy, ignoreSet);
        // 设置任职经历
        assignmentMagDy.set("assignment", dataEntity);
        // 设置任职经历变动主键
        assignmentMagDy.set("id", ORM.create().genLongId("hrpi_assignmentmag"));
        // 设置结束日期为系统最大日期
        assignmentMagDy.set("enddate", HRDateTimeUtils.getSysMaxDate());
        assignmentMagDys.add(assignmentMagDy);
    }


    @Override
    public void setPrimaryAssignment(DynamicObject[] dataEntities) {
        // Employee ids come from the entities themselves; the primary calculation then also reads
        // every stored assignment of those employees.
        Set<Long> employeeIds = Arrays.stream(dataEntities).map(dy -> dy.getLong("employee.id"))
                .collect(Collectors.toSet());
        // Only the employee-to-primary map is needed here; the second tuple item with the stored
        // rows is ignored.
        Map<String, DynamicObject> primaryAssignmentMap = calculatePrimaryAssignment(employeeIds, dataEntities, true, true).item1;
        // A null map means no employee ids were found; an empty one means no employee has a
        // primary candidate, and in both cases nothing is changed.
        if (primaryAssignmentMap == null || primaryAssignmentMap.isEmpty()) {
            return;
        }
        for (DynamicObject dataEntity : dataEntities) {
            // The returned change flag is not used; every entity is updated in memory only and is
            // not saved here.
            setPrimaryAssignmentId(dataEntity, primaryAssignmentMap);
        }
    }

    /**
     * 校验任职主数据中的员工是否存在有效期重叠的主任职
     *
     * @param assignmentMags 准备删除的任职主数据
     * @return 存在有效期相互交叉的主数据员工ID
     */
    @Override
    public Set<Long> hasOverlapEmployeeIds(Set<DynamicObject> assignmentMags) {
        // 入参逻辑分组依照员工维度
        Map<Long, List<DynamicObject>> employeeAssignmentMagGroup = assignmentMags.stream()
                .filter(dataEntity -> dataEntity.getBoolean("isprimary"))
                .collect(Collectors.groupingBy(dataEntity -> dataEntity.getLong("employee.id")));
        // Only employees with at least one primary row in the input are checked; part-time rows in
        // the input are dropped by the filter above.
        Set<Long> employeeIds = employeeAssignmentMagGroup.keySet();

        // 查询db中对应员工的任职数据
        QFilter employeeFilter = new QFilter("employee", "in", employeeIds);
        // 设定查询主任职
        QFilter isPrimaryFilter = new QFilter("isprimary", "=", Boolean.TRUE);
        // 设定查询员工只查在职的任职
        QFilter assignmentStatusFilter = new QFilter("assignmentstatus", "=", "1");
        // Stored rows are limited to primary ones with status "1", and only id, employee, start
        // and end dates are loaded, which is all the overlap check reads.
        DynamicObject[] dbAssignmentMags = IAssignmentMagDomainService.getInstance()
                .queryOriginalArray("assignment.id,employee.id,startdate,enddate", new QFilter[]{employeeFilter, isPrimaryFilter, assignmentStatusFilter});
        // 按照员工分组处理
        Map<Long, List<DynamicObject>> dbEmployeeAssignmentMagGroup = Arrays.stream(dbAssignmentMags)
                .collect(Collectors.groupingBy(dataEntity -> dataEntity.getLong("employee.id")));

        // 检查有效期
        Set<Long> errorEmployeeIds = Sets.newHashSetWithExpectedSize(employeeIds.size());
        // For each employee, the input rows and the stored rows are merged into one list before
        // the pairwise check.
        employeeAssignmentMagGroup.forEach((employeeId, assignmentMagList) -> {
            List<DynamicObject> mergeAssignmentMag = new ArrayList<>();
            // 获取入参数据
            if (!CollectionUtils.isEmpty(assignmentMagList)) {
                mergeAssignmentMag.addAll(assignmentMagList);
            }
            // 获取db数据
            List<DynamicObject> dbAssignmentMagList = dbEmployeeAssignmentMagGroup.get(employeeId);
            if (!CollectionUtils.isEmpty(dbAssignmentMagList)) {
                mergeAssignmentMag.addAll(dbAssignmentMagList);
            }

            // 校验并记录结果
            if (hasOverlapBruteForce(mergeAssignmentMag)) {
                errorEmployeeIds.add(employeeId);
            }
        });
        // Employees whose primary periods do not overlap, or who have only one assignment, are
        // absent from the result.
        return errorEmployeeIds;
    }

    @Override
    public Map<Long, Date> queryStartDateById(Set<Long> idSet) {
        // Returns assignment id to start date; ids not found in the store simply have no entry.
        QFilter idFilter = new QFilter("id", "in", idSet);
        String selectProperties = "id,startdate";
        DynamicObject[] assignmentDys = IAssignmentDomainService.getInstance().queryOriginalArray(
                selectProperties, new QFilter[]{idFilter});
        // No merge function is given, so the map relies on id being unique among the returned
        // rows.
        return Arrays.stream(assignmentDys)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getDate("startdate")));
    }

    @Override
    public DynamicObject[] queryAssignmentInfos(Collection<Long> assigmentIds, String properties) {
        QFilter qFilter = new QFilter("id", "in", assigmentIds);
        // The caller chooses the loaded properties; only the id filter is fixed.
        DynamicObject[] assignments = IAssignmentDomainService.getInstance().query(properties, new QFilter[]{qFilter});
        return assignments;
    }

    @Override
    public Map<Long, Map<String, Object>> queryCardFields(Collection<Long> assignmentIds) {
        // Starts with assignment and employee fields; with no known assignment the empty map is
        // returned before any relation lookup.
        Map<Long, Map<String, Object>> resultMap = getCardFieldsByAssignment(assignmentIds);
        if (CollectionUtils.isEmpty(resultMap)) {
            return resultMap;
        }
        // One primary position relation per assignment, loaded with the reference fields that are
        // copied into the card below.
        Map<Long, DynamicObject> primaryEmpPosOrgRelsMap = IEmpPosOrgRelApplicationService.getInstance().queryPrimaryEmpPosOrgRelsMap(assignmentIds, "assignment,adminorg,position,job,isprimary,posstatus,postype,workplace,company,orgrelseq");
        // Relations without a workplace add 0 to this list, which is passed to the lookup
        // unchanged.
        List<Long> workPlaceIds = primaryEmpPosOrgRelsMap.values().stream().map(dy -> dy.getLong("workplace.id")).collect(Collectors.toList());
        Map<Long, DynamicObject> workPlacesMap = new HashMap<>(resultMap.size());
        if (!CollectionUtils.isEmpty(workPlaceIds)) {
            DynamicObject[] workPlaces = BusinessDataServiceHelper.load("hbss_workplace", "id,name,number,country", new QFilter[]{new QFilter("id", "in", workPlaceIds)});
            // No merge function here; the "in" filter returns each workplace row once even when
            // ids repeat in the list.
            workPlacesMap = Stream.of(workPlaces).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
        }

        List<Long> primaryEmpPosIdList = new ArrayList<>();
        for (Map.Entry<Long, Map<String, Object>> entry : resultMap.entrySet()) {
            Long assignmentId = entry.getKey();
            Map<String, Object> map = entry.getValue();
            DynamicObject primaryEmpPosOrgRel = primaryEmpPosOrgRelsMap.get(assignmentId);
            // An assignment without a primary relation keeps only its assignment-level fields and,
            // since it never gets empposorgrel_id, also gets no chargeinfo.
            if (primaryEmpPosOrgRel == null) {
                continue;
            }
            // These relation ids drive the charge-person lookup in setOrgRelationInfo.
            primaryEmpPosIdList.add(primaryEmpPosOrgRel.getLong("id"));
            map.put("empposorgrel_id", primaryEmpPosOrgRel.get("id"));
            map.put("orgrelseq", primaryEmpPosOrgRel.get("orgrelseq"));
            DynamicTransformUtil.setBaseData("adminorg", primaryEmpPosOrgRel.getDynamicObject("adminorg"), map);
            DynamicTransformUtil.setBaseData("position", primaryEmpPosOrgRel.getDynamicObject("position"), map);
            DynamicTransformUtil.setBaseData("job", primaryEmpPosOrgRel.getDynamicObject("job"), map);
            DynamicTransformUtil.setBaseData("posstatus", primaryEmpPosOrgRel.getDynamicObject("posstatus"), map);
            DynamicTransformUtil.setBaseData("postype", primaryEmpPosOrgRel.getDynamicObject("postype"), map);
            // The relation's workplace is written under the "location" key prefix rather than
            // "workplace".
            DynamicTransformUtil.setBaseData("location", primaryEmpPosOrgRel.getDynamicObject("workplace"), map);
            DynamicTransformUtil.setBaseData("company", primaryEmpPosOrgRel.getDynamicObject("company"), map);
            map.put("isprimary", primaryEmpPosOrgRel.getBoolean("isprimary"));

            long workPlaceId = primaryEmpPosOrgRel.getLong("workplace.id");
            DynamicObject workPlaceDy = workPlacesMap.get(workPlaceId);
            if (workPlaceDy != null) {
                // Country details come from the separately loaded workplace row, since the
                // relation query loads the workplace reference but not its country.
                map.put("location_country", workPlaceDy.getLocaleString("country.name").getLocaleValue());
                map.put("location_country_id", workPlaceDy.get("country.id"));
                map.put("location_country_number", workPlaceDy.get("country.number"));
            }

        }
        // Must run after the loop, because it finds each card's relation through the
        // empposorgrel_id value set above.
        setOrgRelationInfo(primaryEmpPosIdList, resultMap);
        return resultMap;
    }


    @Override
    public Map<Long, Map<String, Object>> queryCardFieldsByEmpPosOrgRel(Collection<Long> empPosOrgRelIds) {
        // 查询人事调配记录
        Map<Long, Map<String, Object>> resultMap = new HashMap<>(16);
        // Results are keyed by relation id, so one assignment with several relations yields
        // several cards.
        DynamicObject[] empPosOrgRels = IEmpPosOrgRelDomainService.getInstance().query("employee,assignment,adminorg,position,job,isprimary,posstatus,postype,workplace,company,orgrelseq", new QFilter[]{new QFilter("id", "in", empPosOrgRelIds)});
        if (empPosOrgRels == null || empPosOrgRels.length == 0) {
            return resultMap;
        }
        List<Long> workPlaceIds = Stream.of(empPosOrgRels).map(dy -> dy.getLong("workplace.id")).collect(Collectors.toList());
        Map<Long, DynamicObject> workPlacesMap = new HashMap<>(empPosOrgRels.length);
        if (!CollectionUtils.isEmpty(workPlaceIds)) {
            DynamicObject[] workPlaces = BusinessDataServiceHelper.load("hbss_workplace", "id,name,number,country", new QFilter[]{new QFilter("id", "in", workPlaceIds)});
            // Unlike queryCardFields, a merge function keeps the later row if a workplace id
            // appears twice.
            workPlacesMap = Stream.of(workPlaces).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (oldValue, newValue) -> newValue));
        }
        // 查询任职经历
        List<Long> assignmentIds = Stream.of(empPosOrgRels).map(dy -> dy.getLong("assignment.id")).collect(Collectors.toList());
        // Assignment-level cards are built once and then copied into every relation card of that
        // assignment.
        Map<Long, Map<String, Object>> assignmentInfosMap = getCardFieldsByAssignment(assignmentIds);
        List<Long> empPosIdList = new ArrayList<>(empPosOrgRels.length);
        for (DynamicObject empPosOrgRel : empPosOrgRels) {

            Map<String, Object> map = new HashMap<>(16);
            Long empPosOrgRelId = empPosOrgRel.getLong("id");
            // The map is registered before it is filled, so later puts go into the stored card.
            resultMap.put(empPosOrgRelId, map);
            // 填充任职经历信息
            Long assignmentId = empPosOrgRel.getLong("assignment.id");
            Map<String, Object> assignmentInfoMap = assignmentInfosMap.get(assignmentId);
            if (assignmentInfoMap != null) {
                // Assignment fields are copied first; relation fields written afterwards replace
                // any value under the same key.
                map.putAll(assignmentInfoMap);
            }
            empPosIdList.add(empPosOrgRel.getLong("id"));
            map.put("empposorgrel_id", empPosOrgRel.get("id"));
            map.put("orgrelseq", empPosOrgRel.get("orgrelseq"));
            DynamicTransformUtil.setBaseData("adminorg", empPosOrgRel.getDynamicObject("adminorg"), map);
            DynamicTransformUtil.setBaseData("position", empPosOrgRel.getDynamicObject("position"), map);
            DynamicTransformUtil.setBaseData("job", empPosOrgRel.getDynamicObject("job"), map);
            DynamicTransformUtil.setBaseData("posstatus", empPosOrgRel.getDynamicObject("posstatus"), map);
            DynamicTransformUtil.setBaseData("postype", empPosOrgRel.getDynamicObject("postype"), map);
            DynamicTransformUtil.setBaseData("location", empPosOrgRel.getDynamicObject("workplace"), map);
            DynamicTransformUtil.setBaseData("company", empPosOrgRel.getDynamicObject("company"), map);
            map.put("isprimary", empPosOrgRel.getBoolean("isprimary"));
            long workPlaceId = empPosOrgRel.getLong("workplace.id");
            DynamicObject workPlaceDy = workPlacesMap.get(workPlaceId);
            if (workPlaceDy != null) {
                map.put("location_country", workPlaceDy.getLocaleString("country.name").getLocaleValue());
                map.put("location_country_id", workPlaceDy.get("country.id"));
                map.put("location_country_number", workPlaceDy.get("country.number"));
            }
        }
        // Every relation card has empposorgrel_id, so each one receives a chargeinfo entry,
        // possibly null.
        setOrgRelationInfo(empPosIdList, resultMap);
        return resultMap;
    }

    private Map<Long, Map<String, Object>> getCardFieldsByAssignment(Collection<Long> assignmentIds) {
        Map<Long, Map<String, Object>> resultMap = new HashMap<>(16);

        // Loads only the assignment fields this card needs, including reference objects for org,
        // adminorg, person group and country.
        DynamicObject[] assignmentInfos = this.queryAssignmentInfos(assignmentIds,
                "id,employee,org,isprimary,country,adminorg,persongroup");
        if (HRArrayUtils.isEmpty(assignmentInfos)) {
            return resultMap;
        }

        // Assignment id to employee id; later helpers use this map for all employee-level lookups.
        Map<Long, Long> assIdEmpIdMap = Stream.of(assignmentInfos)
                .collect(Collectors.toMap(assignmentInfo -> assignmentInfo.getLong("id"),
                        assignmentInfo -> assignmentInfo.getLong("employee.id"), (oldValue, newValue) -> newValue));
        // Several assignments of one employee repeat the employee id in this collection.
        Collection<Long> employeeIds = assIdEmpIdMap.values();
        Map<Long, DynamicObject> employeeInfoMap = IEmployeeApplicationService.getInstance().
                queryEmployeeInfos(employeeIds, "id,name,empnumber,headsculpture,gender,nationality,globalperson");

        for (DynamicObject assignmentInfo : assignmentInfos) {
            Long assignmentId = assignmentInfo.getLong("id");
            Long employeeId = assignmentInfo.getLong("employee.id");
            Map<String, Object> map = new HashMap<>(16);
            // One map per assignment found; assignments missing from the store never get a card.
            resultMap.put(assignmentId, map);

            map.put("id", assignmentId);
            map.put("employee_id", employeeId);

            DynamicTransformUtil.setBaseData("org", assignmentInfo.getDynamicObject("org"), map);
            // The assignment's own admin org is stored as "affiliateadminorg" so it does not clash
            // with the relation's "adminorg".
            DynamicTransformUtil.setBaseData("affiliateadminorg", assignmentInfo.getDynamicObject("adminorg"), map);
            DynamicTransformUtil.setBaseData("persongroup", assignmentInfo.getDynamicObject("persongroup"), map);
            map.put("assignment_isprimary", assignmentInfo.getBoolean("isprimary"));

            DynamicTransformUtil.setBaseData("country", assignmentInfo.getDynamicObject("country"), map);

            // 填入人员基本信息
            DynamicObject employeeInfo = employeeInfoMap.get(employeeId);
            if (employeeInfo != null) {
                map.put("name", employeeInfo.getString("name"));
                map.put("empnumber", employeeInfo.getString("empnumber"));

                String headPicture = employeeInfo.getString("headsculpture");
                // An empty head image is replaced by a fixed default image path so the card always
                // has a picture value.
                map.put("headsculpture", HRStringUtils.isEmpty(headPicture) ? "images/pc/emotion/default_person_82_82.png" : headPicture);
                DynamicTransformUtil.setBaseData("gender", employeeInfo.getDynamicObject("gender"), map);
                DynamicTransformUtil.setBaseData("nationality", employeeInfo.getDynamicObject("nationality"), map);
                // 全球id
                map.put("globalperson_id", employeeInfo.getLong("globalperson.id"));
            }
        }

        // 任职属性(司龄、工龄等)卡片字段填充
        setAssignmentAttInfo(assignmentInfos, resultMap);
        // 员工属性(劳动关系、联系方式、证件)卡片字段填充
        setEmployeeAttInfo(assIdEmpIdMap, resultMap);
        // 设置卡片直接上级
        setSuperiorInfo(assIdEmpIdMap, resultMap);
        return resultMap;
    }

    private void setAssignmentAttInfo(DynamicObject[] assignmentInfos, Map<Long, Map<String, Object>> resultMap) {
        Collection<Long> assignmentIds = resultMap.keySet();
        // Service-length values keyed by assignment id; assignments without a record keep no such
        // keys.
        Map<Long, DynamicObject> perSerLensMap = IAssignmentAttApplicationService.getInstance().queryPerSerLensMap(assignmentIds,
                "assignment,comserviceyear,workyear,socialworkage");
        for (DynamicObject assignmentInfo : assignmentInfos) {
            Long assignmentId = assignmentInfo.getLong("id");
            // Never null, because every assignment in the array got a card in
            // getCardFieldsByAssignment.
            Map<String, Object> map = resultMap.get(assignmentId);
            DynamicObject perSerLenInfo = perSerLensMap.get(assignmentId);
            if (perSerLenInfo != null) {
                map.put("comserviceyear", perSerLenInfo.getBigDecimal("comserviceyear"));
                map.put("workyear", perSerLenInfo.getBigDecimal("workyear"));
                map.put("socialworkage", perSerLenInfo.getBigDecimal("socialworkage"));
            }
        }
    }

    private void setEmployeeAttInfo(Map<Long, Long> assIdEmpIdMap, Map<Long, Map<String, Object>> resultMap) {
        Collection<Long> employeeIds = assIdEmpIdMap.values();
        // All three lookups are keyed by employee id, so every assignment of the same employee
        // receives identical employee-level values.
        Map<Long, DynamicObject> empEntRelsMap = IEmployeeAttApplicationService.getInstance().queryEmpEntRelsMap(employeeIds,
                "employee,laborrelstatus,laborreltype,enterprise,startdate,enddate,entrydate");
        Map<Long, DynamicObject> perContactsMap = IEmployeeAttApplicationService.getInstance().queryPerContactsMap(employeeIds,
                "employee,phone,peremail,busemail");
        Map<Long, DynamicObject> primaryPerCresMap = IEmployeeAttApplicationService.getInstance().queryPrimaryPerCresMap(employeeIds,
                "employee,credentialstype,number");
        for (Map.Entry<Long, Long> entry : assIdEmpIdMap.entrySet()) {
            Long assignmentId = entry.getKey();
            Long employeeId = entry.getValue();
            Map<String, Object> map = resultMap.get(assignmentId);

            DynamicObject empEntRelDy = empEntRelsMap.get(employeeId);
            if (empEntRelDy != null) {
                DynamicTransformUtil.setBaseData("laborrelstatus", empEntRelDy.getDynamicObject("laborrelstatus"), map);
                DynamicTransformUtil.setBaseData("laborreltype", empEntRelDy.getDynamicObject("laborreltype"), map);
                DynamicTransformUtil.setBaseData("enterprise", empEntRelDy.getDynamicObject("enterprise"), map);
                // These start, end and entry dates come from the employee's enterprise relation
                // record, not from the assignment.
                map.put("startdate", empEntRelDy.getDate("startdate"));
                map.put("enddate", empEntRelDy.getDate("enddate"));
                map.put("entrydate", empEntRelDy.getDate("entrydate"));
            }

            DynamicObject perContact = perContactsMap.get(employeeId);
            if (perContact != null) {
                map.put("phone", perContact.getString("phone"));
                map.put("peremail", perContact.getString("peremail"));
                map.put("busemail", perContact.getString("busemail"));
            }

            DynamicObject primaryPerCre = primaryPerCresMap.get(employeeId);
            if (primaryPerCre != null) {
                DynamicTransformUtil.setBaseData("credentialstype", primaryPerCre.getDynamicObject("credentialstype"), map);
                map.put("identitynumber", primaryPerCre.getString("number"));
            }
        }
    }

    private void setSuperiorInfo(Map<Long, Long> assIdEmpIdMap, Map<Long, Map<String, Object>> resultMap) {
        // Direct superiors are read as of the current moment, keyed by the employee id.
        Map<Long, List<Map<String, Object>>> superiorInfosMap = IEmpSupRelApplicationService.getInstance().queryDirectSuperior(new ArrayList<>(assIdEmpIdMap.values()), new Date());
        if (superiorInfosMap == null || superiorInfosMap.isEmpty()) {
            return;
        }
        // Logs the full superior map at info level on every call that finds superiors.
        LOGGER.info("superiorInfosMap.size():{}, superiorInfosMap:{}", superiorInfosMap.size(), superiorInfosMap);
        for (Map.Entry<Long, Long> entry : assIdEmpIdMap.entrySet()) {
            Long assignmentId = entry.getKey();
            Long employeeId = entry.getValue();
            List<Map<String, Object>> value = superiorInfosMap.get(employeeId);
            if (value == null || value.isEmpty()) {
                continue;
            }
            List<Map<String, Object>> tmpList = new ArrayList<>(value.size());
            Set<Long> superiorEmployeeSet = new HashSet<>(value.size());

            // 按上级员工去重
            value.forEach(sup -> {
                Long superiorEmployeeId = (Long) sup.get("employee.id");
                if (superiorEmployeeSet.add(superiorEmployeeId)) {
                    Map<String, Object> simpleMap = new HashMap<>(16);
                    simpleMap.put("id", superiorEmployeeId);
                    simpleMap.put("name", sup.get("employee.name"));
                    simpleMap.put("number", sup.get("employee.number"));
                    simpleMap.put("headsculpture", sup.get("employee.headsculpture"));
                    // The superior's admin org name comes from "superioradminorg.name" but is
                    // stored under the key "adminorg.name".
                    simpleMap.put("adminorg.name", sup.get("superioradminorg.name"));
                    tmpList.add(simpleMap);
                }
            });
            Map<String, Object> tmpMapInfo = resultMap.get(assignmentId);
            // Only cards whose employee has at least one superior get a "superiorinfo" key.
            tmpMapInfo.put("superiorinfo", tmpList);
        }
    }

    /**
     * 根据员工人事调配id批量查找对应的负责人员
     *
     * @param empPosIdList
     */
    private Map<Long, List<Map<String, Object>>> getChargeInfo(List<Long> empPosIdList) {
        Map<Long, List<Map<String, Object>>> empPosChargeInfoMap = new HashMap<>(16);
        // An empty id list returns an empty map without calling the service.
        if (empPosIdList.isEmpty()) {
            return empPosChargeInfoMap;
        }
        // 查询负责人员信息
        LOGGER.info("getChargeInfo empPosIdList:{}", empPosIdList);
        // Charge persons are resolved as of the current moment, keyed by position relation id.
        Map<Long, List<Map<String, Object>>> queryResult = IEmpSupRelApplicationService.getInstance().queryChargePersonByEmpPosId(new ArrayList<>(empPosIdList), new Date());
        // The empty case is only logged; the service result is returned as it is.
        if (CollectionUtils.isEmpty(queryResult)) {
            LOGGER.info("getOrgRelationInfo IEmpSupRelApplicationService#queryChargePersonByOrgId Empty");
        }
        return queryResult;
    }

    /**
     * 装载组织关系相关的信息，比如获取负责人员等
     *
     * @param primaryEmpPosIdList
     * @param resultMap
     */
    private void setOrgRelationInfo(List<Long> primaryEmpPosIdList, Map<Long, Map<String, Object>> resultMap) {
        // Relation ids are turned into charge lists once, then each card picks its list by its own
        // empposorgrel_id.
        Map<Long, List<Map<String, Object>>> empPosIdChargeInfoMap = getChargeInfo(primaryEmpPosIdList);
        for (Map<String, Object> entryValue : resultMap.values()) {
            Object empPosId = entryValue.get("empposorgrel_id");
            // Cards without a relation id are left without a chargeinfo key.
            if (empPosId == null) {
                continue;
            }
            List<Map<String, Object>> chargeResultList = empPosIdChargeInfoMap.get((Long) empPosId);
            // A relation id with no charge list still gets the key, with a null value.
            entryValue.put("chargeinfo", chargeResultList);
        }
    }

    /**
     * 两两比较不同任职的有效期是否重叠
     *
     * @param mergeAssignmentMags
     * @return 存在重叠时返回true
     */
    private boolean hasOverlapBruteForce(List<DynamicObject> mergeAssignmentMags) {
        // Compares every pair once, i from the start and j after it, so n rows need n·(n−1)/2
        // checks; it returns true at the first overlapping pair.
        for (int i = 0; i < mergeAssignmentMags.size(); i++) {
            for (int j = i + 1; j < mergeAssignmentMags.size(); j++) {
                DynamicObject cur = mergeAssignmentMags.get(i);
                DynamicObject other = mergeAssignmentMags.get(j);
                // 跳过同一任职
                if (cur.getLong("assignment.id") == other.getLong("assignment.id")) {
                    continue;
                }
                if (isOverlap(cur, other)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Closed-interval test on day-truncated dates, so two periods touching on one day overlap: a
     * period ending on day 10 and one starting on day 10 give 10 ≤ 10 on both sides and return
     * true.
     */
    private boolean isOverlap(DynamicObject a, DynamicObject b) {
        return HRDateTimeUtils.truncateDate(a.getDate("startdate")).getTime()
                <= HRDateTimeUtils.truncateDate(b.getDate("enddate")).getTime()
                && HRDateTimeUtils.truncateDate(b.getDate("startdate")).getTime()
                <= HRDateTimeUtils.truncateDate(a.getDate("enddate")).getTime();
    }

    private void genPkId(DynamicObject dataEntity) {
        // 主键生成
        long pKValue = dataEntity.getLong("id");
        // An id of 0 means the entity has not been given a key yet; existing ids are never
        // replaced.
        if (pKValue == 0) {
            // The id comes from the entity's own type, so this helper serves both assignments and
            // other entity types passed to it.
            dataEntity.set("id", ORM.create().genLongId(dataEntity.getDataEntityType()));
        }
    }

    @Override
    public Map<Long, Date> getTerminationDate(Set<Long> assignmentIds) {
        // Only the assignment reference and the depart date are loaded from termination records.
        DynamicObject[] terminationInfoDys = ITerminationInfoDomainService.getInstance().queryOriginalArray("assignment.id,departdate", new QFilter[]{new QFilter("assignment", "in", assignmentIds)});
        // If an assignment has several termination records, the one read later supplies the date.
        return Arrays.stream(terminationInfoDys).collect(Collectors.toMap(dy -> dy.getLong("assignment.id"), dy -> dy.getDate("departdate"), (v1, v2) -> v2));
    }

    @Override
    public Set<Long> savePrimaryAssignment(DynamicObject[] dataEntities) {
        Set<Long> employeeIds = Arrays.stream(dataEntities).map(dy -> dy.getLong("employee.id"))
                .collect(Collectors.toSet());
        // Uses the same calculation options as setPrimaryAssignment: a requireNew read of stored
        // rows and skipping invalid assignments.
        Tuple<Map<String, DynamicObject>, DynamicObject[]> calculateResult = calculatePrimaryAssignment(employeeIds, dataEntities, true, true);
        Map<String, DynamicObject> primaryAssignmentMap = calculateResult.item1;

        Set<Long> saveDataIds = new HashSet<>(16);
        if (primaryAssignmentMap == null || primaryAssignmentMap.isEmpty()) {
            // The returned set is never filled in this method, so callers get an empty set whether
            // or not employees were updated.
            return saveDataIds;
        }
        // Writes the computed primary assignment onto the employee records; the passed assignment
        // entities are not saved here.
        updateEmployeePrimaryAssignment(employeeIds, primaryAssignmentMap);
        return saveDataIds;
    }

    @Override
    public DynamicObject[] queryAssignmentByEmp(Set<Long> employeeSet) {
        QFilter qFilter = new QFilter("employee", "in", employeeSet);
        // Loads only the fields needed to tell primary from part-time assignments and to see the
        // current primary link.
        String selectProperties = "id,isprimary,employee.id,primaryassignment.id";
        DynamicObject[] assignmentDys = IAssignmentDomainService.getInstance().query(selectProperties, new QFilter[]{qFilter});
        return assignmentDys;
    }

    /**
     * 将任职标记为已删除
     *
     * @param dataEntities
     */
    @Override
    public void deleteAssignment(DynamicObject[] dataEntities) {
        // 获取所有的任职id
        List<Object> ids = Arrays.stream(dataEntities)
                .map(row -> row.getPkValue())
                .collect(Collectors.toList());
        // Rows are reloaded by primary key with only id and the deleted flag, so the passed
        // entities are not modified.
        QFilter qFilter = new QFilter("id", "in", ids);
        String selectProperties = "id,isdeleted";

        DynamicObject[] newDynamicObjects = IAssignmentDomainService.getInstance().query(selectProperties, new QFilter[]{qFilter});
        // 设置状态为已删除
        if (HRArrayUtils.isNotEmpty(newDynamicObjects)) {
            for (DynamicObject dynamicObject : newDynamicObjects) {
                // Soft delete: rows stay in the store with the flag set, and they are saved in one
                // call.
                dynamicObject.set("isdeleted", Boolean.TRUE);
            }
            IAssignmentDomainService.getInstance().save(newDynamicObjects);
        }
    }


    /**
     * 为只有员工没有任职的实体补全默认任职
     *
     * @param dataEntities
     */
    @Override
    public void setDefaultAssignment(DynamicObject[] dataEntities) {
        // 给没有employee 但有assignment的实体填充员工
        for (DynamicObject dataEntity : dataEntities) {
            // The assignment's employee is copied down first, so the employee filter below also
            // covers entities that only referenced an assignment.
            if (dataEntity.getDynamicObject("assignment.employee") != null
                    && dataEntity.getDynamicObject("employee") == null) {
                dataEntity.set("employee", dataEntity.getDynamicObject("assignment.employee"));
            }
        }
        // 有员工无任职的情况
        Set<Long> employeeIds = Arrays.stream(dataEntities)
                .filter(dy -> !dy.getDataEntityState().getFromDatabase() && dy.getDynamicObject("assignment") == null
                        && dy.getLong("assignment_id") == 0 && dy.getLong("assignment.id") == 0)
                .map(dy -> dy.getLong("employee_id"))
                .collect(Collectors.toSet());
        // Nothing to fill when every entity is already stored or already has an assignment.
        if (employeeIds.isEmpty()) {
            LOGGER.info("employeeIds isEmpty");
            return;
        }
        // 查询员工在库中的任职
        DynamicObject[] dbAssignmentDys = IAssignmentDomainService.getInstance().loadDynamicObjectArray(new QFilter[]{new QFilter("employee", "in", employeeIds)});
        // 批量操作中新建的任职实体
        DynamicObjectCollection relatedDataEntities = EmployeeBatchOperationContextUtil.getRelatedDataEntities("hrpi_assignment");
        // Merge list of candidate assignments: new ones from the current batch context plus stored
        // ones.
        List<DynamicObject> mergeAssignmentDys = Lists.newArrayListWithExpectedSize(dataEntities.length);
        if (relatedDataEntities != null) {
            // Only unsaved batch entities are added, since stored ones come from the query below;
            // this keeps a saved assignment from being counted twice.
            relatedDataEntities.stream().filter(dy -> !dy.getDataEntityState().getFromDatabase()).forEach(mergeAssignmentDys::add);
        }
        mergeAssignmentDys.addAll(Arrays.asList(dbAssignmentDys));
        // 合并后的任职按员工ID分组
        Map<Long, List<DynamicObject>> assignmentMap = mergeAssignmentDys.stream().collect(Collectors.groupingBy(dy -> dy.getLong("employee_id")));
        LOGGER.info("assignmentMap keys |{}", assignmentMap.keySet());
        for (DynamicObject dataEntity : dataEntities) {
            // Same condition as the filter above, so only new entities with no assignment
            // reference or id are filled.
            if (dataEntity.getDataEntityState().getFromDatabase() || dataEntity.getDynamicObject("assignment") != null
                    || dataEntity.getLong("assignment_id") != 0 || dataEntity.getLong("assignment.id") != 0) {
                continue;
            }
            // 员工有且仅有一个任职时才补全
            long employeeId = dataEntity.getLong("employee_id");
            List<DynamicObject> assignmentDys = assignmentMap.get(employeeId);
            // Filled only when there is exactly one candidate; an employee with one stored and one
            // new batch assignment has two and is only logged.
            if (assignmentDys != null && assignmentDys.size() == 1) {
                dataEntity.set("assignment", assignmentDys.get(0));
            } else {
                LOGGER.info("employeeId:{} assignmentDys is null or size is not 1", employeeId);
            }
        }
    }


    /**
     * 计算各员工的主任职
     *
     * @param employeeIds        人员id表
     * @param currentDys         计算主任职时当前未保存的任职数据，防止计算主任职时遗漏本次操作
     * @param isRequestNew       是否通过queryByRequireNew查询db中的任职
     * @param isFilterInvalid    是否筛除失效的任职
     * @return result    item1:员工id对应的主任职    item2:该人员id下所有的任职信息
     */
    private Tuple<Map<String, DynamicObject>, DynamicObject[]> calculatePrimaryAssignment(Set<Long> employeeIds, DynamicObject[] currentDys,
                                                                         boolean isRequestNew, boolean isFilterInvalid) {
        // Keyed by the employee id as a string; values are either current-call entities or stored
        // rows.
        Map<String, DynamicObject> primaryAssignmentMap = new HashMap<>(16);
        // Both tuple items are null here, which is why callers check for a null map.
        if (employeeIds == null || employeeIds.size() == 0) {
            return Tuple.create(null, null);
        }
        Set<String> assignmentIds = Sets.newHashSetWithExpectedSize(employeeIds.size());
        // 首先处理正在提交的任职
        if (currentDys != null && currentDys.length > 0) {
            // Current-call entities are handled before stored rows, so they set the starting
            // candidate per employee.
            for (DynamicObject currentDy : currentDys) {
                String curId = currentDy.getString("id");
                assignmentIds.add(curId);
                // 不用计算主任职的情况：兼职、无效的任职
                boolean isNoNeedCalculate = (!currentDy.getBoolean("isprimary") ||
                        (isFilterInvalid && AssignmentStatusEnum.INVALID.getValue().equals(currentDy.getString("assignmentstatus"))));
                // Part-time assignments, and invalid ones when filtering is enabled, never become
                // candidates.
                if (isNoNeedCalculate) {
                    continue;
                }
                String employeeId = currentDy.getString("employee.id");
                DynamicObject assignmentDy = primaryAssignmentMap.get(employeeId);
                // 主键生成
                genPkId(currentDy);
                if (assignmentDy == null) {
                    primaryAssignmentMap.put(employeeId, currentDy);
                } else {
                    Date startDate = assignmentDy.getDate("startdate");
                    Date currentStartDate = currentDy.getDate("startdate");
                    boolean isFromDb = assignmentDy.getDataEntityState().getFromDatabase();
                    boolean isCurrentFromDb = currentDy.getDataEntityState().getFromDatabase();
                    LOGGER.info("calculatePrimaryAssignment id:{},curId:{},startDate:{},currentStartDate:{},isFromDb:{},isCurrentFromDb:{}",
                            assignmentDy.getString("id"), curId, startDate, currentStartDate, isFromDb, isCurrentFromDb);
                    // 已记录的是新数据而当前来自db时，保留已记录的
                    if (!isFromDb && isCurrentFromDb) {
                        continue;
                    }
                    // 已记录的来自db而当前是新数据时，用当前的覆盖
                    if (!isCurrentFromDb && isFromDb) {
                        primaryAssignmentMap.put(employeeId, currentDy);
                        continue;
                    }
                    // 其余情况取开始日期较晚的
                    if (currentStartDate != null && startDate != null
                            && currentStartDate.after(startDate)) {
                        primaryAssignmentMap.put(employeeId, currentDy);
                    }
                }

            }
        }
        // 此时primaryAssignmentMap处理了current里的数据
        LOGGER.info("calculatePrimaryAssignment current primaryAssignmentMap:{}", primaryAssignmentMap);
        // 接下来处理db中的主任职
        QFilter employeeFilter = new QFilter("employee", "in", employeeIds);
        DynamicObject[] dbAssignments;
        Set<String> tempAssignmentSet = null;
        // With isRequestNew, rows come from queryByRequireNew, and a second plain query collects
        // the ids that query can see.
        if (isRequestNew) {
            dbAssignments = IAssignmentDomainService.getInstance().queryByRequireNew("id,employee.id,startdate,isprimary,assignmentstatus,primaryassignment.id",
                    new QFilter[]{employeeFilter});
            // 拿到所有保存到db的任职id
            tempAssignmentSet = Arrays.stream(IAssignmentDomainService.getInstance().query("id",
                    new QFilter[]{employeeFilter})).map(item -> item.getString("id")).collect(Collectors.toSet());
        } else {
            dbAssignments = IAssignmentDomainService.getInstance().query("id,employee.id,startdate,isprimary,assignmentstatus,primaryassignment.id",
                    new QFilter[]{employeeFilter});
        }
        // 无任职则不管
        if (dbAssignments == null || dbAssignments.length < 1) {
            return Tuple.create(primaryAssignmentMap, dbAssignments);
        }
        // If the plain query sees no rows, the current-call result is returned as it is.
        if (isRequestNew && (tempAssignmentSet == null || tempAssignmentSet.isEmpty())) {
            return Tuple.create(primaryAssignmentMap, dbAssignments);
        }
        // db中非主任职的任职id
        Set<String> dbNonPrimaryAssignmentSet = Arrays.stream(dbAssignments)
                .filter(dy -> !dy.getBoolean("isprimary"))
                .map(dy -> dy.getString("id")).collect(Collectors.toSet());
        // Stored rows can only replace or add primary candidates; part-time stored rows are
        // skipped below.
        for (DynamicObject dbAssignment : dbAssignments) {
            String dbAssignmentId = dbAssignment.getString("id");
            boolean isDbPrimary = dbAssignment.getBoolean("isprimary");
            if (!isDbPrimary) {
                continue;
            }
            // A primary row returned by queryByRequireNew but not by the plain query is ignored.
            if (isRequestNew && !tempAssignmentSet.contains(dbAssignmentId)) {
                continue;
            }
            String employeeId = dbAssignment.getString("employee.id");
            DynamicObject assignmentDy = primaryAssignmentMap.get(employeeId);
            if (assignmentDy == null) {
                // An employee with no candidate from the current call takes the first stored
                // primary row.
                primaryAssignmentMap.put(employeeId, dbAssignment);
                continue;
            }
            String assignmentId = assignmentDy.getString("id");
            // db中的任职有效且已记录的任职在db中为非主任职时，不做替换
            if (AssignmentStatusEnum.EFFECT.getValue().equals(dbAssignment.getString("assignmentstatus"))
                    && dbNonPrimaryAssignmentSet.contains(assignmentId)) {
                continue;
            }
            Date startDate = assignmentDy.getDate("startdate");
            Date currentStartDate = dbAssignment.getDate("startdate");
            boolean isFromDb = assignmentDy.getDataEntityState().getFromDatabase();
            //仅计算db中的
            if (!isFromDb || currentStartDate == null || startDate == null) {
                continue;
            }
            // 开始日期较晚的，或日期相同且有效的，成为主任职
            if (currentStartDate.after(startDate)) {
                // Example: a recorded stored candidate starting on day 5 is replaced by a stored
                // row starting on day 8; a row also starting on day 5 replaces it only if its
                // status is the effective one.
                primaryAssignmentMap.put(employeeId, dbAssignment);
            } else if (currentStartDate.equals(startDate)
                    && AssignmentStatusEnum.EFFECT.getValue().equals(dbAssignment.getString("assignmentstatus"))) {
                primaryAssignmentMap.put(employeeId, dbAssignment);
            }
        }
        LOGGER.info("calculatePrimaryAssignment end primaryAssignmentMap:{}", primaryAssignmentMap);
        return Tuple.create(primaryAssignmentMap, dbAssignments);
    }

    /**
     * 设置主任职
     *
     * @param dy
     * @param primaryAssignmentMap
     * @return 主任职是否有改变
     */
    private boolean setPrimaryAssignmentId(DynamicObject dy, Map<String, DynamicObject> primaryAssignmentMap) {
        // A primary assignment points to itself; a part-time one points to its employee's computed
        // primary candidate.
        boolean isPrimary = dy.getBoolean("isprimary");
        // 判断主任职是否有改变
        long oldPrimaryAssignmentId = dy.getLong("primaryassignment_id");
        if (isPrimary) {
            dy.set("primaryassignment_id", dy.getLong("id"));
        } else {
            // 兼职时
            String employeeId = dy.getString("employee.id");
            DynamicObject primaryAssignmentDy = primaryAssignmentMap.get(employeeId);
            // With no candidate for the employee, the existing primaryassignment_id is left as it
            // was.
            if (primaryAssignmentDy != null) {
                dy.set("primaryassignment_id", primaryAssignmentDy.getLong("id"));
            }
        }
        // Reports whether the link changed: an old value of 0 on a primary assignment with id 7
        // becomes 7 and returns true.
        return oldPrimaryAssignmentId != dy.getLong("primaryassignment_id");
    }

    @Override
    public Long queryEmployeeIdByAssignmentId(Object assignmentId) {
        // A null id returns null without querying; an unknown id also returns null.
        if (assignmentId == null) {
            return null;
        }
        DynamicObject[] assignmentDys = IAssignmentDomainService.getInstance().query("id,employee.id", new QFilter[]{new QFilter("id", "=", assignmentId)});
        if (HRArrayUtils.isEmpty(assignmentDys)) {
            return null;
        }
        // Only the first matching row is read, and the id filter is an equality match.
        return assignmentDys[0].getLong("employee.id");
    }

    /**
     * 更新人员的字段``主任职``
     *
     * @param employeeIds 待更新的人员id
     * @param primaryAssignmentMap 待更新的主任职信息
     */
    private void updateEmployeePrimaryAssignment(Set<Long> employeeIds, Map<String, DynamicObject> primaryAssignmentMap) {
        // Employees are loaded with only their current assignment link and id, the only fields
        // compared and written here.
        DynamicObject[] employeeDys = IEmployeeDomainService.getInstance().query("assignment.id,id",
                new QFilter[]{new QFilter("id", "in", employeeIds)});
        List<DynamicObject> updateEmployeeList = Lists.newArrayListWithExpectedSize(employeeDys.length);
        for (DynamicObject employeeDy : employeeDys) {
            String employeeId = employeeDy.getString("id");
            DynamicObject primaryAssignmentDy = primaryAssignmentMap.get(employeeId);
            if (primaryAssignmentDy != null) {
                long primaryAssignmentId = primaryAssignmentDy.getLong("id");
                // Employees whose stored assignment already equals the computed primary are not
                // saved again.
                if (primaryAssignmentId != employeeDy.getLong("assignment.id")) {
                    employeeDy.set("assignment", primaryAssignmentId);
                    updateEmployeeList.add(employeeDy);
                }
            }
        }
        if (!updateEmployeeList.isEmpty()) {
            // All changed employees are saved in one call, and only when at least one changed.
            IEmployeeDomainService.getInstance().save(updateEmployeeList.toArray(new DynamicObject[0]));
        }
    }
}
