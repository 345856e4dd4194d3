/*
 * Finds the superiors of employees or of their position-organization relations (empposorgrel) on a
 * given date, and returns a list of superior maps for each queried ID. getSuperiorRecursion loads
 * the relations and splits their IDs into groups by the ismain tag from the charge service. Each
 * group goes through getSuperiorByRule, which applies that tag's configured rules in order by
 * creating each rule's handler class. When the find_parent parameter is "true", a superior that is
 * another relation of the same person starts a nested getSuperiorRecursion on that superior
 * relation, at most 20 levels deep. The merged results then get numbers and names filled in, are
 * sorted, and are deduplicated by depemp.id.
 */
package kd.hrmp.hrpi.business.domain.empsuprel.superior;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domain.assigment.service.IEmpPosOrgRelDomainService;
import kd.hrmp.hrpi.business.domain.charge.service.IChargeDomainService;
import kd.hrmp.hrpi.business.domain.config.IDevParamConfigDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IEmployeeDomainService;
import kd.hrmp.hrpi.business.domain.empsuprel.superior.rule.IHRPIPersonSuperiorFetchRuleService;
import kd.hrmp.hrpi.business.domain.empsuprel.superior.util.PersonSuperiorFetchUtil;
import kd.hrmp.hrpi.common.model.charge.QueryTagParam;

/**
 * Holds only static methods, and the logger is its only field, so calls share no state except the
 * maps passed in; paramMap and the superior maps are changed in place.
 */
public class EmployeeSuperiorFetchHelper {
    private static final Log LOGGER = LogFactory.getLog(EmployeeSuperiorFetchHelper.class);

    /**
     * 获取上级
     *
     * @param paramMap   参数
     * @param queryDate  查询日期
     * @return 上级Map信息 key查询的员工、任职、兼职ID
     */
    public static Map<Long, List<Map<String, Object>>> getSuperior(Map<String, Object> paramMap, Date queryDate) {
        // 获取上级信息
        Map<Long, List<Map<String, Object>>> superiorMap = getSuperiorRecursion(paramMap, queryDate, 0);
        // 去重
        return removeDupDepEmpId(superiorMap);
    }

    /**
     * 按上级的depemp.id去重
     * @param superiorMap 上级映射结果
     * @return 去重后的上级映射结果
     */
    private static Map<Long, List<Map<String, Object>>> removeDupDepEmpId(Map<Long, List<Map<String, Object>>> superiorMap) {
        // Builds a new map instead of editing superiorMap. A key whose list is null or empty is
        // left out entirely, so getSuperior never returns an empty list for a key.
        Map<Long, List<Map<String, Object>>> retMap = new HashMap<>(16);
        for (Map.Entry<Long, List<Map<String, Object>>> entries : superiorMap.entrySet()) {
            Long key = entries.getKey();
            List<Map<String, Object>> value = entries.getValue();
            if(CollectionUtils.isEmpty(value)) {
                continue;
            }
            // Holds the depemp.id values already kept for the current key only, so the same
            // superior can still appear under different keys.
            Set<Long> depIds = new HashSet<>(16);
            List<Map<String, Object>> tmpList = new ArrayList<>(10);
            for (Map<String, Object> map : value) {
                // Null or empty superior maps are dropped rather than copied across.
                if(map == null || map.size() == 0) {
                    continue;
                }
                // A missing depemp.id, or one not stored as a Long (an Integer, for example),
                // leaves depEmpId at 0, so that entry is never deduplicated.
                long depEmpId = 0L;
                if(map.containsKey("depemp.id")) {
                    Object depObj = map.get("depemp.id");
                    if(depObj instanceof Long) {
                        depEmpId = (long)depObj;
                    }
                }
                // id为0时不参与去重，直接保留
                if(depEmpId == 0 || depIds.add(depEmpId)) {
                    tmpList.add(map);
                }
            }
            retMap.put(key, tmpList);
        }
        return retMap;
    }

