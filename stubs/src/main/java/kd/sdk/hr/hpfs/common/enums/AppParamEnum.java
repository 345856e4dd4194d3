/*
 * Stand-in: the applications whose parameters the HR apps read; COMMON is the shared HR
 * application, whose parameters are stored with app id "common" in bos_appparam.
 */
package kd.sdk.hr.hpfs.common.enums;

public enum AppParamEnum {

    COMMON("common");

    private final String appId;

    AppParamEnum(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
