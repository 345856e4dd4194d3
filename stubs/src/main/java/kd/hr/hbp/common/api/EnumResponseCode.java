/*
 * Stand-in for the HR base layer's API response codes: the success code.
 */
package kd.hr.hbp.common.api;

public enum EnumResponseCode {

    SUCCESS("200");

    private final String code;

    EnumResponseCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
