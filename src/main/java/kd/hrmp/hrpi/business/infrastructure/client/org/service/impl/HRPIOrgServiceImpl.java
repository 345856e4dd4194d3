/*
 * Wraps two remote calls to the haos IHAOSBatchAdminOrgInfoQueryService and casts their raw
 * results into typed maps. Any exception from the call or the conversion is logged with the
 * requested ids and rethrown as a KDBizException carrying the same localized message for both
 * methods.
 */
package kd.hrmp.hrpi.business.infrastructure.client.org.service.impl;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hrmp.hrpi.business.infrastructure.client.org.service.IHRPIOrgService;

public class HRPIOrgServiceImpl implements IHRPIOrgService {

    private final static Log LOGGER = LogFactory.getLog(HRPIOrgServiceImpl.class);

    @Override
    public Map<String, Map<String, Object>> adminOrgStructQuery(List<Long> orgIds, Date beginDate) {
        try {
            return (Map<String, Map<String, Object>>) HRMServiceHelper.invokeHRMPService("haos", "IHAOSBatchAdminOrgInfoQueryService",
                    "queryOrgStructToMap", new Object[]{orgIds, beginDate, false});
        } catch (Exception ex) {
            LOGGER.error("adminOrgStructQuery orgIds:{} error:{}", orgIds.toArray(), ex);
            throw new KDBizException(ResManager.loadKDString("查询上级行政组织异常。", "PersonRoleServiceImpl_6", "hrmp-hrpi-business"));
        }
    }

    /**
     * 根据兼职行政组织ID获得对于主任职组织的id
     *
     * @param orgTeamIds 兼职的组织
     * @param coopType   合作关系类型
     * @param effectDate 生效时间
     */
    @Override
    public Map<Long, Long> getSupOrgTeamInfo(List<Long> orgTeamIds, Long coopType, Date effectDate) {
        try {
            List<Map<String, Object>> supOrgTeamInfo = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService("haos", "IHAOSBatchAdminOrgInfoQueryService",
                    "queryCooprelationParentToList", new Object[]{orgTeamIds, effectDate, coopType});
            // Returns null rather than an empty map when the remote list is null or empty, so
            // callers must null-check the result.
            if (supOrgTeamInfo == null || supOrgTeamInfo.isEmpty()) {
                return null;
            }
            // Keeps only rows whose orgTeamId was requested and maps orgTeamId to coopOrgTeamId;
            // when a team appears twice the later row wins, for example rows (5, 8) then (5, 9)
            // give 5 to 9. A null coopOrgTeamId makes Collectors.toMap throw, which the catch
            // turns into a KDBizException.
            return (Map) supOrgTeamInfo.stream().filter(val -> orgTeamIds.contains(val.get("orgTeamId"))).
                    collect(Collectors.toMap(val -> val.get("orgTeamId"),
                            val -> val.get("coopOrgTeamId"), (oldVal, newVal) -> newVal));
        } catch (Exception exception) {
            LOGGER.error("getSupOrgTeamInfo orgIds:{} error:{}", orgTeamIds.toArray(), exception);
            throw new KDBizException(ResManager.loadKDString("查询上级行政组织异常。",
                    "PersonRoleServiceImpl_6", "hrmp-hrpi-business"));
        }
    }
}
