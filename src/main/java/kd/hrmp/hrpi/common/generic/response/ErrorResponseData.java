/*
 * Failure of one batch record: its change record and employee, the errors per entity number, and,
 * when the whole record failed, that flag with its message and the exception behind it.
 */
package kd.hrmp.hrpi.common.generic.response;

import java.util.Map;

/**
 * Every field starts null except allFail, which starts false. Nothing here checks that the flag,
 * its message and the exception agree with one another.
 */
public class ErrorResponseData {

    private Long chgRecordID;

    private Long employeeId;

    /**
     * Keyed by entity number. It stays null until setErrorMap is called, so a lookup must first
     * check for null.
     */
    private Map<String, ErrorInfo> errorMap;

    /**
     * Set only through setAllFail. It does not depend on whether errorMap holds any entries.
     */
    private boolean allFail;

    private String allFailMsg;

    /**
     * Kept for the caller to inspect. toString leaves it out, so logging this object prints
     * neither the exception nor its stack trace.
     */
    private Exception exception;

    public Long getChgRecordID() {
        return chgRecordID;
    }

    public void setChgRecordID(Long chgRecordID) {
        this.chgRecordID = chgRecordID;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public Map<String, ErrorInfo> getErrorMap() {
        return errorMap;
    }

    /**
     * Stores the given map itself, so later changes to that map show through getErrorMap.
     */
    public void setErrorMap(Map<String, ErrorInfo> errorMap) {
        this.errorMap = errorMap;
    }

    public boolean isAllFail() {
        return allFail;
    }

    public void setAllFail(boolean allFail) {
        this.allFail = allFail;
    }

    public String getAllFailMsg() {
        return allFailMsg;
    }

    public void setAllFailMsg(String allFailMsg) {
        this.allFailMsg = allFailMsg;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    @Override
    public String toString() {
        // Each errorMap value prints through ErrorInfo.toString, which gives its message and its
        // messages per row id.
        return "ErrorResponseData{chgRecordID=" + chgRecordID + ", employeeId=" + employeeId + ", errorMap=" + errorMap
                + ", allFail=" + allFail + ", allFailMsg=" + allFailMsg + "}";
    }
}
