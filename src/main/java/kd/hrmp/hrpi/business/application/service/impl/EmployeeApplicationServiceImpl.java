/*
 * Acts as the application-layer facade for employee records, forwarding most calls to the
 * employee, employment-relation, user-relation, position-relation and assignment domain services
 * and then reshaping their DynamicObject results into maps, lists or flags. Several lookups by
 * user sort matching rows by createtime ascending and then put them into a map keyed by user, so
 * the newest row for each user overwrites older ones. The write paths work in two phases: they
 * read ids or business ids (boid) first, then load and save the related rows. This covers flagging
 * every version as deleted, re-pointing an employee's assignment, and creating history versions
 * for a former employee record.
 */
package kd.hrmp.hrpi.business.application.service.impl;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.history.util.HisModelCopyUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.history.param.HisCreateVersionParam;
import kd.hr.hbp.common.model.history.param.HisCreateVersionReturnData;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.application.service.IEmpPosOrgRelApplicationService;
import kd.hrmp.hrpi.business.application.service.IEmployeeApplicationService;
import kd.hrmp.hrpi.business.domain.assigment.service.IAssignmentMagDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IEmpEntRelDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IEmployeeDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IPersonUserRelDomainService;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.hrmp.hrpi.common.enums.AssignmentStatusEnum;
import kd.sdk.hr.hbp.business.helper.history.HisModelServiceHelper;
import kd.sdk.hr.hrpi.business.internal.spi.EmployeeApplicationSpiService;

/*
人员应用服务类
*/
public class EmployeeApplicationServiceImpl implements  IEmployeeApplicationService, EmployeeApplicationSpiService {

    /**
     * Shared logger for the parameter and result traces written by the lookup and update methods
     * below.
     */
    private static final Log LOGGER = LogFactory.getLog(EmployeeApplicationServiceImpl.class);

    /**
     * 工号唯一性校验
     *
     * @param dynamicObjectList 人员数据
     * @return 不符合校验规则的人员id
     */
    @Override
    public Set<String> validateNumberUnique(List<DynamicObject> dynamicObjectList) {
        // The domain service does the check; the returned set holds the ids that failed the
        // uniqueness rule, as the method contract above says.
        Set<String>resultLists = IEmployeeDomainService.getInstance().validateNumberUnique(dynamicObjectList);
        return resultLists;
    }

    /**
     * 人员查看
     *
     * @param dynamicObjectList 人员数据
     * @return DynamicObject[]
     */
    @Override
    public DynamicObject[] queryEmployeeByEmpNumber(List<DynamicObject> dynamicObjectList){
        // Pure pass-through; the matching of the given rows to stored employees by number happens
        // in the domain service.
        DynamicObject[] dynamicObjects = IEmployeeDomainService.getInstance().queryEmployeeByEmpNumber(dynamicObjectList);
        return dynamicObjects;
    }

    /**
     * 查询最早入职时间
     *
     * @param employeeIds 员工id
     * @return 最早入职时间
     */
    @Override
    public Map<Long, Date> queryFirstEnterDate(Set<Long> employeeIds){
        // Only employee.id and entrydate are read, and the filter selects every employment
        // relation of the given employees, so one employee can yield several rows.
        DynamicObject[] empEntRelDys = IEmpEntRelDomainService.getInstance().queryOriginalArray("employee.id,entrydate",
                new QFilter[]{new QFilter("employee", QCP.in, employeeIds)});
        // Duplicate employee keys go through the merge function, which keeps v1 when
        // HRDateTimeUtils.dayBefore(v1, v2) is true and v2 otherwise. This reduces an employee's
        // several entry dates to a single date.
        return Arrays.stream(empEntRelDys).collect(Collectors.toMap(dy -> dy.getLong("employee.id"),
                dy -> dy.getDate("entrydate"), (v1,v2) -> HRDateTimeUtils.dayBefore(v1,v2) ? v1 : v2));
    }

    /**
     * Forwards the id list unchanged; the shape of each returned map is decided by the domain
     * service.
     */
    @Override
    public List<Map<String, Object>> queryEmployees(List<Long> employeeIds) {
        return IEmployeeDomainService.getInstance().queryEmployees(employeeIds);
    }

