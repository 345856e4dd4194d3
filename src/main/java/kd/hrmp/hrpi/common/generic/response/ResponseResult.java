/*
 * Answer of a generic batch save or delete. success stays null while the batch is still being
 * processed; it is set to true or false once the outcome is known. The lists hold one entry per
 * succeeded or failed record, and message and exception describe a failure of the whole call.
 */
package kd.hrmp.hrpi.common.generic.response;

import java.util.ArrayList;
import java.util.List;

public class ResponseResult {

    private Boolean success;

    private String message;

    private Exception exception;

    private List<SuccessResponseData> successResponseDataList = new ArrayList<>(10);

    private List<ErrorResponseData> errorResponseDataList = new ArrayList<>(10);

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public List<SuccessResponseData> getSuccessResponseDataList() {
        return successResponseDataList;
    }

    public void setSuccessResponseDataList(List<SuccessResponseData> successResponseDataList) {
        this.successResponseDataList = successResponseDataList;
    }

    public List<ErrorResponseData> getErrorResponseDataList() {
        return errorResponseDataList;
    }

    public void setErrorResponseDataList(List<ErrorResponseData> errorResponseDataList) {
        this.errorResponseDataList = errorResponseDataList;
    }

    @Override
    public String toString() {
        return "ResponseResult{success=" + success + ", message=" + message + ", successResponseDataList="
                + successResponseDataList + ", errorResponseDataList=" + errorResponseDataList + "}";
    }
}
