/*
 * Resolves, for a workflow node, the user ids of people related to given organisations or
 * employees on a given date. queryEmpSupRel reads the date and ids from the params map, picks a
 * lookup by RelationType, gathers employee ids into one list and finally maps those employee ids
 * to user ids. Organisation-based relations go to IEmpSupRelDomainService. Direct and indirect
 * superiors go through getNewSuperior and findSuperior, which call EmployeeSuperiorFetchHelper
 * once or twice. The helpers share no state beyond the list they append to.
 */
package kd.hrmp.hrpi.business.domain.assigment.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hrmp.hrpi.business.domain.assigment.service.IEmpSupRelDomainService;
import kd.hrmp.hrpi.business.domain.assigment.service.IWorkFlowDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IEmployeeDomainService;
import kd.hrmp.hrpi.business.domain.empsuprel.superior.EmployeeSuperiorFetchHelper;
import kd.hrmp.hrpi.business.infrastructure.utils.DateUtil;
import kd.hrmp.hrpi.common.enums.RelationType;

/**
 * 针对工作流部分根据员工关系查询有关人员的service
 */
public class WorkFlowDomainServiceImpl implements IWorkFlowDomainService {

    private static final Log LOGGER = LogFactory.getLog(WorkFlowDomainServiceImpl.class);
    /**
     * Parameter key for position-organisation relation ids; also used as the lookup key passed to
     * EmployeeSuperiorFetchHelper and as the prefix of the id field read back from its rows.
     */
    private static final String DEPEMPPARM = "empposorgrel";
    /**
     * Alternative key whose ids are merged with those under empposorgrel in getNewSuperior.
     */
    private static final String DEPEMPQUERYPARM = "empposorgrelquery";

    /**
     * Alternative key whose ids are merged with those under employee in getNewSuperior.
     */
    private static final String PERSONQUERYPARM = "employeequery";

    /**
     * @param referencePersons 引用部分的人员列表，为空时不查询
     * @param businessKey      表单编码
     * @param entityNumber     节点编码
     * @param params           业务参数，用于获取查询的日期等参数
     * @param personRelation   所需要查询的人员范围
     * @return 用户ID列表
     */
    @Override
    public List<Long> queryEmpSupRel(List<Long> referencePersons,
                                     String businessKey, String entityNumber,
                                     Map<String, Object> params, RelationType personRelation) {
        List<Long> employeeIds = new ArrayList<>();
        // 如果引用部分为空那么直接返回空集合
        if (referencePersons == null || referencePersons.isEmpty() || null == params || params.isEmpty()) {
            return employeeIds;
        }
        LOGGER.info(" workflow param {} {}", businessKey, params);
        // 根据关系查询所需要取的部门主管、上级关系人、上级关系，间接上级关系等
        Date date = getDate(params);
        List<Map<String, Object>> chargeInfos;

        switch (personRelation) {
            // 取上级关系的主管
            case LEADER:
                // Reads organisation ids under the key given by the relation type's getType value;
                // each returned charge map contributes its employee value.
                List<Long> paramIds = getParamId(params, personRelation.getType());
                chargeInfos = IEmpSupRelDomainService.getInstance().queryMainChargeInfoByOrg(paramIds, date);
                chargeInfos.forEach(chargeInfo -> employeeIds.add((Long) chargeInfo.get("employee")));
                break;
            // 上级关系的上级部门主管
            case SUPERIOR_LEADER:
                // Same id source as LEADER, but querySuperiorByOrg looks up the charge people one
                // level above those organisations.
                List<Long> paramIds1 = getParamId(params, personRelation.getType());
                List<Map<String, Object>> parentAdminOrgChargeInfo = IEmpSupRelDomainService.getInstance().querySuperiorByOrg(paramIds1, date);
                parentAdminOrgChargeInfo.forEach(chargeInfo -> employeeIds.add((Long) chargeInfo.get("employee")));
                break;
            // 直接上级
            case SUPERIOR:
                // false stops after the first superior lookup.
                getNewSuperior(params, employeeIds, date, false);
                break;
            // 间接上级
            case INDIRECT_SUPERIOR:
                // true makes findSuperior look up the superiors of the direct superiors.
                getNewSuperior(params, employeeIds, date, true);
                break;
            // Any other relation type leaves the list empty, so an empty list is returned.
            default:
                break;
        }
        // Skipping the conversion on an empty list avoids a query with an empty in-list. Example:
        // SUPERIOR with params {employee: [1001]}, whose superior row holds employee.id 2002,
        // returns the user ids linked to 2002.
        return employeeIds.isEmpty() ? employeeIds : transEmployeeIdToUserId(employeeIds);
    }

