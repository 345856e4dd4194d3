/*
 * Answers tax-record lookups for employees: it reads one system parameter, builds per-employee
 * context maps (major credential, contact, highest education, entry and departure dates), finds
 * each assignment's primary position row, and fetches existing tax records grouped by employee, by
 * assignment, or by an employee-plus-tax-unit key. Every method collects the ids first and runs
 * one query per related entity with an "in" filter. It then groups the rows into maps in memory
 * and walks the input list to match each entry against those maps, so the number of queries does
 * not grow with the input size. No state is kept between calls, and each domain service is reached
 * through its getInstance accessor.
 */
package kd.hrmp.hrpi.business.application.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hrpi.business.application.service.IEmployeeTaxCNApplicationService;
import kd.hrmp.hrpi.business.domain.assigment.service.IEmpPosOrgRelDomainService;
import kd.hrmp.hrpi.business.domain.assigment.service.ITerminationInfoDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IEmpEntRelDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IEmployeeDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IEmployeeTaxCNDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IPerContactDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IPerCreDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IPerEduExpDomainService;
import kd.hrmp.hrpi.business.infrastructure.client.sys.ISysParamService;

public class EmployeeTaxCNApplicationServiceImpl implements IEmployeeTaxCNApplicationService {
    private static final Log LOGGER = LogFactory.getLog(EmployeeTaxCNApplicationServiceImpl.class);

    @Override
    public boolean isAssignmentUnique() {
        // Only the exact lowercase string "true" yields true. A missing parameter falls back to
        // "true", while values such as "TRUE" or "1" yield false.
        String value = ISysParamService.getInstance().getParamValue("swc_hrpi_employeetaxcn_isassigmentunique", "true");
        return "true".equals(value);
    }