    /**
     * Runs one level of the search. recursionTime is 0 when called from getSuperior and grows by
     * one each time getSuperiorByRule recurses past a superior who is the same person. paramMap
     * must hold a List under "employee" or "empposorgrel", and "employee" is checked first. An
     * unsupported query, no matching relation, or any exception is logged and returns an empty
     * map, never null.
     */
    public static Map<Long, List<Map<String, Object>>> getSuperiorRecursion(Map<String, Object> paramMap, Date queryDate, int recursionTime) {
        LOGGER.info("EmployeeSuperiorFetchHelper.getSuperiorRecursion paramMap:{}, queryDate:{}", paramMap, queryDate);
        try {
            /*
            1.根据条件查询任职兼职,为空直接返回
             */
            queryDate = PersonSuperiorFetchUtil.handleQueryDate(queryDate);
            DynamicObject[] empPosOrgRelArr;
            List<Long> ids;
            String queryKey;
            // 任职兼职列表
            DynamicObject[] empPosOrgRelsByEmployeeId = null;
            if (paramMap.get("employee") instanceof List) {
                ids = (List<Long>) paramMap.get("employee");
                queryKey = "employee";
                // Loads the relations of the given employees that are valid on queryDate.
                // empPosOrgRelsByEmployeeId stays null on this path, so the self-superior check
                // relies on these relations alone.
                empPosOrgRelArr = IEmpPosOrgRelDomainService.getInstance().queryEmpPosOrgRelByEmployee(ids, queryDate);
            } else if (paramMap.get("empposorgrel") instanceof List) {
                ids = (List<Long>) paramMap.get("empposorgrel");
                queryKey = "empposorgrel";
                // Loads the relations by their IDs, with no date filter.
                empPosOrgRelArr = IEmpPosOrgRelDomainService.getInstance().queryEmpPosOrgRels(ids);
                if (HRArrayUtils.isNotEmpty(empPosOrgRelArr)) {
                    // 获取员工所有的任职兼职
                    List<Long> personIds = Arrays.stream(empPosOrgRelArr).map(dy -> dy.getLong("employee.id")).collect(Collectors.toList());
                    // Loads every relation of the owning employees. containMySelf uses them to
                    // tell whether a returned superior relation belongs to the same person as the
                    // queried one.
                    empPosOrgRelsByEmployeeId = IEmpPosOrgRelDomainService.getInstance().queryEmpPosOrgRelByEmployee(personIds);
                }
            } else {
                LOGGER.error("EmployeeSuperiorFetchHelper.getSuperiorRecursion_param type not suported or param is empty");
                return new HashMap<>(0);
            }
            // An empty lookup ends the search here, so an ID list with no matching relations
            // yields an empty map.
            if (empPosOrgRelArr == null || empPosOrgRelArr.length == 0) {
                LOGGER.error("EmployeeSuperiorFetchHelper.getSuperiorRecursion_fetch empPosOrgRelArr is empty");
                return new HashMap<>(0);
            }
            // Must be read before the remove below, which deletes the employee key from the
            // caller's paramMap. From then on every rule query is made by relation ID.
            boolean outExistEmployee = paramMap.get("employee") instanceof List;
            /*
            2.获取员工任职兼职分类，判断员工是否是主任职兼职
             */
            Map<Long, Long> empPosOrgRelMap = null;
            // 存储empposorgrel_id到number的映射
            Map<Long, String> empPosOrgRelIdToNumberMap = null;
            // 根据员工查询上级时，后续按任职兼职ID查询，结果再通过映射转回员工ID进行返回
            // 如果是根据任职兼职ID查询上级，不需要转换避免增加多余的处理步骤
            if ("employee".equals(queryKey)) {
                // Both maps are built only for employee queries. Later code treats their null
                // state as the relation-ID path, where result keys stay relation IDs.
                empPosOrgRelMap = new HashMap<>(empPosOrgRelArr.length);
                empPosOrgRelIdToNumberMap = new HashMap<>(empPosOrgRelArr.length);
                // This changes the caller's map. Without it, every copy made later would still
                // carry the employee list, and getNewParamMap(paramMap, result) filters by the
                // employee key before the empposorgrel key.
                paramMap.remove("employee");
                LOGGER.info("remove EMPLOYEE ids：{}", paramMap);
            }
            for (DynamicObject depemp : empPosOrgRelArr) {
                if (empPosOrgRelMap != null) {
                    empPosOrgRelMap.put(depemp.getLong("id"), depemp.getLong("employee.id"));
                    // 存储empposorgrel_id到number的映射
                    empPosOrgRelIdToNumberMap.put(depemp.getLong("id"), depemp.getString("number"));
                }
            }
            LOGGER.info("empPosOrgRelMap：{}", empPosOrgRelMap);
            // Groups the relation IDs by charge tag, so that each group is answered by the rule
            // set configured for its tag.
            Map<String, List<Long>> empPosOrgRelTagMap = queryChargeTagMap(empPosOrgRelArr,queryDate,outExistEmployee);
            // 根据分类对员工进行上级查询
            Map<Long, List<Map<String, Object>>> result = new HashMap<>(ids.size());
            for (Map.Entry<String, List<Long>> entry : empPosOrgRelTagMap.entrySet()) {
                // 构建部分员工ID列表的新条件
                Map<String, Object> newParamMap = getNewParamMap(paramMap, "empposorgrel", entry.getValue());
                Map<Long, List<Map<String, Object>>> res = getSuperiorByRule(newParamMap, queryDate, entry.getKey(),
                        empPosOrgRelsByEmployeeId,empPosOrgRelArr,outExistEmployee,recursionTime);
                if (res == null) {
                    continue;
                }
                // 在合并之前，为每个结果设置queryempposorgrel.number字段
                if (empPosOrgRelIdToNumberMap != null) {
                    for (Map.Entry<Long, List<Map<String, Object>>> resEntry : res.entrySet()) {
                        Long empPosOrgRelId = resEntry.getKey();
                        String relNumber = empPosOrgRelIdToNumberMap.get(empPosOrgRelId);
                        if (relNumber != null && resEntry.getValue() != null) {
                            for (Map<String, Object> superiorMap : resEntry.getValue()) {
                                if (superiorMap != null) {
                                    superiorMap.put("queryempposorgrel.number", relNumber);
                                }
                            }
                        }
                    }
                }
                // 将该部分员工返回的结果合并到全部的结果中
                Map<Long, Long> finalEmpPosOrgRelMap = empPosOrgRelMap;
                // Maps relation IDs back to employee IDs. An employee with several relations gets
                // a single list, joined in tag-group order, and the merge function appends to the
                // first list in place. Example: relations 11 and 12 of employee 7 returning [A]
                // and [B] give 7 -> [A, B].
                res.forEach((key, value) -> result.merge(finalEmpPosOrgRelMap != null ? finalEmpPosOrgRelMap.get(key) : key, value, (value1, value2) -> {
                    // 处理重复key：同一员工的多个任职兼职各自存在上级时合并
                    value1.addAll(value2);
                    return value1;
                }));
            }
            // 填充返回结果的上级员工number/name和EmpPosOrgRel的number
            fillSuperiorInfo(result);
            // 填充查询员工信息到返回结果中
            fillQueryEmployeeInfo(result, queryKey, empPosOrgRelArr);
            LOGGER.info("EmployeeSuperiorFetchHelper.getSuperiorRecursion result:{}", result);
            return result;
        } catch (Exception ex) {
            LOGGER.error("EmployeeSuperiorFetchHelper.getSuperiorRecursion ex：", ex);
            return new HashMap<>(0);
        }
    }

