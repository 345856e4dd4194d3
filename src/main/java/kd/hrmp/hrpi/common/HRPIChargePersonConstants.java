/*
 * Constants of the charge-person (department head) side of reporting relations, shared by the
 * classes that implement it. No constant is defined yet.
 */
package kd.hrmp.hrpi.common;

public interface HRPIChargePersonConstants {
}
