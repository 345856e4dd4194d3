package kd.hrmp.hrpi.business.domain.impl;

import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.hrmp.hrpi.business.domain.ITrialperiodDomainService;
import kd.hrmp.hrpi.business.domain.base.service.abs.AbstractHRBaseDomainService;

/**
 * 试用期领域服务实现
 *
 */
@EntityNumber("hrpi_trialperiod")
public class TrialperiodDomainServiceImpl extends AbstractHRBaseDomainService implements ITrialperiodDomainService {

}
