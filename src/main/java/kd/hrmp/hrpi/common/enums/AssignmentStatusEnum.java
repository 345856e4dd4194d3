/*
 * Values of the assignmentstatus field of assignments and assignment records: "1" for an
 * effective assignment, "0" for an invalid one.
 */
package kd.hrmp.hrpi.common.enums;

public enum AssignmentStatusEnum {

    /**
     * 有效
     */
    EFFECT("1"),

    /**
     * 无效
     */
    INVALID("0");

    private final String value;

    AssignmentStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
