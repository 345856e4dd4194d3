/*
 * Stand-in: options of a change-record serialization run; none are needed here, the type is
 * passed to binders as it is.
 */
package kd.hr.hbp.business.util.hpfs.chgrecord.serialization;

public class CustomDataEntityOption {
}