    /**
     * The meaning of queryType and the content of the result maps are defined by the domain
     * service; this layer adds nothing.
     */
    @Override
    public List<Map<String, Object>> checkEmployeeByOpt(List<Map<String, Object>> checkList, String queryType){
        return IEmployeeDomainService.getInstance().checkEmployeeByOpt(checkList, queryType);
    }

    /**
     * Returns a single employee map when single is "1", otherwise a map keyed by user id. An empty
     * success response is returned when no enabled employee matches.
     */
    @Override
    public HrApiResponse queryEmployeeByUserIds(List<Long> userIdList, String selectFields, String single){
        LOGGER.info("queryEmployeeByUserIdsParam:{}", userIdList);
        // QFilterUtil.getEnable() is added beside this filter, so only enabled employee rows are
        // considered.
        QFilter qf = new QFilter("user", QCP.in, userIdList);
        DynamicObject[] dbDy = IEmployeeDomainService.getInstance().queryEmployeeByUserIds(selectFields,
                new QFilter[]{qf, QFilterUtil.getEnable()});
        if (dbDy == null || dbDy.length == 0) {
            return HrApiResponse.success();
        }
        HrApiResponse success;
        // In single mode the user id list is not split per user: across all matched rows, only the
        // one with the latest createtime is returned.
        if ("1".equals(single)) { // 返回单条
            DynamicObject dynamicObject = dbDy.length > 1 ? Arrays.stream(dbDy)
                    .sorted((dy1, dy2) -> {
                        long timeDiff = dy1.getDate("createtime").getTime()
                                - dy2.getDate("createtime").getTime();
                        // This comparator orders rows by createtime descending, so findFirst
                        // yields the newest. For example, createtimes 100 and 200 put the 200 row
                        // first.
                        return timeDiff > 0L ? -1 : timeDiff == 0L ? 0 : 1;
                    }).findFirst().get() : dbDy[0];
            // Converts the chosen row into a plain field map so the response carries no
            // DynamicObject.
            Map<String, Object> reMap = dynamicObject == null ? Collections.emptyMap() : HRDynamicObjectUtils.convertDynamicObjectToMap(dynamicObject);
            success = HrApiResponse.success(reMap);
        } else {// 返回多条
            dbDy = Arrays.stream(dbDy)
                    .sorted((dy1, dy2) -> {
                        long timeDiff = dy1.getDate("createtime").getTime()
                                - dy2.getDate("createtime").getTime();
                        // Ascending order matters because the loop below puts rows into a map
                        // keyed by user. If user 7 has rows created at 100 and 200, the 200 row is
                        // put last and survives.
                        return timeDiff > 0L ? 1 : timeDiff == 0L ? 0 : -1;
                    })
                    .collect(Collectors.toList()).toArray(new DynamicObject[dbDy.length]);

            // Sized to the row count; a user with several rows ends up with fewer entries than
            // rows.
            Map<Long, Map<String, Object>> retMap = new HashMap<>(dbDy.length);
            for (DynamicObject dy : dbDy) {
                Map<String, Object> reMap = HRDynamicObjectUtils.convertDynamicObjectToMap(dy);
                retMap.put(dy.getLong("user"), reMap);
            }
            success = HrApiResponse.success(retMap);
        }
        LOGGER.info("queryEmployeeByUserIdsReturn:{}", success);
        return success;
    }

