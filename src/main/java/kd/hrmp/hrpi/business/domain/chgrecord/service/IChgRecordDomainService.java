/*
 * Exposes the change-statistics table service with only the inherited base operations. getInstance
 * returns the singleton of ChgRecordDomainService cast to this interface.
 */
package kd.hrmp.hrpi.business.domain.chgrecord.service;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.domain.base.service.IHRBaseDomainService;
import kd.hrmp.hrpi.business.domain.chgrecord.service.impl.ChgRecordDomainService;

/**
 * HRPI_变动统计表-接口
 **/
public interface IChgRecordDomainService extends IHRBaseDomainService {
    static IChgRecordDomainService getInstance() {
        return (IChgRecordDomainService) InstanceGenUtil.getSingletonInstance(ChgRecordDomainService.class);
    }
}
