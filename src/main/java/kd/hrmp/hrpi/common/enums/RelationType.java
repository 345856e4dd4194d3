/*
 * Which related people a workflow participant query asks for: the head of the given organisations
 * (LEADER), the head of their superior organisations (SUPERIOR_LEADER), the direct superior
 * (SUPERIOR) or the superior's superior (INDIRECT_SUPERIOR). type is the key of the workflow
 * parameters under which the ids the query starts from are passed.
 */
package kd.hrmp.hrpi.common.enums;

public enum RelationType {

    /**
     * 部门负责人
     */
    LEADER("adminorg"),

    /**
     * 上级部门负责人
     */
    SUPERIOR_LEADER("adminorg"),

    /**
     * 直接上级
     */
    SUPERIOR("employee"),

    /**
     * 间接上级
     */
    INDIRECT_SUPERIOR("employee");

    private final String type;

    RelationType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
