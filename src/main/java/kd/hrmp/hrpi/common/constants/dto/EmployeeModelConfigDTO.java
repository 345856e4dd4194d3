/*
 * Person-model configuration of one entity, read from its form metadata: the entity, which person
 * model it belongs to (global person, employee, assignment or an attachment of one of them), the
 * reference field for attachments, the template model type, whether it holds one row, whether it
 * deletes logically, and the form version the configuration was read from.
 */
package kd.hrmp.hrpi.common.constants.dto;

public class EmployeeModelConfigDTO {

    private String entityNumber;

    private String entityId;

    private String entityName;

    private String employeeModel;

    private String singleRow;

    private String version;

    private String modelType;

    private Boolean logicDelete;

    private String employeeField;

    private String assignmentField;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getEmployeeModel() {
        return employeeModel;
    }

    public void setEmployeeModel(String employeeModel) {
        this.employeeModel = employeeModel;
    }

    public String getSingleRow() {
        return singleRow;
    }

    public void setSingleRow(String singleRow) {
        this.singleRow = singleRow;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public Boolean getLogicDelete() {
        return logicDelete;
    }

    public void setLogicDelete(Boolean logicDelete) {
        this.logicDelete = logicDelete;
    }

    public String getEmployeeField() {
        return employeeField;
    }

    public void setEmployeeField(String employeeField) {
        this.employeeField = employeeField;
    }

    public String getAssignmentField() {
        return assignmentField;
    }

    public void setAssignmentField(String assignmentField) {
        this.assignmentField = assignmentField;
    }

    @Override
    public String toString() {
        return "EmployeeModelConfigDTO{entityNumber=" + entityNumber + ", entityId=" + entityId + ", entityName="
                + entityName + ", employeeModel=" + employeeModel + ", singleRow=" + singleRow + ", version=" + version
                + ", modelType=" + modelType + ", logicDelete=" + logicDelete + ", employeeField=" + employeeField
                + ", assignmentField=" + assignmentField + "}";
    }
}
