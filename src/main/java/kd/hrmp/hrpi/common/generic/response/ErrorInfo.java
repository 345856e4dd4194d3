/*
 * Errors of one entity in a batch record: an entity-level message and the messages per row id.
 * The row messages count as sub-errors unless hasSubError was set to false; without row messages
 * there is no sub-error.
 */
package kd.hrmp.hrpi.common.generic.response;

import java.util.Map;

public class ErrorInfo {

    private String errorMsg;

    private boolean hasSubError = true;

    private Map<Long, String> entryErrorMap;

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public boolean isHasSubError() {
        return hasSubError && entryErrorMap != null;
    }

    public void setHasSubError(boolean hasSubError) {
        this.hasSubError = hasSubError;
    }

    public Map<Long, String> getEntryErrorMap() {
        return entryErrorMap;
    }

    public void setEntryErrorMap(Map<Long, String> entryErrorMap) {
        this.entryErrorMap = entryErrorMap;
    }

    @Override
    public String toString() {
        return "ErrorInfo{errorMsg=" + errorMsg + ", entryErrorMap=" + entryErrorMap + "}";
    }
}
