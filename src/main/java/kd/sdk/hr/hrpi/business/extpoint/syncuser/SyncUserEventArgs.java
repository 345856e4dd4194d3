/*
 * Arguments of the sync-user extension point: the user parameters about to be sent for one
 * employee, and that employee's row. A plugin changes the UserParam in place.
 */
package kd.sdk.hr.hrpi.business.extpoint.syncuser;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.model.UserParam;

public class SyncUserEventArgs {

    private final UserParam userParam;

    private final DynamicObject employee;

    public SyncUserEventArgs(UserParam userParam, DynamicObject employee) {
        this.userParam = userParam;
        this.employee = employee;
    }

    public UserParam getUserParam() {
        return userParam;
    }

    public DynamicObject getEmployee() {
        return employee;
    }
}
