/*
 * Stand-in: an error of an operation or of one of its checks, for one row (pk), with a code and
 * a level.
 */
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {

    private Object pkValue;
    private String message;
    private String errorCode;
    private String errorLevel;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(Object pkValue, String message, String errorCode, String errorLevel) {
        this.pkValue = pkValue;
        this.message = message;
        this.errorCode = errorCode;
        this.errorLevel = errorLevel;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorLevel(String errorLevel) {
        this.errorLevel = errorLevel;
    }

    @Override
    public String toString() {
        return errorLevel + " " + errorCode + " pk=" + pkValue + ": " + message;
    }
}
