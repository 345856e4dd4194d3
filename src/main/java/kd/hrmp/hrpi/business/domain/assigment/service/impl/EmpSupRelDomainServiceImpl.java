/*
 * Reads reporting-line and charge-person data for employees, assignments, organisations and
 * positions, and reshapes it into lists of string-keyed maps grouped by long ids. Direct superiors
 * come either from a filtered query on this service's own entity or from
 * EmployeeSuperiorFetchHelper, whose recursive results removeDupDepEmpId de-duplicates.
 * Charge-person lookups first load charge records through IChargeDomainService. They then
 * batch-load the referenced assignment, employee and employment-relation records into id-keyed
 * maps, and buildChargePersonInfo merges these into one map per record. The class keeps no state
 * besides its logger, so its public methods can be called in any order, and each entry point
 * checks its own batch limit of 500 or 5000 ids.
 */
package kd.hrmp.hrpi.business.domain.assigment.service.impl;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.hr.hbp.business.service.timeline.util.TimeLineServiceUtil;
import kd.hr.hbp.business.util.hr.HRDynamicObjectUtil;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domain.assigment.service.IEmpPosOrgRelDomainService;
import kd.hrmp.hrpi.business.domain.assigment.service.IEmpSupRelDomainService;
import kd.hrmp.hrpi.business.domain.base.service.abs.AbstractHRBaseDomainService;
import kd.hrmp.hrpi.business.domain.charge.service.IChargeDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IEmpEntRelDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IEmployeeDomainService;
import kd.hrmp.hrpi.business.domain.empsuprel.superior.EmployeeSuperiorFetchHelper;
import kd.hrmp.hrpi.business.domain.empsuprel.superior.util.PersonSuperiorFetchUtil;
import kd.hrmp.hrpi.business.infrastructure.client.org.service.IHRPIOrgService;
import kd.hrmp.hrpi.business.infrastructure.client.position.service.IHRPIPositionService;
import kd.hrmp.hrpi.business.infrastructure.utils.DynamicTransformUtil;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.hrmp.hrpi.common.HRPIChargePersonConstants;
import kd.hrmp.hrpi.common.util.ConvertUtils;
import kd.hrmp.hrpi.common.util.DateUtil;

/**
 * 人员上下级关系服务类
 */
@EntityNumber(value = "hrpi_empsuprel")
public class EmpSupRelDomainServiceImpl extends AbstractHRBaseDomainService implements IEmpSupRelDomainService, HRPIChargePersonConstants {
    
    /**
     * Shared logger. Methods log inputs, counts and results at info level, and log failures they
     * swallow or wrap at error level.
     */
    private static final Log LOGGER = LogFactory.getLog(EmpSupRelDomainServiceImpl.class);
    
    /**
     * 根据属性查询直接上级
     *
     * @param queryKey 查询字段
     * @param ids 值列表
     * @param queryDate 查询日期
     * @return Map<Long, List < Map < String, Object>>>
     */
    @Override
    public Map<Long, List<Map<String, Object>>> getPerSuperior(String queryKey, List<Long> ids, Date queryDate) {
        // A null or empty id list returns a fresh empty map before any query runs.
        if (CollectionUtils.isEmpty(ids)) {
            return new HashMap<>();
        }
        Map<Long, List<Map<String, Object>>> result = new HashMap<>(ids.size());
        QFilter employeeQf;
        // Only the two supported key names select a filter column. Any other queryKey returns the
        // empty result without touching storage.
        if ("empposorgrel".equals(queryKey)) {
            employeeQf = new QFilter("empposorgrel", "in", ids);
        }
        else if ("employee".equals(queryKey)) {
            employeeQf = new QFilter(queryKey, "in", ids);
        }
        else {
            return result;
        }
        
        // Restricts rows to report type id 1010, so relations of other report types are never
        // returned by this method.
        QFilter typeQf = new QFilter("reporttype.id", "=", 1010L);
        // Start of the validity window: the relation must have started on or before queryDate. The
        // end bound is chosen just below.
        QFilter startFilter = new QFilter("startdate", "<=", queryDate);
        QFilter endFilter;
        
        // When the formatted query date equals HRDateTimeUtils.getNowDate(), the end date must lie
        // strictly after queryDate. Otherwise a record ending exactly at queryDate still counts.
        // So a relation whose enddate equals queryDate is kept for a past or future query date but
        // dropped for the current one.
        if (HRDateTimeUtils.getNowDate().compareTo(HRDateTimeUtils.dateFormatDate(queryDate)) == 0) {
            endFilter = new QFilter("enddate", ">", queryDate);
        }
        else {
            endFilter = new QFilter("enddate", ">=", queryDate);
        }
        
        // Loads the subordinate's ids together with the superior assignment's employee,
        // organisation, position, job and report type fields in one query, so the grouping loop
        // below needs no further reads.
        DynamicObject[] superiorDys = super.queryOriginalArray(
            "employee.id,assignment.id,"
                + "empposorgrel.id,"
                + "superiorempposorgrel.id,"
                + "superiorempposorgrel.employee.id,"
                + "superiorempposorgrel.employee.empnumber,"
                + "superiorempposorgrel.employee.name,"
                + "superiorempposorgrel.employee.headsculpture,"
                + "superiorempposorgrel.adminorg.id,"
                + "superiorempposorgrel.adminorg.name,"
                + "superiorempposorgrel.adminorg.number,"
                + "enddate,"
                + "superiorempposorgrel.position.id,"
                + "superiorempposorgrel.position.name,"
                + "superiorempposorgrel.position.number,"
                + "superiorempposorgrel.number,"
                + "superiorempposorgrel.job.id,"
                + "superiorempposorgrel.job.name,"
                + "superiorempposorgrel.job.number,"
                + "reporttype.id,"
                + "reporttype.name,"
                + "reporttype.number",
            new QFilter[] {employeeQf, typeQf, startFilter, endFilter}
        );
        LOGGER.info("getPerSuperior count {}-->{}", queryKey, superiorDys.length);
        if (HRArrayUtils.isEmpty(superiorDys)) {
            return result;
        }
        
        // Rows are grouped by the same column that was filtered on, so the result keys are the ids
        // the caller passed in and never the other column.
        String key = "empposorgrel".equals(queryKey) ? "empposorgrel.id" : "employee.id";
        for (DynamicObject superiorDy : superiorDys) {
            // An id of 0 means the row has no value in that column, and the row is skipped. The
            // containsKey check makes each id build its list only once, even though many rows
            // share it.
            long id = superiorDy.getLong(key);
            if (id != 0 && !result.containsKey(id)) {
                List<Map<String, Object>> list = Lists.newArrayListWithExpectedSize(superiorDys.length);
                // For each new id the whole array is rescanned to collect every row with that id,
                // so cost grows with the square of the row count. Rows keep their query order
                // inside each list.
                Arrays.stream(superiorDys).filter(item -> item.getLong(key) == id)
                    .forEach(dy -> {
                        Map<String, Object> infoMap = new HashMap<>(16);
                        // Output keys drop the superiorempposorgrel prefix for employee and
                        // organisation fields, so callers read employee.* and superioradminorg.*
                        // rather than the query paths.
                        infoMap.put("employee.id", dy.getLong("superiorempposorgrel.employee.id"));
                        infoMap.put("employee.number", dy.getString("superiorempposorgrel.employee.empnumber"));
                        infoMap.put("employee.name", dy.getString("superiorempposorgrel.employee.name"));
                        infoMap.put("employee.headsculpture", dy.getString("superiorempposorgrel.employee.headsculpture"));
                        infoMap.put("superioradminorg.id", dy.getLong("superiorempposorgrel.adminorg.id"));
                        infoMap.put("superioradminorg.name", dy.getString("superiorempposorgrel.adminorg.name"));
                        infoMap.put("superioradminorg.number", dy.getString("superiorempposorgrel.adminorg.number"));
                        // Position, job, report type and number values are copied only when the
                        // loaded entity type declares the property. A field the type lacks leaves
                        // its key absent instead of making the read fail.
                        if (dy.getDataEntityType().getProperties().containsKey("superiorempposorgrel.position.id")) {
                            infoMap.put("superiorempposorgrel.position.id", dy.getLong("superiorempposorgrel.position.id"));
                        }
                        if (dy.getDataEntityType().getProperties().containsKey("superiorempposorgrel.position.name")) {
                            infoMap.put("superiorempposorgrel.position.name", dy.getString("superiorempposorgrel.position.name"));
                        }
                        if (dy.getDataEntityType().getProperties().containsKey("superiorempposorgrel.position.number")) {
                            infoMap.put("superiorempposorgrel.position.number", dy.getString("superiorempposorgrel.position.number"));
                        }
                        if (dy.getDataEntityType().getProperties().containsKey("superiorempposorgrel.job.id")) {
                            infoMap.put("superiorempposorgrel.job.id", dy.getLong("superiorempposorgrel.job.id"));
                        }
                        if (dy.getDataEntityType().getProperties().containsKey("superiorempposorgrel.job.name")) {
                            infoMap.put("superiorempposorgrel.job.name", dy.getString("superiorempposorgrel.job.name"));
                        }
                        if (dy.getDataEntityType().getProperties().containsKey("superiorempposorgrel.job.number")) {
                            infoMap.put("superiorempposorgrel.job.number", dy.getString("superiorempposorgrel.job.number"));
                        }
                        if (dy.getDataEntityType().getProperties().containsKey("reporttype.id")) {
                            infoMap.put("reporttype.id", dy.getLong("reporttype.id"));
                        }
                        if (dy.getDataEntityType().getProperties().containsKey("reporttype.name")) {
                            infoMap.put("reporttype.name", dy.getString("reporttype.name"));
                        }
                        if (dy.getDataEntityType().getProperties().containsKey("superiorempposorgrel.number")) {
                            // The superior assignment's number is stored under
                            // empposorgrel.number, next to empposorgrel.id below. Both keys
                            // therefore describe the superior's assignment, not the subordinate's.
                            infoMap.put("empposorgrel.number", dy.getString("superiorempposorgrel.number"));
                        }
                        infoMap.put("empposorgrel.id", dy.getLong("superiorempposorgrel.id"));
                        list.add(infoMap);
                    });
                result.put(id, list);
            }
        }
        return result;
    }
    
