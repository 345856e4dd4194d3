/*
 * Stand-in: one message of an operation result, the failing row's pk and the text.
 */
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    Object getPkValue();

    String getMessage();
}
