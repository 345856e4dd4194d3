/*
 * Reads the evaluationjobisctr application parameter for an organization under the common app and
 * returns it as a boolean.
 */
package kd.hrmp.hrpi.business.infrastructure.utils;

import kd.sdk.hr.hpfs.business.utils.AppParamUtil;
import kd.sdk.hr.hpfs.common.enums.AppParamEnum;

public class ParamUtil {

    public static boolean getOrgSeqFromAppParam(final Long orgId) {
        Object isOpenSihcCadm = AppParamUtil.getAppParam(AppParamEnum.COMMON.getAppId(), orgId, "evaluationjobisctr");
        // Null or any non-Boolean value is treated as false, so only a stored Boolean true turns
        // the flag on.
        if(isOpenSihcCadm != null && isOpenSihcCadm instanceof Boolean) {
            return (Boolean) isOpenSihcCadm;
        }
        return false;
    }

}
