/*
 * Change of one field in an operation log: the value before, the value after, the field's display
 * name and its key. The key is filled in when the change is added to a LogEntityModifyInfo.
 */
package kd.hrmp.hrpi.common.model.log;

public class LogFieldModifyInfo {

    private String fieldName;

    private final Object oldValue;

    private final Object newValue;

    private final String displayName;

    public LogFieldModifyInfo(Object oldValue, Object newValue, String displayName) {
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.displayName = displayName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public String getDisplayName() {
        return displayName;
    }
}
