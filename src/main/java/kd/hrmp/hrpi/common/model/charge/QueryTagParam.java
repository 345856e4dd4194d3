/*
 * One question to the charge-person tag query: is this employee head of this department on this
 * date.
 */
package kd.hrmp.hrpi.common.model.charge;

import java.util.Date;

public class QueryTagParam {

    private Long employeeId;

    private Long depId;

    private Date date;

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public Long getDepId() {
        return depId;
    }

    public void setDepId(Long depId) {
        this.depId = depId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public String toString() {
        return "QueryTagParam{employeeId=" + employeeId + ", depId=" + depId + ", date=" + date + "}";
    }
}
