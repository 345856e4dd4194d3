/*
 * Finds, for a list of employees, assignment records or organisations, the main charge persons of
 * the superior department. Employee and assignment inputs are first resolved to admin org ids, and
 * org inputs are used directly. Each org is then mapped to its superior org, and that org's charge
 * persons are queried for the date. Only main, currently hired charge persons are kept, reshaped
 * by PersonSuperiorFetchUtil and grouped back under the caller's keys. Any stage that yields
 * nothing makes getSuperior return null.
 */
package kd.hrmp.hrpi.business.domain.empsuprel.superior.rule.impl;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.orm.util.CollectionUtils;
import kd.hrmp.hrpi.business.domain.assigment.service.IEmpPosOrgRelDomainService;
import kd.hrmp.hrpi.business.domain.assigment.service.IEmpSupRelDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IEmpEntRelDomainService;
import kd.hrmp.hrpi.business.domain.empsuprel.superior.rule.IHRPIPersonSuperiorFetchRuleService;
import kd.hrmp.hrpi.business.domain.empsuprel.superior.util.PersonSuperiorFetchUtil;
import kd.hrmp.hrpi.business.infrastructure.client.org.service.IHRPIOrgService;

public class SupDepChargeSuperiorFetchRuleServiceImpl extends IHRPIPersonSuperiorFetchRuleService {

    private static final Log LOGGER =
        LogFactory.getLog(SupDepChargeSuperiorFetchRuleServiceImpl.class);

    /**
     * Passed as the second argument to getSupOrgTeamInfo; the shown code uses it nowhere else.
     */
    private static final Long COOP_TYPE = 1010L;

    /**
     * Result keys are the input ids (employee, assignment or org id) and values are superior info
     * maps. Inputs are checked in a fixed order: an "employee" list wins over "empposorgrel",
     * which wins over "org".
     */
    @Override
    public Map<Long, List<Map<String, Object>>> getSuperior(Map<String, Object> paramMap,
        Date queryDate, Integer searchLevel) {
        LOGGER.info(
            "SupDepChargeSuperiorFetchRuleServiceImpl#getSuperior paramMap:{},queryDate:{},searchLevel{}",
            paramMap, queryDate, searchLevel);
        // Stays null for a plain org query; whether it is non-null at the end decides between
        // per-org and per-key grouping.
        Map<Long, Set<Long>> personOrgRelationMap = null;
        List<Long> orgIds;
        String queryType = null;
        
        // 取上级部门直属负责人Map<员工ID, <行政部门ID>>
        boolean existEmployee = paramMap.get("employee") instanceof List;
        if (existEmployee || paramMap.get("empposorgrel") instanceof List) {
            DynamicObject[] empPosOrgRelArr = null;
            if (existEmployee) {
                queryType = "employee";
                List<Long> ids = (List<Long>)paramMap.get(queryType);
                // An empty id list leaves empPosOrgRelArr null, so the check below returns null.
                if (!ids.isEmpty()) {
                    empPosOrgRelArr =
                        IEmpPosOrgRelDomainService.getInstance().queryEmpPosOrgRelByEmployee(ids, queryDate);
                }
            } else if (paramMap.get("empposorgrel") instanceof List) {
                queryType = "empposorgrel";
                List<Long> ids = (List<Long>)paramMap.get(queryType);
                if (!ids.isEmpty()) {
                    // Unlike the employee branch, no queryDate is passed to this lookup.
                    empPosOrgRelArr = IEmpPosOrgRelDomainService.getInstance().queryEmpPosOrgRels(ids);
                }
            }
            if (empPosOrgRelArr == null || empPosOrgRelArr.length == 0) {
                LOGGER.info("ids or empPosOrgRelArr is empty");
                return null;
            }
            personOrgRelationMap = new HashMap<>(empPosOrgRelArr.length);
            orgIds = new ArrayList<>(empPosOrgRelArr.length);
            // Employee queries group by the record's employee id and assignment queries by the
            // record's own id, so keys match the input ids. For example, two records of employee 7
            // in orgs 100 and 200 give 7 -> {100, 200} and orgIds [100, 200].
            String key = existEmployee ? "employee.id" : "id";
            for (DynamicObject depemp : empPosOrgRelArr) {
                Set<Long> sets = personOrgRelationMap.computeIfAbsent(depemp.getLong(key), val -> new HashSet<>());
                Long orgId = depemp.getLong("adminorg.id");
                sets.add(orgId);
                // orgIds is a list, so an org shared by several records appears more than once.
                orgIds.add(orgId);
            }
        } else if (paramMap.get("org") instanceof List) {
            queryType = "org";
            orgIds = (List<Long>)paramMap.get("org");
            if (orgIds.isEmpty()) {
                LOGGER.info("orgIds is empty");
                return null;
            }
        } else {
                LOGGER.error("param type not suported or param is empty");
                return null;
        }
        
        // 取组织上级关系
        Map<Long, Long> supOrgTeamInfoMap =
            IHRPIOrgService.getInstance().getSupOrgTeamInfo(orgIds, COOP_TYPE, queryDate);
        if (supOrgTeamInfoMap == null || supOrgTeamInfoMap.isEmpty()) {
            LOGGER.info("supOrgTeamInfoMap is empty");
            return null;
        }
        
        // 取部门正职兼职负责人
        List<Map<String, Object>> queryParams =
            PersonSuperiorFetchUtil.getDepChargeReqParam(supOrgTeamInfoMap.values(), queryDate);
        Map<String, List<Map<String, Object>>> depChargeWithDateMap =
            IEmpSupRelDomainService.getInstance().queryChargePersonByOrgIdAndDate(queryParams);
        if (depChargeWithDateMap == null || depChargeWithDateMap.isEmpty()) {
            LOGGER.info("queryChargePersonByOrgIdAndDate result is empty");
            return null;
        }

        // Gathers every charge person's employee id across all keys so hiring status is checked in
        // a single query.
        Set<Object> superEmployeeIds = Sets.newHashSetWithExpectedSize(16);
        depChargeWithDateMap.values().stream()
            .forEach(depChargeList -> depChargeList.stream().forEach(depCharge -> {
                superEmployeeIds.add(depCharge.get("employee.id"));
            }));
        DynamicObject[] empEntRels =
            IEmpEntRelDomainService.getInstance().queryIsHiredEmpEntRels(superEmployeeIds, queryDate);
        // If none of the charge persons is hired on the date, there is no superior to return.
        if (empEntRels.length == 0) {
            return null;
        }

        Map<Long, List<Map<String, Object>>> depChargeMap = new HashMap<>(depChargeWithDateMap.size());
        for (Map.Entry<String, List<Map<String, Object>>> entry : depChargeWithDateMap.entrySet()) {
            // Only the first "_" segment is used, and it must parse as the superior org id; for
            // example, a key starting "10_" yields 10.
            String[] strings = entry.getKey().split("_");
            // Mutates the returned lists in place so that only entries whose ismain equals the
            // string "1" remain.
            entry.getValue().removeIf(val -> !"1".equals(val.get("ismain")));
            // Keeps a charge person only if some hired record has the same employee id; entries
            // with a null employee id are dropped. The hired array is scanned once per charge
            // person.
            List<Map<String, Object>> depChargeList =
                entry.getValue().stream()
                    .filter(value -> Arrays.stream(empEntRels).anyMatch(
                        empEntRel -> value.get("employee.id") != null && empEntRel.getLong("employee.id") == (Long)value.get("employee.id")))
                    .collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(depChargeList)) {
                // Keys that share the same first segment overwrite each other, and the last one
                // wins.
                depChargeMap.put(Long.valueOf(strings[0]), depChargeList);
            } else {
                LOGGER.info("all is not is main charge : {}", entry.getKey());
            }
            
        }
        
