/*
 * Carries one employee-to-user sync request: employee id, user number, change action id, sync
 * type, and a change-record id for period history sync. The sync service returns its results keyed
 * by these objects. For that reason equals, hashCode and toString use the first four fields and
 * ignore chgRecordId.
 */
package kd.hrmp.hrpi.business.application.dto;

import java.io.Serializable;
import java.util.Objects;
import java.util.StringJoiner;

public class SyncSysUser implements Serializable {

    private static final long serialVersionUID = 4200L;

    /**
     * 系统管理的员工主键
     */
    private Long employeeId;
    /**
     * 用户编号
     */
    private String number;
    /**
     * 异动主键
     */
    private Long actionId;
    /**
     * 同步类型
     */
    private String syncType;
    /**
     * 期间历史同步使用
     */
    private long chgRecordId;

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getActionId() {
        return actionId;
    }

    public void setActionId(Long actionId) {
        this.actionId = actionId;
    }

    public String getSyncType() {
        return syncType;
    }

    public void setSyncType(String syncType) {
        this.syncType = syncType;
    }

    /**
     * Sets only the employee id; the other references stay null and chgRecordId stays 0.
     */
    public SyncSysUser(Long employeeId) {
        this.employeeId = employeeId;
    }

    public long getChgRecordId() {
        return chgRecordId;
    }

    public void setChgRecordId(long chgRecordId) {
        this.chgRecordId = chgRecordId;
    }

    /**
     * Leaves every reference field null; the event plugin uses this form and fills the employee id
     * through its setter.
     */
    public SyncSysUser() {

    }

    /**
     * Two requests that differ only in chgRecordId are equal, so they collide as map keys.
     * Changing any of the four compared fields after a request is put in a hash map makes that
     * entry unreachable by lookup.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        SyncSysUser that = (SyncSysUser) o;
        return Objects.equals(employeeId, that.employeeId) && Objects.equals(number, that.number)
                && Objects.equals(actionId, that.actionId) && Objects.equals(syncType, that.syncType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(employeeId, number, actionId, syncType);
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", SyncSysUser.class.getSimpleName() + "[", "]")
                .add("employeeId=" + employeeId)
                .add("number='" + number + "'")
                .add("actionId=" + actionId)
                .add("syncType='" + syncType + "'")
                .toString();
    }
}
