/*
 * Binds the hrpi_employeetaxcn domain service, through its EntityNumber annotation, to the
 * inherited base-service operations without adding behaviour.
 */
package kd.hrmp.hrpi.business.domain.employee.service.impl;

import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.hrmp.hrpi.business.domain.base.service.abs.AbstractHRBaseDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IEmployeeTaxCNDomainService;

@EntityNumber("hrpi_employeetaxcn")
public final class EmployeeTaxCNDomainServiceImpl extends AbstractHRBaseDomainService implements IEmployeeTaxCNDomainService {
}
