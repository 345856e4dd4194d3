/*
 * Builds a fixed in-memory rule table on every call and returns the ordered rule list for one tag,
 * with each rule given the class name of the handler that serves it. searchConfig assembles two
 * maps. "handlers" maps a source code to a handler class name, and "ruleconfig" maps a tag to a
 * list of rule maps, each with a "source" and, for most rules, a "searchlevel". getSuperiorRule
 * joins the two by source. Every list and map is created fresh per call, so callers may change the
 * returned list without affecting later calls.
 */
package kd.hrmp.hrpi.business.domain.empsuprel.superior;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @description: 获取直接上级规则配置
 */
public class SuperiorRuleConfig {

    /**
     * Returns null when the tag is unknown or either section is absent. Otherwise it returns the
     * same list object it edited in place. Example: tag "1" gives three rules with sources "0",
     * "1" and "3", which gain the EmpSupRelSuperiorFetchRuleServiceImpl,
     * PositionRoleSuperiorFetchRuleServiceImpl and SupDepChargeSuperiorFetchRuleServiceImpl class
     * names, in that order.
     */
    public static List<Map<String, Object>> getSuperiorRule(String tag){
        Map<String, Object> config = searchConfig();
        if(config != null){
            Map<String, List<Map<String, Object>>> ruleConfig = (Map<String, List<Map<String, Object>>>)config.get("ruleconfig");
            Map<String, String> plugins = (Map<String, String>)config.get("handlers");
            List<Map<String,Object>> rules;
            if(plugins == null || ruleConfig == null || (rules = ruleConfig.get(tag)) == null){
                return null;
            }
            // An explicit iterator is used so that rules can be dropped during the walk; removing
            // through the list itself inside this loop would throw
            // ConcurrentModificationException.
            Iterator<Map<String, Object>> its = rules.iterator();
            String plugin;
            while (its.hasNext()){
                Map<String,Object> rule = its.next();
                // A rule whose source has no handler, or an empty one, is removed rather than kept
                // without a "handler" key, so every returned rule carries a handler name.
                plugin = plugins.get(rule.get("source"));
                if(HRStringUtils.isNotEmpty(plugin)){
                    rule.put("handler", plugin);
                }else{
                    its.remove();
                }
            }
            return rules;
        }
        return null;
    }

    private static Map<String, Object> searchConfig(){
        Map<String, Object> map = new HashMap<>(2);
        Map<String, String> plugins = new HashMap<>(2);
        map.put("handlers", plugins);
        plugins.put("0", "kd.hrmp.hrpi.business.domain.empsuprel.superior.rule.impl.EmpSupRelSuperiorFetchRuleServiceImpl");
        plugins.put("1", "kd.hrmp.hrpi.business.domain.empsuprel.superior.rule.impl.PositionRoleSuperiorFetchRuleServiceImpl");
        plugins.put("2", "kd.hrmp.hrpi.business.domain.empsuprel.superior.rule.impl.DepChargeSuperiorFetchRuleServiceImpl");
        plugins.put("3", "kd.hrmp.hrpi.business.domain.empsuprel.superior.rule.impl.SupDepChargeSuperiorFetchRuleServiceImpl");
        // Tags "0" and "2" map to lists with the same content; tag "1" differs only in that its
        // third rule uses source "3" instead of "2".
        Map<String, List<Map<String,Object>>> ruleConfig = new HashMap<>(2);
        map.put("ruleconfig", ruleConfig);
        ruleConfig.put("0", getDepNotChargeConfig());
        ruleConfig.put("1", getDepChargeConfig());
        ruleConfig.put("2", getCommonConfig());
        return map;
    }

    /**
     * List order is the order in which the rules are returned: source "0" first without a
     * searchlevel, then sources "1" and "2", each with searchlevel 1.
     */
    private static List<Map<String, Object>> getDepNotChargeConfig(){
        List<Map<String, Object>> commonRules = new ArrayList<>(2);

        Map<String, Object> commonConfig1 = new HashMap<>(4);
        commonConfig1.put("source", "0");
        commonRules.add(commonConfig1);

        Map<String, Object> commonConfig2 = new HashMap<>(4);
        commonConfig2.put("source", "1");
        commonConfig2.put("searchlevel", 1);
        commonRules.add(commonConfig2);

        Map<String, Object> commonConfig3 = new HashMap<>(4);
        commonConfig3.put("source", "2");
        commonConfig3.put("searchlevel", 1);
        commonRules.add(commonConfig3);
        return commonRules;
    }

    private static List<Map<String, Object>> getDepChargeConfig(){
        List<Map<String, Object>> commonRules = new ArrayList<>(2);

        Map<String, Object> commonConfig1 = new HashMap<>(4);
        commonConfig1.put("source", "0");
        commonRules.add(commonConfig1);

        Map<String, Object> commonConfig2 = new HashMap<>(4);
        commonConfig2.put("source", "1");
        commonConfig2.put("searchlevel", 1);
        commonRules.add(commonConfig2);

        Map<String, Object> commonConfig3 = new HashMap<>(4);
        commonConfig3.put("source", "3");
        commonConfig3.put("searchlevel", 1);
        commonRules.add(commonConfig3);
        return commonRules;
    }

    private static List<Map<String, Object>> getCommonConfig(){
        List<Map<String, Object>> commonRules = new ArrayList<>(2);

        Map<String, Object> commonConfig1 = new HashMap<>(4);
        commonConfig1.put("source", "0");
        commonRules.add(commonConfig1);

        Map<String, Object> commonConfig2 = new HashMap<>(4);
        commonConfig2.put("source", "1");
        commonConfig2.put("searchlevel", 1);
        commonRules.add(commonConfig2);

        Map<String, Object> commonConfig3 = new HashMap<>(4);
        commonConfig3.put("source", "2");
        commonConfig3.put("searchlevel", 1);
        commonRules.add(commonConfig3);
        return commonRules;
    }

}
