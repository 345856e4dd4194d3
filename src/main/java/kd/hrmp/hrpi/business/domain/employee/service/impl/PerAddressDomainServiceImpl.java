/*
 * Binds the hrpi_peraddress domain service, through its EntityNumber annotation, to the inherited
 * base-service operations without adding methods.
 */
package kd.hrmp.hrpi.business.domain.employee.service.impl;

import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.hrmp.hrpi.business.domain.base.service.abs.AbstractHRBaseDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IPerAddressDomainService;

@EntityNumber("hrpi_peraddress")
public final class PerAddressDomainServiceImpl extends AbstractHRBaseDomainService implements IPerAddressDomainService {
}
