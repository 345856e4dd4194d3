/*
 * Synchronises a list of employees to system users by handing them to SyncSysUserProcessor.
 * Logging is on by default. The work runs with any surrounding transaction suspended, so the
 * caller's rollback cannot undo it.
 */
package kd.hrmp.hrpi.business.application.service.impl;

import java.util.List;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.hrmp.hrpi.business.application.dto.SyncSysUser;
import kd.hrmp.hrpi.business.application.service.ISyncSysUserApplicationService;
import kd.hrmp.hrpi.business.application.service.impl.processor.SyncSysUserProcessor;

public class SyncSysUserApplicationServiceImpl implements ISyncSysUserApplicationService {
    @Override
    public Map<SyncSysUser, Map<String, Object>> syncEmployeeToSysUser(List<SyncSysUser> syncSysUserList) {
        // Delegates with logging enabled.
        return syncEmployeeToSysUser(syncSysUserList, true);
    }

    @Override
    public Map<SyncSysUser, Map<String, Object>> syncEmployeeToSysUser(List<SyncSysUser> syncSysUserList, boolean isRecordLog) {
        SyncSysUserProcessor syncSysUserProcessor = new SyncSysUserProcessor(isRecordLog);

        // notSupported suspends the caller's transaction for the duration of the sync. Closing the
        // handle in try-with-resources restores it, even if sync throws.
        try (TXHandle ignored = TX.notSupported()) {
            return syncSysUserProcessor.sync(syncSysUserList);
        }
    }
}