    /**
     * For each user, builds a map with three id lists: "employee" (one employee id),
     * "empposorgrel" (relation ids) and "assignment" (assignment ids of those relations).
     */
    @Override
    public Map<Long, Map<String, Object>> getEmployeeByUserIds(List<Long> userIdList){
        LOGGER.info("getEmployeeByUserIdsParam:{}", userIdList);
        // An empty map, not null, is returned when nothing matches.
        Map<Long, Map<String, Object>> retMap = new HashMap<>(16);
        QFilter qf = new QFilter("user", QCP.in, userIdList);
        DynamicObject[] dbDy = IEmployeeDomainService.getInstance().queryEmployeeByUserIds("employee.id,user",
                new QFilter[]{qf, QFilterUtil.getEnable()});
        if (dbDy == null || dbDy.length == 0) {
            return retMap;
        }
        // 根据创建时间升序
        dbDy = Arrays.stream(dbDy).sorted((dy1, dy2) -> {
                    long timeDiff = dy1.getDate("createtime").getTime()
                            - dy2.getDate("createtime").getTime();
                    return timeDiff > 0L ? 1 : timeDiff == 0L ? 0 : -1;
                })
                .collect(Collectors.toList()).toArray(new DynamicObject[dbDy.length]);
        Set<Long> employeeIds = Arrays.stream(dbDy).map(dy -> dy.getLong("employee.id")).collect(Collectors.toSet());
        // Relation rows are restricted to isdeleted = false, so deleted position relations never
        // appear in the id lists.
        QFilter[] filters = new QFilter[]{new QFilter("employee", QCP.in, employeeIds), new QFilter("isdeleted", QCP.equals, Boolean.FALSE)};
        DynamicObject[] empPosOrgRelDys = IEmpPosOrgRelApplicationService.getInstance().queryEmpposorgrel("id,assignment.id,employee.id", filters);
        // Starts as an empty map so the lookup inside the loop returns null instead of failing
        // when no relation rows exist.
        Map<Long, List<DynamicObject>> empPosOrgRelMap = new HashMap<>(16);
        if (HRArrayUtils.isNotEmpty(empPosOrgRelDys)) {
            // Groups relations per employee so each employee's rows are fetched with one lookup in
            // the loop.
            empPosOrgRelMap = Arrays.stream(empPosOrgRelDys).collect(Collectors.groupingBy(rel -> rel.getLong("employee.id")));
        }
        for (DynamicObject dy : dbDy) {
            Map<String, Object> dataMap = new HashMap<>(16);
            long employeeId = dy.getLong("employee.id");
            // The employee id is wrapped in a list to keep the three map values the same type,
            // List<Long>.
            List<Long> tmpIds = new ArrayList<>(10);
            tmpIds.add(employeeId);
            // 兼任、工作安排id默认为空
            List<Long> empPosList = new ArrayList<>();
            List<Long> assignmentIdList = new ArrayList<>();
            List<DynamicObject> empPosOrgRelList = empPosOrgRelMap.get(employeeId);
            if (CollectionUtils.isNotEmpty(empPosOrgRelList)) {
                empPosList = empPosOrgRelList.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
                // The relation ids and assignment ids are collected from the same stream order, so
                // index i in both lists refers to the same relation row.
                assignmentIdList = empPosOrgRelList.stream().map(dyn -> dyn.getLong("assignment.id")).collect(Collectors.toList());
            }
            dataMap.put("employee", tmpIds);
            dataMap.put("empposorgrel", empPosList);
            dataMap.put("assignment", assignmentIdList);
            retMap.put(dy.getLong("user"), dataMap);
        }
        LOGGER.info("getEmployeeByUserIdsReturn:{}", retMap);
        return retMap;
    }

    /**
     * Rejects a null or empty id list with KDBizException instead of running an unfiltered query,
     * and returns an empty list when no rows match.
     */
    @Override
    public List<DynamicObject> queryUsersByEmployeeIds(List<Long> employeeIdList, String selectFields){
        LOGGER.info("queryUserIdsByEmployeeIdsParam:{}", employeeIdList);
        if (CollectionUtils.isEmpty(employeeIdList)) {
            throw new KDBizException("query employeeIdList is null.");
        }
        QFilter qFilter = new QFilter("employee.id", QCP.in, employeeIdList);
        DynamicObject[] employeeUserRelArr = IEmployeeDomainService.getInstance().queryUserIdsByEmployeeIds(selectFields, new QFilter[]{qFilter});
        if (employeeUserRelArr == null || employeeUserRelArr.length == 0) {
            return Collections.EMPTY_LIST;
        }
        // Arrays.asList gives a fixed-size view backed by the array, so callers cannot add or
        // remove elements.
        return Arrays.asList(employeeUserRelArr);
    }

    /**
     * 通过员工id查询员工信息
     * @param fields 查询字段
     * @param employeeId 员工id
     * @return 员工信息
     */
    @Override
    public DynamicObject[] queryEmployee(String fields, long employeeId){
        // Matches on the primary key only, so the array holds at most one row.
        return IEmployeeDomainService.getInstance().query(fields, new QFilter[]{new QFilter("id", QCP.equals, employeeId)});
    }

