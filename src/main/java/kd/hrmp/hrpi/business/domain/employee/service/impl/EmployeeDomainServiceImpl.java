/*
 * Domain service for the hrpi_employee entity: it validates employee numbers for uniqueness, runs
 * employee and person–user relation queries, and checks candidate person data for duplicates
 * against HR records and platform users. The duplicate check in checkEmployeeByOpt runs in a fixed
 * order. It first looks up platform users by number+name or phone+name. getValidateQfilter then
 * builds the HR filters and a platform-user filter. Next it queries the HR tables into maps from
 * value to employee ids, and keeps only ids with a current hired entry relation. Finally it
 * compares each entry against both sources. The intermediate maps are created by the caller and
 * filled in place by the helper methods, so the order of those calls matters.
 */
package kd.hrmp.hrpi.business.domain.employee.service.impl;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domain.assigment.service.IEmpPosOrgRelDomainService;
import kd.hrmp.hrpi.business.domain.base.service.abs.AbstractLogicDeleteDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IEmployeeDomainService;
import kd.hrmp.hrpi.business.infrastructure.utils.DynamicTransformUtil;
import kd.hrmp.hrpi.common.HRPIValueConstants;
import kd.hrmp.hrpi.common.entity.CheckPersonEntity;

/**
 * Desc: 员工领域服务接口实现类
 *
 */
@EntityNumber("hrpi_employee")
public class EmployeeDomainServiceImpl extends AbstractLogicDeleteDomainService implements IEmployeeDomainService {

    private static final Log LOGGER = LogFactory.getLog(EmployeeDomainServiceImpl.class);
    
    /**
     * Field list used by validateNumberUnique only; queryEmployeeByEmpNumbers takes a parameter of
     * the same name that hides this field.
     */
    private static final String selectProperties = "id,boid,globalperson,number,empnumber,isprimary,bsed,bsled";

