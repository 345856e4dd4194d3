/*
 * Turns initialization records for hired employees into one batch change request for data
 * migration, and turns the batch save response back into per-employee messages or an
 * OperationResult. buildEmployeeInitDataMigrationParam loads the shared lookups once per batch:
 * business units per admin org, a default posting state, change action and business type, and a
 * map from credential key to global person. It then calls buildEntityNumberAndEntityObjList for
 * each record. That method builds one collection per target entity in a fixed order, because later
 * builders take the employee, experience and assignment objects made earlier and sometimes write
 * back into them. Every sort goes through newestComparator, which sorts ascending, so the newest
 * item is always the last element.
 */
package kd.hrmp.hrpi.business.domain.init.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hrmp.hrpi.business.domain.base.service.abs.AbstractHRBaseDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IPerCreDomainService;
import kd.hrmp.hrpi.business.domain.init.HRBuHelper;
import kd.hrmp.hrpi.business.domain.init.IEmployeeInitDomainService;
import kd.hrmp.hrpi.business.infrastructure.client.adminorg.IAdminOrgService;
import kd.hrmp.hrpi.common.constants.init.EmployeeInitConstants;
import kd.hrmp.hrpi.common.generic.response.ErrorInfo;
import kd.hrmp.hrpi.common.generic.response.ErrorResponseData;
import kd.hrmp.hrpi.common.generic.response.ResponseResult;
import kd.hrmp.hrpi.common.generic.response.SuccessResponseData;

import org.apache.commons.collections.MapUtils;

/**
 * Only builds and reads in-memory DynamicObjects and response objects; no save call appears in
 * this class.
 */
@EntityNumber("hrpi_employeehired_init")
public class EmployeeInitDomainServiceImpl extends AbstractHRBaseDomainService implements IEmployeeInitDomainService {

    private static final Log LOGGER = LogFactory.getLog(EmployeeInitDomainServiceImpl.class);

    /**
     * The returned map holds caller, operate, mustAllSuccess false, originEntityNumber and a
     * "data" list. That list has one map per record, in the same order as dataEntities, and each
     * map's "changeReqData" links entity numbers to the collections built for that record.
     */
    @Override
    public Map<String, Object> buildEmployeeInitDataMigrationParam(DynamicObject[] dataEntities, String operate,
                                                                          String joinPostState) {
        Map<String, Object> paramMap = new HashMap(16);
        paramMap.put("caller", "dataMigration");
        paramMap.put("mustAllSuccess", false);
        // The list is put into paramMap while still empty; the loop at the end fills this same
        // list object.
        List<Map<String, Object>> dataList = new ArrayList(dataEntities.length);
        paramMap.put("data", dataList);
        paramMap.put("operate", operate);
        // Reads the type of the first record only, so the array must not be empty, and every
        // record is reported under that one entity number.
        paramMap.put("originEntityNumber", dataEntities[0].getDynamicObjectType().getName());

        // Rows from all records are gathered so their admin org ids can go into one batched
        // business-unit query instead of one query per row.
        List<DynamicObject> empEntryentityList = Lists.newArrayListWithExpectedSize(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection empEntryEntities = dataEntity.getDynamicObjectCollection("emp_entryentity");
            empEntryEntities.stream().filter(empEntryentity -> {
                DynamicObject posType = empEntryentity.getDynamicObject("postype");
                return posType != null && EmployeeInitConstants.POS_CATEGORY_1010
                        .equals(posType.getLong("postcategory.id"))
                        && empEntryentity.getBoolean("emp_isprimary");
            }).collect(Collectors.toList());
            // Every row of emp_entryentity is added, so the admin org id set below covers all rows
            // of all records.
            empEntryentityList.addAll(empEntryEntities);
        }
        // 该 过滤条件集合 用于查询bu信息
        Set<Long> adminOrgIdSet = empEntryentityList.stream()
                .map(empEntryentity -> empEntryentity.getLong("adminorg.id")).collect(
                        Collectors.toSet());
        // Keyed by admin org id; a duplicate id across rows is collapsed by the set. Both
        // assignment builders read "org" from this map, and a missing key just yields null there.
        Map<Long, DynamicObject> adminOrgBuMap = new HRBuHelper().queryBatchBu(adminOrgIdSet);
        // Holds three shared reference objects under the keys posstatus, chgaction and
        // businesstype. They are loaded once per batch and read by the experience, departure and
        // assignment builders.
        Map<String, DynamicObject> dbDataMap = new HashMap<>();
        // The default posting state is looked up by orinumber and always queried. When
        // joinPostState is given, it replaces the default and is passed to loadOne as the key of
        // the posting state.
        DynamicObject postStateDyc = queryOneByOriNumber("hbss_poststate", "1020_S");
        if (StringUtils.isNotEmpty(joinPostState)) {
            postStateDyc = new HRBaseServiceHelper("hbss_poststate").loadOne(joinPostState);
        }
        dbDataMap.put("posstatus", postStateDyc);
        // Looked up by number, while the posting state and business type are looked up by
        // orinumber.
        dbDataMap.put("chgaction", queryOneByNumber("hpfs_chgaction", "101230_S"));
        dbDataMap.put("businesstype", queryOneByOriNumber("hbss_bussinessfield", "103010_S"));
        // Built once for the whole batch, so records that share a credential key resolve to the
        // same global person object.
        Map<String, DynamicObject> percreGlobalPersonMap = buildPercreGlobalPersonMap(dataEntities);
        for (DynamicObject dataEntity : dataEntities) {
            Map<String, Object> dataMap = new HashMap<>();
            Map<String, Object> entityNumberAndEntityObjListMap = buildEntityNumberAndEntityObjList(dataEntity,
                    adminOrgBuMap, dbDataMap, percreGlobalPersonMap);
            dataMap.put("changeReqData", entityNumberAndEntityObjListMap);
            dataList.add(dataMap);
        }

        return paramMap;
    }

