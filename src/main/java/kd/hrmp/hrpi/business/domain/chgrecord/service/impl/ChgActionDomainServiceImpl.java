package kd.hrmp.hrpi.business.domain.chgrecord.service.impl;

import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.hrmp.hrpi.business.domain.base.service.abs.AbstractHRBaseDomainService;
import kd.hrmp.hrpi.business.domain.chgrecord.service.IChgActionDomainService;

/**
 * 变动行为-DomainService
 *
 */
@EntityNumber("hpfs_chgaction")
public final class ChgActionDomainServiceImpl extends AbstractHRBaseDomainService implements IChgActionDomainService {



}
