/*
 * Finds direct superiors by walking one level up the position hierarchy and taking the hired
 * people who hold the parent positions at the query date. Input is employee ids, empposorgrel ids
 * or position ids; the first two are turned into a multimap from assignment record id to position
 * id. getAllParentRelationIds gives each position's parent. The parent positions' current
 * assignments are loaded and kept only for hired employees. findSuperiorList then joins them back
 * to each key through getEmployeeParentPosition.
 */
package kd.hrmp.hrpi.business.domain.empsuprel.superior.rule.impl;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hrmp.hrpi.business.domain.assigment.service.IEmpPosOrgRelDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IEmpEntRelDomainService;
import kd.hrmp.hrpi.business.domain.empsuprel.superior.rule.IHRPIPersonSuperiorFetchRuleService;
import kd.hrmp.hrpi.business.domain.empsuprel.superior.util.PersonSuperiorFetchUtil;
import kd.hrmp.hrpi.business.infrastructure.client.position.service.IHRPIPositionService;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;

/**
 * @description: 接岗位获取直接上级规则服务
 */
public class PositionRoleSuperiorFetchRuleServiceImpl extends IHRPIPersonSuperiorFetchRuleService {

    private static final Log LOGGER = LogFactory.getLog(PositionRoleSuperiorFetchRuleServiceImpl.class);

