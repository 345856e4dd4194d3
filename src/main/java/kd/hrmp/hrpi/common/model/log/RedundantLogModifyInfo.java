/*
 * One line of the redundant-field log (hrpi_redundantlog): which field of which record of which
 * entity changed from what to what, under which operation, with a description.
 */
package kd.hrmp.hrpi.common.model.log;

/**
 * Carries one changed field of one record for the redundant-field log. The field key, the before
 * and after text and the record id are fixed when it is built. The entity number, operation type
 * and description are filled in later through setters and stay null until then.
 */
public class RedundantLogModifyInfo {

    private String entityNumber;

    private String operateType;

    private final String fieldKey;

    private final String beforeValue;

    private final String afterValue;

    /**
     * A primitive long, so unlike the other fields it can never be null.
     */
    private final long dataid;

    private String desc;

    public RedundantLogModifyInfo(String fieldKey, String beforeValue, String afterValue, long dataid) {
        this.fieldKey = fieldKey;
        this.beforeValue = beforeValue;
        this.afterValue = afterValue;
        this.dataid = dataid;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getBeforeValue() {
        return beforeValue;
    }

    public String getAfterValue() {
        return afterValue;
    }

    public long getDataid() {
        return dataid;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    @Override
    public String toString() {
        // Concatenation prints any field not yet set as the word null, so a line logged before
        // setDesc shows desc=null.
        return "RedundantLogModifyInfo{entityNumber=" + entityNumber + ", operateType=" + operateType + ", fieldKey="
                + fieldKey + ", beforeValue=" + beforeValue + ", afterValue=" + afterValue + ", dataid=" + dataid
                + ", desc=" + desc + "}";
    }
}
