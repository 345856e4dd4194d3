/*
 * Reads one custom system parameter from the platform's cached parameter store. The key is wrapped
 * in a CustomParam search set, and the matching values are loaded through
 * SystemParamServiceHelper. The caller's default is used when the returned map has no entry for
 * that key.
 */
package kd.hrmp.hrpi.business.infrastructure.client.sys.impl;

import java.util.Map;

import kd.bos.entity.param.CustomParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hrmp.hrpi.business.infrastructure.client.sys.ISysParamService;

/**
 * @Description 系统参数接口实现
 **/

public class SysParamServiceImpl implements ISysParamService {

    /**
     * 日志
     */
    private static final Log LOG = LogFactory.getLog(SysParamServiceImpl.class);

    @Override
    public String getParamValue(String paramKey, String defaultValue) {
        // The level check keeps the debug call and its argument handling from running when debug
        // logging is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug("开始获取系统参数，key: {}, 默认值: {}", paramKey, defaultValue);
        }
        CustomParam customParam = new CustomParam();
        // Only the single requested key is placed in the search set, so the cache lookup is asked
        // for just that parameter.
        customParam.getSearchKeySet().add(paramKey);
        Map<String, String> systemParam = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);

        String valueStr = defaultValue;
        if (systemParam != null) {
            // getOrDefault yields defaultValue only when the map holds no entry for paramKey.
            valueStr = systemParam.getOrDefault(paramKey, defaultValue);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("获取系统参数结果，key: {}, 值: {}", paramKey, valueStr);
        }
        return valueStr;

    }

}
