/*
 * Stand-in: constants of the timeline model; the module's timeline classes implement it but read
 * none of its constants, so it declares none.
 */
package kd.hr.hbp.common.constants.timeline;

public interface TimelineConstants {
}