    /**
     * 取日期参数
     *
     * @param params 参数
     * @return 具体日期
     */
    private Date getDate(Map<String, Object> params) {
        // Falls back to the current date when the date parameter is absent, of another type, or
        // cannot be parsed.
        Date currentDate = DateUtil.getCurrentDate();
        Object param = params.get("date");
        if (param instanceof Date) {
            currentDate = (Date) param;
        } else if (param instanceof String) {
            // A string is tried first with HRDateTimeUtils' default parse, then with the
            // yyyy-MM-dd pattern; if both throw, currentDate keeps its default.
            try {
                currentDate = HRDateTimeUtils.parseDate((String) param);
            } catch (Exception es) {
                try {
                    currentDate = HRDateTimeUtils.parseDate((String) param, "yyyy-MM-dd");
                } catch (Exception ex) {
                    LOGGER.error("parseError1",es);
                }
                LOGGER.error("parseError",es);
            }
        }
        return currentDate;
    }

    /**
     * 取得直接上级
     *
     * @param params  过滤条件
     * @param userIds 返回结果
     * @param date    指定日期
     * @param findParent 是否是找上级的上级
     */
    private void getNewSuperior(Map<String, Object> params, List<Long> userIds, Date date, boolean findParent) {
        // 职位组织关系
        Set<Long> depSets = getIds(params, DEPEMPPARM, DEPEMPQUERYPARM);
        // 员工
        Set<Long> personSets = getIds(params, PERSONQUERYPARM, "employee");
        // Position-relation ids are looked up before employee ids. Both calls append to the same
        // list, so one superior can appear twice before the user-id conversion.
        findSuperior(new ArrayList<>(depSets), true, userIds, date, findParent);
        findSuperior(new ArrayList<>(personSets), false, userIds, date, findParent);
    }

    /**
     * @param paramIds      所需要查询的数据
     * @param queryByDepemp 是否通过部门员工关系
     * @param userIds       最终查询的结果
     * @param date          指定日期
     * @param findParent 是否是找上级的上级
     */
    private void findSuperior(List<Long> paramIds, boolean queryByDepemp, List<Long> userIds, Date date, boolean findParent) {
        if (paramIds == null || paramIds.isEmpty()) {
            return;
        }
        String queryKey = queryByDepemp ? DEPEMPPARM : "employee";
        // Only one key goes into the map, so the helper looks up either by position relation or by
        // employee, never both at once.
        Map<String, Object> paramMap = new HashMap<>(4);
        // 只传一个查询条件
        paramMap.put(queryKey, paramIds);
        Map<Long, List<Map<String, Object>>> directSuperiorMap = EmployeeSuperiorFetchHelper.getSuperior(paramMap, date);
        // 直接上级，直接去拿，拿完就ok了，如果需要找上级的上级，进入下面的代码
        if (!findParent) {
            for (List<Map<String, Object>> value : directSuperiorMap.values()) {
                // Each superior row carries the superior's employee id under employee.id.
                value.forEach(superior -> userIds.add((Long) superior.get("employee" + ".id")));
            }
            return;
        }
        // For indirect superiors, the direct superiors' own ids under queryKey.id feed a second
        // getSuperior call, and only that second round's superiors are returned. An empty first
        // round yields nothing.
        if (!HRMapUtils.isEmpty(directSuperiorMap)) {
            List<Map<String, Object>> directDys = directSuperiorMap.values().stream().flatMap(Collection::stream).
                    collect(Collectors.toList());

            List<Long> queryKeyIds = directDys.stream().map(dy -> (Long) dy.get(queryKey + ".id")).
                    collect(Collectors.toList());
            Map<String, Object> dirParamMap = new HashMap<>(4);
            dirParamMap.put(queryKey, queryKeyIds);
            // 获取这些人的直接上级
            Map<Long, List<Map<String, Object>>> indirectSuperiorMap = EmployeeSuperiorFetchHelper.getSuperior(dirParamMap, date);
            for (List<Map<String, Object>> value : indirectSuperiorMap.values()) {
                value.forEach(superior -> userIds.add((Long) superior.get("employee" + ".id")));
            }
        }
    }