    /**
     * 根据组织和日期查询负责人信息（多个）
     *
     * @param queryParam 组织和日期,日期格式：yyyy-MM-dd HH:mm:ss
     * @return 查询排序后的信息
     */
    @Override
    public Map<String, List<Map<String, Object>>> queryChargePersonByOrgIdAndDate(List<Map<String, Object>> queryParam) {
        // A null list, an empty list or more than 5000 parameters return null rather than an empty
        // map, unlike the other early exits in this method.
        if (CollectionUtils.isEmpty(queryParam) || queryParam.size() > 5000) {
            LOGGER.info("queryChargePersonByOrgIdAndDate_Null");
            return null;
        }
        LOGGER.info("queryChargePersonByOrgIdAndDate_start:{}", queryParam);
        Map<String, List<Map<String, Object>>> resultList = Maps.newHashMapWithExpectedSize(queryParam.size());
        try {
            Set<Long> orgIds = new HashSet<>(16);
            // reBuildParam fills orgIds and returns the earliest requested date. It also rewrites
            // each parameter's date entry, which getQueryDate reads later in the loop, so this
            // call must come before that loop.
            Date minDate = reBuildParam(queryParam, orgIds);
            
            // One charge query starting from minDate covers every requested date. Each parameter
            // then narrows the records to its own date in memory.
            DynamicObject[] chargeDyArr = IChargeDomainService.getInstance().queryChargeManByOrgIdAndDate(orgIds, minDate);
            if (HRArrayUtils.isEmpty(chargeDyArr)) {
                // When there are no charge records at all, an empty map is returned and no
                // requested key gets an entry. This differs from the per-org empty lists written
                // further down.
                return new HashMap<>(4);
            }
            
            // Charge records are grouped by organisation id so that each parameter's orgid finds
            // its candidates directly.
            Map<Long, List<DynamicObject>> chargePersonMap = Arrays.stream(chargeDyArr).collect(Collectors.groupingBy(dy -> dy.getLong("adminorg.id")));
            
            Set<Long> empPosOrgRelIds = Sets.newHashSetWithExpectedSize(chargeDyArr.length);
            Set<Long> employeeIds = Sets.newHashSetWithExpectedSize(chargeDyArr.length);
            Arrays.stream(chargeDyArr).forEach(chargePersonInfo -> {
                empPosOrgRelIds.add(chargePersonInfo.getLong("empposorgrel.id"));
                employeeIds.add(chargePersonInfo.getLong("empposorgrel.employee.id"));
            });
            
            // Assignment and employee records are fetched once for all charge records and indexed
            // by id. When two records share an id, the first one is kept.
            DynamicObject[] empPosOrgRelArr = IEmpPosOrgRelDomainService.getInstance().queryEmpPosOrgRelsByDate(empPosOrgRelIds);
            
            Map<Long, DynamicObject> empPosOrgRelMap = Arrays.stream(empPosOrgRelArr).collect(
                Collectors.toMap(depEmpInfo -> depEmpInfo.getLong("id"), empPosOrgRel -> empPosOrgRel, (o1, o2) -> o1));
            
            DynamicObject[] perNonTsPropArr =
                IEmployeeDomainService.getInstance().queryOriginalArray("id,empnumber,name,headsculpture", employeeIds.toArray());
            Map<Long, DynamicObject> perNonTsPropInfoMap = Arrays.stream(perNonTsPropArr).collect(
                Collectors.toMap(perNonTsPropInfo -> perNonTsPropInfo.getLong("id"), perNonTsPropInfo -> perNonTsPropInfo, (o1, o2) -> o1));
            for (Map<String, Object> queryPar : queryParam) {
                // The cast fails if orgid holds anything other than a Long. The outer catch then
                // turns that failure into an empty map.
                Long orgId = (Long)queryPar.get("orgid");
                if (orgId == null) {
                    continue;
                }
                // If the date is neither a Date nor a String, getQueryDate returns null and this
                // parameter is skipped without adding a key.
                Date queryDate = getQueryDate(queryPar);
                if (queryDate == null) {
                    continue;
                }
                String retDateStr = HRDateTimeUtils.format(queryDate, DatePattern.YYYY_MM_DD.getValue());
                List<DynamicObject> chargePersons = chargePersonMap.get(orgId);
                // The key joins the org id and the day, formatted as yyyy-MM-dd, with an
                // underscore. Two parameters for the same org on the same day share one key, and
                // the later one replaces the earlier list.
                String retKey = orgId + "_" + retDateStr;
                if (!CollectionUtils.isEmpty(chargePersons)) {
                    // Keeps only records valid at queryDate: effdt on or before it and leffdt
                    // strictly after it. For example, a record whose effdt is midnight of one day
                    // and whose leffdt is the next midnight matches a noon query on the first day,
                    // but not a query at the second midnight.
                    chargePersons =
                        chargePersons.stream().filter(dy -> queryDate.compareTo(dy.getDate("effdt")) >= 0 && queryDate.compareTo(dy.getDate("leffdt")) < 0)
                            .collect(Collectors.toList());
                    List<Map<String, Object>> chargeInfoList = new ArrayList<>(10);
                    for (DynamicObject chargePersonInfo : chargePersons) {
                        Map<String, Object> chargePersonInfoMap = Maps.newHashMapWithExpectedSize(16);
                        long adminOrgId = chargePersonInfo.getLong("adminorg.id");
                        long employeeId = chargePersonInfo.getLong("empposorgrel.employee.id");
                        buildChargePersonInfo(empPosOrgRelMap, perNonTsPropInfoMap, chargePersonInfo, chargePersonInfoMap, adminOrgId, employeeId);
                        chargeInfoList.add(chargePersonInfoMap);
                    }
                    // The key is written after the loop. When the date filter leaves no record,
                    // the key gets an empty list, as an org with no charge records does in the
                    // else branch.
                    resultList.put(retKey, chargeInfoList);
                }
                else {
                    resultList.put(retKey, new ArrayList<>(10));
                    LOGGER.warn("queryChargePersonByOrgIdAndDate->find change person empty->{}", retKey);
                }
            }
        }
        catch (Exception e) {
            // Any failure during the lookups or the mapping is logged and answered with an empty
            // map instead of propagating to the caller.
            LOGGER.error("queryChargePersonByOrgIdAndDate error", e);
            return new HashMap<>(4);
        }
        LOGGER.info("queryChargePersonByOrgIdAndDate_end:{}", resultList);
        return resultList;
    }
    