    /**
     * 查询员工任职兼职汇报标
     *
     * @param empPosOrgRelArr empPosOrgRelArr(查询结果为空情况下肯定不会走到这里)
     * @return {@link Map }<{@link String }, {@link List }<{@link Long }>>
     */
    private static Map<String, List<Long>> queryChargeTagMap(DynamicObject[] empPosOrgRelArr,Date queryDate,boolean existEmployee) {
        // queryChargeTag构建查询参数
        List<QueryTagParam> queryTagParamList = new ArrayList<>(empPosOrgRelArr.length);
        // Kept in step with the parameter list, so relations that get no charge record can be
        // assigned to a group afterwards.
        List<Long> empPosOrgRelIds = new ArrayList<>(empPosOrgRelArr.length);
        for (DynamicObject empPosOrgRel : empPosOrgRelArr) {
            QueryTagParam param = new QueryTagParam();
            param.setEmployeeId(empPosOrgRel.getLong("employee.id"));
            // The charge lookup uses employee, administrative organization and date, not the
            // relation ID; the relation ID comes back on each charge record.
            param.setDepId(empPosOrgRel.getLong("adminorg.id"));
            // 查询日期
            param.setDate(queryDate);
            queryTagParamList.add(param);
            empPosOrgRelIds.add(empPosOrgRel.getLong("id"));
        }
        Map<String, List<Long>> depempTagMap = new HashMap<>(4);
        /*
         * 根据员工ID、组织ID、时间戳从汇报关系分类表获取数据
         */
        DynamicObject[] chargePersons = IChargeDomainService.getInstance().queryChargeTag(queryTagParamList);
        // With no charge records, every relation goes under tag "2", so a single rule set answers
        // all of them.
        if (chargePersons == null || chargePersons.length == 0) {
            LOGGER.info("queryChargeTag result is empty,queryTagParamList:{}", queryTagParamList.toArray(new QueryTagParam[0]));
            // 未查到标记时全部归入"2"
            depempTagMap.put("2", empPosOrgRelIds);
        } else {
            LOGGER.info("queryChargeTag queryTagParamList:{},result_idList：{}", queryTagParamList.toArray(new QueryTagParam[0]),
                    Arrays.stream(chargePersons).map(item -> item.getLong("id")).toArray(Long[]::new));
            // 根据主任职兼职进行分组
            for (DynamicObject chargePerson : chargePersons) {
                // Groups are keyed by the raw ismain string, so each distinct value returned forms
                // its own group.
                String tag = chargePerson.getString("ismain");
                long empPosOrgRelId = chargePerson.getLong("empposorgrel.id");
                // 非根据员工查询时，过滤掉非传入条件的任职兼职
                if(!existEmployee && !empPosOrgRelIds.contains(empPosOrgRelId)){
                    continue;
                }
                // A relation reported more than once is added to its tag's list again.
                List<Long> pers = depempTagMap.computeIfAbsent(tag, val->new ArrayList<>());
                pers.add(empPosOrgRelId);
            }
            // 没有找到标记的任职兼职归入"2"
            List<Long> newIds = new ArrayList<>(empPosOrgRelIds);
            depempTagMap.forEach((key, value) -> newIds.removeAll(value));
            if (!newIds.isEmpty()) {
                depempTagMap.put("2", newIds);
            }
        }
        return depempTagMap;
    }

    /**
     * 根据查询的员工或者任职兼职构建新的参数
     *
     * @param paramMap paramMap
     * @param queryKey queryKey
     * @param ids      ids
     * @return {@link Map }<{@link String }, {@link Object }>
     */
    private static Map<String, Object> getNewParamMap(Map<String, Object> paramMap, String queryKey, List<Long> ids) {
        // Makes a shallow copy: lists and other values are shared with paramMap, and only the
        // entry for queryKey is replaced, so the caller's map stays unchanged.
        Map<String, Object> newParamMap = new HashMap<>(paramMap);
        newParamMap.put(queryKey, ids);
        return newParamMap;
    }

    /**
     * 获取上级信息
     *
     * @param tag tag
     * @param paramMap  员工列表
     * @param queryDate 查询日期
     * @return 上级Map信息 key查询的员工、任职、兼职ID
     */
    public static Map<Long, List<Map<String, Object>>> getSuperior(Map<String, Object> paramMap, Date queryDate,String tag) {
        // Runs the rules for one tag without recursion context. With both relation arrays null,
        // containMySelf finds no self-superior, so no nested lookup ever happens.
        return getSuperiorByRule(paramMap,queryDate,tag, null, null, false,0);
    }

