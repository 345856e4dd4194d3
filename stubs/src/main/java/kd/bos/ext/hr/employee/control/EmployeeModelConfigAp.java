/*
 * Stand-in: the form control holding an entity's person-model configuration: the employee mode
 * (e.g. "employee_attach"), the single-row flag, and the employee or assignment reference field,
 * each field given as a list of {"key": <field name>} entries. Built by the metadata reader from
 * the entity schema's "$" entries.
 */
package kd.bos.ext.hr.employee.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class EmployeeModelConfigAp extends ControlAp<Object> {

    private final String employeeMode;
    private final String single;
    private final List<Map<String, Object>> employeeField;
    private final List<Map<String, Object>> assignmentField;

    public EmployeeModelConfigAp(String employeeMode, String single, String employeeField, String assignmentField) {
        this.employeeMode = employeeMode;
        this.single = single;
        this.employeeField = fieldList(employeeField);
        this.assignmentField = fieldList(assignmentField);
    }

    private static List<Map<String, Object>> fieldList(String field) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (field != null) {
            list.add(Collections.singletonMap("key", field));
        }
        return list;
    }

    public String getEmployeeMode() {
        return employeeMode;
    }

    public String getSingle() {
        return single;
    }

    public List<Map<String, Object>> getEmployeeField() {
        return employeeField;
    }

    public List<Map<String, Object>> getAssignmentField() {
        return assignmentField;
    }
}
