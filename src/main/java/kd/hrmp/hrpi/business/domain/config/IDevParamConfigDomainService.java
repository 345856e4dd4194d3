/*
 * Declares how to look up development-environment configuration values by business key, either as
 * a raw string or split into a list. The static factory returns the implementation, so callers use
 * only this interface.
 */
package kd.hrmp.hrpi.business.domain.config;

import java.util.List;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.domain.config.impl.DevParamConfigDomainServiceImpl;

/**
 * 开发环境参数配置表DomainService
 */
public interface IDevParamConfigDomainService {

    /**
     * 获取IDevParamConfigDomainService实例
     *
     * @return IDevParamConfigDomainService
     */
    static IDevParamConfigDomainService getInstance() {
        // Callers get the implementation through InstanceGenUtil and never construct
        // DevParamConfigDomainServiceImpl themselves.
        return InstanceGenUtil.getSingletonInstance(DevParamConfigDomainServiceImpl.class);
    }

    /**
     * 根据业务键获取配置值（string）
     *
     * @param businessKey 业务键
     * @return 配置值
     */
    String queryBusinessValueByBusinessKey(String businessKey);

    /**
     * 根据业务键获取配置值（分割成List<String>）
     *
     * @param businessKey 业务键
     * @return 配置值List
     */
    List<String> queryBusinessValueListByBusinessKey(String businessKey);

}