    /**
     * Fills chargePersonInfoMap for one charge record in three layers. First come the charge
     * record's own fields, then the assignment found in empPosOrgRelMap, then the employee's basic
     * data from perNonTsPropInfoMap. Later layers overwrite position and job keys set by earlier
     * ones.
     */
    private void buildChargePersonInfo(Map<Long, DynamicObject> empPosOrgRelMap, Map<Long, DynamicObject> perNonTsPropInfoMap, DynamicObject chargePersonInfo,
                                       Map<String, Object> chargePersonInfoMap, long adminOrgId, long employeeId) {
        chargePersonInfoMap.put("id", chargePersonInfo.getLong("id"));
        chargePersonInfoMap.put("adminorg", adminOrgId);
        chargePersonInfoMap.put("adminorg.name", chargePersonInfo.getString("adminorg.name"));
        chargePersonInfoMap.put("adminorg.number", chargePersonInfo.getString("adminorg.number"));
        
        // Position and job values from the charge record are copied only when its entity type
        // declares them. buildChargeInfoMap overwrites these keys whenever the assignment is
        // found.
        if (chargePersonInfo.getDataEntityType().getProperties().containsKey("empposorgrel.position.id")) {
            chargePersonInfoMap.put("position.id", chargePersonInfo.getLong("empposorgrel.position.id"));
        }
        if (chargePersonInfo.getDataEntityType().getProperties().containsKey("empposorgrel.position.name")) {
            chargePersonInfoMap.put("position.name", chargePersonInfo.getString("empposorgrel.position.name"));
        }
        if (chargePersonInfo.getDataEntityType().getProperties().containsKey("empposorgrel.position.number")) {
            chargePersonInfoMap.put("position.number", chargePersonInfo.getString("empposorgrel.position.number"));
        }
        
        if (chargePersonInfo.getDataEntityType().getProperties().containsKey("empposorgrel.job.id")) {
            chargePersonInfoMap.put("job.id", chargePersonInfo.getLong("empposorgrel.job.id"));
        }
        if (chargePersonInfo.getDataEntityType().getProperties().containsKey("empposorgrel.job.name")) {
            chargePersonInfoMap.put("job.name", chargePersonInfo.getString("empposorgrel.job.name"));
        }
        if (chargePersonInfo.getDataEntityType().getProperties().containsKey("empposorgrel.job.number")) {
            chargePersonInfoMap.put("job.number", chargePersonInfo.getString("empposorgrel.job.number"));
        }
        
        chargePersonInfoMap.put("employee", employeeId);
        chargePersonInfoMap.put("isagencycharge", chargePersonInfo.getBoolean("isagencycharge"));
        chargePersonInfoMap.put("effdt", chargePersonInfo.getDate("effdt"));
        chargePersonInfoMap.put("leffdt", chargePersonInfo.getDate("leffdt"));
        chargePersonInfoMap.put("ismain", chargePersonInfo.getString("ismain"));
        chargePersonInfoMap.put("changesource.id", chargePersonInfo.getLong("changesource.id"));
        chargePersonInfoMap.put("datastatus", chargePersonInfo.getString("datastatus"));
        
        // These alias keys copy values stored above, so they must follow the effdt, leffdt and
        // datastatus puts. Callers may read either name.
        chargePersonInfoMap.put("startdate", chargePersonInfoMap.get("effdt"));
        chargePersonInfoMap.put("enddate", chargePersonInfoMap.get("leffdt"));
        chargePersonInfoMap.put("businessstatus", chargePersonInfoMap.get("datastatus"));
        
        long empPosOrgRelId = chargePersonInfo.getLong("empposorgrel.id");
        
        // The assignment may be missing from the map when the dated assignment query did not
        // return it. The map then has no empposrel key and keeps only the charge-record position
        // and job details.
        DynamicObject empPosOrgRelInfo = empPosOrgRelMap.get(empPosOrgRelId);
        
        if (empPosOrgRelInfo != null) {
            chargePersonInfoMap.put("empposrel", empPosOrgRelInfo.getLong("id"));
            if (empPosOrgRelInfo.getDataEntityType().getProperties().containsKey("number")) {
                chargePersonInfoMap.put("empposorgrel.number", empPosOrgRelInfo.getString("number"));
            }
            // Called after the charge-record position and job keys are set, so the assignment's
            // values take precedence over them.
            buildChargeInfoMap(chargePersonInfoMap, empPosOrgRelInfo);
        }
        
        // Basic employee data is added only when the employee row was loaded. employee.id is set
        // only in that case, while employee is always set from the charge record.
        DynamicObject perNonTsPropInfo = perNonTsPropInfoMap.get(employeeId);
        if (perNonTsPropInfo != null) {
            chargePersonInfoMap.put("employee.id", employeeId);
            chargePersonInfoMap.put("name", perNonTsPropInfo.getString("name"));
            chargePersonInfoMap.put("number", perNonTsPropInfo.getString("empnumber"));
            chargePersonInfoMap.put("headsculpture", perNonTsPropInfo.getString("headsculpture"));
        }
    }
    
    /**
     * 根据组织和日期查询负责人信息（多个）
     *
     * @param orgIdList 组织信息
     * @param queryDate 日期
     * @return 查询排序后的信息
     */
    @Override
    public Map<Long, List<Map<String, Object>>> queryChargePersonByOrgId(List<Long> orgIdList, Date queryDate) {
        LOGGER.info("queryChargePersonByOrgId start : orgIdList:{},queryDate:{}", orgIdList, queryDate);
        // Null or empty lists also throw, not only lists with more than 5000 entries.
        if (CollectionUtils.isEmpty(orgIdList) || orgIdList.size() > 5000) {
            throw new KDBizException("orgIds.size()>5000");
        }
        // A null date means the current moment, so the query reflects charge persons valid now.
        if (queryDate == null) {
            queryDate = new Date();
        }
        LOGGER.info("queryChargePersonByOrgId queryEffChargeByOrgId start!");
        // The first argument is passed as null, so only the org list and the date narrow this
        // query.
        DynamicObject[] chargePersonInfoArr = IChargeDomainService.getInstance().queryChargeByOrgIdAndDate(null, orgIdList, queryDate);
        if (HRArrayUtils.isEmpty(chargePersonInfoArr)) {
            return Collections.emptyMap();
        }
        List<Map<String, Object>> chargeInfoList = convertChargeRecordDy2ChargeInfoMap(chargePersonInfoArr, queryDate);
        // The result is keyed by each record's adminorg value. Orgs with no charge record have no
        // entry, so callers must handle a missing key.
        Map<Long, List<Map<String, Object>>> mainChargeMap =
            chargeInfoList.stream().collect(Collectors.groupingBy(chargeInfo -> ConvertUtils.toLong(chargeInfo.get("adminorg"))));
        return mainChargeMap;
    }
    