    /**
     * 查询当前人员对应的相关tag信息
     * <p>
     * 这可能包含以下几部分：
     * 上下文相关的信息：如任职、入职日期、离职日期等
     * 关联实体tag的取值：如现有证件号码、手机号、电子邮件等
     *
     * @param params 参数集合，每条数据会包含如下信息
     *               employee：人员Id
     *               startdate：记录开始日期
     *               enddate：记录截止日期
     * @return 查询结果，key为人员Id，value是key对应的Map，当前查询内容为：
     * assignment：对应当前任职id
     * percrenumber：主证件号码
     * credentialstype：主证件类型
     * credentialstypename：主证件类型名称
     * phone：手机号
     * email：电子邮件
     * education：最高学历
     * empdate：入职日期
     * quitdate：离职日期
     */
    @Override
    public Map<Long, Map<String, Object>> queryEmployeeInfoForTaxCN(List<Map<String, Object>> params) {
        if (CollectionUtils.isEmpty(params)) {
            return new HashMap<>(0);
        }
        // Entries that are null or have no employee are dropped here. If none remain, an empty map
        // is returned and no query runs.
        List<Long> employeeIds = new ArrayList<>(params.size());
        for (Map<String, Object> param : params) {
            if (param != null && param.get("employee") != null) {
                employeeIds.add((Long) param.get("employee"));
            }
        }
        if (CollectionUtils.isEmpty(employeeIds)) {
            return new HashMap<>(0);
        }
        // One inner map is kept per distinct employee. Several params for the same employee write
        // into the same inner map, so a later param overwrites values set by an earlier one.
        Map<Long, Map<String, Object>> employeeInfoMap = new HashMap<>(params.size());
        // The same employee filter is reused by every related-entity query below, so each entity
        // is read once for the whole batch.
        QFilter employeeFilter = new QFilter("employee", "in", employeeIds);

        String orderBy = "startdate desc";

        QFilter filter = new QFilter("id", "in", employeeIds);
        DynamicObject[] employees = IEmployeeDomainService.getInstance().queryOriginalArray("id,assignment.id,nationality.id", new QFilter[]{filter});
        Map<Long, DynamicObject> employeeMap = new HashMap<>(employees.length);
        for (DynamicObject employee : employees) {
            // putIfAbsent keeps the first row returned per key. The credential, contact and
            // education queries below carry no ordering, so if an employee has several matching
            // rows, whichever comes back first is used.
            employeeMap.putIfAbsent(employee.getLong("id"), employee);
        }

        // Only the credential flagged as major is read, giving at most one number and type per
        // employee in the result.
        filter = new QFilter("ismajor", "=", "1");
        filter.and(employeeFilter);
        DynamicObject[] percres = IPerCreDomainService.getInstance().queryOriginalArray("employee.id,credentialstype.id,number,credentialstype.name", new QFilter[]{filter});
        Map<Long, DynamicObject> employeeToPercreMap = new HashMap<>(percres.length);
        for (DynamicObject percre : percres) {
            employeeToPercreMap.putIfAbsent(percre.getLong("employee.id"), percre);
        }

        DynamicObject[] percontacts = IPerContactDomainService.getInstance().queryOriginalArray("employee.id,phone,peremail", new QFilter[]{employeeFilter});
        Map<Long, DynamicObject> employeeToPerContactMap = new HashMap<>(percontacts.length);
        for (DynamicObject percontact : percontacts) {
            employeeToPerContactMap.putIfAbsent(percontact.getLong("employee.id"), percontact);
        }

        filter = new QFilter("ishighestdegree", "=", "1");
        filter.and(employeeFilter);
        DynamicObject[] eduExps = IPerEduExpDomainService.getInstance().queryOriginalArray("employee.id,education.id", new QFilter[]{filter});
        Map<Long, Long> employeeToEduExpMap = new HashMap<>(eduExps.length);
        for (DynamicObject eduExp : eduExps) {
            employeeToEduExpMap.putIfAbsent(eduExp.getLong("employee.id"), eduExp.getLong("education.id"));
        }

        List<DynamicObject> empEntRels = IEmpEntRelDomainService.getInstance().queryOriginalList("employee.id,entrydate,startdate,enddate", new QFilter[]{employeeFilter}, orderBy);
        // groupingBy keeps the startdate-descending order of the query inside each employee's
        // list, which the overlap loop below relies on.
        Map<Long, List<DynamicObject>> employeeToEmpEntRelMap = empEntRels.stream().collect(Collectors.groupingBy(empEntRel -> empEntRel.getLong("employee.id")));

        List<DynamicObject> terminationInfos = ITerminationInfoDomainService.getInstance().queryOriginalList("employee.id,departdate,startdate,enddate", new QFilter[]{employeeFilter}, orderBy);
        Map<Long, List<DynamicObject>> employeeToTerminationInfoMap = terminationInfos.stream().collect(Collectors.groupingBy(terminationInfo -> terminationInfo.getLong("employee.id")));

        for (Map<String, Object> param : params) {
            if (param == null) {
                continue;
            }
            Long employeeId = (Long) param.get("employee");
            if (employeeId == null) {
                continue;
            }
            Date startDate = HRDateTimeUtils.truncateDate((Date) param.get("startdate"));
            // If either bound is null, the overlap checks below skip every record, so empdate and
            // quitdate stay unset for this param.
            Date endDate = HRDateTimeUtils.truncateDate((Date) param.get("enddate"));
            Map<String, Object> employeeInfo = employeeInfoMap.computeIfAbsent(employeeId, k -> new HashMap<>());
            DynamicObject employee = employeeMap.get(employeeId);
            if (employee != null) {
                employeeInfo.put("assignment", employee.getLong("assignment.id"));
            }
            DynamicObject percre = employeeToPercreMap.get(employeeId);
            if (percre != null) {
                employeeInfo.put("percrenumber", percre.getString("number"));
                employeeInfo.put("credentialstype", percre.getLong("credentialstype.id"));
                String taxCredentialsTypeName = percre.getString("credentialstype.name");
                employeeInfo.put("credentialstypename", taxCredentialsTypeName);
            }
            DynamicObject percontact = employeeToPerContactMap.get(employeeId);
            if (percontact != null) {
                employeeInfo.put("phone", percontact.getString("phone"));
                employeeInfo.put("email", percontact.getString("peremail"));
            }
            // Unlike the other keys, education is always put, with a null value when the employee
            // has no highest-degree row.
            employeeInfo.put("education", employeeToEduExpMap.get(employeeId));

            List<DynamicObject> empEntRelList = employeeToEmpEntRelMap.getOrDefault(employeeId, new ArrayList<>(0));
            // A record [s, e] matches when the param start is not after e and the param end is not
            // before s, with both ends inclusive. Rows come newest first and each match overwrites
            // empdate, so the oldest overlapping record wins. For example, if records starting on
            // day 20 and on day 1 both overlap, the entry date comes from the day-1 record.
            for (DynamicObject empEntRel : empEntRelList) {
                Date empEntRelStartDate = empEntRel.getDate("startdate");
                Date empEntRelEndDate = empEntRel.getDate("enddate");
                // 参数的起止日期与记录的起止日期没有重叠，则没有该记录的对应值
                if (empEntRelStartDate == null || empEntRelEndDate == null || startDate == null || endDate == null ||
                        (startDate.after(empEntRelEndDate) || endDate.before(empEntRelStartDate))) {
                    continue;
                }
                employeeInfo.put("empdate", empEntRel.getDate("entrydate"));
            }

            List<DynamicObject> terminationInfoList = employeeToTerminationInfoMap.getOrDefault(employeeId, new ArrayList<>(0));
            // This uses the same inclusive overlap rule and the same last-match-wins order as the
            // entry loop, but sets quitdate from departdate.
            for (DynamicObject terminationInfo : terminationInfoList) {
                Date terminationInfoStartDate = terminationInfo.getDate("startdate");
                Date terminationInfoEndDate = terminationInfo.getDate("enddate");
                if (terminationInfoStartDate == null || terminationInfoEndDate == null || startDate == null || endDate == null ||
                        (startDate.after(terminationInfoEndDate) || endDate.before(terminationInfoStartDate))) {
                    continue;
                }
                employeeInfo.put("quitdate", terminationInfo.getDate("departdate"));
            }
        }

        return employeeInfoMap;
    }

