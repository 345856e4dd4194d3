/*
 * Marks the employee application service as the implementation offered to other applications
 * through the SDK; the methods it offers are those of IEmployeeApplicationService.
 */
package kd.sdk.hr.hrpi.business.internal.spi;

public interface EmployeeApplicationSpiService {
}