    /**
     * Returns every number that conflicts, collected three ways. First, a nonzero boid in the
     * batch that carries several numbers adds all of them. Second, a number shared by rows with
     * different boids adds that number. Third, a stored current record with data status "1" whose
     * boid is not a nonzero boid of the batch adds its number. Example: rows (boid 5, N1) and
     * (boid 5, N2) yield {N1, N2}. A new row (boid 0, N3) where N3 is stored under boid 9 yields
     * N3.
     */
    @Override
    public Set<String> validateNumberUnique(List<DynamicObject> employeeDyList){
        Set<String> resultSet = Sets.newHashSetWithExpectedSize(16);
        if (CollectionUtils.isEmpty(employeeDyList)){
            return resultSet;
        }
        // Rows with boid 0 are left out here. They never form a per-boid group, and stored records
        // are never excused because of them. A null number makes the groupingBy on the next line
        // throw NullPointerException.
        Map<Long, List<DynamicObject>> employeeMap = employeeDyList.stream().filter(emp -> emp.getLong("boid")!=0).collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getLong("boid")));
        Map<String, List<DynamicObject>> employeeNumberMap = employeeDyList.stream().collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("number")));
        for (Map.Entry<Long, List<DynamicObject>> entry: employeeMap.entrySet()){
            List<DynamicObject> dynamicObjectList = entry.getValue();
            Set<String> numberSet = dynamicObjectList.stream().map(emp -> emp.getString("number")).collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(numberSet)&&numberSet.size()>1){
                resultSet.addAll(numberSet);
            }
        }
        for (Map.Entry<String, List<DynamicObject>> entry: employeeNumberMap.entrySet()){
            List<DynamicObject> dynamicObjectList = entry.getValue();
            // The boid is read as a string, so rows with boid 0 and boid 7 under one number count
            // as two different boids and flag that number.
            Set<String> boIdSet = dynamicObjectList.stream().map(emp -> emp.getString("boid")).collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(boIdSet)&&boIdSet.size()>1){
                resultSet.add(entry.getKey());
            }
        }
        QFilter qFilter = new QFilter("number", "in", employeeNumberMap.keySet());
        qFilter.and(new QFilter("iscurrentversion", "=", Boolean.TRUE));
        qFilter.and(new QFilter("datastatus", "=", "1"));
        DynamicObject[] dynamicObjects = this.query(selectProperties, new QFilter[]{qFilter});
        if(dynamicObjects!=null && dynamicObjects.length>0){
            // Stored records whose boid is already in the batch are skipped, so an employee
            // resubmitting its own number is not reported against itself.
            resultSet.addAll(Arrays.stream(dynamicObjects).filter(dy -> !employeeMap.containsKey(dy.getLong("boid"))).map(dy -> dy.getString("number"))
                    .collect(Collectors.toSet()));
        }
        return resultSet;
    }

    @Override
    public DynamicObject[] queryEmployeeByEmpNumber(List<DynamicObject> dynamicObjectList){
        // The grouping only serves to collect the distinct empnumber keys. A null empnumber makes
        // groupingBy throw NullPointerException.
        Map<String, List<DynamicObject>> empNumberMap = dynamicObjectList.stream().collect(Collectors.groupingBy(dy -> dy.getString("empnumber")));
        QFilter qFilter = new QFilter("empnumber", "in", empNumberMap.keySet());
        qFilter.and(new QFilter("iscurrentversion", "=", Boolean.TRUE));
        qFilter.and(new QFilter("datastatus", "=", "1"));
        DynamicObject[] employeeDys = this.query("id,boid,name,number,globalperson.number,createtime", new QFilter[]{qFilter});
        return employeeDys;
    }

    /**
     * Same filter as queryEmployeeByEmpNumber, but the caller chooses the fields and passes the
     * empnumber set directly.
     */
    @Override
    public DynamicObject[] queryEmployeeByEmpNumbers(String selectProperties, Set<String> empNumbers) {
        QFilter qFilter = new QFilter("empnumber", "in", empNumbers);
        qFilter.and(new QFilter("iscurrentversion", "=", Boolean.TRUE));
        qFilter.and(new QFilter("datastatus", "=", "1"));
        return this.query(selectProperties, new QFilter[]{qFilter});
    }

    /**
     * Reads hrpi_personuserrel. The caller's filters decide whether the rows are looked up by
     * employee or by user. createtime is always appended to the field list, and the default list
     * is employee,user,createtime.
     */
    @Override
    public DynamicObject[] queryUserIdsByEmployeeIds(String selectFields, QFilter[] qFilterArr) {
        if (StringUtils.isEmpty(selectFields)) {
            selectFields = "employee,user,createtime";
        } else {
            selectFields = selectFields+ ",createtime";
        }
        HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("hrpi_personuserrel");
        return SERVICE_HELPER.queryOriginalArray(selectFields, qFilterArr);
    }

    /**
     * Same query as queryUserIdsByEmployeeIds; only the caller's filters differ.
     */
    @Override
    public DynamicObject[] queryEmployeeByUserIds(String selectFields, QFilter[] qFilterArr) {
        if (StringUtils.isEmpty(selectFields)) {
            selectFields = "employee,user,createtime";
        } else {
            selectFields = selectFields + ",createtime";
        }
        HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("hrpi_personuserrel");
        return SERVICE_HELPER.queryOriginalArray(selectFields, qFilterArr);
    }

    /**
     * Matches on id alone, with no current-version or data-status filter.
     */
    @Override
    public DynamicObject queryEmployeeInfoById(long id, String selectFields) {
        QFilter qFilter = new QFilter("id", "=", id);
        return this.queryOne(selectFields, new QFilter[]{qFilter});
    }

    /**
     * Returns one map per distinct requested id. Each map is converted from that employee's row
     * plus its current primary position-organization relation rows. An id with no stored data
     * still produces an entry, converted from an empty list. The output order need not follow
     * employeeIds.
     */
    @Override
    public List<Map<String, Object>> queryEmployees(List<Long> employeeIds) {
        if (CollectionUtils.isEmpty(employeeIds)) {
            return new ArrayList<>(0);
        }
        Map<Long, List<DynamicObject>> employeeMap = this.queryEmployeeEntityDynamicArray(employeeIds, true);
        return employeeMap.isEmpty() ? new ArrayList<>(0) : employeeMap.values().stream().map(DynamicTransformUtil::dynamicObjectsToMap).collect(Collectors.toList());
    }

    /**
     * Applies only the caller's filters, without the current-version and data-status conditions
     * the other queries add.
     */
    @Override
    public DynamicObject[] queryEmployeeForDeleted(String selectProperties, QFilter[] qFilters) {
        return super.getServiceHelper().load(selectProperties, qFilters);
    }

    /**
     * Maps employee id to global person id. Rows whose globalperson is null or has id 0 are left
     * out.
     */
    @Override
    public Map<Long, Long> queryEmployeeGlobalPersonIds(QFilter[] qFilters) {
        DynamicObject[] query = this.query("id,boid,globalperson,oldemployee", qFilters);
        Map<Long, Long> result = new HashMap<>(query.length);
        for (DynamicObject employee : query) {
            if (employee.getDynamicObject("globalperson") != null && employee.getDynamicObject("globalperson").getLong("id") != 0) {
                result.put(employee.getLong("id"), employee.getDynamicObject("globalperson").getLong("id"));
            }
        }
        LOGGER.info("queryEmployeeGlobalPersonIds result:{}", result);
        return result;
    }

    /**
     * Pre-creates an empty list for each distinct id so addQueryInfo can append rows without a
     * null check. The employee rows come first. When hasOrg is set, the relation rows that are
     * current, primary and carry the maximum time sequence are appended after them, keyed by their
     * employee field.
     */
    private Map<Long, List<DynamicObject>> queryEmployeeEntityDynamicArray(List<Long> employeeIds, boolean hasOrg) {
        if (null == employeeIds) {
            return new HashMap<>();
        }
        Map<Long, List<DynamicObject>> employeeMap = employeeIds.stream().distinct().collect(Collectors.toMap(personId -> personId, s -> new ArrayList<>()));
        String dynamicPropString = DynamicTransformUtil.getDynamicPropString("hrpi_employee");
        // The ids go in as an array to queryOriginalArray with the full property string of
        // hrpi_employee.
        DynamicObject[] employeeDys = super.queryOriginalArray(dynamicPropString, employeeIds.toArray());
        this.addQueryInfo(employeeMap, employeeDys, "id");
        if (hasOrg) {
            String selectProps = DynamicTransformUtil.getDynamicPropString("hrpi_empposorgrel");
            QFilter employeeFilter = new QFilter("employee", "in", employeeIds);
            QFilter currentDataFilter = new QFilter("iscurrentdata", "=", "1");
            QFilter primaryFilter = new QFilter("isprimary", "=", "1");
            QFilter ismaxtimeseqrecordFilter = new QFilter("ismaxtimeseqrecord", "=", "1");
            DynamicObject[] primaryEmpPosOrgRelDys = IEmpPosOrgRelDomainService.getInstance().queryOriginalArray(selectProps, new QFilter[]{employeeFilter, ismaxtimeseqrecordFilter, primaryFilter, currentDataFilter});
            this.addQueryInfo(employeeMap, primaryEmpPosOrgRelDys, "employee");
        }
        return employeeMap;
    }

    /**
     * Appends each row to the list stored under the row's keyField value. Every key must already
     * be present in personMap; otherwise the get returns null and the add throws.
     */
    private void addQueryInfo(Map<Long, List<DynamicObject>> personMap, DynamicObject[] dynamicObjects, String keyField) {
        if (!HRArrayUtils.isEmpty(dynamicObjects)) {
            Arrays.asList(dynamicObjects).forEach((dy) -> {
                long id = dy.getLong(keyField);
                List<DynamicObject> list = personMap.get(id);
                list.add(dy);
            });
        }
    }

    /**
     * queryType "0" checks both HR and platform users, "1" only platform users, and "2" only HR;
     * any other value throws. Each map in checkList is changed in place. It gains "checkhr" and
     * "checkbos" lists of conflicts and a boolean "result", and the same list is returned. An
     * empty or null checkList throws before anything is queried.
     */
    @Override
    public List<Map<String, Object>> checkEmployeeByOpt(List<Map<String, Object>> checkList, String queryType) {
        if (checkList == null || checkList.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请传入有效校验值。", "PersonServiceImpl_5", "hrmp-hrpi-business", new Object[0]));
        } else {
            boolean onlyValidBos;
            boolean onlyValidHr;
            if ("0".equals(queryType)) {
                onlyValidBos = false;
                onlyValidHr = false;
            } else if ("1".equals(queryType)) {
                onlyValidBos = true;
                onlyValidHr = false;
            } else {
                if (!"2".equals(queryType)) {
                    throw new KDBizException("not support queryType");
                }
                onlyValidBos = false;
                onlyValidHr = true;
            }
            Map<String, CheckPersonEntity> nameAndNumberMap = new HashMap(16);
            Map<String, CheckPersonEntity> nameAndPhoneMap = new HashMap(16);
            // Fills the number+name and phone+name maps of matching platform users.
            // getValidateQfilter needs them to leave a user's own values out of the platform
            // check.
            if (!onlyValidHr) {
                this.getBosUserInfo(checkList, nameAndNumberMap, nameAndPhoneMap);
            }
            QFilter statusFilter = new QFilter("enable", "=", "1");
            statusFilter.and(new QFilter("isforbidden", "=", "0"));
            // Slot "0" starts as the enable/not-forbidden filter. getValidateQfilter later
            // replaces it with the OR of IN filters, and sets slot "1" only when at least one
            // platform value set was non-empty.
            Map<String, QFilter> existOtherFilter = this.buildFilterMap(statusFilter);
            Map<String, QFilter> validateQfilter = this.getValidateQfilter(checkList, nameAndNumberMap, nameAndPhoneMap, existOtherFilter);
            Map<String, Set<Long>> phoneCheckMap = new HashMap(checkList.size());
            Map<String, Set<Long>> numberCheckMap = new HashMap(checkList.size());
            Map<String, Set<Long>> pereMailCheckMap = new HashMap(checkList.size());
            Map<String, Set<Long>> employeeEmpNumberCheckMap = new HashMap(checkList.size());
            if (!onlyValidBos) {
                // Card numbers are matched against the number field of hrpi_percre, phones and
                // e-mails against hrpi_percontact, and entry numbers against empnumber of current
                // employees. Each call fills a map from value to employee ids.
                this.checkNumberAndPhone("number", validateQfilter.get("numberQfilter"), "hrpi_percre", numberCheckMap);
                this.checkNumberAndPhone("phone", validateQfilter.get("phoneQfilter"), "hrpi_percontact", phoneCheckMap);
                this.checkNumberAndPhone("peremail", validateQfilter.get("mailQfilter"), "hrpi_percontact", pereMailCheckMap);
                this.checkEmployeeEmpNumber(validateQfilter.get("empnumberQfilter"), employeeEmpNumberCheckMap);
            }
            List<Map<String, String>> userMap = new ArrayList(10);
            // The platform query runs only when some value needs checking. Slot "0" then holds the
            // OR chain, which is ANDed onto the enable/not-forbidden condition.
            if (!onlyValidHr && existOtherFilter.get("1") != null) {
                QFilter filter = existOtherFilter.get("0");
                statusFilter.and(filter);
                this.checkPersonFromBosUser(statusFilter, userMap);
            }
            Set<Long> onBoardPersonSet = new HashSet(16);
            Map<Long, DynamicObject> employeeMap = new HashMap(16);
            if (!onlyValidBos) {
                // Keeps only ids found by the HR queries that have a current hired entry relation.
                // Their current-version rows are loaded for names and numbers; a duplicate id
                // keeps the first row.
                onBoardPersonSet = this.getOnBoardInfo(checkList, phoneCheckMap, numberCheckMap, pereMailCheckMap, employeeEmpNumberCheckMap);
                DynamicObject[] allEmployee = this.getAllEmployee(new QFilter("id", "in", onBoardPersonSet));
                employeeMap = Arrays.stream(allEmployee).collect(Collectors.toMap((dy) -> {
                    return dy.getLong("id");
                }, (dy) -> {
                    return dy;
                }, (v1, v2) -> {
                    return v1;
                }));
            }

            for (Map<String, Object> checkMap : checkList) {
                List<Map<String, String>> hrErrorList = new ArrayList(10);
                List<Map<String, String>> bosErrorList = new ArrayList(10);
                boolean hrFlag = false;
                boolean bosFlag = false;
                if (!onlyValidBos) {
                    // No hit is on board, so nothing can conflict and this entry passes HR.
                    if (onBoardPersonSet.isEmpty()) {
                        hrFlag = true;
                    } else {
                        hrFlag = this.handleHrRepeatPrompt(checkMap, onBoardPersonSet, numberCheckMap, phoneCheckMap, pereMailCheckMap, employeeEmpNumberCheckMap, employeeMap, hrErrorList);
                    }
                }

                checkMap.put("checkhr", hrErrorList);
                if (!onlyValidHr) {
                    // Platform users are indexed by each field once per entry. The card index uses
                    // the user's idcard, and the entry's cardno is looked up in it.
                    Map<String, Map<String, String>> cardMap = this.buildValidateMap(userMap, "idcard");
                    Map<String, Map<String, String>> mailMap = this.buildValidateMap(userMap, "email");
                    Map<String, Map<String, String>> numberMap = this.buildValidateMap(userMap, "number");
                    Map<String, Map<String, String>> phoneMap = this.buildValidateMap(userMap, "phone");
                    bosFlag = this.handleBosRepeatPrompt(checkMap, cardMap, mailMap, numberMap, phoneMap, bosErrorList);
                }

                checkMap.put("checkbos", bosErrorList);
                // Only the flag for the checked side decides the result. For type "1" hrFlag stays
                // false but is ignored, and for type "2" the same holds for bosFlag.
                if ("0".equals(queryType)) {
                    checkMap.put("result", bosFlag && hrFlag);
                } else if ("1".equals(queryType)) {
                    checkMap.put("result", bosFlag);
                } else if ("2".equals(queryType)) {
                    checkMap.put("result", hrFlag);
                }

                LOGGER.info("endCheckPerson:{},{},{}", new Object[]{bosFlag, hrFlag, checkMap.get("result")});
            }
            return checkList;
        }
    }

    /**
     * Loads the current-version rows of employees for the HR conflict messages.
     */
    public DynamicObject[] getAllEmployee(QFilter qFilter) {
        return super.queryOriginalArray("id,name,number,empnumber", new QFilter[]{qFilter, new QFilter("iscurrentversion", "=", Boolean.TRUE)});
    }

    /**
     * All four fields are evaluated before the flags are combined, so every conflicting field adds
     * its own error entry.
     */
    private boolean handleBosRepeatPrompt(Map<String, Object> checkMap,
            Map<String, Map<String, String>> cardMap, Map<String, Map<String, String>> mailMap,
            Map<String, Map<String, String>> numberMap, Map<String, Map<String, String>> phoneMap,
            List<Map<String, String>> bosErrorList) {
        boolean numberFlag = this.validateBosField("number", checkMap, numberMap, bosErrorList);
        boolean cardNoFlag = this.validateBosField("cardno", checkMap, cardMap, bosErrorList);
        boolean phoneFlag = this.validateBosField("phone", checkMap, phoneMap, bosErrorList);
        boolean mailFlag = this.validateBosField("email", checkMap, mailMap,bosErrorList);
        return numberFlag && cardNoFlag && phoneFlag && mailFlag;
    }

    /**
     * The map parameter is whichever field index the caller passes, not only e-mail. A phone is
     * normalized with getPhone before lookup. A null or unmatched value returns true, because
     * buildValidateMap never stores empty keys.
     */
    private boolean validateBosField(String validateKey, Map<String, Object> checkMap,
            Map<String, Map<String, String>> mailMap,List<Map<String, String>> bosErrorList) {
        Map<String, String> bosErrorMap = new HashMap(16);
        String validateValue = (String)checkMap.get(validateKey);
        if ("phone".equals(validateKey)) {
            if (HRStringUtils.isNotEmpty(validateValue)) {
                validateValue = this.getPhone(validateValue);
            }
        }

        Map<String, String> userMap = (Map)mailMap.get(validateValue);
        if (userMap != null && userMap.size() > 0) {
            bosErrorMap.put("repeatkey", validateKey);
            String name = userMap.get("name");
            bosErrorMap.put("repeatname", name);
            String number = userMap.get("number");
            bosErrorMap.put("repeatnumber", number);
            bosErrorMap.put("isforbidden", userMap.get("isforbidden"));
            bosErrorList.add(bosErrorMap);
            LOGGER.info("validateBosField:{},{},{}", new Object[]{validateKey, name, number});
            return false;
        } else {
            return true;
        }
    }

    /**
     * Strips a leading plus and then an "86-" country prefix. Example: "+86-13800000000" becomes
     * "86-13800000000" and then "13800000000"; a plain "13800000000" is returned unchanged.
     */
    private String getPhone(String validateValue) {
        if (validateValue.startsWith("+")) {
            validateValue = validateValue.substring(validateValue.indexOf(43) + 1);
        }

        if (validateValue.startsWith("86-") || validateValue.startsWith("+86-")) {
            validateValue = validateValue.substring(validateValue.indexOf(45) + 1);
        }

        return validateValue;
    }

    /**
     * Indexes users by the given field and skips users whose value is empty. When two users share
     * a value, the later one overwrites the earlier, so only one user is reported per value.
     */
    private Map<String, Map<String, String>> buildValidateMap(List<Map<String, String>> userMap,
            String validateField) {
        Map<String, Map<String, String>> retMap = new HashMap(16);
        Iterator<Map<String, String>> userIterator = userMap.iterator();

        while(true) {
            Map<String, String> tmpMap;
            do {
                if (!userIterator.hasNext()) {
                    return retMap;
                }

                tmpMap = userIterator.next();
            } while(HRStringUtils.isEmpty(tmpMap.get(validateField)));

            retMap.put(tmpMap.get(validateField), tmpMap);
        }
    }

    /**
     * Card numbers are looked up in the hrpi_percre number map. The entry's "number" is looked up
     * in the empnumber map built from employees. All four checks always run, and each conflicting
     * one adds an error entry.
     */
    private boolean handleHrRepeatPrompt(Map<String, Object> checkMap, Set<Long> onBoardPersonSet,
            Map<String, Set<Long>> numberCheckMap, Map<String, Set<Long>> phoneCheckMap,
            Map<String, Set<Long>> pereMailCheckMap, Map<String, Set<Long>> personNumberCheckMap,
            Map<Long, DynamicObject> employeeMap, List<Map<String, String>> hrErrorList) {
        long onBoardCardEmpId = this.getOnBoardEmpId("cardno", checkMap, onBoardPersonSet, numberCheckMap);
        boolean cardFlag = this.validateRep("cardno", employeeMap, hrErrorList, onBoardCardEmpId);
        long onBoardPhoneEmpId = this.getOnBoardEmpId("phone", checkMap, onBoardPersonSet, phoneCheckMap);
        boolean phoneFlag = this.validateRep("phone", employeeMap, hrErrorList, onBoardPhoneEmpId);
        long onBoardMailEmpId = this.getOnBoardEmpId("email", checkMap, onBoardPersonSet, pereMailCheckMap);
        boolean pereMailFlag = this.validateRep("email", employeeMap, hrErrorList, onBoardMailEmpId);
        long onBoardNumberEmpId = this.getOnBoardEmpId("number", checkMap, onBoardPersonSet, personNumberCheckMap);
        boolean personNumberFlag = this.validateRep("number", employeeMap, hrErrorList, onBoardNumberEmpId);
        return cardFlag && phoneFlag && pereMailFlag && personNumberFlag;
    }

    /**
     * Returns false whenever an on-board id was found. The error entry is added only if that
     * employee's row was loaded into employeeMap.
     */
    private boolean validateRep(String key, Map<Long, DynamicObject> employeeMap,
            List<Map<String, String>> hrErrorList, long onBoardEmpId) {
        Map<String, String> hrErrorMap = new HashMap(16);
        if (onBoardEmpId != 0L) {
            DynamicObject personDy = employeeMap.get(onBoardEmpId);
            if (personDy != null) {
                String repName = personDy.getString("name");
                String repNumber = personDy.getString("number");
                hrErrorMap.put("repeatkey", key);
                hrErrorMap.put("repeatname", repName);
                hrErrorMap.put("repeatnumber", repNumber);
                LOGGER.info("validateRep:{},{},{}", new Object[]{key, repName, onBoardEmpId});
                hrErrorList.add(hrErrorMap);
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns the first id from the value's employee set that is on board, or 0 when the value is
     * absent, null or has no on-board match. With several on-board matches, the set's iteration
     * order decides which one is reported.
     */
    private long getOnBoardEmpId(String key, Map<String, Object> checkMap,
            Set<Long> onBoardPersonSet, Map<String, Set<Long>> numberCheckMap) {
        long onBoardEmpId = 0L;
        String number = (String)checkMap.get(key);
        Set<Long> queryRepEmpIdSet = numberCheckMap.get(number);
        if (CollectionUtils.isEmpty(queryRepEmpIdSet)) {
            return onBoardEmpId;
        } else {
            Iterator<Long> empIdIterator = queryRepEmpIdSet.iterator();

            while(empIdIterator.hasNext()) {
                Long empId = empIdIterator.next();
                if (onBoardPersonSet.contains(empId)) {
                    onBoardEmpId = empId;
                    break;
                }
            }

            return onBoardEmpId;
        }
    }

    /**
     * Unites the employee ids from all four HR hit maps and keeps those returned by
     * getOnBoardEmployee. Nothing is queried when no value hit.
     */
    private Set<Long> getOnBoardInfo(List<Map<String, Object>> checkList,
            Map<String, Set<Long>> phoneCheckMap, Map<String, Set<Long>> numberCheckMap,
            Map<String, Set<Long>> pereMailCheckMap, Map<String, Set<Long>> personNumberCheckMap) {
        Set<Long> personSet = new HashSet(checkList.size());
        personSet.addAll((Collection)numberCheckMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet()));
        personSet.addAll((Collection)phoneCheckMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet()));
        personSet.addAll((Collection)pereMailCheckMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet()));
        personSet.addAll((Collection)personNumberCheckMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet()));
        Set<Long> onBoardPersonSet = new HashSet();
        if (!personSet.isEmpty()) {
            DynamicObject[] onBoardEmployee = this.getOnBoardEmployee(personSet);
            DynamicObject[] employees = onBoardEmployee;
            int length = onBoardEmployee.length;

            for(int i = 0; i < length; ++i) {
                DynamicObject employee = employees[i];
                onBoardPersonSet.add(employee.getLong("employee.id"));
            }
        }

        return onBoardPersonSet;
    }

    /**
     * Selects hrpi_empentrel rows that are current data and marked hired for the given employees.
     */
    public DynamicObject[] getOnBoardEmployee(Set<Long> employeeIds) {
        QFilter qFilter = new QFilter("ishired", "=", "1");
        QFilter currentDataFilter = new QFilter("iscurrentdata", "=", "1");
        QFilter employeeFilter = new QFilter("employee.id", "in", employeeIds);
        HRBaseServiceHelper empEntrelServiceHelper = new HRBaseServiceHelper("hrpi_empentrel");
        return empEntrelServiceHelper.queryOriginalArray("employee.id", new QFilter[]{employeeFilter, currentDataFilter, qFilter});
    }

    /**
     * Converts matching platform users into string maps keyed by number, idcard, phone, email and
     * name. isforbidden is carried as "1" or "0" so it can appear in error entries.
     */
    private void checkPersonFromBosUser(QFilter filter, List<Map<String, String>> userMap) {
        DynamicObject[] bosUserInfo = getBosUserInfo(new QFilter[]{filter});
        if (bosUserInfo != null && bosUserInfo.length > 0) {
            DynamicObject[] users = bosUserInfo;
            int length = bosUserInfo.length;

            for(int i = 0; i < length; ++i) {
                DynamicObject dynamicObject = users[i];
                Map<String, String> tmpMap = new HashMap(16);
                tmpMap.put("number", dynamicObject.getString("number"));
                tmpMap.put("idcard", dynamicObject.getString("idcard"));
                tmpMap.put("phone", dynamicObject.getString("phone"));
                tmpMap.put("email", dynamicObject.getString("email"));
                tmpMap.put("name", dynamicObject.getString("name"));
                tmpMap.put("isforbidden", dynamicObject.getBoolean("isforbidden") ? "1" : "0");
                userMap.add(tmpMap);
            }

        }
    }

    /**
     * Reads the number, idcard, phone, email, name and isforbidden fields of bos_user under the
     * given filters.
     */
    public static DynamicObject[] getBosUserInfo(QFilter[] filters) {
        HRBaseServiceHelper bosUserServiceHelper = new HRBaseServiceHelper("bos_user");
        return bosUserServiceHelper.query("number,idcard,phone,email,name,isforbidden", filters);
    }

    /**
     * ORs an IN filter for this field onto the chain built so far and returns the new chain. An
     * empty set returns the chain unchanged. Example: numbers {A}, no phones, cards {X} give
     * "idcard in X OR number in A". Copying slot "0" into "1" only marks that the chain is
     * non-empty.
     */
    private QFilter setOtherFilter(String field, Set<String> valueSet, QFilter filter,
            Map<String, QFilter> existOtherFilter) {
        if (valueSet.size() > 0) {
            QFilter qFilter = new QFilter(field, "in", valueSet);
            if (filter != null) {
                qFilter.or(filter);
            }

            QFilter initFilter = existOtherFilter.get("0");
            existOtherFilter.put("1", initFilter);
            return qFilter;
        } else {
            return filter;
        }
    }

    /**
     * Queries the entity for employee.id and the field and groups employee ids by field value. A
     * null filter leaves resultMap empty, so the lookups for that field find no hit.
     */
    private void checkNumberAndPhone(String checkFileds, QFilter qFilter, String entityName,
            Map<String, Set<Long>> resultMap) {
        if (qFilter == null) {
            return;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        DynamicObject[] checkDys = serviceHelper.query("employee.id," + checkFileds, new QFilter[]{qFilter});
        DynamicObject[] checks = checkDys;
        int length = checkDys.length;

        for(int i = 0; i < length; ++i) {
            DynamicObject check = checks[i];
            long employeeId = check.getLong("employee.id");
            String field = check.getString(checkFileds);
            Set<Long> employeeIds = resultMap.get(field);
            if (CollectionUtils.isEmpty(employeeIds)) {
                employeeIds = new HashSet();
                ((Set)employeeIds).add(employeeId);
                resultMap.put(field, employeeIds);
            } else {
                ((Set)employeeIds).add(employeeId);
                resultMap.put(field, employeeIds);
            }
        }
    }

    /**
     * Same grouping as checkNumberAndPhone, but over current-version employees keyed by empnumber.
     */
    private void checkEmployeeEmpNumber(QFilter qFilter,Map<String, Set<Long>> resultMap) {
        if (qFilter == null) {
            return;
        }
        DynamicObject[] checkDys = super.queryOriginalArray("id,empnumber", new QFilter[]{qFilter,new QFilter("iscurrentversion", "=", Boolean.TRUE)});
        DynamicObject[] checks = checkDys;
        int length = checkDys.length;

        for(int i = 0; i < length; ++i) {
            DynamicObject check = checks[i];
            long employeeId = check.getLong("id");
            String field = check.getString("empnumber");
            Set<Long> employeeIds = resultMap.get(field);
            if (CollectionUtils.isEmpty(employeeIds)) {
                employeeIds = new HashSet();
                ((Set)employeeIds).add(employeeId);
                resultMap.put(check.getString("empnumber"), employeeIds);
            } else {
                ((Set)employeeIds).add(employeeId);
                resultMap.put(check.getString("empnumber"), employeeIds);
            }
        }
    }

    /**
     * Produces two results. resultMap gets the HR filters built from every non-empty value, with
     * phones left as given. existOtherFilter slot "0" gets the platform OR chain. An entry matched
     * to a platform user by number+name contributes only the phone, card or mail values that
     * differ from that user's. An entry matched by phone+name contributes only a differing card or
     * mail. An unmatched entry contributes all its values.
     */
    private Map<String, QFilter> getValidateQfilter(List<Map<String, Object>> checkList, Map<String, CheckPersonEntity> nameAndNumberMap, Map<String, CheckPersonEntity> nameAndPhoneMap, Map<String, QFilter> existOtherFilter) {
        Set<String> cardNoSet = new HashSet(checkList.size());
        Set<String> phoneSet = new HashSet(checkList.size());
        Set<String> phoneSysSet = new HashSet(checkList.size());
        Set<String> numberSysSet = new HashSet(checkList.size());
        Set<String> mailSet = new HashSet(checkList.size());
        Set<String> mailSysSet = new HashSet(checkList.size());
        Set<String> numberSet = new HashSet(checkList.size());
        Set<String> cardNoSysSet = new HashSet(checkList.size());
        Map<String, QFilter> resultMap = new HashMap(checkList.size());
        Iterator<Map<String, Object>> checkIterator = checkList.iterator();
        while (checkIterator.hasNext()) {
            Map<String, Object> checkInfo = checkIterator.next();
            String number = (String)checkInfo.get("number");
            String name = (String)checkInfo.get("name");
                Object cardTypeObj = checkInfo.get("cardtype");
                // Only a Long cardtype is used; any other type leaves 0, and the card number is
                // then never checked against platform users.
                long cardTypeId = 0;
                if (Objects.nonNull(cardTypeObj)) {
                    if (cardTypeObj instanceof Long) {
                        LOGGER.warn("getValidateQfilterWarn");
                        cardTypeId = (long) cardTypeObj;
                    }
                }
            String phone = (String)checkInfo.get("phone");
            String cardNo = (String)checkInfo.get("cardno");
            String mail = (String)checkInfo.get("email");
            if (HRStringUtils.isNotEmpty(phone)) {
                phoneSet.add(phone);
            }
            if (HRStringUtils.isNotEmpty(cardNo)) {
                cardNoSet.add(cardNo);
            }
            if (HRStringUtils.isNotEmpty(mail)) {
                mailSet.add(mail);
            }
            // The key concatenates number and name, the same way getBosUserInfo built the map keys
            // from stored users.
            CheckPersonEntity nameNumberEntity = nameAndNumberMap.get(number + name);
            CheckPersonEntity namePhoneEntity = null;
            if (HRStringUtils.isNotEmpty(phone)) {
                // The phone is normalized because the phone+name map was queried and keyed with
                // normalized phones.
                namePhoneEntity = nameAndPhoneMap.get(this.getPhone(phone) + name);
            }
            if(HRStringUtils.isNotEmpty(number)){
                numberSet.add(number);
            }
            // A number+name match takes precedence, so the number itself is never checked against
            // platform users here.
            if (HRStringUtils.isNotEmpty(number) && HRStringUtils.isNotEmpty(name) && nameNumberEntity != null) {
                if (HRStringUtils.isNotEmpty(phone)) {
                    phone = this.getPhone(phone);
                    if (!phone.equals(nameNumberEntity.getPhone())) {
                        phoneSysSet.add(phone);
                    }
                }

                this.judgeSameTerm(mailSysSet, cardNoSysSet, cardTypeId, cardNo, mail, nameNumberEntity);
            } else if (HRStringUtils.isNotEmpty(phone) && HRStringUtils.isNotEmpty(name) && namePhoneEntity != null) {
                this.judgeSameTerm(mailSysSet, cardNoSysSet, cardTypeId, cardNo, mail, namePhoneEntity);
            } else {
                if (HRStringUtils.isNotEmpty(number)) {
                    numberSysSet.add(number);
                }
                if (HRStringUtils.isNotEmpty(phone)) {
                    phone = this.getPhone(phone);
                    phoneSysSet.add(phone);
                }

                // In the unmatched branch the card number is added only when cardTypeId equals
                // HRPIValueConstants.CARD_TYPE.
                if (cardTypeId == HRPIValueConstants.CARD_TYPE) {
                    cardNoSysSet.add(cardNo);
                }
                if (HRStringUtils.isNotEmpty(mail)) {
                    mailSysSet.add(mail);
                }
            }
        }

        QFilter numberQfilter = !cardNoSet.isEmpty() ? new QFilter("number", "in", cardNoSet) : null;
        QFilter phoneQfilter = !phoneSet.isEmpty() ? new QFilter("phone", "in", phoneSet) : null;
        QFilter mailQfilter = !mailSet.isEmpty() ? new QFilter("peremail", "in", mailSet) : null;
        QFilter empnumberQfilter = !numberSet.isEmpty() ? new QFilter("empnumber", "in", numberSet) : null;

        QFilter tmpFilter = setOtherFilter("number", numberSysSet, null,existOtherFilter);
        QFilter phoneFilter = setOtherFilter("phone", phoneSysSet, tmpFilter,existOtherFilter);
        QFilter cardNoFilter = setOtherFilter("idcard", cardNoSysSet, phoneFilter,existOtherFilter);
        QFilter lastFilter = setOtherFilter("email", mailSysSet, cardNoFilter,existOtherFilter);
        // Slot "0" now holds the finished OR chain, or null when no platform value needs checking.
        existOtherFilter.put("0",lastFilter);

        resultMap.put("numberQfilter",numberQfilter);
        resultMap.put("phoneQfilter",phoneQfilter);
        resultMap.put("mailQfilter",mailQfilter);
        resultMap.put("empnumberQfilter",empnumberQfilter);
        return resultMap;
    }

    /**
     * Adds the card number when the card type equals HRPIValueConstants.CARD_TYPE and it differs
     * from the matched user's. Adds the mail when it is non-empty and differs.
     */
    private void judgeSameTerm(Set<String> mailSysSet, Set<String> cardNoSysSet, long cardTypeId, String cardNo, String mail, CheckPersonEntity namePhoneEntity) {
        if (cardTypeId == HRPIValueConstants.CARD_TYPE && cardNo != null && !cardNo.equals(namePhoneEntity.getCardNo())) {
            cardNoSysSet.add(cardNo);
        }

        if (HRStringUtils.isNotEmpty(mail) && !mail.equals(namePhoneEntity.getMail())) {
            mailSysSet.add(mail);
        }
    }

    private Map<String, QFilter> buildFilterMap(QFilter statusFilter) {
        Map<String, QFilter> existOtherFilter = new HashMap(16);
        existOtherFilter.put("0",statusFilter);
        return existOtherFilter;
    }


    /**
     * Splits the entries into two lookups. An entry with no number but a phone goes to the phone
     * lookup, with its phone normalized; every other entry goes to the number lookup. A lookup
     * runs only when both its value list and its name list are non-empty.
     */
    private void getBosUserInfo(List<Map<String, Object>> checkList,Map<String, CheckPersonEntity> nameAndNumberMap,Map<String, CheckPersonEntity> nameAndPhoneMap) {
        List numbers = new ArrayList(10);
        List numberNameList = new ArrayList(10);
        List phoneNameList = new ArrayList(10);
        List phoneList = new ArrayList(10);
        Iterator checkIterator = checkList.iterator();

        while (true) {
            while (checkIterator.hasNext()) {
                Map<String, Object> checkMap = (Map) checkIterator.next();
                String number = (String) checkMap.get("number");
                String name = (String) checkMap.get("name");
                String phone = (String) checkMap.get("phone");
                if (HRStringUtils.isEmpty(number) && HRStringUtils.isNotEmpty(phone)) {
                    if (HRStringUtils.isNotEmpty(name)) {
                        phoneNameList.add(name);
                    }

                    if (HRStringUtils.isNotEmpty(phone)) {
                        phone = this.getPhone(phone);
                        phoneList.add(phone);
                    }
                } else {
                    if (HRStringUtils.isNotEmpty(name)) {
                        numberNameList.add(name);
                    }

                    if (HRStringUtils.isNotEmpty(number)) {
                        numbers.add(number);
                    }
                }
            }

            if (numbers.size() > 0 && numberNameList.size() > 0) {
                // Values and names are matched as two independent IN lists, so any user whose
                // number and name both appear is returned. Keying the results by number+name
                // restores the pairing, and duplicate keys keep the last user.
                List<Map<String, Object>> personsByNumbers = getBosUserByTermSql("fnumber", numbers, "ftruename", numberNameList);
                if (personsByNumbers != null) {
                    Iterator personIterator = personsByNumbers.iterator();

                    while(personIterator.hasNext()) {
                        Map<String, Object> map = (Map)personIterator.next();
                        CheckPersonEntity checkPersonEntity = this.getCheckPersonEntity(map);
                        nameAndNumberMap.put((String)map.get("number") + (String)map.get("name"), checkPersonEntity);
                    }
                }
            }

            if (phoneNameList.size() > 0 && phoneList.size() > 0) {
                List<Map<String, Object>> phoneByNumbers = getBosUserByTermSql("fphone", phoneList, "ftruename", phoneNameList);
                if (phoneByNumbers != null) {
                    Iterator phoneIterator = phoneByNumbers.iterator();

                    while(phoneIterator.hasNext()) {
                        Map<String, Object> map = (Map)phoneIterator.next();
                        CheckPersonEntity checkPersonEntity = this.getCheckPersonEntity(map);
                        nameAndPhoneMap.put((String)map.get("phone") + (String)map.get("name"), checkPersonEntity);
                    }
                }
            }

            // The outer loop runs once; this return ends the method after the single pass.
            return;
        }
    }


    /**
     * Runs plain SQL on the sys route against enabled users that are not forbidden. Column names
     * are inserted into the SQL text from the arguments, while all values are bound parameters.
     * Example: numbers [a, b] and names [n] give "and A.fnumber in (?,?) and A.ftruename in (?)"
     * with parameters [a, b, n]. Returns an empty list only when both lists are empty.
     */
    public static List<Map<String, Object>> getBosUserByTermSql(String filterField,
            List<String> numbers, String otherFilterField, List<String> nameList) {
        if (CollectionUtils.isEmpty(numbers) && CollectionUtils.isEmpty(nameList)) {
            return new ArrayList();
        } else {
            StringBuilder sql = new StringBuilder(
                    "SELECT A.fid, A.ftruename , A.fnumber, A.fidcard, A.femail, A.fphone from t_sec_user A inner join t_sec_user_u B on A.fid = B.fid where A.fenable = '1' and B.fisforbidden='0'");
            Object[] paramFinal = null;
            if (!CollectionUtils.isEmpty(numbers)) {
                sql.append(" and A.").append(filterField).append(" in (");
                paramFinal = appendInParam(null, numbers, sql, false);
            }

            if (!CollectionUtils.isEmpty(nameList)) {
                sql.append(" and A.").append(otherFilterField).append(" in (");
                paramFinal = appendInParam(paramFinal, nameList, sql, paramFinal != null);
            }

            List<Map<String, Object>> result = (List)DB.query(new DBRoute("sys"), sql.toString(), paramFinal, (resultSet) -> {
                List<Map<String, Object>> resultList = new ArrayList(nameList.size());

                while(resultSet.next()) {
                    Map<String, Object> item = Maps.newHashMapWithExpectedSize(8);
                    item.put("id", resultSet.getLong("fid"));
                    item.put("name", resultSet.getString("ftruename"));
                    item.put("number", resultSet.getString("fnumber"));
                    item.put("idcard", resultSet.getString("fidcard"));
                    item.put("email", resultSet.getString("femail"));
                    item.put("phone", resultSet.getString("fphone"));
                    resultList.add(item);
                }

                return resultList;
            });
            return result;
        }
    }

    /**
     * Writes "?,...,?)" for the list and returns the parameter array. With copyArr set, the array
     * is the earlier one extended by the new values, keeping the placeholders and parameters in
     * the same order. The list must not be empty, since the trailing-comma trim assumes at least
     * one placeholder.
     */
    private static Object[] appendInParam(Object[] param, List<String> numbers, StringBuilder sql,
            boolean copyArr) {
        int size = numbers.size();
        Object[] paramFinal = null;
        if (copyArr) {
            paramFinal = Arrays.copyOf(param, param.length + size);
        } else {
            paramFinal = new Object[numbers.size()];
        }

        StringBuilder idStr = new StringBuilder();

        for(int i = 0; i < size; ++i) {
            idStr.append("?,");
            if (copyArr) {
                paramFinal[param.length + i] = numbers.get(i);
            } else {
                paramFinal[i] = numbers.get(i);
            }
        }

        sql.append(idStr.substring(0, idStr.length() - 1)).append(")");
        return paramFinal;
    }


    /**
     * Maps the SQL result keys into the entity; idcard becomes cardNo and email becomes mail,
     * which judgeSameTerm later compares against.
     */
    private CheckPersonEntity getCheckPersonEntity(Map<String, Object> map) {
        CheckPersonEntity checkPersonEntity = new CheckPersonEntity();
        checkPersonEntity.setName((String)map.get("name"));
        checkPersonEntity.setNumber((String)map.get("number"));
        checkPersonEntity.setCardNo((String)map.get("idcard"));
        checkPersonEntity.setMail((String)map.get("email"));
        checkPersonEntity.setPhone((String)map.get("phone"));
        return checkPersonEntity;
    }

}