    /**
     * Returns null on unsupported input, empty lookups, positions without parents, or no hired
     * holder. Otherwise it returns a map that leaves out keys with no superior and may be empty.
     */
    @Override
    public Map<Long, List<Map<String, Object>>> getSuperior(Map<String, Object> paramMap, Date queryDate, Integer searchLevel) {
        LOGGER.info("PositionRoleSuperiorFetchRuleServiceImpl#getSuperior paramMap:{},queryDate:{},searchLevel{}", paramMap, queryDate, searchLevel);

        String queryType = null;
        Multimap<Long, Long> empPosOrgRelationMap = null;
        boolean existEmployee = paramMap.get("employee") instanceof List;
        Set<Long> positionIds;
        if(existEmployee || paramMap.get("empposorgrel") instanceof List){
            List<Long> ids = null;
            if(existEmployee){
                ids = (List<Long>)paramMap.get("employee");
                queryType = "employee";
            }else if(paramMap.get("empposorgrel") instanceof List){
                ids = (List<Long>)paramMap.get("empposorgrel");
                queryType = "empposorgrel";
            }
            DynamicObject[] empPosOrgRelArr = getPositionsOnEmpPosOrgRel(ids, queryType, queryDate);
            if(empPosOrgRelArr == null || empPosOrgRelArr.length == 0){
                LOGGER.error("ids or filter apositiontype=position,positionId is empty");
                return null;
            }
            empPosOrgRelationMap = ArrayListMultimap.create();
            // Keys are the assignment record ids, not employee ids, in both employee and
            // empposorgrel modes. The separate final local is needed because the lambda cannot
            // capture empPosOrgRelationMap, which is reassigned further down.
            Multimap<Long, Long> finalPersonRoleRelationMap = empPosOrgRelationMap;
            Arrays.stream(empPosOrgRelArr).forEach(emp -> {
                finalPersonRoleRelationMap.put(emp.getLong("id"), emp.getLong("position.id"));
            });
            // The HashSet removes duplicate positions, so each one is looked up only once.
            positionIds = new HashSet<>(empPosOrgRelationMap.values());

        }else if(paramMap.get("position") instanceof List){
            positionIds = new HashSet<>((List<Long>)paramMap.get("position"));
            queryType = "position";
        }else{
            LOGGER.error("param type not suported or param is empty");
            return null;
        }

        // Maps each position id to its parent position id, in the form getEmployeeParentPosition
        // reads it; only the parent ids are queried next.
        Map<Long, Long> allParentRelationIds = IHRPIPositionService.getInstance().getAllParentRelationIds(positionIds);
        LOGGER.info("getDirectSuperior parent : positionList {}", allParentRelationIds);
        if(allParentRelationIds.isEmpty()){
            // 人员所在的岗位是最高级岗位
            return null;
        }
        // Selects assignments on any parent position that are active on queryDate (start
        // inclusive, end exclusive), are not quit assignments, and are the latest record in their
        // sequence.
        QFilter qFilter = new QFilter("position.id", "in", allParentRelationIds.values());
        qFilter.and("startdate", "<=", queryDate);
        qFilter.and("enddate", ">", queryDate);
        qFilter.and("isquitassignment", "=", false);
        DynamicObject[] empPosOrgRelArr = IEmpPosOrgRelDomainService.getInstance().queryOriginalArray(new QFilter[]{qFilter, QFilterUtil.isEmpPosOrgRelSeqLatestRecordFilter()});
        if(HRArrayUtils.isEmpty(empPosOrgRelArr)) {
            return null;
        }
        Set<Object> superEmployeeIds = Arrays.stream(empPosOrgRelArr).map(dy -> dy.get("employee.id")).collect(Collectors.toSet());
        DynamicObject[] empEntRels = IEmpEntRelDomainService.getInstance().queryIsHiredEmpEntRels(superEmployeeIds, queryDate);
        if(empEntRels.length == 0){
            return null;
        }
        // Keeps only assignments whose employee appears among the hired relations; each assignment
        // is compared against the whole hired array.
        List<DynamicObject> empPosOrgRelList = Arrays.stream(empPosOrgRelArr).filter(empPosOrgRel ->
                Arrays.stream(empEntRels).anyMatch(empEntRel ->
                        empEntRel.getLong("employee.id") == empPosOrgRel.getLong("employee.id"))).collect(Collectors.toList());

        if(empPosOrgRelList.size() == 0){
            return null;
        }
        LOGGER.info("getDirectSuperior empPosOrgRelArr : count {}", empPosOrgRelList.size());
        // Groups the remaining assignments by their position value, giving the
        // parent-position-id-to-holders map that findSuperiorList looks up.
        Map<Long, List<DynamicObject>> personGroupByOrg = empPosOrgRelList.stream()
                .collect(Collectors.groupingBy((dy) -> dy.getLong("position")));
        Map<Long, List<Map<String, Object>>> result = new HashMap<>(personGroupByOrg.size());
        // Position input without a non-empty positionRelationMap returns superiors keyed by the
        // parent position id, not by the queried position. With such a map, its keys and position
        // sets replace the multimap and go through the common mapping below. Example: positions
        // [100] with parent 200 held by employee 9 gives {200: [entry for 9]}.
        if("position".equals(queryType)){
            if(paramMap.get(queryType + "RelationMap") instanceof Map){
                Map<Long, Set<Long>> positionRelationMap = (Map<Long, Set<Long>>)paramMap.get(queryType + "RelationMap");
                if(!positionRelationMap.isEmpty()){
                    empPosOrgRelationMap = ArrayListMultimap.create();
                    for (Map.Entry<Long, Set<Long>> entry : positionRelationMap.entrySet()) {
                        for(Long positionId : entry.getValue()) {
                            empPosOrgRelationMap.put(entry.getKey(), positionId);
                        }
                    }
                }
            }
            if(empPosOrgRelationMap == null){
                for(Map.Entry<Long, List<DynamicObject>> personParentRole : personGroupByOrg.entrySet()) {
                    List<Map<String, Object>> list = new ArrayList<>(personParentRole.getValue().size());
                    PersonSuperiorFetchUtil.addSuperiorList(list, personParentRole.getValue());
                    result.put(personParentRole.getKey(),list);
                }
                return result;
            }
        }
        if (empPosOrgRelationMap != null) {
            Map<Long, Set<Long>> employeeParentPositions = getEmployeeParentPosition(empPosOrgRelationMap, allParentRelationIds);
            LOGGER.info("getDirectSuperior employeeParentPositions {}", employeeParentPositions);
            // Example: record 10 on position 100 whose parent is 200, with 200 held by hired
            // employees 8 and 9, yields {10: [entries for 8 and 9]}.
            for (Map.Entry<Long, Set<Long>> employeeParentPosition : employeeParentPositions.entrySet()) {
                List<DynamicObject> superiorList = findSuperiorList(personGroupByOrg, employeeParentPosition.getValue());
                if(superiorList.isEmpty()){
                    continue;
                }
                List<Map<String, Object>> list = new ArrayList<>(superiorList.size());
                PersonSuperiorFetchUtil.addSuperiorList(list, superiorList);
                result.put(employeeParentPosition.getKey(),list);
            }
        }
        return result;
    }