    /**
     * 按规则获取上级
     *
     * @param tag 汇报标
     * @param paramMap  员工列表
     * @param queryDate 查询日期
     * @return 上级Map信息 key查询的员工、任职、兼职ID
     */
    public static Map<Long, List<Map<String, Object>>> getSuperiorByRule(Map<String, Object> paramMap, Date queryDate, String tag,
                                                                         DynamicObject[] empPosOrgRelByEmployeeId, DynamicObject[] empPosOrgRelByDepEmpIds,
                                                                         boolean outExistEmployee, int recursionTime) {
        // If paramMap holds either of these keys, the self-superior check is turned off for the
        // whole call.
        String relationMapPosKey = "positionRelationMap";
        String relationMapOrgKey = "orgRelationMap";
        // 开发参数find_parent
        String findParent = IDevParamConfigDomainService.getInstance().queryBusinessValueByBusinessKey("find_parent");
        LOGGER.info("EmployeeSuperiorFetchHelper.getSuperiorByRule paramMap:{}, queryDate:{},tag:{}",paramMap,queryDate,tag);
        queryDate = PersonSuperiorFetchUtil.handleQueryDate(queryDate);
        Map<Long, List<Map<String, Object>>> result = new HashMap<>();
        // 上级查询规则
        List<Map<String, Object>> rules = SuperiorRuleConfig.getSuperiorRule(tag);
        LOGGER.info("tag:{},superiorRule:{}",tag, rules);
        // If the tag has no configured rules, the result is an empty map, not null.
        if (CollectionUtils.isEmpty(rules)) {
            return result;
        }
        for (Map<String, Object> rule : rules) {
            /*
             * 构建新的参数
             * 1)查询的员工、任职兼职列表移除上一次规则查出上级的员工或任职兼职ID
             */
            Map<String, Object> newParamMap = getNewParamMap(paramMap, result);
            // executePlugin returns null when the handler is missing or fails; in that case this
            // rule just adds nothing.
            Map<Long, List<Map<String, Object>>> res = executePlugin(rule, newParamMap, queryDate);
            LOGGER.info("getSuperiorByRule tag:{}, rule:{}, findParent:{}, currentResultKeys:{}, resKeys:{}", 
                tag, rule.get("source"), findParent, result.keySet(), res != null ? res.keySet() : null);
            // The check runs on this rule's raw result, before anything from it is merged.
            if ("true".equals(findParent)
                    && !paramMap.containsKey(relationMapPosKey) && !paramMap.containsKey(relationMapOrgKey)) {
                // 自身递归容错
                Map<Long, List<Long>> samePersonDepMap = new HashMap<>(16);
                // samePersonDepMap is filled as a side output, mapping each superior relation ID
                // to the queried relation IDs it was found for. cycleSuperiorMap holds those
                // superior IDs under "empposorgrel", ready to use as a query.
                Map<String, Object> cycleSuperiorMap = containMySelf(res, empPosOrgRelByEmployeeId, empPosOrgRelByDepEmpIds, outExistEmployee, samePersonDepMap);
                // Once recursionTime reaches 20, the self-superior result is merged as found. This
                // bounds chains of relations that keep pointing at each other.
                if(HRMapUtils.isNotEmpty(cycleSuperiorMap) && recursionTime < 20) {
                    LOGGER.info("getSuperiorRecursion->:{},superiorRecursionPersonId:{}:recursionTime:{}", samePersonDepMap, cycleSuperiorMap, recursionTime);
                    // 以上级为自身的任职兼职作为查询条件，再次获取上级
                    Map<Long, List<Map<String, Object>>> superiorCycleMap = getSuperiorRecursion(cycleSuperiorMap, queryDate, recursionTime + 1);
                    // 包含了自己的任职兼职ID
                    List<Long> supDepEmpIds = (List<Long>) cycleSuperiorMap.get("empposorgrel");
                    // Each queried relation whose superior was another relation of the same person
                    // now gets that relation's superiors instead. Example: relation 11 reporting
                    // to relation 12 of the same person takes the superiors of 12.
                    res = getDepEmpRes(empPosOrgRelByEmployeeId, empPosOrgRelByDepEmpIds, res, samePersonDepMap, superiorCycleMap, supDepEmpIds);
                    if(res != null && res.size() > 0) {
                         // putIfAbsent keeps any answer already stored by an earlier rule.
                         res.forEach(result::putIfAbsent);
                    }
                    // Skips the plain merge below, because res has already been merged in its
                    // replaced form.
                    continue;
                }
            }
            LOGGER.info("tag:{},rule:{}, match_result:{}",tag,rule, res != null ? res.keySet() : null);
            if (res != null && res.size() > 0) {
                // The first rule to answer an ID wins; later results for that ID are ignored.
                res.forEach(result::putIfAbsent);
            }
        }
        return result;
    }

    /**
     * 用递归查询的上级替换上级为自身的结果
     */
    private static Map<Long, List<Map<String, Object>>> getDepEmpRes(DynamicObject[] empPosOrgRelByEmployeeId, DynamicObject[] empPosOrgRelByDepEmpIds, Map<Long, List<Map<String, Object>>> res, Map<Long, List<Long>> samePersonDepMap, Map<Long, List<Map<String, Object>>> superiorCycleMap, List<Long> supDepEmpIds) {
        // 按照任职兼职信息换算上级的员工
        if (CollectionUtils.isEmpty(supDepEmpIds)) {
            // With no self-superior IDs there is nothing to replace, and res is returned as given.
            return res;
        }
        for (Long supDepEmpId : supDepEmpIds) {
            List<Long> queryDepEmpIds = samePersonDepMap.get(supDepEmpId);
            if (CollectionUtils.isEmpty(queryDepEmpIds)) {
                continue;
            }
            for (Long depEmpId : queryDepEmpIds) {
                if (depEmpId == null || depEmpId == 0) {
                    continue;
                }
                // Gets the superiors found one level up for supDepEmpId. The nested call was made
                // by relation ID, so its keys are relation IDs. An empty list is used when nothing
                // was found.
                List<Map<String, Object>> list = superiorCycleMap.getOrDefault(supDepEmpId, Lists.newArrayListWithExpectedSize(48));
                if(res == null || res.size() <= 0){
                    res = new HashMap<>(16);
                }
                // 仍包含自身时清空输出
                Map<String, Object> retCycleSuperiorMap = containMySelf(superiorCycleMap, empPosOrgRelByEmployeeId, empPosOrgRelByDepEmpIds, false, new HashMap<>(16));
                if (HRMapUtils.isNotEmpty(retCycleSuperiorMap)) {
                    LOGGER.info("getSuperiorRecursion->contain_Clear:{}", retCycleSuperiorMap);
                    list = new ArrayList<>();
                }
                // Overwrites the entry that named the same person, so the caller's putIfAbsent
                // stores the replacement.
                res.put(depEmpId, list);
            }
        }
        return res;
    }