        Map<Long, List<Map<String, Object>>> result = null;
        // Keys stay superior org ids; only the value maps are reshaped.
        depChargeMap = PersonSuperiorFetchUtil.translateDepChargeToSuperior(depChargeMap);
        if ("org".equals(queryType)) {
            // An org query may carry an "orgRelationMap" from caller keys to org sets; a non-empty
            // one switches to the per-key grouping below.
            if (paramMap.get(queryType + "RelationMap") instanceof Map) {
                Map<Long, Set<Long>> orgRelationMap =
                    (Map<Long, Set<Long>>)paramMap.get(queryType + "RelationMap");
                if (!orgRelationMap.isEmpty()) {
                    personOrgRelationMap = orgRelationMap;
                }
            }
            // Plain org query: each input org gets its superior's charge persons. For example, 100
            // -> 10 with depChargeMap 10 -> [A] gives 100 -> [A].
            if (personOrgRelationMap == null) {
                result = new HashMap<>(depChargeMap.size());
                for (Map.Entry<Long, Long> entry : supOrgTeamInfoMap.entrySet()) {
                    List<Map<String, Object>> list = depChargeMap.get(entry.getValue());
                    if (list != null && !list.isEmpty()) {
                        result.put(entry.getKey(), list);
                    }
                }
            }
        }
              
        if (personOrgRelationMap != null) {
            // Each key's org set is replaced by its superior orgs, and the charge lists of every
            // org in the set are concatenated. For example, 7 -> {100, 200} becomes {10, 20}, and
            // the lists for 10 and 20 are joined. A person heading both orgs appears
            // twice.
            personOrgRelationMap = getPersonSupOrgRelationMap(personOrgRelationMap, supOrgTeamInfoMap);
            result = new HashMap<>(personOrgRelationMap.size());
            for (Map.Entry<Long, Set<Long>> entry : personOrgRelationMap.entrySet()) {
                List<Map<String, Object>> depChargList = new ArrayList<>();
                for (Long orgId : entry.getValue()) {
                    List<Map<String, Object>> depChargs = depChargeMap.get(orgId);
                    if (depChargs != null && !depChargs.isEmpty()) {
                        depChargList.addAll(depChargs);
                    }
                }
                if (!depChargList.isEmpty()) {
                    result.put(entry.getKey(), depChargList);
                }
            }
        }
        
        // Can be an empty map rather than null when no key matched any charge person.
        return result;
    }

    /**
     * Builds a new map and leaves the input untouched. Each set holds only the superiors found;
     * orgs with no superior entry are skipped.
     */
    private Map<Long, Set<Long>> getPersonSupOrgRelationMap(Map<Long, Set<Long>> personOrgRelationMap,
        Map<Long, Long> supOrgTeamInfoMap) {
        Map<Long, Set<Long>> result = new HashMap<>(personOrgRelationMap.size());
        for (Map.Entry<Long, Set<Long>> entry : personOrgRelationMap.entrySet()) {
            Set<Long> supOrgs = new HashSet<>(entry.getValue().size());
            for (Long orgId : entry.getValue()) {
                Long supOrgId = supOrgTeamInfoMap.get(orgId);
                if (supOrgId != null) {
                    supOrgs.add(supOrgId);
                }
            }
            if (!supOrgs.isEmpty()) {
                result.put(entry.getKey(), supOrgs);
            }
        }
        return result;
    }
}
