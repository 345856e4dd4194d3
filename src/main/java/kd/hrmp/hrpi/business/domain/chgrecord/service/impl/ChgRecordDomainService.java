package kd.hrmp.hrpi.business.domain.chgrecord.service.impl;

import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.hrmp.hrpi.business.domain.base.service.abs.AbstractHRBaseDomainService;
import kd.hrmp.hrpi.business.domain.chgrecord.service.IChgRecordDomainService;

/**
 * 变动记录-DomainService
 */
@EntityNumber("hpfs_chgrecord")
public final class ChgRecordDomainService extends AbstractHRBaseDomainService implements IChgRecordDomainService {



}
