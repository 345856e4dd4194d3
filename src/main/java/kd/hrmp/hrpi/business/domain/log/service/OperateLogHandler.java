/*
 * Writes per-record operation log entries to hrpi_operatelog. buildModifyContent produces a map
 * from record primary key, as a string, to its LogEntityModifyInfo. That map is either passed to
 * the four-argument batchInsertLog or stored with setModifyInfoMap, so that the two-argument form
 * can use it with a fresh event id. Each log row is filled in a callback given to
 * LogHandlerHelper.writeLog.
 */
package kd.hrmp.hrpi.business.domain.log.service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.common.model.log.LogEntityModifyInfo;

public class OperateLogHandler {
    private static final Log LOG = LogFactory.getLog(OperateLogHandler.class);

    /**
     * Starts empty, so the two-argument batchInsertLog writes nothing until a map is set or
     * filled.
     */
    private Map<String, LogEntityModifyInfo> modifyInfoMap = new ConcurrentHashMap<>(16);

    public OperateLogHandler() {

    }

    public Map<String, LogEntityModifyInfo> getModifyInfoMap() {
        return modifyInfoMap;
    }

    public void setModifyInfoMap(Map<String, LogEntityModifyInfo> modifyInfoMap) {
        this.modifyInfoMap = modifyInfoMap;
    }

    /**
     * 批量保存操作日志，使用新生成的事件id
     *
     * @param dys
     * @param logBizCustomVal
     */
    public void batchInsertLog(List<DynamicObject> dys, String logBizCustomVal) {
        // ID.genLongId gives each call its own event id, shared by all rows written in that call.
        this.batchInsertLog(dys, ID.genLongId(), logBizCustomVal, modifyInfoMap);
    }

    /**
     * 批量保存操作日志
     *
     * @param dys
     * @param eventId
     * @param logBizCustomVal
     * @param modifyInfoMap
     */
    public void batchInsertLog(List<DynamicObject> dys, Long eventId, String logBizCustomVal, Map<String, LogEntityModifyInfo> modifyInfoMap) {
        // 判断数据是否为空,
        if (modifyInfoMap.size() < 1) {
            // An empty map ends the call before dys is touched; otherwise dys must hold at least
            // one record, all of one entity type, since the type name is read from the first.
            return;
        }
        // 获取实体编码
        String entityNumber = dys.get(0).getDynamicObjectType().getName();
        // 获取操作主键id和动态对象的集合映射关系
        Map<Long, DynamicObject> idToDyMap = dys.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));
        // 获取当前用户名字
        DynamicObject userDy = UserServiceHelper.getCurrentUser("name");
        // 批量保存日志实体
        LogHandlerHelper.writeLog("hrpi_operatelog", modifyInfoMap, (logDy, pk) -> {
            logDy.set("userid", RequestContext.get().getCurrUserId());
            if (userDy != null)
                logDy.set("username", userDy.get("name"));
            logDy.set("entitynumber", entityNumber);
            // Map keys must be numeric strings equal to record ids, since each is parsed both to
            // find the record and to fill opobjid.
            logDy.set("opobjid", Long.valueOf(pk));
            logDy.set("eventid", eventId);
            logDy.set("bizcustomval", getLogBizCustomVal(idToDyMap.get(Long.valueOf(pk)), logBizCustomVal));
            logDy.set("modifycontent", SerializationUtils.toJsonString(modifyInfoMap.get(pk)));
            return logDy;
        });
    }

    /**
     * 构建日志修改内容
     *
     * @param operationKey 操作标识
     * @param dys          动态对象数组
     * @param auditFields  要记录的字段
     * @return 主键与修改内容的映射
     */
    public Map<String, LogEntityModifyInfo> buildModifyContent(String operationKey, DynamicObject[] dys, String auditFields) {
        return LogHandlerHelper.buildModifyContent(operationKey,dys,null,auditFields);
    }


    private String getLogBizCustomVal(DynamicObject dy, String logBizCustomVal) {

        // Builds a comma-separated string from the listed property names: a property holding a
        // DynamicObject contributes its id, other properties contribute their string value, and
        // names the record lacks are skipped. For logBizCustomVal "number,org" with number E01 and
        // an org of id 100, the result is E01,100.
        if (HRStringUtils.isBlank(logBizCustomVal)) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        String[] split = logBizCustomVal.split(",");

        Arrays.stream(split).forEach(key -> {
            if (dy.containsProperty(key)) {
                Object value = dy.get(key);
                if (value instanceof DynamicObject) {
                    result.append(((DynamicObject) value).getString("id")).append(",");
                } else {
                    result.append(dy.getString(key)).append(",");
                }
            }
        });
        // Removes the trailing comma left by the loop; with no matching property the result stays
        // empty.
        if (result.toString().endsWith(",")) {
            result.deleteCharAt(result.length() - 1);
        }
        return result.toString();
    }

}
