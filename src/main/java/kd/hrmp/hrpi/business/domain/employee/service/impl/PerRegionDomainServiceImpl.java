/*
 * Binds the hrpi_perregion domain service, through its EntityNumber annotation, to the operations
 * inherited from AbstractHRBaseDomainService; it adds no methods of its own.
 */
package kd.hrmp.hrpi.business.domain.employee.service.impl;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.hrmp.hrpi.business.domain.base.service.abs.AbstractHRBaseDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IPerRegionDomainService;

/**
 * 户人口基础信息服务实现
 */
@EntityNumber("hrpi_perregion")
public class PerRegionDomainServiceImpl extends AbstractHRBaseDomainService implements IPerRegionDomainService {
    private static final Log LOGGER = LogFactory.getLog(PerRegionDomainServiceImpl.class);

}
