/*
 * Stand-in: the data part of a version-creation response; callers only look at the response's
 * success flag, so it carries nothing.
 */
package kd.hr.hbp.common.model.history.param;

public class HisCreateVersionReturnData {
}