    /**
     * Turns charge records into info maps, keeping the input order. It batch-loads assignments,
     * employees and employment relations once, the last keyed by employee id, so each record then
     * costs only map lookups. On duplicate keys the first loaded row is kept.
     */
    private List<Map<String, Object>> convertChargeRecordDy2ChargeInfoMap(DynamicObject[] chargePersonInfoArr, Date queryDate) {
        Set<Long> empPosOrgRelIds = Sets.newHashSetWithExpectedSize(chargePersonInfoArr.length);
        Set<Long> employeeIds = Sets.newHashSetWithExpectedSize(chargePersonInfoArr.length);
        
        Arrays.stream(chargePersonInfoArr).forEach(chargePersonInfo -> {
            empPosOrgRelIds.add(chargePersonInfo.getLong("empposorgrel.id"));
            employeeIds.add(chargePersonInfo.getLong("empposorgrel.employee.id"));
        });
        
        LOGGER.info("queryChargePersonByOrgId_queryPosOrgRels start!");
        DynamicObject[] empPosOrgRelArr = IEmpPosOrgRelDomainService.getInstance().queryEmpPosOrgRelsByDate(empPosOrgRelIds);
        LOGGER.info("queryChargePersonByOrgId_queryPosOrgRels end!");
        
        Map<Long, DynamicObject> empPosOrgRelMap = Arrays.stream(empPosOrgRelArr).collect(
            Collectors.toMap(depEmpInfo -> depEmpInfo.getLong("id"), empPosOrgRel -> empPosOrgRel, (k1, k2) -> k1));
        
        DynamicObject[] perNonTsPropArr =
            IEmployeeDomainService.getInstance().queryOriginalArray("id,empnumber,name,headsculpture", employeeIds.toArray());
        Map<Long, DynamicObject> perNonTsPropInfoMap = Arrays.stream(perNonTsPropArr).collect(
            Collectors.toMap(perNonTsPropInfo -> perNonTsPropInfo.getLong("id"), perNonTsPropInfo -> perNonTsPropInfo, (o11, o2) -> o11));
        
        // Employment relations are read at queryDate, so the labour relation type and status
        // reflect that date, not the current one.
        DynamicObject[] empEntRelArr = IEmpEntRelDomainService.getInstance().queryEmpEntRels(employeeIds, queryDate);
        Map<Long, DynamicObject> empEntRelMap = Arrays.stream(empEntRelArr).collect(
            Collectors.toMap(empEntRelInfo -> empEntRelInfo.getLong("employee.id"), empEntRelInfo -> empEntRelInfo, (o11, o2) -> o11));
        
        List<Map<String, Object>> chargeInfoList = new ArrayList<>(chargePersonInfoArr.length);
        for (DynamicObject chargePersonInfo : chargePersonInfoArr) {
            Map<String, Object> chargePersonInfoMap = Maps.newHashMapWithExpectedSize(16);
            long adminOrgId = chargePersonInfo.getLong("adminorg.id");
            long employeeId = chargePersonInfo.getLong("empposorgrel.employee.id");
            
            buildChargePersonInfo(empPosOrgRelMap, perNonTsPropInfoMap, chargePersonInfo, chargePersonInfoMap, adminOrgId, employeeId);
            
            DynamicObject empEntRelInfo = empEntRelMap.get(employeeId);
            if (empEntRelInfo != null) {
                // Only the display names of the labour relation type and status are stored, not
                // their ids.
                chargePersonInfoMap.put("laborreltype", empEntRelInfo.getString("laborreltype.name"));
                chargePersonInfoMap.put("laborrelstatus", empEntRelInfo.getString("laborrelstatus.name"));
            }
            chargeInfoList.add(chargePersonInfoMap);
        }
        return chargeInfoList;
    }
    
    /**
     * 根据任职经历id集合和日期查询负责人信息（多个）
     *
     * @param empPosIdList 任职经历id集合
     * @param queryDate    日期
     * @return 查询排序后的信息
     */
    @Override
    public Map<Long, List<Map<String, Object>>> queryChargePersonByEmpPosId(List<Long> empPosIdList, Date queryDate) {
        LOGGER.info("queryChargePersonByEmpPosId start : empPosIdList:{},queryDate:{}", empPosIdList, queryDate);
        // Null or empty lists throw as well as lists with more than 500 entries.
        if (CollectionUtils.isEmpty(empPosIdList) || empPosIdList.size() > 500) {
            throw new KDBizException("empPosIdList.size()>500");
        }
        if (queryDate == null) {
            queryDate = new Date();
        }
        //查询任职经历信息
        DynamicObject[] empposorgrelDyArr = IEmpPosOrgRelDomainService.getInstance().queryEmpPosOrgRels(empPosIdList);
        // Indexes assignments by their id value. Collectors.toMap without a merge function throws
        // IllegalStateException if two rows share an id.
        Map<Object, DynamicObject> empPosIdEmpPosDyMap = Arrays.stream(empposorgrelDyArr).collect(Collectors.toMap(empDy -> empDy.get("id"), dy -> dy));
        
        if (HRArrayUtils.isEmpty(empposorgrelDyArr)) {
            LOGGER.info("queryChargePersonByEmpPosId empposorgrelDyArr is empty");
            return Collections.emptyMap();
        }
        //转换为组织id集合
        List<Long> adminOrgIdList = Arrays.stream(empposorgrelDyArr).flatMap(
            empDy -> Stream.of(HRDynamicObjectUtil.getBasicDataValue(empDy, "adminorg"), empDy.getLong("adminorg.parentorg.id"))).filter(orgId -> orgId > 0)
            .collect(Collectors.toList());
        //查询责任人信息
        DynamicObject[] chargeDyArr = IChargeDomainService.getInstance().queryChargeByOrgIdAndDate(null, adminOrgIdList, queryDate);
        // The org list built above holds each assignment's own organisation and its parent, with
        // ids of 0 or less dropped, so one charge query covers both levels. If neither level has a
        // charge record for any assignment, an empty map is returned and no assignment id gets an
        // entry.
        if (HRArrayUtils.isEmpty(chargeDyArr)) {
            return Collections.emptyMap();
        }
        //转换为组织id为key的责任人信息map
        List<Map<String, Object>> chargeInfoList = convertChargeRecordDy2ChargeInfoMap(chargeDyArr, queryDate);
        Map<Long, List<Map<String, Object>>> adminOrgIdChargeMap =
            chargeInfoList.stream().collect(Collectors.groupingBy(chargeInfo -> ConvertUtils.toLong(chargeInfo.get("adminorg"))));
        
        //循环匹配员工id是否属于对应负责人，不属于则直接使用本级组织负责人，如果属于则使用上级组织负责人
        Map<Long, List<Map<String, Object>>> resultMap = new HashMap<>();
        // Every requested id gets an entry: an empty list when its assignment was not loaded,
        // otherwise the charge list chosen below.
        for (Long empPosId : empPosIdList) {
            DynamicObject empposorgrelDy = empPosIdEmpPosDyMap.get(empPosId);
            if (null == empposorgrelDy) {
                resultMap.put(empPosId, Collections.emptyList());
                continue;
            }
            long currentEmpId = HRDynamicObjectUtil.getBasicDataValue(empposorgrelDy, "employee");
            long adminOrgId = HRDynamicObjectUtil.getBasicDataValue(empposorgrelDy, "adminorg");
            List<Map<String, Object>> chargeInfos = adminOrgIdChargeMap.getOrDefault(adminOrgId, Collections.emptyList());
            if (!CollectionUtils.isEmpty(chargeInfos)) {
                List<Long> chargeEmployeeIdList = chargeInfos.stream().map(chargeInfo -> ConvertUtils.toLong(chargeInfo.get("employee")))
                    .collect(Collectors.toList());
                // If the employee is a charge person of their own organisation, the parent
                // organisation's charge persons are used instead. For example, employee 7 in org
                // 10, whose charge list contains 7, gets the list of org 10's parent. Employee 8
                // in the same org gets org 10's own list.
                if (chargeEmployeeIdList.contains(currentEmpId)) {
                    long superAdminOrgId = empposorgrelDy.getLong("adminorg.parentorg.id");
                    // A parent org without charge records, or a parent id of 0, yields an empty
                    // list for that assignment.
                    chargeInfos = adminOrgIdChargeMap.getOrDefault(superAdminOrgId, Collections.emptyList());
                }
            }
            // The key is read from the record's id. It equals empPosId because the record was
            // found under that id.
            resultMap.put(empposorgrelDy.getLong("id"), chargeInfos);
        }
        return resultMap;
    }
    
