/*
 * Stand-in for the application-parameter reader: the value of a parameter of an app for an
 * organisation, from the bos_appparam rows in the store (appid, org, paramkey, paramvalue). The
 * stored text "true" or "false" is a Boolean, any other text is returned as it is; null when no
 * row is stored.
 */
package kd.sdk.hr.hpfs.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AppParamUtil {

    public static Object getAppParam(String appId, Long orgId, String paramKey) {
        DynamicObject param = new HRBaseServiceHelper("bos_appparam").queryOriginalOne("paramvalue", new QFilter[] {
            new QFilter("appid", "=", appId), new QFilter("org", "=", orgId == null ? 0L : orgId),
            new QFilter("paramkey", "=", paramKey)});
        if (param == null) {
            return null;
        }
        String value = param.getString("paramvalue");
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            return Boolean.valueOf(value);
        }
        return value;
    }
}
