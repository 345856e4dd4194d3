/*
 * Exposes one lookup of a system parameter by key, with a fallback value supplied by the caller.
 * getInstance hands out the shared SysParamServiceImpl singleton through InstanceGenUtil, so
 * callers go through the interface and never construct the implementation themselves.
 */
package kd.hrmp.hrpi.business.infrastructure.client.sys;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.infrastructure.client.sys.impl.SysParamServiceImpl;

/**
 * @Description 系统参数接口
 **/
public interface ISysParamService {

    /**
     * 获取SysParamService实例对象
     *
     * @return ISysParamService
     **/
    static ISysParamService getInstance() {
        return InstanceGenUtil.getSingletonInstance(SysParamServiceImpl.class);
    }

    /**
     * 获取系统参数，若不存在则返回默认值
     *
     * @param paramKey     参数key
     * @param defaultValue 默认值
     * @return 参数value
     **/
    String getParamValue(String paramKey, String defaultValue);
}