    /**
     * 通过员工id集合查询员工的责任人关系
     *
     * @param employeeIds 员工id集合
     * @param queryDate   查询日期
     */
    @Override
    public Map<Long, List<Map<String, Object>>> queryChargeByEmployeeIds(List<Long> employeeIds, Date queryDate) {
        // Null or empty lists throw as well as lists with more than 500 entries.
        if (CollectionUtils.isEmpty(employeeIds) || employeeIds.size() > 500) {
            throw new KDBizException("employeeIds.size()>500");
        }
        if (queryDate == null) {
            queryDate = new Date();
        }
        DynamicObject[] chargePersonInfoArr = IChargeDomainService.getInstance().queryChargeByEmployeeIds(employeeIds, queryDate);
        Map<Long, List<Map<String, Object>>> chargeEmployeeInfoMap = Maps.newHashMapWithExpectedSize(chargePersonInfoArr.length);
        for (DynamicObject chargePersonInfo : chargePersonInfoArr) {
            // Each charge record is converted as a whole by DynamicTransformUtil. These maps
            // therefore carry the record's own field names, not the keys that
            // buildChargePersonInfo builds.
            Map<String, Object> chargeInfoMap = DynamicTransformUtil.dynamicObjectToMap(chargePersonInfo);
            long employeeId = chargePersonInfo.getLong("empposorgrel.employee.id");
            // Records are grouped by the charge person's employee id. getOrDefault followed by put
            // either appends to an existing list or starts a new one.
            List<Map<String, Object>> chargePersonInfoList = chargeEmployeeInfoMap.getOrDefault(employeeId, new ArrayList<>());
            chargePersonInfoList.add(chargeInfoMap);
            chargeEmployeeInfoMap.put(employeeId, chargePersonInfoList);
        }
        return chargeEmployeeInfoMap;
    }
    
    /**
     * queryMainChargeInfoByOrg 基于组织和有效日期，查询负责人信息
     *
     * @param orgIdList 组织列表
     * @param queryDate 查询日期
     * @return Map
     */
    @Override
    public List<Map<String, Object>> queryMainChargeInfoByOrg(List<Long> orgIdList, Date queryDate) {
        try {
            // Reuses queryChargePersonByOrgId, so a null date means now. Its size exception is
            // caught below and rethrown wrapped.
            Map<Long, List<Map<String, Object>>> mainChargeMap = queryChargePersonByOrgId(orgIdList, queryDate);
            if (HRMapUtils.isEmpty(mainChargeMap)) {
                // Collections.EMPTY_LIST is the shared immutable empty list, so callers cannot add
                // to this result.
                return Collections.EMPTY_LIST;
            }
            List<Map<String, Object>> ResultList = new ArrayList<>(mainChargeMap.size());
            // Flattens the per-org lists into one list in the map's iteration order. The alias
            // puts repeat values buildChargePersonInfo already set, and they change the same map
            // objects the inner call returned.
            mainChargeMap.forEach((key, entryValue) -> {
                if (!CollectionUtils.isEmpty(entryValue)) {
                    for (Map<String, Object> result : entryValue) {
                        result.put("startdate", result.get("effdt"));
                        result.put("enddate", result.get("leffdt"));
                        result.put("businessstatus", result.get("datastatus"));
                        ResultList.add(result);
                    }
                }
            });
            return ResultList;
        }
        catch (Exception ex) {
            // Any failure, including the inner size check, is logged with the org list and
            // rethrown as KDBizException carrying the original exception's text.
            LOGGER.error("queryMainChargeInfoByOrg error,orgIdList:{}", orgIdList, ex);
            throw new KDBizException("queryMainChargeInfoByOrg error:" + ex);
        }
    }
    
    /**
     * Copies position type, position, job and the primary flag from an assignment record. The
     * postype and position keys hold display names, while the .id keys hold ids. position.name,
     * position.number and the job keys overwrite values set earlier from the charge record.
     */
    private void buildChargeInfoMap(Map<String, Object> chargeInfoMap, DynamicObject depEmpInfo) {
        chargeInfoMap.put("postype", depEmpInfo.getString("postype.name"));
        chargeInfoMap.put("postype.id", depEmpInfo.getLong("postype"));
        chargeInfoMap.put("position", depEmpInfo.getString("position.name"));
        chargeInfoMap.put("position.id", depEmpInfo.getLong("position"));
        chargeInfoMap.put("isprimary", depEmpInfo.get("isprimary"));
        
        chargeInfoMap.put("position.name", depEmpInfo.getString("position.name"));
        chargeInfoMap.put("position.number", depEmpInfo.getString("position.number"));
        
        chargeInfoMap.put("job.id", depEmpInfo.getLong("job.id"));
        chargeInfoMap.put("job.name", depEmpInfo.getString("job.name"));
        chargeInfoMap.put("job.number", depEmpInfo.getString("job.number"));
    }
    
