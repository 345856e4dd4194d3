/*
 * Reads and writes the hrpi_devconfig entity, keyed by the businesskey field, through one shared
 * HRBaseServiceHelper, either straight from the database or through the platform's entity cache.
 * getEmpStageConfig builds on the cached read and turns one record's JSON text into a list of
 * maps.
 */
package kd.hrmp.hrpi.business.domain.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 开发参数配置仓库类
 */
public class DevParamConfigRepository {
    private static final HRBaseServiceHelper DEV_PARAM_CONFIG = new HRBaseServiceHelper("hrpi_devconfig");
    private static final DevParamConfigRepository DEV_PARAM_CONFIG_REPOSITORY = new DevParamConfigRepository();


    /**
     * 获取实例
     *
     * @return 开发参数配置仓库类
     */
    public static DevParamConfigRepository getInstance() {
        return DEV_PARAM_CONFIG_REPOSITORY;
    }

    /**
     * 根据businessKey查找开发配置参数
     * @param businessKey 业务key
     * @return 开发参数配置动态实体类
     */
    public static DynamicObject queryConfigByBusinessKey(String businessKey) {
        // Selects only businessvalue and largebusinessvalue_tag for the given key, so the returned
        // object carries just those two fields.
        return DEV_PARAM_CONFIG.queryOriginalOne("businessvalue,largebusinessvalue_tag",
                new QFilter[]{ new QFilter("businesskey","=",businessKey)});
    }

    /**
     * 查询开发配置参数
     *
     * @param selectFields 查询字段
     * @param qFilter      过滤条件
     * @return 开发配置参数
     */
    public static DynamicObject[] listDevParamConfig(String selectFields, QFilter qFilter) {
        // qFilter must not be null, since toArray is called on it before the query runs.
        return DEV_PARAM_CONFIG.query(selectFields, qFilter.toArray());
    }

    /**
     * 根据businessKey加载开发配置参数
     *
     * @param businessKey 业务key
     * @return 开发参数配置动态实体
     */
    public static DynamicObject loadConfigByBusinessKey(String businessKey) {
        return DEV_PARAM_CONFIG.loadDynamicObject(new QFilter("businesskey", "=", businessKey));
    }

    /**
     * 更新开发参数配置
     *
     * @param dynamicObjects 开发参数配置动态实体集
     */
    public static void updateDevParamConfig(DynamicObject[] dynamicObjects){
        DEV_PARAM_CONFIG.save(dynamicObjects);
    }

    /**
     * 从缓存加载开发配置参数
     *
     * @param businessKey 业务key
     * @return 开发配置参数
     */
    public static DynamicObject loadFormCache(String businessKey) {
        return BusinessDataServiceHelper.loadSingleFromCache("hrpi_devconfig",
                new QFilter[]{new QFilter("businesskey", "=", businessKey)});
    }

    /**
     * @return 人员阶段配置List<Map>
     */
    public static List<Map> getEmpStageConfig() {
        DynamicObject configCache = loadFormCache("custom_emp_stage_match_config");
        // A missing record yields null here, and so does a null value in largebusinessvalue_tag,
        // which holds the JSON array text.
        String empStageConfigStr = Optional.ofNullable(configCache).map(it -> it.getString("largebusinessvalue_tag")).orElse(null);
        // With no stored text the caller gets an empty list, whereas a stored empty array such as
        // [] yields null below, so callers must handle both results.
        if (empStageConfigStr == null || empStageConfigStr.trim().isEmpty()) {
            return Lists.newArrayList();
        }
        List<Map> mapList = JSON.parseArray(empStageConfigStr, Map.class);
        if (mapList.isEmpty()) {
            return null;
        }
        return mapList;
    }
}
