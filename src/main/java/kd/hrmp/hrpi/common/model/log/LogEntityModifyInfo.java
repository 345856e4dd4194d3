/*
 * Changes of one record, or of one entry row, in an operation log: its key, caption, operation
 * and flag (new, modify or delete), the changed fields in the order they were added, and the
 * changed entry rows grouped by entry name in lower case. It is empty when neither a field nor an
 * entry row was added. It is stored as JSON in the log's modify content.
 */
package kd.hrmp.hrpi.common.model.log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LogEntityModifyInfo {

    private String keyID;

    private String caption;

    private String operationKey;

    private String flag;

    private long boId;

    private final List<LogFieldModifyInfo> fields = new ArrayList<>(16);

    private final Map<String, List<LogEntityModifyInfo>> children = new LinkedHashMap<>(16);

    public LogEntityModifyInfo() {
    }

    public LogEntityModifyInfo(String keyID, String caption) {
        this.keyID = keyID;
        this.caption = caption;
    }

    /**
     * 添加字段变更，记录字段标识
     */
    public void addField(String fieldName, LogFieldModifyInfo fieldModifyInfo) {
        fieldModifyInfo.setFieldName(fieldName);
        fields.add(fieldModifyInfo);
    }

    /**
     * 添加分录行变更，按分录标识分组
     */
    public void addChild(String entryName, LogEntityModifyInfo child) {
        children.computeIfAbsent(entryName.toLowerCase(Locale.ROOT), key -> new ArrayList<>(16)).add(child);
    }

    public boolean isEmpty() {
        return fields.isEmpty() && children.isEmpty();
    }

    public List<LogFieldModifyInfo> getFields() {
        return fields;
    }

    public Map<String, List<LogEntityModifyInfo>> getChildren() {
        return children;
    }

    public String getKeyID() {
        return keyID;
    }

    public void setKeyID(String keyID) {
        this.keyID = keyID;
    }

    public String getCaption() {
        return caption;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public long getBoId() {
        return boId;
    }

    public void setBoId(long boId) {
        this.boId = boId;
    }
}
