/*
 * Extension point called before the user parameters of an employee are sent to the platform's
 * user service, so a plugin can adjust them.
 */
package kd.sdk.hr.hrpi.business.extpoint.syncuser;

public interface ISyncUserServiceExtPlugin {

    /**
     * 同步用户前修改用户参数
     *
     * @param args 用户参数及员工数据
     */
    void onUpdateSyncUserParam(SyncUserEventArgs args);
}