    @Override
    public Map<Long, Map<String, Object>> queryMainEmpPosOrgRelMap(List<Map<String, Object>> params) {
        if (params == null || params.isEmpty()) {
            return new HashMap<>(0);
        }
        Set<Long> assignmentIds = new HashSet<>(params.size());
        for (Map<String, Object> param : params) {
            // A missing assignment defaults to 0L. Entries with assignment 0 or no enddate are
            // skipped here and in the second loop, so they never get a result entry.
            long assignmentId = (long) param.getOrDefault("assignment", 0L);
            Date endDate = (Date) param.get("enddate");
            if (assignmentId == 0L || endDate == null) {
                continue;
            }
            assignmentIds.add(assignmentId);
        }
        // Only primary, non-deleted position rows of the collected assignments are read.
        QFilter qFilter = new QFilter("assignment", "in", assignmentIds);
        // 是否主任职=>是
        qFilter.and(new QFilter("isprimary", "=", "1"));
        // 数据状态=>否
        qFilter.and(new QFilter("isdeleted", "=", "0"));
        // Rows are sorted by startdate and then timeseq, both descending, so within each
        // assignment the first row that passes the date test is the newest one, and the break
        // below stops there.
        List<DynamicObject> posOrgRels = IEmpPosOrgRelDomainService.getInstance().queryOriginalList("id,assignment.id,adminorg.id,startdate,enddate",
                new QFilter[]{qFilter}, "startdate desc,timeseq desc");
        Map<Long, List<DynamicObject>> posOrgRelMap = posOrgRels.stream().collect(Collectors.groupingBy(posOrgRel -> posOrgRel.getLong("assignment.id")));
        Map<Long, Map<String, Object>> empPosOrgRelInfoMap = new HashMap<>(params.size());
        for (Map<String, Object> param : params) {
            long assignmentId = (long) param.getOrDefault("assignment", 0L);
            Date endDate = HRDateTimeUtils.truncateDate((Date) param.get("enddate"));
            if (assignmentId == 0L || endDate == null) {
                continue;
            }
            List<DynamicObject> posOrgRelList = posOrgRelMap.getOrDefault(assignmentId, new ArrayList<>(0));
            for (DynamicObject posOrgRel : posOrgRelList) {
                // The row is kept only if endDate lies within [startdate, enddate], both
                // inclusive. For example, an endDate of day 15 matches a row spanning days 10 to
                // 20, but not one spanning days 16 to 30.
                if (endDate.before(posOrgRel.getDate("startdate")) ||
                        endDate.after(posOrgRel.getDate("enddate"))) {
                    continue;
                }
                Long adminOrgId = posOrgRel.getLong("adminorg.id");
                Long empPosOrgRelId = posOrgRel.getLong("id");
                // An entry is created only when a row matches, so callers must expect assignments
                // that are missing from the result.
                Map<String, Object> empPosOrgRelInfo = empPosOrgRelInfoMap.computeIfAbsent(assignmentId, k -> new HashMap<>());
                empPosOrgRelInfo.put("empposorgrel", empPosOrgRelId);
                empPosOrgRelInfo.put("adminorg", adminOrgId);
                break;
            }
        }

        return empPosOrgRelInfoMap;
    }

