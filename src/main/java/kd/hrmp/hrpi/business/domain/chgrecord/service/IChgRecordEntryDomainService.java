/*
 * Exposes the change-statistics entry table service with only the inherited base operations.
 * getInstance returns the singleton of ChgRecordEntryDomainService cast to this interface.
 */
package kd.hrmp.hrpi.business.domain.chgrecord.service;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.domain.base.service.IHRBaseDomainService;
import kd.hrmp.hrpi.business.domain.chgrecord.service.impl.ChgRecordEntryDomainService;

/**
 * HRPI_变动统计分录表-接口
 **/
public interface IChgRecordEntryDomainService extends IHRBaseDomainService {
    static IChgRecordEntryDomainService getInstance() {
        return (IChgRecordEntryDomainService) InstanceGenUtil.getSingletonInstance(ChgRecordEntryDomainService.class);
    }
}
