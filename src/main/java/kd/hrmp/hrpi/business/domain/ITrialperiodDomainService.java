/*
 * Exposes the trial-period domain service through a getInstance that asks InstanceGenUtil for a
 * TrialperiodDomainServiceImpl instance. It inherits every operation from IHRBaseDomainService and
 * adds none.
 */
package kd.hrmp.hrpi.business.domain;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.domain.base.service.IHRBaseDomainService;
import kd.hrmp.hrpi.business.domain.impl.TrialperiodDomainServiceImpl;

public interface ITrialperiodDomainService extends IHRBaseDomainService {
    static ITrialperiodDomainService getInstance() {
        return (ITrialperiodDomainService) InstanceGenUtil.getSingletonInstance(TrialperiodDomainServiceImpl.class);
    }
}
