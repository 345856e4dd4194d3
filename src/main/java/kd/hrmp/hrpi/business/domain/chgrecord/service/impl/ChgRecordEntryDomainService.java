package kd.hrmp.hrpi.business.domain.chgrecord.service.impl;

import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.hrmp.hrpi.business.domain.base.service.abs.AbstractHRBaseDomainService;
import kd.hrmp.hrpi.business.domain.chgrecord.service.IChgRecordEntryDomainService;

/**
 * 变动记录明细-DomainService
 */
@EntityNumber("hpfs_chgrecordentry")
public final class ChgRecordEntryDomainService extends AbstractHRBaseDomainService implements IChgRecordEntryDomainService {



}
