/*
 * Stand-in: an error found by a check; the module builds these for its own results.
 */
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {
}