    /**
     * Finds superiors that are another relation of the same person as the queried relation. With
     * outExistEmployee true, the person is the owner of the queried relation, taken from
     * depEmpByDepEmpIds. Otherwise it is the owner of the superior relation, taken from
     * depEmpByEmployeeIds. A superior counts when both the queried ID and the superior ID are
     * among that person's relations. Returns {"empposorgrel": superior IDs} or an empty map, and
     * records each hit in samePersonDepMap.
     */
    private static Map<String, Object> containMySelf(Map<Long, List<Map<String, Object>>> res, DynamicObject[] depEmpByEmployeeIds,
                                                     DynamicObject[] depEmpByDepEmpIds, boolean outExistEmployee,
                                                     Map<Long, List<Long>> samePersonDepMap) {
        Map<String, Object> recMap = new HashMap<>(2);
        if (res == null || res.isEmpty()) {
            return recMap;
        }
        // 建立任职兼职到员工、员工到任职兼职的映射，用于判断任职兼职属于哪一个员工
        Map<Long, Long> allDepPersonByPersonMap = new HashMap<>(16);
        Map<Long, List<Map<Long, Long>>> personToDepByPerMap = new HashMap<>(16);
        // Relation-to-owner and owner-to-relations maps built from the queried relations; used
        // only when outExistEmployee is true.
        getDataMapping(depEmpByDepEmpIds, allDepPersonByPersonMap,personToDepByPerMap);

        Map<Long, Long> allDepPersonByDepEmpMap = new HashMap<>(16);
        Map<Long, List<Map<Long, Long>>> personToDepByDepMap = new HashMap<>(16);
        // Built from all relations of the employees. When that array is null, as from
        // getSuperior(paramMap, queryDate, tag), these maps stay empty and the non-employee branch
        // finds nothing.
        getDataMapping(depEmpByEmployeeIds, allDepPersonByDepEmpMap,personToDepByDepMap);

        List<Long> depEmpIds = new ArrayList<>(10);
        for (Map.Entry<Long, List<Map<String, Object>>> entries : res.entrySet()) {
            Long queryKey = entries.getKey();
            List<Map<String, Object>> retSuperiors = entries.getValue();
            if(CollectionUtils.isEmpty(retSuperiors) || queryKey == null) {
                continue;
            }
            for (Map<String, Object> map : retSuperiors) {
                // The cast expects empposorgrel.id to be stored as a Long. A missing value gives
                // null, which matches no relation.
                Long supDepId = (Long) map.get("empposorgrel.id");
                if(outExistEmployee) {
                    // 员工查上级覆盖任职兼职自身递归
                    // 根据queryKey查询人员ID
                    Long personId = allDepPersonByPersonMap.get(queryKey);
                    List<Map<Long, Long>> demList = personToDepByPerMap.get(personId);
                    containSamePerson(samePersonDepMap, depEmpIds, queryKey, supDepId, demList);
                    continue;
                }
                // The superior's owner is looked up among all relations of the employees, so a
                // superior relation outside the queried set is still recognized.
                Long personId = allDepPersonByDepEmpMap.get(supDepId);
                List<Map<Long, Long>> demList = personToDepByDepMap.get(personId);
                containSamePerson(samePersonDepMap, depEmpIds, queryKey, supDepId, demList);
            }
        }
        if(CollectionUtils.isNotEmpty(depEmpIds)) {
            recMap.put("empposorgrel", depEmpIds);
        }
        return recMap;
    }

    /**
     * 判断查询的任职兼职与上级任职兼职是否属于同一员工
     *
     * @param samePersonDepMap 上级任职兼职ID到查询任职兼职ID列表的映射
     * @param depEmpIds        上级为自身的任职兼职ID
     * @param queryKey         查询键
     * @param supDepId         上级任职兼职id
     * @param demList          员工的任职兼职映射列表
     */
    private static void containSamePerson(Map<Long, List<Long>> samePersonDepMap, List<Long> depEmpIds, Long queryKey, Long supDepId, List<Map<Long, Long>> demList) {
        // A null or empty relation list for the person means no match and no change to either
        // output.
        if(CollectionUtils.isNotEmpty(demList)){
            Set<Long> depEmpSet = new HashSet<>();
            for (Map<Long, Long> depMap : demList) {
                for (Map.Entry<Long, Long> tmpMap : depMap.entrySet()) {
                    depEmpSet.add(tmpMap.getKey());
                }
            }
            // Example: person 7 owns relations 11 and 12. queryKey 11 with superior 12 records 12
            // -> [11] and adds 12 to depEmpIds.
            if(depEmpSet.contains(queryKey) && depEmpSet.contains(supDepId)) {
                // depEmpIds is a list, so the same superior is added again for each queried
                // relation that reports to it.
                depEmpIds.add(supDepId);
                List<Long> depIds = samePersonDepMap.get(supDepId);
                if(CollectionUtils.isEmpty(depIds)){
                    depIds = new ArrayList<>();
                }
                depIds.add(queryKey);
                samePersonDepMap.put(supDepId, depIds);
            }
        }
    }