    /**
     * The key is credentialnumber followed directly by the credential type id; for example, number
     * "A123" with type id 5 gives "A1235". Existing credentials are fetched in one query and
     * grouped by the same key. For each record, the result holds one of three things: the stored
     * global person when every matching credential points to the same one, nothing when they
     * disagree, or a new unsaved global person when no credential matches.
     */
    private Map<String, DynamicObject> buildPercreGlobalPersonMap(DynamicObject[] dataEntities) {
        Set<String> credentialNumbers = Arrays.stream(dataEntities).map(entity -> entity.getString("credentialnumber"))
                .collect(Collectors.toSet());
        // The query filters on number only; the credential type is matched through the grouping
        // key built below.
        DynamicObject[] existPerCreDys = IPerCreDomainService.getInstance()
                .query("credentialstype,number,employee.globalperson", new QFilter("number", "in",
                        credentialNumbers).toArray());
        // 证件号+证件类型->证件信息
        Map<String, List<DynamicObject>> existPerCreGolbalPersonMap = Arrays.stream(existPerCreDys)
                .collect(Collectors.groupingBy(perCre -> perCre.getString("number") + perCre
                        .getLong("credentialstype.id")));
        // 证件号+证件类型->全球人员
        Map<String, DynamicObject> result = Maps.newHashMapWithExpectedSize(dataEntities.length);
        // 证件号+证件类型->新建的全球人员
        Map<String, DynamicObject> newGlobalPersonDyMap = Maps.newHashMapWithExpectedSize(dataEntities.length);

        for (DynamicObject dataEntity : dataEntities) {
            String key =
                    dataEntity.getString("credentialnumber") + dataEntity.getLong("credentialstype.id");
            // 证件号+证件类型->全球人员
            List<DynamicObject> existPerCreGlobalPersonDys = existPerCreGolbalPersonMap.get(key);

            // 如果该证件号与证件类型在系统中已存在
            if (existPerCreGlobalPersonDys != null) {
                // Counts distinct global person ids among the matching credentials. For example,
                // two credentials that both link to person 7 give a count of 1, and that person is
                // used. Links to persons 7 and 8 give a count of 2, so the key stays out of the
                // result, the employee gets a null globalperson, and no new person is created.
                long existPerCreGlobalPersonDyCount = existPerCreGlobalPersonDys.stream()
                        .map(existPerCreGlobalPersonDy -> existPerCreGlobalPersonDy
                                .getLong("employee.globalperson.id"))
                        .distinct().count();
                // 所有关联都是同一个全球人员(如果不是完全同一个，就不操作)
                if (existPerCreGlobalPersonDyCount == 1) {
                    // Taken from the first matching credential. buildGlobalPersonList tells this
                    // loaded object apart from a new one through
                    // getDataEntityState().getFromDatabase().
                    result.put(key, existPerCreGlobalPersonDys.get(0).getDynamicObject("employee.globalperson"));
                }
            } else {// 如果不存在该证件号与证件类型的信息
                // When a second record in the batch has the same unknown key, no new person is
                // built; the result already holds the one made for the first record, numbered with
                // that record's empnumber.
                if (!newGlobalPersonDyMap.containsKey(key)) {
                    DynamicObject newGlobalPersonDy = buildDy("hrpi_globalperson");
                    newGlobalPersonDy.set("initdatasource", "1");
                    newGlobalPersonDy.set("number", dataEntity.getString("empnumber"));
                    // The id is set now so the employees that point at this unsaved person in the
                    // same request already carry its id.
                    newGlobalPersonDy.set("id", ID.genLongId());
                    result.put(key, newGlobalPersonDy);
                    newGlobalPersonDyMap.put(key, newGlobalPersonDy);
                }
            }
        }
        return result;
    }

    @Override
    public Map<Long, String> parseValidateBatchResult(ResponseResult saveBatchResult) {
        // A null or empty error list short-circuits hasError, so the loop below never runs on it.
        boolean hasResponseData =
                CollectionUtils.isNotEmpty(saveBatchResult.getErrorResponseDataList());

        boolean hasError = hasResponseData && saveBatchResult.getErrorResponseDataList().stream()
                .anyMatch(errorResponseData -> MapUtils.isNotEmpty(errorResponseData.getErrorMap())
                        || StringUtils.isNotEmpty(errorResponseData.getAllFailMsg()));

        Map<Long, String> idAndErrorMsgMap = new HashMap<>();

        // hasError only gates the loop; each entry is checked again inside the loop, so entries
        // with neither an error map nor a message are skipped.
        if (hasError) {
            saveBatchResult.getErrorResponseDataList().forEach(errorResponseData -> {
                if (MapUtils.isNotEmpty(errorResponseData.getErrorMap())) {
                    idAndErrorMsgMap.put(errorResponseData.getEmployeeId(), getValidateErrorMsg(errorResponseData));
                } else if (StringUtils.isNotEmpty(errorResponseData.getAllFailMsg())) {
                    idAndErrorMsgMap.put(errorResponseData.getEmployeeId(), errorResponseData.getAllFailMsg());
                }
            });
        }
        return idAndErrorMsgMap;
    }