    /**
     * 对多个key获取组织或者人员的id
     *
     * @param params 参数列表
     * @param keys   查询关键字
     * @return id集合
     */
    private Set<Long> getIds(Map<String, Object> params, String... keys) {
        // A set merges ids found under several keys, so an id listed under both keys is queried
        // once.
        Set<Long> result = new HashSet<>();
        for (String key : keys) {
            // 获取所需要取的部门的id集合
            result.addAll(getParamId(params, key));
        }
        return result;
    }

    /**
     * 根据key去取对应的值然后拼成id
     *
     * @param params   参数
     * @param paramKey 参数编码
     * @return 查询参数
     */
    private List<Long> getParamId(Map<String, Object> params, String paramKey) {
        List<Long> result = new ArrayList<>();
        // Accepts a single basedata object (its id), a multi-basedata collection or a plain List
        // taken as Long ids; any other value type yields an empty list.
        Object param = params != null && params.size() >= 1 ? params.get(paramKey) : null;
        // 没有参数
        if (param == null) {
            return result;
        }
        // 单基础资料
        if (param instanceof DynamicObject) {
            DynamicObject paramDy = (DynamicObject) param;
            if (paramDy == null) {
                return result;
            }
            Long paramId = paramDy.getLong("id");
            result.add(paramId);
        }
        // 多基础资料
        else if (param instanceof MulBasedataDynamicObjectCollection) {
            DynamicObjectCollection paramDys = (DynamicObjectCollection) param;
            if (paramDys == null || paramDys.size() == 0) {
                return result;
            }
            // Multi-basedata entries hold the referenced record under fbasedataid, so its id is
            // read rather than the entry's own id.
            paramDys.forEach(pm -> result.add(pm.getLong("fbasedataid.id")));
        } else if (param instanceof List) {
            List<Long> paramDys = (List<Long>) param;
            if (paramDys == null || paramDys.isEmpty()) {
                return result;
            }
            result.addAll(paramDys);
        }
        return result;
    }

    /**
     * 根绝人员id，去拿到对应的用户ID
     *
     * @param employeeIds 查询的员工Ids
     * @return 用户ID
     */
    private List<Long> transEmployeeIdToUserId(List<Long> employeeIds) {
        LOGGER.info(" workflow transPersonIdToUserId {}", employeeIds);
        // Reads the user field of records whose employee.id is in the list. An employee linked to
        // several such records yields several user ids, so the result length can differ from the
        // input.
        QFilter qFilter = new QFilter("employee" + ".id", "in", employeeIds);
        DynamicObject[] employeeUserRelArr = IEmployeeDomainService.getInstance().queryUserIdsByEmployeeIds("user", new QFilter[]{qFilter});
        if (null != employeeUserRelArr && employeeUserRelArr.length > 0) {
            // 能查到多个
            return Arrays.stream(employeeUserRelArr).map(emp -> emp.getLong("user")).
                    collect(Collectors.toList());
        }
        // With no matching record an empty, immutable list is returned.
        return Collections.EMPTY_LIST;
    }
}
