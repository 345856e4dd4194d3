/*
 * Gets direct superiors from the recorded employee-superior relations. It hands the employee ids,
 * or failing that the empposorgrel ids, to IEmpSupRelDomainService.getPerSuperior together with
 * the query date and the chosen query type, and returns that result unchanged.
 */
package kd.hrmp.hrpi.business.domain.empsuprel.superior.rule.impl;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.hrpi.business.domain.assigment.service.IEmpSupRelDomainService;
import kd.hrmp.hrpi.business.domain.empsuprel.superior.rule.IHRPIPersonSuperiorFetchRuleService;

/**
 * @description: 接录入的人员获取直接上级关系计算服务
 */
public class EmpSupRelSuperiorFetchRuleServiceImpl extends IHRPIPersonSuperiorFetchRuleService {
    private static final Log LOGGER = LogFactory.getLog(EmpSupRelSuperiorFetchRuleServiceImpl.class);


    /**
     * An employee list takes precedence over an empposorgrel list. Position and org input is not
     * accepted, and an empty list returns null before any query is made.
     */
    @Override
    public Map<Long, List<Map<String, Object>>> getSuperior(Map<String, Object> paramMap, Date queryDate, Integer searchLevel) {
        LOGGER.info("EmpSupRelSuperiorFetchRuleServiceImpl#getSuperior paramMap:{},queryDate:{},searchLevel{}", paramMap, queryDate, searchLevel);
        List<Long> ids;
        String queryType;
        if(paramMap.get("employee") instanceof List){
           ids = (List<Long>)paramMap.get("employee");
           queryType = "employee";
        }else if(paramMap.get("empposorgrel") instanceof List){
            ids = (List<Long>)paramMap.get("empposorgrel");
            queryType = "empposorgrel";
        }else{
            LOGGER.error("param type not suported or param is empty");
            return null;
        }
        if(ids.isEmpty()){
            LOGGER.error("ids is empty");
            return null;
        }
        return IEmpSupRelDomainService.getInstance().getPerSuperior(queryType, ids, queryDate);
    }

}
