/*
 * Template models an entity form can inherit from. key is the template form named in the form's
 * inherit path; code is the model type recorded in the person-model configuration.
 */
package kd.hrmp.hrpi.common.enums;

public enum ModelTypeEnum {

    /**
     * 历史模型
     */
    HISTORY_MODEL("hbp_historytpl", "history"),

    /**
     * 时序模型
     */
    TIMELINE_MODEL("hbp_timelinetpl", "timeline"),

    /**
     * 基础模型
     */
    BASE_MODE("hbp_basetpl", "base");

    private final String key;

    private final String code;

    ModelTypeEnum(String key, String code) {
        this.key = key;
        this.code = code;
    }

    public String getKey() {
        return key;
    }

    public String getCode() {
        return code;
    }
}