    /**
     * 获取数据映射
     *
     * @param depEmpByEmployeeIds 任职兼职列表
     * @param allDepPersonByDepEmpMap  任职兼职ID到员工ID的映射
     * @param employeeToDepByDepEmpMap 员工ID到任职兼职映射列表的映射
     */
    private static void getDataMapping(DynamicObject[] depEmpByEmployeeIds, Map<Long, Long> allDepPersonByDepEmpMap,
                                       Map<Long, List<Map<Long, Long>>> employeeToDepByDepEmpMap) {
        if (HRArrayUtils.isNotEmpty(depEmpByEmployeeIds)) {
            for (DynamicObject dy : depEmpByEmployeeIds) {
                long depEmpId = dy.getLong("id");
                long employeeId = dy.getLong("employee.id");
                // A later row with the same relation ID overwrites the owner. The per-employee
                // list keeps one single-entry map per row, duplicates included.
                allDepPersonByDepEmpMap.put(depEmpId, employeeId);
                // 员工-部门任职兼职映射
                List<Map<Long, Long>> maps = employeeToDepByDepEmpMap.get(employeeId);
                if(maps == null || maps.size() == 0) {
                    maps = new ArrayList<>(10);
                }
                Map<Long, Long> tmpMap = new HashMap<>(16);
                tmpMap.put(depEmpId, employeeId);
                maps.add(tmpMap);
                employeeToDepByDepEmpMap.put(employeeId, maps);
            }
        }
    }

    /**
     * 构建新的参数
     * 1)查询的员工、任职兼职列表移除上一次规则查出上级的员工或任职兼职ID
     *
     * @param paramMap 参数
     * @param result 已查出的结果
     * @return {@link Map }<{@link String }, {@link Object }>
     */
    private static Map<String, Object> getNewParamMap(Map<String, Object> paramMap, Map<Long, List<Map<String, Object>>> result) {
        // Returns the same paramMap instance, not a copy, when nothing has been answered yet or
        // there is no ID list to trim.
        if (result.size() <= 0) {
            return paramMap;
        }
        // The employee key wins when both lists exist, the same order getSuperiorRecursion uses.
        boolean existEmployee = paramMap.get("employee") instanceof List;
        if (!existEmployee && !(paramMap.get("empposorgrel") instanceof List)) {
            // 不存在员工、任职兼职，此参数无效
            return paramMap;
        }
        List<Long> ids = null;
        String queryType = null;
        if (existEmployee) {
            ids = (List<Long>) paramMap.get("employee");
            queryType = "employee";
        } else if (paramMap.get("empposorgrel") instanceof List) {
            ids = (List<Long>) paramMap.get("empposorgrel");
            queryType = "empposorgrel";
        }
        if ((ids == null) || ids.isEmpty()) {
            return paramMap;
        }
        Map<String, Object> newParamMap = new HashMap<>(paramMap);
        Set<Long> hasDataIds = result.keySet();
        // Copied before removing, so the list held by paramMap stays as it is. The new list can be
        // empty once every ID has been answered.
        List<Long> newIds = ids.stream().collect(Collectors.toList());
        newIds.removeIf(val -> hasDataIds.contains(val));
        newParamMap.put(queryType, newIds);
        return newParamMap;
    }

    /**
     * 填充上级员工的number/name和任职兼职的number
     * 
     * @param result 上级映射结果
     */
    private static void fillSuperiorInfo(Map<Long, List<Map<String, Object>>> result) {
        if (result == null || result.isEmpty()) {
            return;
        }
        
        // 收集需要查询的员工ID和任职兼职ID
        Set<Long> missingEmployeeIds = new HashSet<>();
        Set<Long> missingEmpPosOrgRelIds = new HashSet<>();
        
        for (List<Map<String, Object>> superiorList : result.values()) {
            if (CollectionUtils.isEmpty(superiorList)) {
                continue;
            }
            
            for (Map<String, Object> superiorMap : superiorList) {
                if (superiorMap == null || superiorMap.isEmpty()) {
                    continue;
                }
                
                // 检查是否需要填充employee信息
                Object employeeId = superiorMap.get("employee.id");
                // An employee is fetched when either field is missing, but only the absent fields
                // are filled later; values already on the map are never overwritten.
                if ((superiorMap.get("employee.number") == null || superiorMap.get("employee.name") == null)
                    && employeeId instanceof Long) {
                    missingEmployeeIds.add((Long) employeeId);
                }
                
                // 检查是否需要填充empposorgrel信息
                Object empPosOrgRelId = superiorMap.get("empposorgrel.id");
                if (superiorMap.get("empposorgrel.number") == null && empPosOrgRelId instanceof Long) {
                    missingEmpPosOrgRelIds.add((Long) empPosOrgRelId);
                }
            }
        }
        
        // 批量查询缺失的数据
        Map<Long, DynamicObject> employeeMap = new HashMap<>();
        if (!missingEmployeeIds.isEmpty()) {
            // empnumber on the employee record is the source of employee.number.
            DynamicObject[] employees = IEmployeeDomainService.getInstance()
                    .queryOriginalArray("id,empnumber,name", missingEmployeeIds.toArray());
            if (employees != null && employees.length > 0) {
                for (DynamicObject emp : employees) {
                    Long id = emp.getLong("id");
                    if (id != null) {
                        employeeMap.put(id, emp);
                    }
                }
            }
        }
        
        Map<Long, DynamicObject> empPosOrgRelMap = new HashMap<>();
        if (!missingEmpPosOrgRelIds.isEmpty()) {
            DynamicObject[] empPosOrgRels = IEmpPosOrgRelDomainService.getInstance()
                    .queryEmpPosOrgRels(new ArrayList<>(missingEmpPosOrgRelIds));
            if (empPosOrgRels != null && empPosOrgRels.length > 0) {
                for (DynamicObject epr : empPosOrgRels) {
                    Long id = epr.getLong("id");
                    if (id != null) {
                        empPosOrgRelMap.put(id, epr);
                    }
                }
            }
        }
        
        // 填充数据
        for (List<Map<String, Object>> superiorList : result.values()) {
            if (CollectionUtils.isEmpty(superiorList)) {
                continue;
            }
            
            for (Map<String, Object> superiorMap : superiorList) {
                if (superiorMap == null || superiorMap.isEmpty()) {
                    continue;
                }
                
                // 填充employee信息
                Object employeeId = superiorMap.get("employee.id");
                if (employeeId instanceof Long) {
                    DynamicObject emp = employeeMap.get(employeeId);
                    if (emp != null) {
                        if (superiorMap.get("employee.number") == null) {
                            String empNumber = emp.getString("empnumber");
                            if (empNumber != null) {
                                superiorMap.put("employee.number", empNumber);
                            }
                        }
                        if (superiorMap.get("employee.name") == null) {
                            String empName = emp.getString("name");
                            if (empName != null) {
                                superiorMap.put("employee.name", empName);
                            }
                        }
                    }
                }
                
                // 填充empposorgrel信息
                Object empPosOrgRelId = superiorMap.get("empposorgrel.id");
                if (empPosOrgRelId instanceof Long) {
                    DynamicObject epr = empPosOrgRelMap.get(empPosOrgRelId);
                    if (epr != null && superiorMap.get("empposorgrel.number") == null) {
                        String number = epr.getString("number");
                        if (number != null) {
                            superiorMap.put("empposorgrel.number", number);
                        }
                    }
                }
            }
        }
    }