    /**
     * 查询行政组织为批量查询并返回行政组织的直接上级主负责人
     *
     * @param orgIds    行政组织id集合
     * @param queryDate 查询时间
     */
    @Override
    public List<Map<String, Object>> querySuperiorByOrg(List<Long> orgIds, Date queryDate) {
        LOGGER.info("EmpSupRelDomainServiceImpl.querySuperiorByOrg start : orgIds:{},queryDate:{}", orgIds, queryDate);
        //获取上级行政组织
        Map<String, Map<String, Object>> orgList = IHRPIOrgService.getInstance().adminOrgStructQuery(orgIds, queryDate);
        LOGGER.info("querySuperiorByOrg parentOrgList {}", orgList);
        if (null != orgList && orgList.size() > 0) {
            //查询统计 上级行政组织id和组织id
            Multimap<Long, Long> parentOrgId = ArrayListMultimap.create();
            for (Map.Entry<String, Map<String, Object>> parentOrgMap : orgList.entrySet()) {
                Map<String, Object> parent = parentOrgMap.getValue();
                // The parentorg value must be a Long, otherwise the cast throws
                // ClassCastException.
                parentOrgId.put(((Long)parent.get("parentorg")), Long.valueOf(parentOrgMap.getKey()));
            }
            // Charge persons are looked up for the parent orgs at the same queryDate (null means
            // the current moment). More than 5000 distinct parents make that call throw.
            if (!parentOrgId.isEmpty()) {
                //查询上级行政组织id的负责人信息
                List<Map<String, Object>> mainChargeInfoByOrg =
                    queryMainChargeInfoByOrg(new ArrayList<>(parentOrgId.keySet()), queryDate);
                //给负责人信息添加其所在的组织id
                mainChargeInfoByOrg.forEach(mainChargeInfo -> {
                    // Tags each charge map with the requested org it answers. When a parent has
                    // several requested children, only the first recorded child is used. For
                    // example, orgs 11 and 12 under parent 10 both produce queryadminorg 11.
                    Long adminPrentOrgId = (Long)mainChargeInfo.get("adminorg");
                    Collection<Long> longs = parentOrgId.get(adminPrentOrgId);
                    //组织负责人属于多部门负责人，需另外讨论
                    long adminOrgId = longs.stream().findFirst().orElse(0L);
                    //查询的组织id
                    mainChargeInfo.put("queryadminorg", adminOrgId);
                });
                return mainChargeInfoByOrg;
            }
        }
        return Collections.emptyList();
    }
    
    /**
     * 查询岗位批量返回岗位主负责人信息（岗位为非兼职岗位）
     *
     * @param positionIdList 岗位id集合
     * @param queryDate      查询时间
     */
    @Override
    public Map<Long, List<Map<String, Object>>> querySuperiorByPosition(List<Long> positionIdList, Date queryDate) {
        Map<Long, List<Map<String, Object>>> result;
        LOGGER.info("listSuperiorByOrg start : positionIdList {}", positionIdList);
        //查询当前岗位上级关联
        Map<Long, Long> allParentRelationIds = IHRPIPositionService.getInstance().getAllParentRelationIds(new HashSet<Long>(positionIdList));
        // allParentRelationIds maps each requested position id to its parent position id.
        // positionIdList must not be null, because it is copied into a HashSet before any check.
        LOGGER.info("listSuperiorByOrg start : allParentRelationIds {}", allParentRelationIds);
        //去重上级关联id
        List<Long> parentPositionIds = allParentRelationIds.values().stream().filter(parentPositionId -> parentPositionId > 0)
            .collect(Collectors.toList());
        // Without any positive parent id there is nothing to query, so an empty map is returned
        // before the default date is applied.
        if (null == parentPositionIds || parentPositionIds.size() == 0) {
            LOGGER.info("listSuperiorByOrg effect parentPositionIds is empty");
            return Collections.emptyMap();
        }
        if (queryDate == null) {
            queryDate = new Date();
        }
        //查询上级任职信息
        QFilter qFilter = new QFilter("position.id", "in", parentPositionIds);
        // Keeps assignments held at queryDate, meaning started on or before it and ending strictly
        // after it. The latest-record filter from QFilterUtil is added to the query.
        qFilter.and("startdate", "<=", queryDate);
        qFilter.and("enddate", ">", queryDate);
        DynamicObject[] empPosOrgRelArr = IEmpPosOrgRelDomainService.getInstance()
            .queryOriginalArray(new QFilter[] {qFilter, QFilterUtil.isEmpPosOrgRelSeqLatestRecordFilter()});
        //只保留在职员工的上级任职
        Set<Object> superEmployeeIds = Arrays.stream(empPosOrgRelArr).map(dy -> dy.get("employee.id")).collect(Collectors.toSet());
        // Only superiors whose employment relation counts as hired at queryDate are kept. If there
        // is no such relation, an empty map is returned.
        DynamicObject[] empEntRels = IEmpEntRelDomainService.getInstance().queryIsHiredEmpEntRels(superEmployeeIds, queryDate);
        if (empEntRels.length == 0) {
            return Collections.emptyMap();
        }
        // Each assignment is matched against every hired relation by employee id. This nested scan
        // costs the product of the two counts.
        List<DynamicObject> empPosOrgRelList = Arrays.stream(empPosOrgRelArr).filter(
            empPosOrgRel -> Arrays.stream(empEntRels)
                .anyMatch(empEntRel -> empEntRel.getLong("employee.id") == empPosOrgRel.getLong("employee.id")))
            .collect(Collectors.toList());
        if (empPosOrgRelList.size() == 0) {
            LOGGER.info("listSuperiorByOrg empPosOrgRelList is empty");
            return Collections.emptyMap();
        }
        if (!CollectionUtils.isEmpty(empPosOrgRelList)) {
            Map<Long, List<DynamicObject>> superiorParentGroup =
                empPosOrgRelList.stream().collect(Collectors.groupingBy(dy -> dy.getLong("position")));
            result = new HashMap<>(superiorParentGroup.size());
            // Every position in allParentRelationIds gets an entry keyed by the requested
            // position, not by its parent. Positions whose parent has no current holder, or whose
            // parent id was 0, get an empty list. For example, positions 5 and 6 under parent 9
            // each receive the superiors found for 9.
            for (Map.Entry<Long, Long> positionInfo : allParentRelationIds.entrySet()) {
                Long parentPositionId = positionInfo.getValue();
                List<DynamicObject> superiorList = superiorParentGroup.get(parentPositionId);
                List<Map<String, Object>> list = new ArrayList<>(null == superiorList ? 0 : superiorList.size());
                if (null != superiorList && superiorList.size() > 0) {
                    // PersonSuperiorFetchUtil.addSuperiorList fills the list from the parent
                    // position's current assignments.
                    PersonSuperiorFetchUtil.addSuperiorList(list, superiorList);
                }
                result.put(positionInfo.getKey(), list);
            }
        }
        else {
            return Collections.emptyMap();
        }
        return result;
    }
    
