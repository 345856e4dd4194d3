/*
 * Finds the main charge persons of the related administrative organizations who are still hired at
 * the query date, for given people, assignment records or organizations. Input is read from the
 * param map in the priority employee, then empposorgrel, then org. The first two are turned into
 * assignment records and a key-to-organizations map. Charge persons are fetched per organization
 * and date, reduced to main, hired ones and converted by PersonSuperiorFetchUtil. They are finally
 * regrouped from organization keys to the caller's keys.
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

/**
 * @description: 接部门负责人获取直接上级规则服务
 */
public class DepChargeSuperiorFetchRuleServiceImpl extends IHRPIPersonSuperiorFetchRuleService {
    private static final Log LOGGER = LogFactory.getLog(DepChargeSuperiorFetchRuleServiceImpl.class);

    /**
     * Returns null for unsupported or empty input, when no charge records are found, or when no
     * charge person is hired. Otherwise it returns a map, which may be empty when none of the
     * caller's organizations has a main, hired charge person.
     */
    @Override
    public Map<Long, List<Map<String, Object>>> getSuperior(Map<String, Object> paramMap, Date queryDate, Integer searchLevel) {
        LOGGER.info("DepChargeSuperiorFetchRuleServiceImpl#getSuperior paramMap:{},queryDate:{},searchLevel{}", paramMap, queryDate, searchLevel);
        Map<Long, Set<Long>> personOrgRelationMap = null;
        String queryType = null;
        boolean existEmployee = paramMap.get("employee") instanceof List;
        List<Long> orgIds;
        // Reached only when neither employee nor empposorgrel holds a list, so an org list is
        // ignored whenever either of those is present.
        if(!existEmployee && !(paramMap.get("empposorgrel") instanceof List)){
            if(!(paramMap.get("org") instanceof List)){
                LOGGER.error("param type not suported or param is empty");
                return null;
            }
            queryType = "org";
            orgIds = (List<Long>)paramMap.get("org");
            if(orgIds.isEmpty()){
                LOGGER.info("orgIds is empty");
                return null;
            }
        }else{
            DynamicObject[] empPosOrgRelArr = null;
            if(existEmployee){
                queryType = "employee";
                List<Long> ids = (List<Long>)paramMap.get("employee");
                if(!ids.isEmpty()){
                    empPosOrgRelArr = IEmpPosOrgRelDomainService.getInstance().queryEmpPosOrgRelByEmployee(ids, queryDate);
                }
            }else if(paramMap.get("empposorgrel") instanceof List){
                queryType = "empposorgrel";
                List<Long> ids = (List<Long>)paramMap.get("empposorgrel");
                if(!ids.isEmpty()){
                    empPosOrgRelArr = IEmpPosOrgRelDomainService.getInstance().queryEmpPosOrgRels(ids);
                }
            }
            if(empPosOrgRelArr == null || empPosOrgRelArr.length == 0){
                LOGGER.info("ids or empPosOrgRelArr is empty");
                return null;
            }
            // For employee input each record's employee id is the key; for empposorgrel it is the
            // record id. One key can collect several organizations. orgIds keeps one entry per
            // record, so the same organization can appear more than once. Example: employee 7 with
            // records in orgs 50 and 51 gives {7: {50, 51}} and orgIds [50, 51].
            personOrgRelationMap = new HashMap<>(empPosOrgRelArr.length);
            orgIds = new ArrayList<>(empPosOrgRelArr.length);
            String key = existEmployee ? "employee.id" : "id";
            for(DynamicObject depemp : empPosOrgRelArr){
                Set<Long> sets = personOrgRelationMap.computeIfAbsent(depemp.getLong(key), val-> new HashSet<>());
                Long orgId = depemp.getLong("adminorg.id");
                sets.add(orgId);
                orgIds.add(orgId);
            }
        }

        List<Map<String, Object>> queryParams = PersonSuperiorFetchUtil.getDepChargeReqParam(orgIds, queryDate);
        Map<String, List<Map<String, Object>>> depChargeWithDateMap = IEmpSupRelDomainService.getInstance().queryChargePersonByOrgIdAndDate(queryParams);
        if(depChargeWithDateMap == null || depChargeWithDateMap.isEmpty()){
            LOGGER.info("queryChargePersonByOrgIdAndDate result is empty");
            return null;
        }
        // Gathers every charge person across all organizations so that hired status is checked in
        // a single call.
        Set<Object> superEmployeeIds = Sets.newHashSetWithExpectedSize(16);
        depChargeWithDateMap.values().stream().forEach(depChargeList -> {
            depChargeList.stream().forEach(depCharge -> superEmployeeIds.add(depCharge.get("employee.id")));
        });
        DynamicObject[] empEntRels = IEmpEntRelDomainService.getInstance().queryIsHiredEmpEntRels(superEmployeeIds, queryDate);
        if(empEntRels.length == 0){
            return null;
        }

        /**
         * orgId = 在职的主负责人列表
         */
        Map<Long, List<Map<String, Object>>> depChargeMap = new HashMap<>(depChargeWithDateMap.size());
        for(Map.Entry<String, List<Map<String, Object>>> entry : depChargeWithDateMap.entrySet()){
            // Keys are split on "_" and only the first part is used, parsed as the organization
            // id; a non-numeric first part throws NumberFormatException.
            String[] strings = entry.getKey().split("_");
            // This removes non-main entries from the lists held in the service result itself; only
            // entries whose "ismain" equals the string "1" are kept.
            entry.getValue().removeIf(val-> !"1".equals(val.get("ismain")));
            // The cast requires the employee.id values in the charge maps to be Long, and entries
            // without an employee.id are dropped.
            List<Map<String, Object>> depChargeList = entry.getValue().stream().filter(value ->
                    Arrays.stream(empEntRels).anyMatch(empEntRel ->
                            value.get("employee.id") != null &&
                                    empEntRel.getLong("employee.id") == ((Long) value.get("employee.id")).longValue())).collect(Collectors.toList());

            if (!CollectionUtils.isEmpty(depChargeList)) {
                depChargeMap.put(Long.valueOf(strings[0]), depChargeList);
            }else{
                LOGGER.info("all is not is main charge : {}", entry.getKey());
            }
        }
        Map<Long, List<Map<String, Object>>> result = null;

        // From here on, depChargeMap holds converted superior entries keyed by organization id.
        depChargeMap = PersonSuperiorFetchUtil.translateDepChargeToSuperior(depChargeMap);

        // For org input the caller may supply orgRelationMap to regroup organizations under its
        // own keys; without a non-empty one, the result is keyed by organization id.
        if("org".equals(queryType)){
            if(paramMap.get(queryType + "RelationMap") instanceof Map) {
                Map<Long, Set<Long>> orgRelationMap = (Map<Long, Set<Long>>) paramMap.get(queryType + "RelationMap");
                if(!orgRelationMap.isEmpty()){
                    personOrgRelationMap = orgRelationMap;
                }
            }
            if(personOrgRelationMap == null){
                return depChargeMap;
            }
        }
        // Each key receives the concatenated superiors of all its organizations, in set iteration
        // order. Keys whose organizations have none are left out, so the result can be an empty
        // map.
        if(personOrgRelationMap != null) {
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
        return result;
    }

}