    /**
     * 排序并填充查询员工或任职兼职的number字段到返回结果中
     * 
     * @param result 上级映射结果
     * @param queryKey 查询条件类型（"employee" 或 "empposorgrel"）
     * @param empPosOrgRelArr 任职兼职列表
     */
    private static void fillQueryEmployeeInfo(Map<Long, List<Map<String, Object>>> result, String queryKey,
                                               DynamicObject[] empPosOrgRelArr) {
        if (result == null || result.isEmpty()) {
            return;
        }
        
        // 收集主任职兼职number集合，用于分组排序
        Set<String> primaryEmpPosOrgRelNumbers = Arrays.stream(empPosOrgRelArr)
                .filter(epr -> epr.getBoolean("isprimary"))
                .map(dy -> dy.getString("number"))
                .collect(Collectors.toSet());
        
        // 排序顺序：1. 主任职兼职优先 2. queryempposorgrel.number升序（null值排到最后）
        Comparator<Map<String, Object>> comparator = Comparator.<Map<String, Object>, Boolean>comparing(
                // 第一优先级：主任职兼职优先
                e -> primaryEmpPosOrgRelNumbers.contains(e.get("queryempposorgrel.number")),
                Comparator.reverseOrder()  // true在前，false在后
        ).thenComparing(
                // 第二优先级：queryempposorgrel.number升序（null值排到最后）
                e -> (String) e.get("queryempposorgrel.number"),
                Comparator.nullsLast(Comparator.naturalOrder())
        );
        
        // Example: queried numbers B (primary), A and null sort as B, A, null. Primary relations
        // come first even when their number is greater, and maps without a number go last.
        for (List<Map<String, Object>> value : result.values()) {
            // Sorting happens before the stamping below. On the relation-ID path,
            // queryempposorgrel.number is only set afterwards, so the comparator sees only values
            // already on the maps.
            value.sort(comparator);
        }
        
        // 判断查询维度
        boolean isEmployeeDimension = "employee".equals(queryKey);
        
        // 构建任职兼职映射：id -> DynamicObject
        Map<Long, DynamicObject> empPosOrgRelByIdMap = new HashMap<>(16);
        // 构建员工到任职兼职的映射：employeeId -> 第一条任职兼职
        Map<Long, DynamicObject> empPosOrgRelByEmployeeIdMap = new HashMap<>(16);
        // 构建任职兼职到员工的映射：empPosOrgRelId -> employeeId
        Map<Long, Long> empPosOrgRelToEmployeeIdMap = new HashMap<>(16);
        
        // Array order decides each employee's fallback relation: the first one seen is kept, which
        // is not necessarily the primary one.
        if (HRArrayUtils.isNotEmpty(empPosOrgRelArr)) {
            for (DynamicObject epr : empPosOrgRelArr) {
                Long id = epr.getLong("id");
                Long employeeId = epr.getLong("employee.id");
                if (id != null) {
                    empPosOrgRelByIdMap.put(id, epr);
                    empPosOrgRelToEmployeeIdMap.put(id, employeeId);
                }
                // 建立员工到任职兼职的映射（取第一条）
                if (employeeId != null && !empPosOrgRelByEmployeeIdMap.containsKey(employeeId)) {
                    empPosOrgRelByEmployeeIdMap.put(employeeId, epr);
                }
            }
        }
        
        // 收集需要查询employee信息的employee ID
        Set<Long> employeeIdsToQuery = new HashSet<>();
        // In the employee dimension, result keys are already employee IDs. In the relation
        // dimension they are relation IDs and are mapped to their owners, and keys not found in
        // empPosOrgRelArr are skipped.
        if (isEmployeeDimension) {
            // employee维度：查询result的key对应的员工信息（查询员工）
            employeeIdsToQuery.addAll(result.keySet());
        } else {
            // empposorgrel维度：收集result的key对应的employee ID
            for (Long empPosOrgRelId : result.keySet()) {
                Long employeeId = empPosOrgRelToEmployeeIdMap.get(empPosOrgRelId);
                if (employeeId != null) {
                    employeeIdsToQuery.add(employeeId);
                }
            }
        }
        
        // 批量查询employee信息
        Map<Long, String> employeeNumberMap = new HashMap<>(16);
        if (!employeeIdsToQuery.isEmpty()) {
            // Only empnumber is fetched; employees without one get no queryemployee.number.
            DynamicObject[] employees = IEmployeeDomainService.getInstance()
                    .queryOriginalArray("id,empnumber", employeeIdsToQuery.toArray());
            if (employees != null && employees.length > 0) {
                for (DynamicObject emp : employees) {
                    Long id = emp.getLong("id");
                    String number = emp.getString("empnumber");
                    if (id != null && number != null) {
                        employeeNumberMap.put(id, number);
                    }
                }
            }
        }
        
        // 填充数据
        for (Map.Entry<Long, List<Map<String, Object>>> entry : result.entrySet()) {
            Long key = entry.getKey();
            List<Map<String, Object>> superiorList = entry.getValue();
            
            if (CollectionUtils.isEmpty(superiorList)) {
                continue;
            }
            
            // 获取查询员工或任职兼职的number
            String queryEmployeeNumber = null;
            String queryEmpPosOrgRelNumber = null;
            
            if (isEmployeeDimension) {
                // employee维度：key是employee ID，直接查询employee的number
                queryEmployeeNumber = employeeNumberMap.get(key);
            } else {
                // empposorgrel维度：key是empposorgrel ID
                DynamicObject epr = empPosOrgRelByIdMap.get(key);
                // A key that is not in empPosOrgRelArr gets neither number.
                if (epr != null) {
                    queryEmpPosOrgRelNumber = epr.getString("number");
                    // 通过empposorgrel查询其所属的employee number
                    Long employeeId = empPosOrgRelToEmployeeIdMap.get(key);
                    if (employeeId != null) {
                        queryEmployeeNumber = employeeNumberMap.get(employeeId);
                    }
                }
            }
            
            // 填充到每个上级映射中
            for (Map<String, Object> superiorMap : superiorList) {
                if (superiorMap == null) {
                    continue;
                }
                
                // 填充queryemployee.number
                if (queryEmployeeNumber != null) {
                    // Overwrites any queryemployee.number already on the map.
                    superiorMap.put("queryemployee.number", queryEmployeeNumber);
                }
                
                // 对于employee维度，优先使用查询结果中已有的queryempposorgrel.number
                // 只有在结果中没有时，才根据employee ID从映射中获取对应的任职兼职number
                if (isEmployeeDimension) {
                    // 判断结果中是否已包含不为null的queryempposorgrel.number
                    boolean hasValidNumber = superiorMap.containsKey("queryempposorgrel.number")
                            && superiorMap.get("queryempposorgrel.number") != null;
                    
                    // 如果没有值，则使用员工的第一条任职兼职的number（兜底逻辑）
                    if (!hasValidNumber) {
                        // This fallback is used only when no queried relation number was stamped
                        // earlier, and it takes the employee's first relation in array order.
                        DynamicObject epr = empPosOrgRelByEmployeeIdMap.get(key);
                        if (epr != null) {
                            superiorMap.put("queryempposorgrel.number", epr.getString("number"));
                        }
                    }
                    // 如果已有值，则保留原有值，不进行覆盖
                } else {
                    // empposorgrel维度：直接填充当前任职兼职的number
                    if (queryEmpPosOrgRelNumber != null) {
                        // The relation dimension always overwrites with the queried relation's own
                        // number, whatever was there before.
                        superiorMap.put("queryempposorgrel.number", queryEmpPosOrgRelNumber);
                    }
                }
            }
        }
    }

