/*
 * Exposes the change-action table service with only the inherited base operations. getInstance
 * returns the singleton of ChgActionDomainServiceImpl cast to this interface.
 */
package kd.hrmp.hrpi.business.domain.chgrecord.service;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.domain.base.service.IHRBaseDomainService;
import kd.hrmp.hrpi.business.domain.chgrecord.service.impl.ChgActionDomainServiceImpl;

/**
 * HRPI-变动动作表-接口层
 */
public interface IChgActionDomainService extends IHRBaseDomainService {

    static IChgActionDomainService getInstance() {
        return (IChgActionDomainService) InstanceGenUtil.getSingletonInstance(ChgActionDomainServiceImpl.class);
    }
}
