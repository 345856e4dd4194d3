/*
 * Answers business-value lookups for hrpi_devconfig keys through a read-through cache. The app
 * cache hrpi:DevelopParamConfig holds each record as a Base64-serialized DynamicObject, and only
 * on a miss does the code query DevParamConfigRepository and write the result back. The class is a
 * lazily created singleton.
 */
package kd.hrmp.hrpi.business.domain.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hrmp.hrpi.business.domain.IDevParamConfigService;

import org.apache.commons.lang3.StringUtils;

public class DevParamConfigServiceImpl implements IDevParamConfigService {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile DevParamConfigServiceImpl INSTANCE;
    private DevParamConfigServiceImpl() {
    }
    public static DevParamConfigServiceImpl getInstance() {
        if (null == DevParamConfigServiceImpl.INSTANCE) {
            synchronized (DevParamConfigServiceImpl.class) {
                if (null == DevParamConfigServiceImpl.INSTANCE) {
                    DevParamConfigServiceImpl.INSTANCE = new DevParamConfigServiceImpl();
                }
            }
        }
        return DevParamConfigServiceImpl.INSTANCE;
    }

    @Override
    public String queryBusinessValueByBusinessKey(String businessKey) {
        return getDevParamConfigByBusinessKey(businessKey,"businessvalue");
    }

    private String getDevParamConfigByBusinessKey(String businessKey, String queryValue) {
        IHRAppCache ihrAppCache = HRAppCache.get("hrpi:DevelopParamConfig");
        String devParamConfig = ihrAppCache.get(businessKey, String.class);

        // 优先读取缓存
        if (StringUtils.isNotBlank(devParamConfig)) {
            DynamicObject dynamicObject = (DynamicObject) SerializationUtils
                    .deSerializeFromBase64(devParamConfig);
            if (dynamicObject != null) {
                return dynamicObject.getString(queryValue);
            }
        }
        // 查库
        DynamicObject configObject = DevParamConfigRepository.queryConfigByBusinessKey(businessKey);
        // 更新缓存
        ihrAppCache.put(businessKey, SerializationUtils.serializeToBase64(configObject));
        // No matching record gives an empty string, not null.
        return configObject == null ? "" : configObject.getString(queryValue);
    }
}
