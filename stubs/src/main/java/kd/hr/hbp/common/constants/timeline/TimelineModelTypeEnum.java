/*
 * Stand-in: kinds of timeline an entity keeps; the module configures and checks only the
 * "no interruption, no overlap" kind (consecutive rows, each starting the day after the previous
 * one ends).
 */
package kd.hr.hbp.common.constants.timeline;

public enum TimelineModelTypeEnum {
    NOINTERRUPTION_NOOVERLAP
}
