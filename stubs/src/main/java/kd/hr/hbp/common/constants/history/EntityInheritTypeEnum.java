/*
 * Stand-in: how an entity keeps its history. NO_INTERRUPTION_NO_OVERLAP: history-model entities
 * whose versions (rows sharing a boid) follow each other without gap or overlap; COMMON_TPL:
 * every other entity. The history service derives it from the entity's inherit path.
 */
package kd.hr.hbp.common.constants.history;

public enum EntityInheritTypeEnum {

    NO_INTERRUPTION_NO_OVERLAP("nointerruption_nooverlap"),

    COMMON_TPL("common");

    private final String type;

    EntityInheritTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