    /**
     * Any error response marks the whole operation as failed. A single new ValidateResult then
     * gets one FatalError entry per error. The success ids are the employee ids in the success
     * list minus every id that also reported an error.
     */
    @Override
    public void parseSaveBatchResult(ResponseResult saveBatchResult, OperationResult operationResult) {

        ValidateResultCollection validateResultCollection = operationResult.getValidateResult();

        boolean hasResponseData =
                CollectionUtils.isNotEmpty(saveBatchResult.getErrorResponseDataList());

        boolean hasError = hasResponseData && saveBatchResult.getErrorResponseDataList().stream()
                .anyMatch(errorResponseData -> (errorResponseData.getErrorMap() != null
                && errorResponseData.getErrorMap().size() > 0) || StringUtils.isNotEmpty(errorResponseData.getAllFailMsg()));

        Set<Long> errorPkIds = new HashSet<>();

        if (hasError) {
            // Set to false even when other employees in the same batch succeeded; those still go
            // into successPkIds below.
            operationResult.setSuccess(false);
            // 这边按照@ErrorLevel=FatalError策略处理
            ValidateResult validateResult = new ValidateResult();
            // validateResultCollection add validateResult
            List<ValidateResult> validateErrorList = validateResultCollection.getValidateErrors();
            // The ValidateResult is registered before it is filled; its entries are appended below
            // to the list returned by getAllErrorInfo.
            validateErrorList.add(validateResult);

            List<OperateErrorInfo> allErrorInfoList = validateResult.getAllErrorInfo();

            saveBatchResult.getErrorResponseDataList().forEach(errorResponseData -> {
                // A response with both an error map and an all-fail message adds two entries for
                // one employee. The first holds the composed text, which already begins with the
                // all-fail message, and the second holds the all-fail message alone. The id set
                // keeps that employee only once.
                if (errorResponseData.getErrorMap() != null && errorResponseData.getErrorMap().size() > 0) {
                    OperateErrorInfo operateErrorInfo = getOperateErrorInfo(errorResponseData,
                            getValidateErrorMsg(errorResponseData));
                    allErrorInfoList.add(operateErrorInfo);
                    errorPkIds.add(errorResponseData.getEmployeeId());
                }
                if (StringUtils.isNotEmpty(errorResponseData.getAllFailMsg())) {
                    OperateErrorInfo operateErrorInfo = getOperateErrorInfo(errorResponseData,
                            errorResponseData.getAllFailMsg());
                    allErrorInfoList.add(operateErrorInfo);
                    errorPkIds.add(errorResponseData.getEmployeeId());
                }
            });
        } else {
            // With no error entries the operation counts as successful, even when the success list
            // is empty.
            operationResult.setSuccess(true);
        }

        // 设置成功的ids
        if (CollectionUtils.isNotEmpty(saveBatchResult.getSuccessResponseDataList())) {
            List<Object> successPkIds = saveBatchResult.getSuccessResponseDataList().stream()
                    .map(SuccessResponseData::getEmployeeId)
                    // 去除不合法id
                    .filter(employeeId -> !errorPkIds.contains(employeeId)).collect(Collectors.toList());
            operationResult.setSuccessPkIds(successPkIds);
        }
    }

    /**
     * Every entry uses code errorcode_001 and FatalError level, and the employee id as its pk, so
     * each message ties back to its record.
     */
    private OperateErrorInfo getOperateErrorInfo(ErrorResponseData errorResponseData, String message) {
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setErrorCode("errorcode_001");
        operateErrorInfo.setErrorLevel(ErrorLevel.FatalError.name());
        operateErrorInfo.setPkValue(errorResponseData.getEmployeeId());
        operateErrorInfo.setMessage(message);
        return operateErrorInfo;
    }