    /**
     * Returns null for a null or empty id list. Employee mode filters by
     * PersonSuperiorFetchUtil.getQueryKey, the date range and the latest-record filter.
     * Empposorgrel mode takes the listed records by id, with no date or latest-record restriction.
     * Any other type falls to the id filter plus the latest-record filter.
     */
    private DynamicObject[] getPositionsOnEmpPosOrgRel(List<Long> ids, String queryType, Date queryDate){
        if(ids != null && !ids.isEmpty()){
            QFilter qFilter;
            if("employee".equals(queryType)){
                qFilter = new QFilter(PersonSuperiorFetchUtil.getQueryKey(queryType), "in", ids);
                qFilter.and("startdate", "<=", queryDate);
                qFilter.and("enddate", ">", queryDate);
            }else{
                qFilter = new QFilter("id", "in", ids);
            }
            if("empposorgrel".equals(queryType)) {
                return IEmpPosOrgRelDomainService.getInstance().queryOriginalArray("id,employee.id,position.id", new QFilter[]{qFilter});
            }else {
                return IEmpPosOrgRelDomainService.getInstance().queryOriginalArray("id,employee.id,position.id", new QFilter[]{qFilter, QFilterUtil.isEmpPosOrgRelSeqLatestRecordFilter()});
            }
        }
        return null;
    }

    /**
     * Parents that are missing or not positive are skipped, so a key whose positions all lack a
     * parent is absent from the result. The set merges duplicates: positions 100 and 101, both
     * under parent 200, give {key: {200}}.
     */
    private Map<Long, Set<Long>> getEmployeeParentPosition(Multimap<Long, Long> empPosOrgRelationMap, Map<Long/* 岗位 */, Long/* 父岗位 */> allParentRelationIds) {
        Map<Long, Set<Long>> employeeParentPositions = new HashMap<>(empPosOrgRelationMap.size());
        for (Map.Entry<Long, Long> empPosOrgRel : empPosOrgRelationMap.entries()) {
            Long parentId = allParentRelationIds.get(empPosOrgRel.getValue());
            if (null != parentId && parentId > 0) {
                Set<Long> parentPositionList = employeeParentPositions.get(empPosOrgRel.getKey());
                if (null == parentPositionList) {
                    parentPositionList = new HashSet<>();
                }
                parentPositionList.add(parentId);
                employeeParentPositions.put(empPosOrgRel.getKey(), parentPositionList);
            }
        }
        return employeeParentPositions;
    }


    /*
      查找出所有上级岗位对应的任职信息
     */
    private static List<DynamicObject> findSuperiorList(Map<Long, List<DynamicObject>> result, Set<Long> employeeParentPositions){
        // Parent positions with no hired holder contribute nothing, and records are appended in
        // set iteration order.
        List<DynamicObject> superiorList = new LinkedList<>();
        employeeParentPositions.forEach(positionId -> {
            List<DynamicObject> infoList = result.get(positionId);
            if (null != infoList) {
                superiorList.addAll(infoList);
            }
        });
        return superiorList;
    }
}
