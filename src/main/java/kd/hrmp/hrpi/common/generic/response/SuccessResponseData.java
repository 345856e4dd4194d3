/*
 * Success of one batch record: its change record and employee, and the ids written per entity
 * number.
 */
package kd.hrmp.hrpi.common.generic.response;

import java.util.List;
import java.util.Map;

public class SuccessResponseData {

    private Long chgRecordId;

    private Long employeeId;

    /**
     * Maps each entity number to the ids written for it. It is null until setSuccessMap is called.
     */
    private Map<String, List<Long>> successMap;

    public Long getChgRecordId() {
        return chgRecordId;
    }

    public void setChgRecordId(Long chgRecordId) {
        this.chgRecordId = chgRecordId;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public Map<String, List<Long>> getSuccessMap() {
        return successMap;
    }

    /**
     * Keeps the caller's map reference, so changes made to it afterwards show in this record.
     */
    public void setSuccessMap(Map<String, List<Long>> successMap) {
        this.successMap = successMap;
    }

    @Override
    public String toString() {
        // The ids per entity number print through the map's and the lists' own toString.
        return "SuccessResponseData{chgRecordId=" + chgRecordId + ", employeeId=" + employeeId + ", successMap="
                + successMap + "}";
    }
}
