package kd.hrmp.hrpi.business.domain.empsuprel.superior.rule;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * @description: 获取直接上级规则服务
 */
public abstract class IHRPIPersonSuperiorFetchRuleService {

    /**
     * 根据规则获取相应直接上级
     * @param paramMap 参数
     * paramMap('employee', [])  // 人员
     * paramMap('empposorgrel', [])  // 变动
     * paramMap('position', [])  // 岗位
     * paramMap('org', [])  // 组织
     * paramMap('positionRelationMap', new HashMap<Long, Set<Long>>());  // 当通过岗位计算直接上级时，人员对应的所有岗位信息
     * paramMap('orgRelationMap', new HashMap<Long, Set<Long>>());  // 当通过组织计算直接上级时，人员的所有组织信息
     * @param queryDate 查询时间
     * @param searchLevel 查询级次（向上几次）
     * @return ID与其直接上级列表的映射
     */
    public abstract Map<Long, List<Map<String, Object>>> getSuperior(Map<String, Object> paramMap, Date queryDate, Integer searchLevel);

}