    /**
     * 批量获取上级信息
     *
     * @param paramList 需要从上级表中获取员工上级信息的请求参数列表
     * @return 当前员工的上级列表
     */
    @Override
    public Map<Long, List<Map<String, Object>>> querySuperiors(List<Map<String, Object>> paramList) {
        LOGGER.info("EmpSupRelDomainServiceImpl.querySuperiors paramList={}", paramList);
        // Sized from the parameter count. Null or empty parameters return this empty map.
        Map<Long, List<Map<String, Object>>> resultMap = Maps.newHashMapWithExpectedSize(paramList == null ? 0 : paramList.size());
        if (CollectionUtils.isEmpty(paramList)) {
            return resultMap;
        }
        try {
            // Parameters are grouped by their tag string because each tag is passed on to
            // EmployeeSuperiorFetchHelper.getSuperior. A null tag makes groupingBy throw a
            // NullPointerException, which the catch below turns into an empty map.
            Map<String, List<Map<String, Object>>> tagVsParamListMap =
                paramList.stream().collect(Collectors.groupingBy(map -> (String)map.get("tag")));
            for (Map.Entry<String, List<Map<String, Object>>> tagEntry : tagVsParamListMap.entrySet()) {
                String tag = tagEntry.getKey();
                List<Map<String, Object>> partParamList = tagEntry.getValue();
                // A parameter with a position key goes to treatPositionType, and one without it
                // goes to treatJobAndStdPos. Both write into the same resultMap, so a later result
                // for the same employee id replaces an earlier one.
                List<Map<String, Object>> aPartParamList =
                    partParamList.stream().filter(param -> param.containsKey("position")).collect(Collectors.toList());
                List<Map<String, Object>> aJobParamList =
                    partParamList.stream().filter(param -> !param.containsKey("position")).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(aPartParamList)) {
                    treatPositionType(resultMap, tag, aPartParamList);
                }
                if (!CollectionUtils.isEmpty(aJobParamList)) {
                    treatJobAndStdPos(resultMap, tag, aJobParamList);
                }
            }
            return resultMap;
        }
        catch (Exception ex) {
            // Any failure is logged and answered with an empty map, which drops the results
            // already gathered for earlier tags.
            LOGGER.error("querySuperiors error", ex);
            return Maps.newHashMapWithExpectedSize(1);
        }
    }
    
    /**
     * Builds the request for EmployeeSuperiorFetchHelper.getSuperior from position-based
     * parameters: flat lists of positions and orgs, plus per-employee sets holding one position
     * and one org. When an employee appears twice, the later parameter's sets replace the earlier
     * ones while the flat lists keep both. The current moment is always used as the date.
     */
    private void treatPositionType(Map<Long, List<Map<String, Object>>> resultMap, String tag, List<Map<String, Object>> aPartParamList) {
        //组装获取上级的入参
        Map<String, Object> infInParamMap = Maps.newHashMapWithExpectedSize(16);
        // The flat lists use direct casts and can hold nulls. The per-employee maps below use
        // getLongValueFromMap, which turns missing values into 0.
        List<Long> positionIdList = aPartParamList.stream().map(map -> (Long)map.get("position")).collect(Collectors.toList());
        List<Long> orgIdList = aPartParamList.stream().map(map -> (Long)map.get("org")).collect(Collectors.toList());
        Map<Long, Set<Long>> personIdVsRoleIdListMap = Maps.newHashMapWithExpectedSize(positionIdList.size());
        Map<Long, Set<Long>> personIdVsOrgIdListMap = Maps.newHashMapWithExpectedSize(orgIdList.size());
        for (Map<String, Object> paramMap : aPartParamList) {
            Long position = getLongValueFromMap(paramMap, "position");
            Long org = getLongValueFromMap(paramMap, "org");
            Long person = getLongValueFromMap(paramMap, "employee");
            Set<Long> positionIdSet = Sets.newHashSetWithExpectedSize(2);
            Set<Long> orgIdSet = Sets.newHashSetWithExpectedSize(2);
            positionIdSet.add(position);
            orgIdSet.add(org);
            personIdVsRoleIdListMap.put(person, positionIdSet);
            personIdVsOrgIdListMap.put(person, orgIdSet);
        }
        String relationMapRoleKey = "positionRelationMap";
        String relationMapOrgKey = "orgRelationMap";
        infInParamMap.put("position", positionIdList);
        infInParamMap.put("org", orgIdList);
        infInParamMap.put(relationMapRoleKey, personIdVsRoleIdListMap);
        infInParamMap.put(relationMapOrgKey, personIdVsOrgIdListMap);
        LOGGER.info("invoke getSuperior infInParamMap={},tag={}", infInParamMap, tag);
        //获取上级信息
        Map<Long, List<Map<String, Object>>> superiorResult =
            EmployeeSuperiorFetchHelper.getSuperior(infInParamMap, new Date(), tag);
        LOGGER.info("invoke getSuperior superiorResult={}", superiorResult);
        // Results are merged into the caller's map, replacing any earlier list under the same
        // employee id.
        resultMap.putAll(superiorResult);
    }
    
    /**
     * Builds the same request shape as treatPositionType, minus the position list and position
     * relation map, for parameters that carry no position key.
     */
    private void treatJobAndStdPos(Map<Long, List<Map<String, Object>>> resultMap, String tag, List<Map<String, Object>> aPartParamList) {
        //组装获取上级的入参
        Map<String, Object> infInParamMap = Maps.newHashMapWithExpectedSize(16);
        List<Long> orgIdList = aPartParamList.stream().map(map -> (Long)map.get("org")).collect(Collectors.toList());
        Map<Long, Set<Long>> personIdVsOrgIdListMap = Maps.newHashMapWithExpectedSize(orgIdList.size());
        for (Map<String, Object> paramMap : aPartParamList) {
            Long org = getLongValueFromMap(paramMap, "org");
            Long person = getLongValueFromMap(paramMap, "employee");
            Set<Long> orgIdSet = Sets.newHashSetWithExpectedSize(2);
            orgIdSet.add(org);
            personIdVsOrgIdListMap.put(person, orgIdSet);
        }
        infInParamMap.put("org", orgIdList);
        String relationMapOrgKey = "orgRelationMap";
        infInParamMap.put(relationMapOrgKey, personIdVsOrgIdListMap);
        LOGGER.info("invoke getSuperior infInParamMap={},tag={}", infInParamMap, tag);
        //获取上级信息
        Map<Long, List<Map<String, Object>>> superiorResult =
            EmployeeSuperiorFetchHelper.getSuperior(infInParamMap, new Date(), tag);
        resultMap.putAll(superiorResult);
        LOGGER.info("invoke getSuperior superiorResult={}", superiorResult);
    }
    
    /**
     * Returns the value cast to Long, or 0L when the key is missing or maps to null. Any value
     * that is not a Long makes the cast throw.
     */
    private Long getLongValueFromMap(Map<String, Object> map, String fieldName) {
        Object objValue = map.get(fieldName);
        if (Objects.nonNull(objValue)) {
            return (Long)objValue;
        }
        return 0L;
    }
    
    /**
     * 由职务任职信息递归找出上级信息
     *
     * @param empPosOrgRelIds 职务任职信息
     * @param queryDate       时间参数
     * @return Map<Long, List < Map < String, Object>>>
     */
    @Override
    public Map<Long, List<Map<String, Object>>> queryDirectSuperiorByEmpPosOrgRelId(List<Long> empPosOrgRelIds, Date queryDate) {
        // The helper is called with the id list under the empposorgrel key and a starting depth of
        // 0. Its result is then de-duplicated per key.
        Map<String, Object> paramMap = new HashMap<>(4);
        paramMap.put("empposorgrel", empPosOrgRelIds);
        Map<Long, List<Map<String, Object>>> superiorMap = EmployeeSuperiorFetchHelper.getSuperiorRecursion(paramMap, queryDate, 0);
        return removeDupDepEmpId(superiorMap);
    }
    
    /**
     * 由员工查找上级
     *
     * @param employeeIds 员工id
     * @param queryDate   日期
     * @return Map<Long, List < Map < String, Object>>>
     */
    @Override
    public Map<Long, List<Map<String, Object>>> queryDirectSuperior(List<Long> employeeIds, Date queryDate) {
        // Works like queryDirectSuperiorByEmpPosOrgRelId but passes employee ids under the
        // employee key.
        Map<String, Object> paramMap = new HashMap<>(4);
        paramMap.put("employee", employeeIds);
        Map<Long, List<Map<String, Object>>> superiorMap = EmployeeSuperiorFetchHelper.getSuperiorRecursion(paramMap, queryDate, 0);
        return removeDupDepEmpId(superiorMap);
    }
    
    /**
     * 根据关系新生效，找出受影响的关系
     *
     * @param curDy 当前数据
     * @return DynamicObject[]
     */
    @Override
    public DynamicObject[] getOverlapEmpSupRel(DynamicObject curDy) {
        // Finds other relations with the same assignment, superior assignment and report type
        // whose time span overlaps curDy's. A missing superior, assignment, report type or start
        // date yields an empty array.
        long reportType = curDy.getLong("reporttype.id");
        long superiorEmpPosOrgRelId = curDy.getLong("superiorempposorgrel.id");
        long assignmentId = curDy.getLong("assignment.id");
        Date startDate = curDy.getDate("startdate");
        if (superiorEmpPosOrgRelId == 0L || assignmentId == 0L || reportType == 0L || startDate == null) {
            return new DynamicObject[0];
        }
        QFilter assignmentFilter = new QFilter("assignment", "=", assignmentId);
        QFilter superiorEmpPosOrgRelFilter = new QFilter("superiorempposorgrel.id", "=", superiorEmpPosOrgRelId);
        long empposorgrelId = curDy.getLong("empposorgrel.id");
        QFilter reportTypeFilter = new QFilter("reporttype.id", "=", reportType);
        // For report type id 1010 the subordinate assignment must also match, so a record without
        // empposorgrel.id returns nothing.
        if (1010L == reportType) {
            if (empposorgrelId == 0L) {
                return new DynamicObject[0];
            }
            reportTypeFilter = reportTypeFilter.and(new QFilter("empposorgrel.id", "=", empposorgrelId));
        }
        
        Date endDate = curDy.getDate("enddate");
        // An open end date is treated as TimeLineServiceUtil.getMaxEffEndDate(), so an unbounded
        // relation overlaps every record that starts later.
        endDate = endDate == null ? TimeLineServiceUtil.getMaxEffEndDate() : endDate;
        long startTime = startDate.getTime();
        long endTime = endDate.getTime();
        
        // Excludes curDy itself so that a saved record is not reported as overlapping with itself.
        QFilter idFilter = new QFilter("id", "!=", curDy.getLong("id"));
        // Loads through IEmpSupRelDomainService.getInstance() and then filters overlaps in memory.
        // Every loaded record needs both dates set, since getTime is called on each.
        DynamicObject[] dys = IEmpSupRelDomainService.getInstance().loadDynamicObjectArray(new QFilter[] {assignmentFilter, superiorEmpPosOrgRelFilter,
            reportTypeFilter, idFilter});
        return Arrays.stream(dys).filter(item -> {
            //存在时间交叉
            long curStartTime = item.getDate("startdate").getTime();
            long curEndTime = item.getDate("enddate").getTime();
            // DateUtil.isOverlap compares the two millisecond ranges, with true passed as its last
            // argument.
            return DateUtil.isOverlap(startTime, endTime, curStartTime, curEndTime, true);
        }).collect(Collectors.toList()).toArray(new DynamicObject[0]);
    }
    
    /**
     * For each key, keeps the first map for each non-zero empposorgrel.id and drops later maps
     * with the same id, preserving order. Keys with null or empty lists are left out of the
     * result, and null or empty maps are skipped.
     */
    private static Map<Long, List<Map<String, Object>>> removeDupDepEmpId(Map<Long, List<Map<String, Object>>> superiorMap) {
        Map<Long, List<Map<String, Object>>> retMap = new HashMap<>(16);
        for (Map.Entry<Long, List<Map<String, Object>>> entries : superiorMap.entrySet()) {
            Long key = entries.getKey();
            List<Map<String, Object>> value = entries.getValue();
            if (kd.bos.util.CollectionUtils.isEmpty(value)) {
                continue;
            }
            Set<Long> depIds = new HashSet<>(16);
            List<Map<String, Object>> tmpList = new ArrayList<>(10);
            for (Map<String, Object> map : value) {
                if (map == null || map.size() == 0) {
                    continue;
                }
                long depEmpId = 0L;
                // Only a Long value counts as an id. A missing key or another type leaves 0, and
                // such maps are always kept. For example, ids 3, 4, 3 plus a map without an id
                // give the first 3, then 4, then the id-less map.
                if (map.containsKey("empposorgrel.id")) {
                    Object depObj = map.get("empposorgrel.id");
                    if (depObj instanceof Long) {
                        depEmpId = (Long)depObj;
                    }
                }
                if (depEmpId == 0L || depIds.add(depEmpId)) {
                    tmpList.add(map);
                }
            }
            retMap.put(key, tmpList);
        }
        return retMap;
    }
    
    /**
     * Reads the date left in the parameter by reBuildParam. A Date is returned as is, and anything
     * other than a Date or String yields null. A String is parsed with the full date-time pattern
     * and, if that fails, with the date-only pattern. A failure of that second parse propagates
     * out of this method.
     */
    private Date getQueryDate(Map<String, Object> queryPar) throws ParseException {
        Date queryDate;
        Object dateObj = queryPar.get("date");
        if (dateObj instanceof Date) {
            queryDate = (Date) dateObj;
        } else if (dateObj instanceof String) {
            //string 格式进行兼容 传date格式，string格式2021-07-09改成2021-07-09 00:00:00
            try {
                queryDate = HRDateTimeUtils.parseDate((String)dateObj, DatePattern.YYYY_MM_DD_HH_MM_SS.getValue());
            } catch (Exception es) {
                LOGGER.error("parseGetQueryDateError");
                queryDate = HRDateTimeUtils.parseDate((String)dateObj, DatePattern.YYYY_MM_DD.getValue());
            }
        } else {
            queryDate = null;
        }
        return queryDate;
    }
    
    /**
     * Collects every orgid into orgIds and returns the earliest requested date, starting from the
     * current moment so later dates never raise it. It also normalises the date entries: a Date
     * becomes a full date-time string, and an empty string becomes today's date truncated to
     * midnight.
     */
    private Date reBuildParam(List<Map<String, Object>> queryParam, Set<Long> orgIds) throws ParseException {
        Date minDate = new Date();
        for (Map<String, Object> queryPar : queryParam) {
            // The value is cast to Long, and a missing orgid adds null to the set that is passed
            // on to the charge query.
            orgIds.add((Long)queryPar.get("orgid"));
            Object dateObj = queryPar.get("date");
            if (dateObj instanceof Date) {
                Date paramDate = (Date)dateObj;
                if (minDate.compareTo(paramDate) > 0) {
                    minDate = paramDate;
                }
                // The Date is replaced by its formatted string, which getQueryDate later parses
                // back into a Date.
                queryPar.put("date", HRDateTimeUtils.format(paramDate, DatePattern.YYYY_MM_DD_HH_MM_SS.getValue()));
                
            }
            else if (dateObj instanceof String) {
                //string 格式进行兼容 传date格式，string格式2021-07-09改成2021-07-09 00:00:00
                if (HRStringUtils.isEmpty((String)dateObj)) {
                    // An empty string stands for today. The truncated date is written back into
                    // the parameter and is also considered for minDate.
                    Date dt = new Date();
                    Date date = HRDateTimeUtils.truncateDate(dt);
                    if (minDate.compareTo(date) > 0) {
                        minDate = date;
                    }
                    queryPar.put("date", date);
                    continue;
                }
                // A non-empty string is parsed only to update minDate and stays unchanged in the
                // parameter. A failed full parse falls back to the date-only pattern, and a
                // failure there propagates to the caller's catch.
                try {
                    Date paramDate = HRDateTimeUtils.parseDate((String)dateObj, DatePattern.YYYY_MM_DD_HH_MM_SS.getValue());
                    if (minDate.compareTo(paramDate) > 0) {
                        minDate = paramDate;
                    }
                }
                catch (Exception es) {
                    Date paramDate = HRDateTimeUtils.parseDate((String)dateObj, DatePattern.YYYY_MM_DD.getValue());
                    if (minDate.compareTo(paramDate) > 0) {
                        minDate = paramDate;
                    }
                    LOGGER.error("parseDateError");
                }
            }
            else {
                // A missing value, or one that is neither a Date nor a String, is replaced by
                // today's date truncated to midnight, which is also considered for minDate.
                Date date = HRDateTimeUtils.truncateDate(new Date());
                if (minDate.compareTo(date) > 0) {
                    minDate = date;
                }
                queryPar.put("date", date);
            }
        }
        return minDate;
    }
}
