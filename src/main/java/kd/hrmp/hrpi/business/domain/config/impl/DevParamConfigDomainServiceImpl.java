/*
 * Reads configuration values by business key from the "hrpi:DevelopParamConfig" application cache.
 * On a miss it queries the hrpi_devconfig entity and caches the result. The list method builds on
 * the single-value method, and both go through the private lookup, which alone decides the order
 * of cache read then query.
 */
package kd.hrmp.hrpi.business.domain.config.impl;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hrmp.hrpi.business.domain.base.service.abs.AbstractHRBaseDomainService;
import kd.hrmp.hrpi.business.domain.config.IDevParamConfigDomainService;

import org.apache.commons.lang3.StringUtils;

/**
 * 开发环境参数配置表DomainServiceImpl
 *
 */
@EntityNumber("hrpi_devconfig")
public class DevParamConfigDomainServiceImpl extends AbstractHRBaseDomainService implements IDevParamConfigDomainService {

    @Override
    public String queryBusinessValueByBusinessKey(String businessKey) {
        return getDevParamConfigByBusinessKey(businessKey, "businessvalue");
    }

    @Override
    public List<String> queryBusinessValueListByBusinessKey(String businessKey) {
        String queryValue = queryBusinessValueByBusinessKey(businessKey);
        // String.split drops trailing empty strings, so "a,b," gives [a, b]; Arrays.asList returns
        // a fixed-size list that callers cannot add to or remove from.
        return Arrays.asList(queryValue.split(","));
    }

    private String getDevParamConfigByBusinessKey(String businessKey, String queryValue) {
        IHRAppCache ihrAppCache = HRAppCache.get("hrpi:DevelopParamConfig");
        // Each entry holds the whole queried record serialized to Base64, not a single field, so
        // any field that was loaded can be read from it.
        String cache = ihrAppCache.get(businessKey, String.class);
        if (StringUtils.isNotBlank(cache)) {
            DynamicObject cacheObject = (DynamicObject) SerializationUtils.deSerializeFromBase64(cache);
            if (cacheObject != null) {
                return cacheObject.getString(queryValue);
            }

        }
        DynamicObject configObject = super.queryOriginalOne("businessvalue,largebusinessvalue_tag",
                new QFilter[]{new QFilter("businesskey", "=", businessKey)});
        // The put happens before the null check, so it is made even when no row matched the key.
        ihrAppCache.put(businessKey, SerializationUtils.serializeToBase64(configObject));
        // When no row matches, the result is an empty string rather than null.
        return configObject == null ? "" : configObject.getString(queryValue);
    }
}