    @Override
    public Map<Long, List<DynamicObject>> queryExistEmployeeTaxCNByEmployeeId(Set<Long> employeeIds, Set<Long> excludeIds) {
        if (CollectionUtils.isEmpty(employeeIds)) {
            return new HashMap<>(0);
        }
        // Records whose id is in excludeIds are left out of the result.
        QFilter filter = new QFilter("employee", "in", employeeIds);
        // 禁止出现在excludeIds
        filter.and(new QFilter("id", "not in", excludeIds));
        List<DynamicObject> employeeTaxCNs = IEmployeeTaxCNDomainService.getInstance()
                .queryOriginalList("id,employee.id,taxstatus,assignment.id,taxunit.id", new QFilter[]{filter}, "startdate desc");
        // Each employee's list is newest first by startdate, and employees with no record do not
        // appear as keys.
        return employeeTaxCNs.stream().collect(Collectors.groupingBy(employeeTaxCN -> employeeTaxCN.getLong("employee.id")));
    }

    @Override
    public Map<Long, List<DynamicObject>> queryExistEmployeeTaxCNByAssigmentId(Set<Long> assignmentIds, Set<Long> excludeIds) {
        if (CollectionUtils.isEmpty(assignmentIds)) {
            return new HashMap<>(0);
        }
        QFilter filter = new QFilter("assignment", "in", assignmentIds);
        // 禁止出现在excludeIds
        filter.and("id", "not in", excludeIds);
        // Only records with taxstatus "1" are read. Each assignment's list is ordered by startdate
        // ascending, oldest first.
        filter.and(new QFilter("taxstatus", "=", "1"));
        List<DynamicObject> employeeTaxCNs = IEmployeeTaxCNDomainService.getInstance()
                .queryOriginalList("id,taxstatus,assignment.id,taxunit.id,taxunit.name,startdate,enddate", new QFilter[]{filter}, "startdate asc");
        return employeeTaxCNs.stream().collect(Collectors.groupingBy(employeeTaxCN -> employeeTaxCN.getLong("assignment.id")));
    }

    /**
     * 根据人员和纳税组织查询个税服务关系，返回以“人员_纳税组织”为key的Map
     * @param employeeIds 人员id集合
     * @param taxUnitIds 纳税组织集合
     * @return 查询结果
     * |--String 查询条件中人员id与纳税组织的关联的key
     * |--List 查询条件中人员id与纳税组织满足条件的记录
     */
    @Override
    public Map<String, List<DynamicObject>> queryExistEmployeeTaxCNByEmployeeIdAndTaxUnitId(Set<Long> employeeIds, Set<Long> taxUnitIds) {
        if (CollectionUtils.isEmpty(employeeIds) || CollectionUtils.isEmpty(taxUnitIds)) {
            return new HashMap<>(0);
        }
        QFilter filter = new QFilter("employee", "in", employeeIds);
        filter.and(new QFilter("taxunit", "in", taxUnitIds));
        List<DynamicObject> employeeTaxCNs = IEmployeeTaxCNDomainService.getInstance()
                .queryOriginalList("id,taxstatus,employee.id,taxunit.id,startdate,enddate", new QFilter[]{filter}, "startdate asc");
        // The key joins the employee id and the tax unit id with "_", so employee 1001 with tax
        // unit 2002 gives "1001_2002". Callers must build the same string to look up an entry.
        return employeeTaxCNs.stream().collect(Collectors.groupingBy(
                employeeTaxCN -> employeeTaxCN.getString("employee.id") + "_" + employeeTaxCN.getString("taxunit.id")));
    }

}
