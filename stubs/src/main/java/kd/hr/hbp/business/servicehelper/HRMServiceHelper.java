/*
 * Stand-in: calls another HR app's service by name. Each (app, service) has a small handler in
 * kd.hr.hbp.business.servicehelper.handler that answers from that app's entities in the
 * in-memory store; an unknown app, service or method is a KDBizException naming it.
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.servicehelper.handler.AdminOrgQueryHandler;
import kd.hr.hbp.business.servicehelper.handler.JobServiceHandler;
import kd.hr.hbp.business.servicehelper.handler.PositionServiceHandler;
import kd.hr.hbp.business.servicehelper.handler.StrategyServiceHandler;

public class HRMServiceHelper {

    public static Object invokeHRMPService(String app, String service, String method, Object[] args) {
        switch (app + "/" + service) {
            case "haos/IHAOSBatchAdminOrgInfoQueryService":
                return AdminOrgQueryHandler.invoke(method, args);
            case "hbpm/IPositionService":
                return PositionServiceHandler.invoke(method, args);
            case "hbjm/IHBJMJobService":
                return JobServiceHandler.invoke(method, args);
            case "hrcs/IHRCSStrategyService":
                return StrategyServiceHandler.invoke(method, args);
            default:
                throw unknown(app, service, method);
        }
    }

    public static KDBizException unknown(String app, String service, String method) {
        return new KDBizException("No service method " + app + "/" + service + "." + method);
    }
}
