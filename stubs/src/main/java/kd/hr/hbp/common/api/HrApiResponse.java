/*
 * Stand-in for the HR base layer's API response: a success flag, a code, an error message and
 * the data carried. The success factories set the SUCCESS code.
 */
package kd.hr.hbp.common.api;

public class HrApiResponse<T> {

    private boolean success;
    private String code;
    private String errorMessage;
    private T data;

    public static <T> HrApiResponse<T> success() {
        return success(null);
    }

    public static <T> HrApiResponse<T> success(T data) {
        HrApiResponse<T> response = new HrApiResponse<>();
        response.success = true;
        response.code = EnumResponseCode.SUCCESS.getCode();
        response.data = data;
        return response;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public T getData() {
        return data;
    }
}
