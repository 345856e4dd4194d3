/*
 * One record of a generic batch request: the change record it belongs to, the employee, and the
 * data per entity number (rows to save, or ids to delete). The change-record id is accepted as any
 * number or numeric text and kept as a Long. Instances compare by identity, so two records with
 * the same values stay apart as map keys.
 */
package kd.hrmp.hrpi.common.generic.request;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ChgInfo {

    private Long chgRecordId;

    private Long employeeId;

    private Map<String, DynamicObjectCollection> entityCollectionMap;

    private Map<String, Long[]> idCollectionMap;

    public Long getChgRecordId() {
        return chgRecordId;
    }

    public void setChgRecordId(Object chgRecordId) {
        if (chgRecordId == null) {
            this.chgRecordId = null;
        } else if (chgRecordId instanceof Number) {
            this.chgRecordId = ((Number) chgRecordId).longValue();
        } else {
            this.chgRecordId = Long.valueOf(chgRecordId.toString().trim());
        }
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public Map<String, DynamicObjectCollection> getEntityCollectionMap() {
        return entityCollectionMap;
    }

    public void setEntityCollectionMap(Map<String, DynamicObjectCollection> entityCollectionMap) {
        this.entityCollectionMap = entityCollectionMap;
    }

    public Map<String, Long[]> getIdCollectionMap() {
        return idCollectionMap;
    }

    public void setIdCollectionMap(Map<String, Long[]> idCollectionMap) {
        this.idCollectionMap = idCollectionMap;
    }

    @Override
    public String toString() {
        return "ChgInfo{chgRecordId=" + chgRecordId + ", employeeId=" + employeeId + "}";
    }
}