    /**
     * Builds one newline-terminated line per problem. The all-fail message comes first. Then, for
     * each entity, comes one "display name：message" line per entry error, followed by the
     * entity-level message. For example, an entry error "x" under hrpi_percre gives "<display name
     * of hrpi_percre>：x\n". The entry id itself is not printed. Callers only reach this method
     * when getErrorMap() is non-empty.
     */
    private String getValidateErrorMsg(ErrorResponseData errorResponseData) {
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotEmpty(errorResponseData.getAllFailMsg())) {
            sb.append(errorResponseData.getAllFailMsg()).append("\n");
        }
        Map<String, ErrorInfo> errorMap = errorResponseData.getErrorMap();
        errorMap.forEach((entityNumber, errorInfo) -> {
            // 通过 entityNumber 获取 EntityName
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
            String entityName = mainType.getDisplayName().getLocaleValue();
            if (errorInfo != null) {

                // 处理字段校验结果
                if (errorInfo.getEntryErrorMap() != null) {
                    errorInfo.getEntryErrorMap().forEach((entryId, errorMsg) -> sb.append(entityName).append("：")
                            .append(errorMsg).append("\n"));
                }

                // 处理整个实体校验结果
                if (StringUtils.isNotEmpty(errorInfo.getErrorMsg())) {
                    sb.append(entityName).append("：").append(errorInfo.getErrorMsg()).append("\n");
                }
            }
        });
        return sb.toString();
    }

    /**
     * The build order is fixed by data flow. The employee comes first, and the relation,
     * experiences, credential and contact all point to it. The experiences come before the
     * assignment, which reads them and stamps each with the assignment. The assignment comes
     * before the termination and history rows. The globalperson key is present only for a new
     * person, and the termination and history keys only when they have rows. All other keys are
     * always present, even when their collection is empty.
     */
    protected Map<String, Object> buildEntityNumberAndEntityObjList(DynamicObject dataEntity,
                                                                    Map<Long, DynamicObject> adminOrgBuMap, Map<String,
            DynamicObject> dbDataMap,
                                                                    Map<String, DynamicObject> percreGlobalPersonMap) {
        Map<String, Object> entityNumberAndEntityObjListMap = new HashMap<>();

        // hrpi_globalperson
        DynamicObjectCollection globalPersonList = buildGlobalPersonList(dataEntity, percreGlobalPersonMap);
        Optional.ofNullable(globalPersonList)
                .ifPresent(dyList -> entityNumberAndEntityObjListMap.put("hrpi_globalperson", dyList));

        // hrpi_employee
        DynamicObjectCollection employeeList = buildEmployeeList(dataEntity, percreGlobalPersonMap);
        entityNumberAndEntityObjListMap.put("hrpi_employee", employeeList);

        // hrpi_empentrel
        DynamicObjectCollection empentrelList = buildEmpentrelList(dataEntity, employeeList.get(0));
        // buildEmpentrelList also writes bsed on the employee object already stored under
        // hrpi_employee, so the employee's entry carries the relation start date.
        entityNumberAndEntityObjListMap.put("hrpi_empentrel", empentrelList);

        // hrpi_empposorgrel
        DynamicObjectCollection empentrelExperienceList =
                buildEmpentrelExperienceList(dataEntity, employeeList.get(0), dbDataMap);
        // These are the same objects that buildAssignmentList later updates with "assignment". The
        // list may already hold one more row than the entry rows, added by handelDepartInfo.
        entityNumberAndEntityObjListMap.put("hrpi_empposorgrel", empentrelExperienceList);

        // hrpi_percre
        DynamicObjectCollection perCreList = buildPerCreList(dataEntity, employeeList.get(0));
        entityNumberAndEntityObjListMap.put("hrpi_percre", perCreList);

        // hrpi_percontact
        DynamicObjectCollection perConList = buildPerConList(dataEntity, employeeList.get(0));
        entityNumberAndEntityObjListMap.put("hrpi_percontact", perConList);

        // hrpi_assignment
        DynamicObjectCollection assignmentList = buildAssignmentList(dataEntity, empentrelExperienceList, empentrelList,
                adminOrgBuMap, dbDataMap);
        // Holds a single assignment, or nothing when either the experience list or the relation
        // list is empty.
        entityNumberAndEntityObjListMap.put("hrpi_assignment", assignmentList);

        // hrpi_terminationinfo
        DynamicObjectCollection terminationInfoList =
                buildTerminationInfoList(dataEntity, employeeList.get(0), assignmentList);
        // A termination row exists only when the record has a departdate and an assignment was
        // built.
        if (!CollectionUtils.isEmpty(terminationInfoList)) {
            entityNumberAndEntityObjListMap.put("hrpi_terminationinfo", terminationInfoList);
        }
        // hrpi_assignmentmag
        DynamicObjectCollection assignmentMagList =
                buildAssignmentMagList(dataEntity, empentrelExperienceList, assignmentList, adminOrgBuMap);
        // One row per primary experience except the newest, so a person with a single such
        // experience gets no rows and the key is left out.
        if (!CollectionUtils.isEmpty(assignmentMagList)) {
            entityNumberAndEntityObjListMap.put("hrpi_assignmentmag", assignmentMagList);
        }

        return entityNumberAndEntityObjListMap;
    }

    /**
     * Returns null, not an empty collection, when the key matched no person or matched one loaded
     * from the database; the caller then leaves the hrpi_globalperson key out.
     */
    private DynamicObjectCollection buildGlobalPersonList(DynamicObject dataEntity,
                                                          Map<String, DynamicObject> percreGlobalPersonMap) {
        DynamicObjectCollection globalPersonList = new DynamicObjectCollection();

        String key =
                dataEntity.getString("credentialnumber") + dataEntity.getLong("credentialstype.id");

        // 如果该证件号与证件类型能匹配出已有的全球人员，则不创建全球人员
        DynamicObject globalPersonDy = percreGlobalPersonMap.get(key);
        if (globalPersonDy == null || globalPersonDy.getDataEntityState().getFromDatabase()) {
            return null;
        }

        globalPersonList.add(globalPersonDy);
        return globalPersonList;
    }

    /**
     * Builds at most one row. It is linked to the first assignment and runs from departdate to the
     * system maximum date.
     */
    protected DynamicObjectCollection buildTerminationInfoList(DynamicObject dataEntity, DynamicObject employee,
                                                               DynamicObjectCollection assignmentList) {
        DynamicObjectCollection terminationInfoList = new DynamicObjectCollection();
        Date departDate = dataEntity.getDate("departdate");
        if (departDate == null || CollectionUtils.isEmpty(assignmentList)) {
            return terminationInfoList;
        }
        DynamicObject terminationInfo = buildDy("hrpi_terminationinfo");
        terminationInfo.set("id", ID.genLongId());
        terminationInfo.set("employee", employee);
        terminationInfo.set("assignment", assignmentList.get(0));
        terminationInfo.set("startdate", departDate);
        terminationInfo.set("enddate", HRDateTimeUtils.getSysMaxDate());
        terminationInfo.set("departdate", departDate);
        terminationInfoList.add(terminationInfo);
        return terminationInfoList;
    }

    /**
     * Builds one primary assignment per record. Its start date comes from the earliest primary
     * experience in the POS_CATEGORY_1010 category. Its admin org and employee come from the
     * experience chosen by getLastExperience. Its business unit comes from adminOrgBuMap.
     * Afterwards, every experience is updated to point at this assignment.
     */
    protected DynamicObjectCollection buildAssignmentList(DynamicObject dataEntity,
                                                          List<DynamicObject> empentrelExperienceList,
                                                          DynamicObjectCollection empentrelList,
                                                          Map<Long, DynamicObject> adminOrgBuMap, Map<String,
            DynamicObject> dbDataMap) {
        DynamicObjectCollection assignmentList = new DynamicObjectCollection();

        if (CollectionUtils.isEmpty(empentrelExperienceList) || CollectionUtils.isEmpty(empentrelList)) {
            // Returning an empty list here also makes the termination and history builders return
            // empty.
            LOGGER.warn("EmployeeInitSave empnumber:{} assignment is empty", dataEntity.getString("empnumber"));
            return assignmentList;
        }

        // Picked through a fallback chain, so a record with no qualifying primary experience still
        // gets an admin org from some other row.
        DynamicObject empentrelExperienceLast = getLastExperience(empentrelExperienceList);

        DynamicObject assignment = buildDy("hrpi_assignment");
        assignment.set("id", ID.genLongId());

        List<DynamicObject> mainExperienceList = getMainExperienceList(empentrelExperienceList);
        if (CollectionUtils.isNotEmpty(mainExperienceList)) {
            // The list is sorted ascending, so index 0 is the earliest start. For experiences
            // starting on days A and B with A before B, startdate becomes A. When the list is
            // empty, startdate stays unset.
            assignment.set("startdate", mainExperienceList.get(0).getDate("startdate"));
        }

        DynamicObject dy = empentrelExperienceLast.getDynamicObject("adminorg");
        // When the chosen experience has no admin org, org and orgtype are left unset, while
        // adminorg below is set to that null.
        if (dy != null) {
            assignment.set("org", adminOrgBuMap.get(empentrelExperienceLast.getLong("adminorg.id")));
            assignment.set("orgtype", dy.get("otclassify"));
        }

        assignment.set("businesstype", dbDataMap.get("businesstype"));
        assignment.set("adminorg", empentrelExperienceLast.get("adminorg"));
        assignment.set("enable", "1");
        assignment.set("employee", empentrelExperienceLast.get("employee"));
        assignment.set("isprimary", true);
        assignment.set("initdatasource", "1");
        assignmentList.add(assignment);

        if (CollectionUtils.isNotEmpty(assignmentList)) {
            // Covers every experience, including a row appended by handelDepartInfo, so each
            // experience in the request refers to the assignment built here.
            empentrelExperienceList.forEach(empentrel -> empentrel.set("assignment", assignmentList.get(0)));
        } else {
            LOGGER.warn("buildAssignmentList assignmentList is empty");
        }
        return assignmentList;
    }

    /**
     * Builds history rows for the earlier primary POS_CATEGORY_1010 experiences. The list is
     * sorted ascending, and the last (newest) experience is left out. For example, three such
     * experiences give rows for the first two. Each row is linked to the assignment of its
     * employee.
     */
    protected DynamicObjectCollection buildAssignmentMagList(DynamicObject dataEntity,
                                                             List<DynamicObject> empentrelExperienceList,
                                                             DynamicObjectCollection assignmentList,
                                                             Map<Long, DynamicObject> adminOrgBuMap) {
        DynamicObjectCollection assignmentMagList = new DynamicObjectCollection();

        // 取主职经历（已按开始日期升序排列）
        List<DynamicObject> empMainEntrelExperienceList = getMainExperienceList(empentrelExperienceList);

        if (CollectionUtils.isEmpty(empMainEntrelExperienceList) || CollectionUtils.isEmpty(assignmentList)) {
            LOGGER.warn("EmployeeInitSave empnumber:{} assignment is empty", dataEntity.getString("empnumber"));
            return assignmentMagList;
        }

        // Keyed by employee id, keeping the first assignment on a duplicate id; with the single
        // assignment built per record there is one entry.
        Map<Long, DynamicObject> assignmentMap =
                assignmentList.stream().collect(Collectors.toMap(assignDy -> assignDy.getLong("employee.id"),
                        Function.identity(), (v1, v2) -> v1));

        // 查询行政组织信息
        Set<Long> adminOrgIds =
                empMainEntrelExperienceList.stream().map(dy -> dy.getLong("adminorg.id")).collect(Collectors.toSet());
        // Fetches the details of every admin org used by the primary experiences in one call; on a
        // duplicate id the later object is kept.
        DynamicObject[] adminOrgs = IAdminOrgService.getInstance().queryOrgDetailDys(
                "id,org,otclassify,firstbsed", new QFilter("id", "in", adminOrgIds), null);
        Map<Long, DynamicObject> adminOrgMap = Arrays.stream(adminOrgs)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (l, r) -> r));

        // The type is resolved once and rows are built with new DynamicObject(type), so no service
        // helper is created per row.
        DynamicObjectType dynamicObjectType =
                EntityMetadataCache.getDataEntityType("hrpi_assignmentmag");
        // 批量获取id
        long[] ids = ID.genLongIds(empentrelExperienceList.size() - 1);
        // 主职经历按开始日期、结束日期升序排列，最后一条为最新经历，不取
        for (int index = 0; index < empMainEntrelExperienceList.size() - 1; index++) {
            // The index runs from 0 to size - 2 of the sorted list; for a size of 3 it visits
            // indexes 0 and 1.
            DynamicObject posOrgRelDy = empMainEntrelExperienceList.get(index);
            DynamicObject assignmentMagMagDy =
                    createAssignmentMagMagDy(posOrgRelDy, assignmentMap.get(posOrgRelDy.getLong(
                            "employee" +
                                    ".id")), adminOrgMap, adminOrgBuMap, dynamicObjectType);
            assignmentMagMagDy.set("id", ids[index]);
            assignmentMagList.add(assignmentMagMagDy);
        }

        return assignmentMagList;
    }

    /**
     * Copies the dates and employee from the experience. The admin org comes from the queried
     * details and the business unit from buOrgIdMap. orgtype comes from the admin org's
     * otclassify. The same assignment fills both assignment and primaryassignment, and country is
     * explicitly set to null.
     */
    private DynamicObject createAssignmentMagMagDy(DynamicObject posOrgRelDy, DynamicObject assignment,
                                                   Map<Long, DynamicObject> adminOrgMap, Map<Long,
            DynamicObject> buOrgIdMap,
                                                   DynamicObjectType dynamicObjectType) {
        DynamicObject adminOrg = adminOrgMap.get(posOrgRelDy.getLong("adminorg.id"));
        DynamicObject assignmentMagDy = new DynamicObject(dynamicObjectType);
        assignmentMagDy.set("startdate", posOrgRelDy.getDate("startdate"));
        assignmentMagDy.set("enddate", posOrgRelDy.getDate("enddate"));
        assignmentMagDy.set("assignment", assignment);
        assignmentMagDy.set("adminorg", adminOrg);
        assignmentMagDy.set("org", buOrgIdMap.get(posOrgRelDy.getLong("adminorg.id")));
        assignmentMagDy.set("country", null);
        assignmentMagDy.set("orgtype", adminOrg == null ? null : adminOrg.get("otclassify"));
        assignmentMagDy.set("primaryassignment", assignment);
        assignmentMagDy.set("isprimary", Boolean.TRUE);
        assignmentMagDy.set("employee", posOrgRelDy.get("employee"));
        assignmentMagDy.set("initdatasource", "1");
        return assignmentMagDy;
    }

    /**
     * Falls back in order through four lists. First, primary experiences in the POS_CATEGORY_1010
     * category. Second, any primary experience. Third, any experience in that category. Last, all
     * experiences. Each list is sorted ascending, and its last element is returned. Because null
     * start dates sort last, an experience with no start date counts as the newest. The final step
     * needs a non-empty list, which buildAssignmentList checks before calling.
     */
    private DynamicObject getLastExperience(List<DynamicObject> empentrelExperienceList) {
        List<DynamicObject> primaryEmpentrelExperienceList = getMainExperienceList(empentrelExperienceList);
        // 主职1010有经历，取主职1010经历中最近一条
        if (CollectionUtils.isNotEmpty(primaryEmpentrelExperienceList)) {
            return primaryEmpentrelExperienceList.get(primaryEmpentrelExperienceList.size() - 1);
        }
        // 否则取主职经历的最新一条
        primaryEmpentrelExperienceList = empentrelExperienceList.stream()
                .filter(empEntryentity -> empEntryentity.getBoolean("isprimary"))
                .sorted(newestComparator(false)).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(primaryEmpentrelExperienceList)) {
            return primaryEmpentrelExperienceList.get(primaryEmpentrelExperienceList.size() - 1);
        }
        // 否则取岗位分类1010中最新一条
        List<DynamicObject> fullTypeEmpentrelExperienceList = empentrelExperienceList.stream()
                .filter(empentrelExperience -> {
                    DynamicObject posType = empentrelExperience.getDynamicObject("postype");
                    return posType != null
                            && EmployeeInitConstants.POS_CATEGORY_1010.equals(posType.getLong("postcategory.id"));
                })
                .sorted(newestComparator(false))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(fullTypeEmpentrelExperienceList)) {
            return fullTypeEmpentrelExperienceList.get(fullTypeEmpentrelExperienceList.size() - 1);
        }
        // 其次取所有经历最新一条（不分兼职主职）
        List<DynamicObject> experienceList = empentrelExperienceList.stream()
                .sorted(newestComparator(false))
                .collect(Collectors.toList());
        return experienceList.get(experienceList.size() - 1);
    }

    /**
     * Keeps rows that are primary and whose post type belongs to POS_CATEGORY_1010, sorted by
     * start and end date ascending. Null or empty input returns an empty immutable list, so
     * callers must not add to it.
     */
    private List<DynamicObject> getMainExperienceList(List<DynamicObject> empentrelExperienceList) {
        if (CollectionUtils.isEmpty(empentrelExperienceList)) {
            return Collections.emptyList();
        }
        return empentrelExperienceList.stream()
                .filter(empEntryentity -> {
                    DynamicObject posType = empEntryentity.getDynamicObject("postype");
                    return posType != null
                            && EmployeeInitConstants.POS_CATEGORY_1010.equals(posType.getLong("postcategory.id"))
                            && empEntryentity.getBoolean("isprimary");
                })
                .sorted(newestComparator(false))
                .collect(Collectors.toList());
    }

    /**
     * Builds one contact row per record that copies the business email, personal email and phone
     * as strings.
     */
    protected DynamicObjectCollection buildPerConList(DynamicObject dataEntity, DynamicObject employee) {
        DynamicObjectCollection perCreList = new DynamicObjectCollection();
        DynamicObject perContact = buildDy("hrpi_percontact");
        perContact.set("id", ID.genLongId());
        perContact.set("employee", employee);
        perContact.set("busemail", dataEntity.getString("busemail"));
        perContact.set("peremail", dataEntity.getString("peremail"));
        perContact.set("phone", dataEntity.getString("phone"));
        perContact.set("initdatasource", "1");
        perCreList.add(perContact);
        return perCreList;
    }

    /**
     * Builds one credential row, marked as major, from the record's credential type and number;
     * these are the same two values that form the global person key.
     */
    protected DynamicObjectCollection buildPerCreList(DynamicObject dataEntity, DynamicObject employee) {
        DynamicObjectCollection perCreList = new DynamicObjectCollection();
        DynamicObject perCre = buildDy("hrpi_percre");
        perCre.set("id", ID.genLongId());
        perCre.set("employee", employee);
        perCre.set("credentialstype", dataEntity.get("credentialstype"));
        perCre.set("number", dataEntity.getString("credentialnumber"));
        perCre.set("ismajor", true);
        perCre.set("initdatasource", "1");
        perCreList.add(perCre);
        return perCreList;
    }

    /**
     * Builds one experience per entry row, in start-date then end-date order, copying the
     * emp_-prefixed fields onto their plain names. A row without a change action gets the shared
     * default, and a missing timeseq becomes 1. handelDepartInfo then runs on the finished list
     * and may change flags or append one more row.
     */
    protected DynamicObjectCollection buildEmpentrelExperienceList(DynamicObject dataEntity,
                                                                   DynamicObject employee, Map<String, DynamicObject> dbDataMap) {
        DynamicObjectCollection empentrelExperienceList = new DynamicObjectCollection();
        DynamicObjectCollection empEntryentityCollection = dataEntity.getDynamicObjectCollection("emp_entryentity");
        if (CollectionUtils.isEmpty(empEntryentityCollection)) {
            // The empnumber is read from the employee built earlier; an empty result makes the
            // assignment builders return empty as well.
            LOGGER.warn("EmployeeInitSave empnumber:{} emp_entryentity is empty", employee.getString("empnumber"));
            return empentrelExperienceList;
        }

        // 预处理，按照开始日期、结束日期排序，空安全
        List<DynamicObject> empExperienceList = orderEmpPosorgrelPreHandle(empEntryentityCollection);

        empExperienceList.forEach(empEntryentity -> {
            DynamicObject empentrelExperience = buildDy("hrpi_empposorgrel");
            empentrelExperience.set("id", ID.genLongId());
            empentrelExperience.set("employee", employee);
            DynamicObject chgAction = empEntryentity.getDynamicObject("chgaction");
            if (chgAction != null) {
                empentrelExperience.set("chgaction", empEntryentity.get("chgaction"));
            } else {
                empentrelExperience.set("chgaction", dbDataMap.get("chgaction"));
            }
            empentrelExperience.set("postype", empEntryentity.get("postype"));
            empentrelExperience.set("posstatus", empEntryentity.get("posstatus"));
            empentrelExperience.set("isprimary", empEntryentity.get("emp_isprimary"));
            empentrelExperience.set("startdate", empEntryentity.get("emp_startdate"));
            empentrelExperience.set("enddate", empEntryentity.get("emp_enddate"));
            empentrelExperience.set("adminorg", empEntryentity.get("adminorg"));
            empentrelExperience.set("position", empEntryentity.get("position"));
            empentrelExperience.set("job", empEntryentity.get("job"));
            empentrelExperience.set("workplace", empEntryentity.get("workplace"));
            // The source key comes from the row's esourcesyskey field.
            empentrelExperience.set("sourcesyskey", empEntryentity.get("esourcesyskey"));
            empentrelExperience.set("initdatasource", "1");
            Object timeSeqObj = empEntryentity.get("timeseq");
            if (timeSeqObj == null) {
                timeSeqObj = 1;
            }
            empentrelExperience.set("timeseq", timeSeqObj);
            empentrelExperienceList.add(empentrelExperience);
        });

        // 按照开始日期，结束日期维度处理离职子流程
        handelDepartInfo(dataEntity, empentrelExperienceList, dbDataMap);

        // The returned list can be one row longer than emp_entryentity when a departure row was
        // appended.
        return empentrelExperienceList;
    }

    /**
     * Acts only when the record has a departdate and at least one primary experience. The newest
     * primary experience is flagged as latest. If its start is not after its end, one of two cases
     * applies. When its end is not the system maximum date and the person is not hired, a
     * departure row is appended. When its end is that date, the person is not hired, it starts
     * after departdate and its posting state class id is 1030, the row itself is marked as quit
     * and not latest.
     */
    private void handelDepartInfo(DynamicObject dataEntity, DynamicObjectCollection empentrelExperienceList,
                                  Map<String, DynamicObject> dbDataMap) {
        List<DynamicObject> primaryEmpentrelExperienceList = empentrelExperienceList.stream()
                .filter(empEntryentity -> empEntryentity.getBoolean("isprimary"))
                .sorted(newestComparator(false)).collect(Collectors.toList());
        // 没有离职日期则不处理
        Date departDate = dataEntity.getDate("departdate");
        DynamicObject laborRelStatus = dataEntity.getDynamicObject("laborrelstatus");
        boolean isHired = laborRelStatus == null || laborRelStatus.getBoolean("ishired");
        if (departDate != null) { // 离职按以下规则处理离职后补充的一条主职经历
            // 如果没有主职经历不处理了
            if (CollectionUtils.isEmpty(primaryEmpentrelExperienceList)) {
                LOGGER.info(" empnumber:{} no primary entryentity", dataEntity.getString("empnumber"));
                return;
            }
            // 否则基于人员主职经历最新一条进行第二条经历补充
            DynamicObject empentrelExperience = primaryEmpentrelExperienceList.get(primaryEmpentrelExperienceList.size() - 1);
            // Set before the date checks, so the newest primary experience keeps the flag even
            // when nothing else happens; only the 1030 branch below clears it.
            empentrelExperience.set("islatestrecord", true);
            Date beginDate = empentrelExperience.getDate("startdate");
            Date endDate = empentrelExperience.getDate("enddate");
            DynamicObject posStatus = empentrelExperience.getDynamicObject("posstatus");
            if (beginDate != null && endDate != null && !beginDate.after(endDate)) { // 如果开始日期晚于结束日期，则忽略处理
                Date sysMaxDate = HRDateTimeUtils.getSysMaxDate();
                // Both dates are reduced to LocalDate in the system zone, so the time of day does
                // not affect whether the end equals the maximum date.
                LocalDate localEndDate = endDate.toInstant()
                        .atZone(ZoneId.systemDefault())
                        .toLocalDate();
                LocalDate localSysMaxDate = sysMaxDate.toInstant()
                        .atZone(ZoneId.systemDefault())
                        .toLocalDate();
                if (!localEndDate.isEqual(localSysMaxDate)) {
                    // 非在职且离职日期不早于开始日期时，补充离职日期次日起的一条经历
                    if (!isHired && !beginDate.after(departDate)) {
                        DynamicObject newEmpentrelExperience = buildDy(
                                "hrpi_empposorgrel");
                        // The new row starts as a copy of the newest primary experience; the
                        // fields set below then override the id, dates, posting state, quit flag
                        // and source key.
                        HRDynamicObjectUtils.copy(empentrelExperience, newEmpentrelExperience);

                        newEmpentrelExperience.set("id", ID.genLongId());
                        newEmpentrelExperience.set("startdate", HRDateTimeUtils.addDays(1, departDate));
                        newEmpentrelExperience.set("posstatus", dbDataMap.get("posstatus"));
                        newEmpentrelExperience.set("enddate", HRDateTimeUtils.getSysMaxDate());
                        newEmpentrelExperience.set("isquitassignment", true);
                        // The source key is cleared so the appended row does not share the key of
                        // the row it was copied from.
                        newEmpentrelExperience.set("sourcesyskey", "");
                        empentrelExperienceList.add(newEmpentrelExperience);
                    }
                } else { // 结束日期为最大日期、开始日期晚于离职日期且任职状态分类为1030时，标记为离职任职
                    // The posting state's class id is compared with the literal 1030; when the row
                    // has no posting state, nothing changes.
                    if (!isHired && beginDate.after(departDate) && posStatus != null && posStatus.getLong("poststatecls" +
                            ".id") == 1030L) {
                        empentrelExperience.set("islatestrecord", false);
                        empentrelExperience.set("isquitassignment", true);
                    }
                }
            }
        }
    }

    /**
     * Returns a new sorted list and leaves the collection unchanged; rows with a null start or end
     * date sort after the dated ones.
     */
    private List<DynamicObject> orderEmpPosorgrelPreHandle(DynamicObjectCollection empEntryentityCollection) {
        // 预处理，按照开始日期、结束日期排序，空安全
        List<DynamicObject> empExperienceList = empEntryentityCollection.stream()
                .sorted(newestComparator(true))
                .collect(Collectors.toList());
        return empExperienceList;
    }

    /**
     * Builds one employment relation that ends on the system maximum date. Its start date is
     * chosen as follows. If a departdate is present and the labor relation status is not hired,
     * the start is the day after departdate. Otherwise it is the record's startdate, or entrydate
     * when startdate is null. For example, a not-hired person with departdate D starts on D + 1.
     * The chosen date is also written to the employee as bsed.
     */
    protected DynamicObjectCollection buildEmpentrelList(DynamicObject dataEntity, DynamicObject employee) {
        DynamicObjectCollection empentrelList = new DynamicObjectCollection();
        DynamicObject empentrel = buildDy("hrpi_empentrel");
        empentrel.set("id", ID.genLongId());
        empentrel.set("employee", employee);
        empentrel.set("entrydate", dataEntity.get("entrydate"));
        empentrel.set("laborreltype", dataEntity.get("laborreltype"));
        empentrel.set("laborrelstatus", dataEntity.get("laborrelstatus"));
        empentrel.set("enddate", HRDateTimeUtils.getSysMaxDate());
        empentrel.set("enterprise", dataEntity.get("enterprise"));
        empentrel.set("initdatasource", "1");
        empentrel.set("sourcesyskey", dataEntity.get("ersourcesyskey"));

        // 离职生效日期计算
        DynamicObject laborRelStatus = empentrel.getDynamicObject("laborrelstatus");

        Date departDate = dataEntity.getDate("departdate");

        Date startDate = dataEntity.getDate("startdate");
        Date erStartDate;
        // A departdate is ignored when laborrelstatus is missing or hired; both of those cases use
        // the same startdate-then-entrydate choice as the else branch.
        if (departDate != null && laborRelStatus != null) {
            // 离职
            if (!laborRelStatus.getBoolean("ishired")) {
                erStartDate = HRDateTimeUtils.addDays(1, departDate);
            } else {
                erStartDate = startDate == null ? dataEntity.getDate("entrydate") : startDate;
            }

        } else {
            erStartDate = startDate == null ? dataEntity.getDate("entrydate") : startDate;
        }
        empentrel.set("startdate", erStartDate);

        empentrelList.add(empentrel);

        // Writes to the employee object already placed in the request, so bsed and the relation
        // start always match.
        employee.set("bsed", empentrelList.get(0).get("startdate"));

        return empentrelList;
    }

    /**
     * The employee reuses the record's own id, so employee ids in the request equal the record
     * primary keys. Its globalperson is null when the credential key matched credentials linked to
     * different persons.
     */
    protected DynamicObjectCollection buildEmployeeList(DynamicObject dataEntity,
                                                        Map<String, DynamicObject> percreGlobalPersonMap) {
        DynamicObjectCollection employeeList = new DynamicObjectCollection();
        // employee
        DynamicObject employee = buildDy("hrpi_employee");

        employee.set("id", dataEntity.getLong("id"));
        employee.set("empnumber", dataEntity.getString("empnumber"));
        employee.set("name", dataEntity.getString("name"));
        employee.set("isprimary", true);
        employee.set("initdatasource", "1");
        employee.set("sourcesyskey", dataEntity.getString("sourcesyskey"));

        String key =
                dataEntity.getString("credentialnumber") + dataEntity.getLong("credentialstype.id");
        employee.set("globalperson", percreGlobalPersonMap.get(key));
        employeeList.add(employee);
        return employeeList;
    }

    /**
     * Creates a new helper on each call and returns an empty object of the given entity; callers
     * set the id themselves.
     */
    public DynamicObject buildDy(String entityNumber) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        return serviceHelper.generateEmptyDynamicObject();
    }

    /**
     * Loads one object of the entity whose number equals the given value.
     */
    public DynamicObject queryOneByNumber(String entityNumber, String number) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        return serviceHelper.loadDynamicObject(new QFilter("number", "=", number));
    }

    /**
     * Loads one object of the entity by its orinumber field.
     */
    public DynamicObject queryOneByOriNumber(String entityNumber, String number) {
        new HRBaseServiceHelper(entityNumber);
        return new HRBaseServiceHelper(entityNumber).loadDynamicObject(
                new QFilter("orinumber", "=", number));
    }

    /**
     * isSimple selects the field names: emp_startdate and emp_enddate on raw entry rows, or
     * startdate and enddate on built experiences. Sorts by start date ascending, then by end date,
     * with nulls last in both. For example, rows (A, null end) and (A, B) come out as (A, B) and
     * then (A, null), so the open-ended row counts as newer.
     */
    @Override
    public Comparator<DynamicObject> newestComparator(boolean isSimple) {
        // 按开始日期升序，开始日期相同时按结束日期升序，空值排最后
        String startDateFieldName = isSimple ? "emp_startdate" : "startdate";
        String endDateFieldName = isSimple ? "emp_enddate" : "enddate";
        Comparator<DynamicObject> byStartDate =
                Comparator.comparing(o -> o.getDate(startDateFieldName), Comparator.nullsLast(Date::compareTo));
        Comparator<DynamicObject> byEndDate =
                Comparator.comparing(o -> o.getDate(endDateFieldName), Comparator.nullsLast(Date::compareTo));
        return byStartDate.thenComparing(byEndDate);
    }
}
