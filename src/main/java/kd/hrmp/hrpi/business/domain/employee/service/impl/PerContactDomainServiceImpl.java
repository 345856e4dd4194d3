/*
 * Binds the hrpi_percontact domain service, through its EntityNumber annotation, to the inherited
 * base-service operations without adding methods.
 */
package kd.hrmp.hrpi.business.domain.employee.service.impl;

import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.hrmp.hrpi.business.domain.base.service.abs.AbstractHRBaseDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IPerContactDomainService;

@EntityNumber("hrpi_percontact")
public class PerContactDomainServiceImpl extends AbstractHRBaseDomainService implements IPerContactDomainService {
}