    /**
     * 判断人员是否在职
     * @param employeeIds 人员id
     * @return 人员在职状态
     */
    @Override
    public Map<Long, Boolean> checkEmployeeIsHired(Set<Long> employeeIds){
        // Every id passed in gets an entry; an empty or null input returns an empty map.
        Map<Long, Boolean> map = new HashMap<>();
        if(employeeIds == null || employeeIds.isEmpty()){
            return map;
        }
        QFilter empEntrelFilter = new QFilter("employee", QCP.in, employeeIds);
        // An employee counts as hired only if a relation row is both hired and the current data;
        // ishired and iscurrentdata are compared with the string "1".
        empEntrelFilter.and(new QFilter("ishired", QCP.equals, "1"));
        empEntrelFilter.and(new QFilter("iscurrentdata", QCP.equals, "1"));
        DynamicObject[] empEntrelArray = IEmpEntRelDomainService.getInstance().query("employee", new QFilter[]{empEntrelFilter});
        // Collected into a List, so each contains check below scans the whole list. That is linear
        // in the number of hired rows for every id.
        List<Long> hiredEmployeeList = Arrays.asList(empEntrelArray).stream().map(dynamicObject -> dynamicObject.getLong("employee.id")).collect(Collectors.toList());
        employeeIds.forEach(empId -> {
            // Ids with no qualifying relation row map to false, not missing.
            Boolean b = map.put(empId, hiredEmployeeList.contains(empId));
        });
        return map;
    }

    /**
     * 判断人员是否在职
     * @param empNumberSet 工号set
     * @return 人员在职状态 true在职
     */
    @Override
    public Map<String, Boolean> checkEmployeeIsHiredByEmpNumber(Set<String> empNumberSet) {
        // The employee lookup runs once for the whole set, then the hired check reuses
        // checkEmployeeIsHired by id.
        DynamicObject[] employeeDys = IEmployeeDomainService.getInstance()
                .queryEmployeeByEmpNumbers("id,empnumber", empNumberSet);
        Map<String, Long> employeeMap = Maps.newHashMapWithExpectedSize(employeeDys.length);
        Set<Long> employeeIdSet = Sets.newHashSetWithExpectedSize(employeeDys.length);
        for (DynamicObject employeeDy : employeeDys) {
            final Long id = employeeDy.getLong("id");
            // If two rows share an empnumber, the later put replaces the earlier id, so only one
            // of them is checked.
            employeeMap.put(employeeDy.getString("empnumber"), id);
            employeeIdSet.add(id);
        }
        final Map<Long, Boolean> result = checkEmployeeIsHired(employeeIdSet);
        final Map<String, Boolean> booleanMap = Maps.newHashMapWithExpectedSize(empNumberSet.size());
        // The result is keyed by every number the caller passed, so numbers matching no employee
        // are still present.
        for(String empNumber : empNumberSet) {
            final Long employeeId = employeeMap.get(empNumber);
            // Numbers that are unknown, or whose id is 0, are reported as not hired (FALSE)
            // without consulting the hired map.
            if (employeeId == null || employeeId == 0) {
                booleanMap.put(empNumber, Boolean.FALSE);
                continue;
            }
            final Boolean isHired = result.get(employeeId);
            // A missing entry in the hired map is also turned into FALSE, so the result never
            // holds null.
            booleanMap.put(empNumber, isHired == null ? Boolean.FALSE : isHired);
        }
        return booleanMap;
    }

    /**
     * Loads full objects for the filters through the domain service, unlike the field-limited
     * query methods.
     */
    @Override
    public DynamicObject[] loadDynamicObjectArray(QFilter[] qFilters){
        return IEmployeeDomainService.getInstance().loadDynamicObjectArray(qFilters);
    }

    /**
     * Field selection is passed through; the domain service decides what a missing id returns.
     */
    @Override
    public DynamicObject queryEmployeeInfoById(long id, String selectFields) {
        return IEmployeeDomainService.getInstance().queryEmployeeInfoById(id, selectFields);
    }