    /**
     * 执行规则配置的插件
     *
     * @param rule     rule
     * @param paramMap 参数
     * @param queryDate 查询日期
     * @return {@link Map }<{@link Long }, {@link List }<{@link Map }<{@link String }, {@link Object }>>>
     */
    private static Map<Long, List<Map<String, Object>>> executePlugin(Map<String, Object> rule, Map<String, Object> paramMap, Date queryDate) {
        try {
            // handler names a class implementing IHRPIPersonSuperiorFetchRuleService; a blank name
            // makes this rule contribute nothing.
            String className = (String) rule.get("handler");
            if(HRStringUtils.isEmpty(className)) {
                LOGGER.info("handler class is null,the rule:{}", rule);
                return null;
            }
            // The class is resolved by name through TypesContainer, and a new instance is created
            // on every call, so no handler instance is shared between rules or calls.
            Class<? extends IHRPIPersonSuperiorFetchRuleService> clz = 
                    (Class<? extends IHRPIPersonSuperiorFetchRuleService>) TypesContainer.getOrRegister(className);
            IHRPIPersonSuperiorFetchRuleService service = clz.newInstance();
            // searchlevel must be stored as an Integer; any other type throws ClassCastException,
            // which is caught below. Null, 0 or negative levels become 1.
            Integer searchLevel = (Integer) rule.get("searchlevel");
            if (searchLevel == null || searchLevel < 1) {
                searchLevel = 1;
            }
            return service.getSuperior(paramMap, queryDate, searchLevel);
        } catch (Exception ex) {
            // Any failure, including class lookup or instantiation, is logged and returns null,
            // which getSuperiorByRule treats as no result for this rule.
            LOGGER.error("getSuperior_ex:", ex);
            return null;
        }
    }
}