    /**
     * Returns rows keyed by their id, or an empty map when none match.
     */
    @Override
    public Map<Long, DynamicObject> queryEmployeeInfos(Collection<Long> employeeIds, String selectFields) {
        DynamicObject[] employeeInfos = IEmployeeDomainService.getInstance().query(selectFields, new QFilter[]{new QFilter("id", QCP.in, employeeIds)});
        if (employeeInfos == null || employeeInfos.length == 0) {
            return new HashMap<>(0);
        }
        // Collectors.toMap has no merge function here, so a repeated id among the rows would throw
        // IllegalStateException.
        return Stream.of(employeeInfos).collect(Collectors.toMap(employeeInfo -> employeeInfo.getLong("id"), employeeInfo -> employeeInfo));
    }

    /**
     * Gets data set.
     *
     * @param algoKey      the algo key
     * @param selectFields the select fields
     * @param filters      the filters
     * @param orderBys     the order bys
     * @param top          the top
     * @return the data set
     */
    @Override
    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBys, int top) {
        // Algo key, order and top limit go unchanged to the domain service; the caller owns the
        // returned DataSet.
        return IEmployeeDomainService.getInstance().queryDataSet(algoKey, selectFields, filters, orderBys, top);
    }

    /**
     * 保存数据
     *
     * @param dyColl DynamicObjectCollection
     * @return 对象
     */
    @Override
    public Object[] save(DynamicObjectCollection dyColl) {
        // The returned array comes straight from the domain service save.
        return IEmployeeDomainService.getInstance().save(dyColl);
    }

    /**
     * Same as the single-id overload but with caller-built filters.
     */
    @Override
    public DynamicObject[] queryEmployee(String selectFields, QFilter[] filters) {
        return IEmployeeDomainService.getInstance().query(selectFields, filters);
    }

    /**
     * Soft delete: rows are marked isdeleted = true rather than removed, and this covers every
     * version sharing a boid, not only the rows passed in.
     */
    @Override
    public void deleteEmployee(DynamicObject[] employeeDynamicObjects) {
        // Only primary keys are taken from the input, so the isdeleted state is reread from
        // storage rather than trusted from the caller's objects.
        List<Object> ids = Arrays.stream(employeeDynamicObjects).map(row -> row.getPkValue()).collect(Collectors.toList());
        final QFilter qFilter = new QFilter("id", QCP.in, ids);
        final String selectProperties = "id,boid,isdeleted";
        final DynamicObject[] dynamicObjects = IEmployeeDomainService.getInstance().query(selectProperties, new QFilter[]{qFilter});
        if (HRArrayUtils.isNotEmpty(dynamicObjects)) {
            Set<Long> boids =
                Arrays.stream(dynamicObjects).map(row -> row.getLong("boid")).collect(Collectors.toSet());
            // Second query by boid widens the set. For example, deleting version id 11 of boid 10
            // also marks versions 12 and 13 of boid 10.
            final QFilter boidQFilter = new QFilter("boid", QCP.in, boids);
            final DynamicObject[] newDynamicObjects =
                IEmployeeDomainService.getInstance().query(selectProperties, new QFilter[]{boidQFilter});
            if (HRArrayUtils.isNotEmpty(newDynamicObjects)) {
                for (DynamicObject dynamicObject : newDynamicObjects) {
                    dynamicObject.set("isdeleted", Boolean.TRUE);
                }
                // Saves all sibling versions in one call after flagging them.
                IEmployeeDomainService.getInstance().save(newDynamicObjects);
            }
        }
    }

    /**
     * For primary employee rows that point to an oldemployee, restores that old record as primary
     * and writes a history version for it.
     */
    @Override
    public void updateOldEmployeePrimaryEmployee(DynamicObject[] employeeDynamicObjects) {
        // Non-primary rows are dropped first; if none are primary, nothing is queried.
        List<Object> ids = Arrays.stream(employeeDynamicObjects).filter(row -> row.getBoolean("isprimary")).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        final QFilter qFilter = new QFilter("id", QCP.in, ids);
        final String selectProperties = "id,boid,isdeleted,oldemployee";
        // queryEmployeeForDeleted is used so the rows just passed in can still be read.
        final DynamicObject[] dynamicObjects = IEmployeeDomainService.getInstance().queryEmployeeForDeleted(selectProperties, new QFilter[]{qFilter});
        // The null check on oldemployee comes first so getLong on its id is only reached when a
        // reference exists; id 0 is treated as no reference.
        List<Long> oldEmployeeIdList = Arrays.stream(dynamicObjects)
                .filter(emp -> (null != emp.get("oldemployee")) && (emp.getLong("oldemployee.id") != 0))
                .map(emp -> emp.getLong("oldemployee.id")).collect(Collectors.toList());
        if (kd.bos.orm.util.CollectionUtils.isEmpty(oldEmployeeIdList)) {
            return;
        }
        QFilter oldQFilter = new QFilter("id", QCP.in, oldEmployeeIdList);
        DynamicObject[] oldEmpDynamicObjects = IEmployeeDomainService.getInstance().loadDynamicObjectArray(new QFilter[]{oldQFilter});
        // Entity "hrpi_employee" is used both for copying version data and for creating versions
        // below.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrpi_employee");
        if (oldEmpDynamicObjects != null && oldEmpDynamicObjects.length > 0) {
            HisModelCopyUtil hisModelCopyUtil = new HisModelCopyUtil();
            for (DynamicObject dynamicObject : oldEmpDynamicObjects) {
                // Each old employee is set as primary, its bsed is set to the current time, and
                // iscurrentversion is set to "0" before copying.
                dynamicObject.set("isprimary", Boolean.TRUE);
                dynamicObject.set("bsed", new Date());
                dynamicObject.set("iscurrentversion", "0");
            }
            // The copied temporary version rows, not the loaded objects, are what get passed to
            // version creation.
            final List<DynamicObject> updateDynamicObjectList = hisModelCopyUtil.copyTempVersionDataList(Arrays.asList(oldEmpDynamicObjects), hrBaseServiceHelper);

            // 版本处理
            HisCreateVersionParam hisCreateVersionParam = new HisCreateVersionParam();
            hisCreateVersionParam.setEntityNumber("hrpi_employee");
            hisCreateVersionParam.setDataList(updateDynamicObjectList);
            HrApiResponse<HisCreateVersionReturnData> hrApiResponse = HisModelServiceHelper.createDataVersions(hisCreateVersionParam);
            LOGGER.info("EmployeeDeleteOp hrApiResponse error ->{}", hrApiResponse);
            // On a failed version creation the current transaction is marked for rollback instead
            // of throwing, so the surrounding operation's changes are discarded when its
            // transaction ends.
            if (!hrApiResponse.isSuccess()) {
                LOGGER.info("EmployeeDeleteOp hrApiResponse markRollback");
                TXHandle.get().markRollback(); // 事务回滚
            }
        }
    }

    /**
     * Users with id 0 are removed, so employees without a linked user contribute nothing.
     * Duplicates are kept.
     */
    @Override
    public List<Long> getSysUserId(List<Long> refEmployeeIds){
        DynamicObject[] userRelDys = IPersonUserRelDomainService.getInstance().queryOriginalArray("user",
                new QFilter[]{new QFilter("employee", QCP.in, refEmployeeIds)});
        return Arrays.stream(userRelDys).map(row -> row.getLong("user"))
            .filter(row -> row != 0).collect(Collectors.toList());
    }

    /**
     * Builds an employee id to user id map and returns an empty map for null or empty input.
     */
    @Override
    public Map<Long, Long> getSysUserIdMapByEmployeeIds(Set<Long> refEmployeeIds) {
        if (CollectionUtils.isEmpty(refEmployeeIds)) {
            return Collections.emptyMap();
        }
        final DynamicObject[] userRelDys = IPersonUserRelDomainService.getInstance()
            .queryOriginalArray("user,employee",
                new QFilter[]{new QFilter("employee", QCP.in, refEmployeeIds)});
        // When an employee has several user relation rows, the merge keeps the later one (n) in
        // query order.
        return Arrays.stream(userRelDys).collect(
            Collectors.toMap(row -> row.getLong("employee"),
                row -> row.getLong("user"), (o, n) -> n));
    }

    /***
     * 服务层传入人员ID
     *
     * @param employeeIds 员工id
     */
    @Override
    public void updateEmployeeAssignment(Set<Long> employeeIds) {
        LOGGER.debug("updateEmployeeAssignment employeeIds|{}", employeeIds);
        if (CollectionUtils.isEmpty(employeeIds)) {
            return;
        }
        // 查询员工数据
        final DynamicObject[] employeeDys = IEmployeeDomainService.getInstance()
                .query("id,assignment.id", new QFilter[]{new QFilter("boid", QCP.in, employeeIds), new QFilter("iscurrentversion", QCP.equals, Boolean.TRUE)});
        // From here on employeeIds holds version ids, because assignment rows are linked to the
        // employee version id.
        employeeIds = Arrays.stream(employeeDys)
                .map(dy -> dy.getLong("id"))
                .collect(Collectors.toSet());
        // 获取主岗工作安排
        final DynamicObject[] assignmentMagDys = IAssignmentMagDomainService.getInstance()
                .queryOriginalArray("id,assignment.id,startdate,iscurrentdata,employee.id,assignmentstatus",
                        new QFilter[] { new QFilter("employee", QCP.in, employeeIds), new QFilter("isprimary", QCP.equals, Boolean.TRUE)});
        final Map<Long, List<DynamicObject>> assignmentMagDysMap = Arrays.stream(assignmentMagDys)
                .collect(Collectors.groupingBy(dy -> dy.getLong("employee.id")));
        for (final DynamicObject employeeDy : employeeDys) {
            final long employeeId = employeeDy.getLong("id");
            final long oldAssignmentId = employeeDy.getLong("assignment.id");
            // 获取最大开始时间的值，工作安排
            final List<DynamicObject> assignmentMagList = assignmentMagDysMap.get(employeeId);
            // Employees with no primary assignment row keep their current assignment.
            if (CollectionUtils.isEmpty(assignmentMagList)) {
                continue;
            }
            final long assignmentId = getAssignmentId(assignmentMagList, employeeId);
            // A result of 0 means no assignment could be chosen, and an unchanged id needs no
            // write; both skip the set.
            if (assignmentId == oldAssignmentId || assignmentId == 0) {
                continue;
            }
            employeeDy.set("assignment", assignmentId);
        }
        // All current versions are saved, including those left unchanged by the loop.
        IEmployeeDomainService.getInstance().save(employeeDys);
    }

    /**
     * 获取工作安排Id
     * @param assignmentMagList 主岗工作安排数据
     * @param employeeId 人员Id
     * @return assignmentId
     */
    private long getAssignmentId(final List<DynamicObject> assignmentMagList, final long employeeId) {
        final Optional<DynamicObject>
                effectAssignmentMagDyOptional =
                assignmentMagList.stream().filter(dy -> dy.getBoolean("iscurrentdata") && HRStringUtils
                        .equals(AssignmentStatusEnum.EFFECT.getValue(), dy.getString("assignmentstatus")))
                        .findFirst();
        if (effectAssignmentMagDyOptional.isPresent()) {
            final long assignmentId = effectAssignmentMagDyOptional.get().getLong("assignment.id");
            LOGGER.debug("employeeId|{} effectAssignmentMagDyOptional.isPresent assignmentId|{}", employeeId, assignmentId);
            return assignmentId;
        }
        final Optional<DynamicObject>
                effectMaxAssignmentMagDyOptional =
                assignmentMagList.stream().filter(dy -> !HRStringUtils
                        .equals(AssignmentStatusEnum.INVALID.getValue(), dy.getString("assignmentstatus")))
                        .max(Comparator.comparing(dy -> dy.getDate("startdate")));
        if (effectMaxAssignmentMagDyOptional.isPresent()) {
            final long assignmentId = effectMaxAssignmentMagDyOptional.get().getLong("assignment.id");
            LOGGER.debug("employeeId|{} effectMaxAssignmentMagDyOptional.isPresent assignmentId|{}", employeeId, assignmentId);
            return assignmentId;
        }
        final Optional<DynamicObject>
                invalidMaxAssignmentMagDyOptional =
                assignmentMagList.stream().filter(dy -> !HRStringUtils
                        .equals(AssignmentStatusEnum.EFFECT.getValue(), dy.getString("assignmentstatus")))
                        .max(Comparator.comparing(dy -> dy.getDate("startdate")));
        if (invalidMaxAssignmentMagDyOptional.isPresent()) {
            final long assignmentId = invalidMaxAssignmentMagDyOptional.get().getLong("assignment.id");
            LOGGER.debug("employeeId|{} invalidMaxAssignmentMagDyOptional.isPresent assignmentId|{}", employeeId, assignmentId);
            return assignmentId;
        }
        LOGGER.warn("employeeId|{} is not Present assignmentId|{}", employeeId, 0L);
        return 0;
    }

}
