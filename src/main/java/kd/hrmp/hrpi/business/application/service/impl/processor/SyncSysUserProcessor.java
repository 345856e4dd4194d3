/*
 * Synchronises HR employee records into platform system users. Each request is resolved to an
 * employee, and the employee's profile, contacts, credential and current assignments become
 * UserParam data. Users are then created or updated, unforbidden or forbidden, enabled or
 * disabled, linked by person-user relation rows and logged in hrpi_synclog. sync fixes the order:
 * it resolves requests, splits employees into an update group and a new group, then runs
 * syncSysUser once per group. Direct superiors lacking a user are created first so assignments can
 * point at them. Intermediate state lives in shared instance fields, and buildResult publishes an
 * event for successes.
 */
package kd.hrmp.hrpi.business.application.service.impl.processor;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.IUserService;
import kd.bos.permission.model.UserParam;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.application.dto.SyncSysUser;
import kd.hrmp.hrpi.business.application.service.IEmpSupRelApplicationService;
import kd.hrmp.hrpi.business.domain.IDevParamConfigService;
import kd.hrmp.hrpi.business.domain.assigment.service.IEmpPosOrgRelDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IEmpEntRelDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IEmployeeDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IPerAddressDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IPerContactDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IPerCreDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IPersonUserRelDomainService;
import kd.hrmp.hrpi.business.infrastructure.client.adminorg.IChangePersonService;
import kd.hrmp.hrpi.business.infrastructure.client.user.ISysUserService;
import kd.hrmp.hrpi.common.HRPIValueConstants;
import kd.sdk.hr.hrpi.business.extpoint.syncuser.ISyncUserServiceExtPlugin;
import kd.sdk.hr.hrpi.business.extpoint.syncuser.SyncUserEventArgs;

/**
 * sync never clears the maps it fills, and several fields (employeeIdDyMap, dbEmployeeUserRelMap,
 * the pending and same-batch superior maps) are replaced or set to null part way through a run.
 * One instance therefore carries the state of exactly one sync call, and a second call on the same
 * instance would start from the first call's leftovers.
 */
public class SyncSysUserProcessor {
    private static final Log LOGGER = LogFactory.getLog(SyncSysUserProcessor.class);

    /**
     * 需要写入\更新人员用户关系的人员id
     */
    private Map<Long, SyncSysUser> employeeIdSyncSysUserMap = new ConcurrentHashMap<>(16);
    //写入日志 or 更新日志
    private boolean recordLog;

    //扩展属性延迟加载标识
    private boolean employeeExtDataLoaded = false;
    /**
     * 人员id与人员数据映射
     */
    private Map<Long, DynamicObject> employeeIdDyMap = new ConcurrentHashMap<>(16);
    /**
     * 同步数据的错误信息
     */
    private Map<SyncSysUser, String> errorMsg = new ConcurrentHashMap<>(16);


    /**
     * 不存在bos用户的人员id
     */
    private Map<Long, DynamicObject> newEmployeeDyMap = new ConcurrentHashMap<>(16);
    /**
     * Employees synced with a known user id. It holds those that already have a person-user
     * relation (initEmployeeIdGroup) plus those matched to an existing user by number and name
     * (resetNewOrUpdate). syncUpdateSysUser works on its key set as a live view, so removals made
     * during that pass also delete entries here.
     */
    private Map<Long, DynamicObject> updateEmployeeDyMap = new ConcurrentHashMap<>(16);
    /**
     * 不存在用户关系
     */
    private Map<String, DynamicObject> newNumberEmployeeDyMap = new ConcurrentHashMap<>(16);
    /**
     * Employee number to employee id for every loaded employee. processUserParamResults uses it to
     * map a returned UserParam, through its "number" data entry, back to an employee. Superiors
     * from outside the requests are not in it, so their results never reach syncResultMap or
     * addOrUpdateSuccessMap.
     */
    private Map<String, Long> numberEmployeeIdMap = new ConcurrentHashMap<>(16);
    /**
     * bos 用户一样的人员以及存在用户id
     */
    private Map<Long, Long> employeeIdUserIdMap = new ConcurrentHashMap<>(16);
    /**
     * 用户关系 人员id与 用户id
     */
    private Map<Long, Long> dbEmployeeUserRelMap;
    /**
     * The requests' change record ids that a revoking onboarding record names; their requests take
     * the rollback path.
     */
    private Set<Long> revokedChgRecordIds = Sets.newHashSetWithExpectedSize(16);

    /**
     * 人员在职信息表
     */
    private Map<Long, Boolean> employeeIdIsHiredMap;

    /**
     * 人员证件信息
     */
    private Map<Long, DynamicObject> employeePerCreMap;

    /**
     * 联系方式
     */
    private Map<Long, DynamicObject> perContactDyMap;
    /**
     * 联系方式类型
     */
    private Map<String, DynamicObject> contactTypeDyMap;
    /**
     * 居住地址
     */
    private Map<Long, DynamicObject> perAddressDyMap;
    /**
     * 任职关系
     */
    private Map<Long, List<DynamicObject>> empPosOrgRelMap;
    /**
     * 任职关系id与直接上级用户id
     */
    private Map<Long, Long> empPosOrgRelSuperUserMap;
    /**
     * Assignment id to the employee id of its direct superior, or 0 when the superior list is
     * empty. It is set as a side effect of queryDirectSuperiorUser, and loadEmpPosOrgRel then
     * removes entries where an employee is their own superior.
     */
    private Map<Long, Long> directSuperiorEmployeeMap;

    /**
     * Assignment id to whether the employee is in charge, as returned by
     * IChangePersonService.isCharge; a missing id is read as false when positions are built.
     */
    private Map<Long, Boolean> chargeMap;
    /**
     * Employee id to user id for every successful addOrUpdate in this run. It survives from the
     * update pass to the new pass, so syncNewSysUser skips employees already handled and
     * preSyncSuperiorUsers can reuse a superior's fresh user id. buildResult reports its value as
     * the userId.
     */
    private Map<Long, Long> addOrUpdateSuccessMap = new ConcurrentHashMap<>(16);

    /**
     * 待预创建的直接上级用户参数
     */
    private List<UserParam> pendingSuperiorUserParams;
    /**
     * 待预创建的直接上级用户number -> empId映射
     */
    private Map<String, Long> pendingSuperiorNumberToEmpIdMap;

    /**
     * 待预创建的直接上级empId -> empPosOrgRelIds映射
     */
    private Map<Long, List<Long>> pendingSuperiorEmpIdToEmpPosOrgRelIds;

    /**
     * 同步后预建立的直接上级empId -> userId映射
     */
    private Map<Long, Long> preSyncedSuperiorEmpUserMap;

    /**
     * 同批次新创建的直接上级人员ID集合
     */
    private Set<Long> sameBatchSuperiorEmpIds;

    /**
     * 同批次直接上级empId -> empPosOrgRelIds映射
     */
    private Map<Long, List<Long>> sameBatchSuperiorEmpIdToRelIds;

    /**
     * 同批次上级预创建后获得的empId -> userId映射
     */
    private Map<Long, Long> sameBatchSuperiorUserIdMap;

    /**
     * 当前批次需要处理的员工ID集合（不含同批次预创建的上级，仅用于日志管理）
     */
    private Set<Long> currentBatchProcessedEmpIds;

    /**
     * 人员存在多个id
     */
    private Set<Long> existMulEmployeeIds = ConcurrentHashMap.newKeySet(16);
    /**
     * User ids linked to the previous employee record of re-entering people, filled by
     * initReEntryOldUserIds and disabled at the start of syncNewSysUser.
     */
    private Set<Long> disableUserIds = ConcurrentHashMap.newKeySet(16);
    /**
     * 同步系统用户结果
     */
    private Map<Long, UserParam> syncResultMap = new ConcurrentHashMap<>(16);
    /**
     * Compared with the change category event of revoking change records in initEmployeeIdDyMap; a
     * match sends sync into the rollback path.
     */
    long EVENT_ONBRD = 1010L;

    /**
     * recordLog picks the log mode: true inserts a new hrpi_synclog row per employee
     * (recordSyncLog), false updates earlier failed rows (updateSyncLog). It also sets the event
     * source to "chg" or "task".
     */
    public SyncSysUserProcessor(boolean recordLog) {
        this.recordLog = recordLog;
    }

    /**
     * Each step reads maps filled by the step before it, so the order matters.
     * initExistMulEmployeeIds needs newEmployeeDyMap from initEmployeeIdGroup, and
     * initNewEmployeeIdsExistUser must know the multi-employee people so it leaves them out.
     * resetNewOrUpdate must run before syncUpdateSysUser so matched users are updated, not created
     * twice. The update pass runs first, so superiors it pre-creates are skipped by the new pass.
     */
    public Map<SyncSysUser, Map<String, Object>> sync(List<SyncSysUser> syncSysUserList) {
        LOGGER.info("syncSysUserList|{}", syncSysUserList);
        // An empty request list returns an empty result before any query is made.
        if (CollectionUtils.isEmpty(syncSysUserList)) {
            LOGGER.warn("syncSysUserList is empty");
            return new HashMap<>();
        }
        //构建人员id与同步数据映射关系
        initEmployeeIdSyncSysUserMap(syncSysUserList);
        //构建人员id与人员关系映射
        List<String> employeeNumberList = initEmployeeIdDyMap(syncSysUserList);
        // A non-empty list means revoking change records were found for onboarding records in the
        // requests. Those requests only disable their users; the other requests are synced by a
        // processor of their own.
        if (!CollectionUtils.isEmpty(employeeNumberList)) {
            Map<SyncSysUser, Map<String, Object>> result = rollBackBosUser(employeeNumberList);
            List<SyncSysUser> otherSyncSysUsers = syncSysUserList.stream()
                    .filter(syncSysUser -> syncSysUser != null && !revokedChgRecordIds.contains(syncSysUser.getChgRecordId()))
                    .collect(Collectors.toList());
            if (!otherSyncSysUsers.isEmpty()) {
                result.putAll(new SyncSysUserProcessor(recordLog).sync(otherSyncSysUsers));
            }
            return result;
        }
        //构建人员关系映射组
        initEmployeeIdGroup();
        //初始化存在多个人员人员
        initExistMulEmployeeIds();
        //初始化重入老员工id
        initReEntryOldUserIds();
        //初始化不带用户关系但可能存在bos用户
        initNewEmployeeIdsExistUser();
        // Moves employees matched to an existing user from the new group into the update group.
        resetNewOrUpdate();
        //初始化在职信息
        initEmployeeIsHired();
        // Runs before syncNewSysUser, so successes recorded in addOrUpdateSuccessMap here remove
        // those employees from the new pass.
        syncUpdateSysUser();
        syncNewSysUser();

        // The result covers every request that resolved to an employee id, with failures taken
        // from the last UserParam or from a pre-recorded error.
        return buildResult();
    }

    /**
     * 回滚bos用户
     *
     * @param employeeNumberSet 新员工工号集合
     */
    private Map<SyncSysUser, Map<String, Object>> rollBackBosUser(List<String> employeeNumberSet) {
        // Keeps users whose number is in the rollback list and whose enable or isforbidden flag is
        // true. Every other returned user is left untouched.
        DynamicObject[] bosUserDys = ISysUserService.getInstance().getBosUser("id,enable,isforbidden,number,name", employeeNumberSet, null);
        Set<Long> useIdSet = Arrays.stream(bosUserDys).filter(bosUserDy -> (bosUserDy.getBoolean("enable") || bosUserDy.getBoolean("isforbidden"))
                        && employeeNumberSet.contains(bosUserDy.getString("number")))
                .map(bosUserDy -> bosUserDy.getLong("id")).collect(Collectors.toSet());
        // These collectors are filled by disableUser; buildResult reads error text per user id
        // from the first one.
        Map<Long, String> deletedErrorUserMap = Maps.newHashMapWithExpectedSize(16);
        Set<Long> deletedUserIds = Sets.newHashSetWithExpectedSize(16);
        disableUser(useIdSet, deletedErrorUserMap, deletedUserIds);
        return buildResult(Maps.filterValues(employeeIdSyncSysUserMap, syncSysUser -> revokedChgRecordIds.contains(syncSysUser.getChgRecordId())),
                deletedErrorUserMap, deletedUserIds);
    }

    /**
     * A request counts as successful unless an error is stored for the user linked to its employee
     * in dbEmployeeUserRelMap. In the rollback path that map only covers the rollback employees,
     * and only the requests whose change record was revoked are passed in.
     */
    private Map<SyncSysUser, Map<String, Object>> buildResult(Map<Long, SyncSysUser> employeeIdSyncSysUserMap, Map<Long, String> deletedErrorUserMap, Set<Long> useIdSet) {
        int size = employeeIdSyncSysUserMap.size();
        Map<SyncSysUser, Map<String, Object>> result = Maps.newHashMapWithExpectedSize(size);
        List<Map<String, Object>> params = Lists.newArrayListWithCapacity(size);
        employeeIdSyncSysUserMap.forEach((employeeId, syncSysUser) -> {
            Long userId = dbEmployeeUserRelMap.get(employeeId);
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(size);
            if (StringUtils.isEmpty(deletedErrorUserMap.get(userId))) {
                map.put("success", Boolean.TRUE);
                Map<String, Object> param = Maps.newHashMapWithExpectedSize(3);
                param.put("userId", userId);
                param.put("employeeId", employeeId);
                param.put("chgRecordId", syncSysUser.getChgRecordId());
                params.add(param);
            } else {
                map.put("success", Boolean.FALSE);
                map.put("message", deletedErrorUserMap.get(userId));
            }
            result.put(syncSysUser, map);
        });
        LOGGER.info("syncResultMap|{}", employeeIdSyncSysUserMap);
        // Only successful entries become event parameters.
        triggerEvent(params);
        return result;
    }

    /**
     * Builds two lists from the current user status. Users whose enable is "1" go to disable, and
     * users not yet forbidden go to disableUser, so a user in both states gets both calls.
     * Afterwards each UserParam's success flag and message are read as the outcome.
     */
    private void disableUser(Set<Long> userIds, Map<Long, String> deletedErrorUserMap, Set<Long> deletedUserIds) {
        if (CollectionUtils.isEmpty(userIds)) {
            return;
        }

        DynamicObject[] userDys = ISysUserService.getInstance().queryUserStatus(userIds, null);
        List<UserParam> unForbiddenUsers = Lists.newArrayListWithCapacity(userDys.length);
        List<UserParam> unDisabledUsers = Lists.newArrayListWithCapacity(userDys.length);
        List<Long> unForbiddenUserIdList = Lists.newArrayListWithCapacity(userDys.length);
        List<Long> unDisabledUserIdList = Lists.newArrayListWithCapacity(userDys.length);

        for (DynamicObject userDy : userDys) {
            UserParam userParam = new UserParam();
            long userId = userDy.getLong("id");
            userParam.setId(userId);

            if (HRStringUtils.equals(userDy.getString("enable"), "1")) {
                UserParam disableParam = new UserParam();
                disableParam.setId(userId);
                unDisabledUsers.add(disableParam);
                unDisabledUserIdList.add(userId);
            }
            if (!userDy.getBoolean("isforbidden")) {
                unForbiddenUsers.add(userParam);
                unForbiddenUserIdList.add(userId);
            }
        }

        IUserService userService = (IUserService) ServiceFactory.getService(IUserService.class);
        LOGGER.info("disableUser|{}", unForbiddenUserIdList);
        userService.disableUser(unForbiddenUsers);
        LOGGER.info("disable|{}", unDisabledUserIdList);
        userService.disable(unDisabledUsers);


        deletedUserIds.addAll(unDisabledUsers.stream().filter(UserParam::isSuccess).map(UserParam::getId).collect(Collectors.toSet()));
        deletedUserIds.addAll(unForbiddenUsers.stream().filter(UserParam::isSuccess).map(UserParam::getId).collect(Collectors.toSet()));

        // Failures of the disable call keyed by user id. The toMap merge only concatenates
        // messages if the same id appears twice in the list.
        Map<Long, String> deletedDisabledErrorUserMap = unDisabledUsers.stream().filter(userParam -> !userParam.isSuccess())
                .collect(Collectors.toMap(UserParam::getId, UserParam::getMsg, (v1, v2) -> v1 + v2));
        Map<Long, String> deletedForbiddenMap = unForbiddenUsers.stream().filter(userParam -> !userParam.isSuccess())
                .collect(Collectors.toMap(UserParam::getId, UserParam::getMsg, (v1, v2) -> v1 + v2));

        // Appends the forbid failure after the disable failure for the same user. For example,
        // user 7 failing disable with "A" and disableUser with "B" ends as "AB"; a user that
        // failed only one call keeps that single message.
        if (!deletedForbiddenMap.isEmpty()) {
            deletedForbiddenMap.forEach((userId, error) -> {
                String errorMsg = deletedDisabledErrorUserMap.get(userId);
                if (StringUtils.isNotEmpty(errorMsg)) {
                    deletedDisabledErrorUserMap.put(userId, errorMsg + error);
                } else {
                    deletedDisabledErrorUserMap.put(userId, error);
                }
            });
        }

        deletedErrorUserMap.putAll(deletedDisabledErrorUserMap);
    }

    /**
     * Marks new employees whose global person has more than one current, active employee record.
     * Example: global person G owns new employee 10 and older employee 11, so the count for G is 2
     * and 10 is added. 11 is added only if it is also in newEmployeeDyMap.
     */
    private void initExistMulEmployeeIds() {
        Set<Long> globalPersonIds = Sets.newHashSetWithExpectedSize(newEmployeeDyMap.size());
        for (DynamicObject employeeDy : newEmployeeDyMap.values()) {
            globalPersonIds.add(employeeDy.getLong("globalperson.id"));
        }
        DynamicObject[] globalPersonEmployeeDys = IEmployeeDomainService.getInstance()
                .queryOriginalArray("id,globalperson.id",
                        new QFilter[]{new QFilter("globalperson", "in", globalPersonIds), new QFilter("iscurrentversion", "=", "1"), new QFilter("datastatus", "=", "1")});
        // Counts employees per global person across the query result, not across the requests.
        Map<Long, Long> globalPersonCountMap = Arrays.stream(globalPersonEmployeeDys).collect(Collectors.groupingBy(dy -> dy.getLong("globalperson.id"), Collectors.counting()));
        for (DynamicObject globalPersonEmployeeDy : globalPersonEmployeeDys) {
            long globalPersonId = globalPersonEmployeeDy.getLong("globalperson.id");
            Long employeeCount = globalPersonCountMap.getOrDefault(globalPersonId, 0L);
            long employeeId = globalPersonEmployeeDy.getLong("id");
            if (employeeCount > 1 && newEmployeeDyMap.containsKey(employeeId)) {
                existMulEmployeeIds.add(employeeId);
            }
        }
        LOGGER.info("existMulEmployeeIds|{}", existMulEmployeeIds);
    }

    /**
     * Per request, the outcome comes from buildErrorMsg, so the last UserParam recorded for the
     * employee decides it. Forbid and status calls overwrite the addOrUpdate result there, so a
     * failure in them is what gets reported. A success whose employee has no addOrUpdateSuccessMap
     * entry carries a null userId.
     */
    private Map<SyncSysUser, Map<String, Object>> buildResult() {
        int size = employeeIdSyncSysUserMap.size();
        Map<SyncSysUser, Map<String, Object>> result = Maps.newHashMapWithExpectedSize(size);
        List<Map<String, Object>> params = Lists.newArrayListWithCapacity(size);
        employeeIdSyncSysUserMap.forEach((employeeId, syncSysUser) -> {
            String errorMsg = buildErrorMsg(employeeId);
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(size);
            if (HRStringUtils.isEmpty(errorMsg)) {
                map.put("success", Boolean.TRUE);
                Map<String, Object> param = Maps.newHashMapWithExpectedSize(3);
                Long userId = addOrUpdateSuccessMap.get(employeeId);
                param.put("userId", userId);
                param.put("employeeId", employeeId);
                param.put("chgRecordId", syncSysUser.getChgRecordId());
                params.add(param);
            } else {
                map.put("success", Boolean.FALSE);
                map.put("message", errorMsg);
            }
            result.put(syncSysUser, map);
        });
        LOGGER.info("syncResultMap|{}", result);
        triggerEvent(params);
        return result;
    }

    /**
     * Sends at most 1000 entries per event, so 2500 successes become three events of 1000, 1000
     * and 500. Each payload is {"data":{"content":[...],"source":"chg" or "task"}}, serialised
     * with fastjson.
     */
    private void triggerEvent(List<Map<String, Object>> params) {
        if (CollectionUtils.isEmpty(params)) {
            LOGGER.info("params is empty");
            return;
        }
        for (List<Map<String, Object>> partitionParams : Lists.partition(params, 1000)) {
            Map<String, Object> content = new HashMap<>();
            content.put("content", partitionParams);
            content.put("source", recordLog ? "chg" : "task");
            Map<String, Object> data = new HashMap<>();
            data.put("data", content);
            String dataStr = JSON.toJSONString(data);
            LOGGER.info("triggerEventSubscribe |{}", dataStr);
            EventServiceHelper.triggerEventSubscribe("hrpi_employee.syncBosUser", dataStr);
        }
    }

    /**
     * Every key in employeeIdUserIdMap came from newNumberEmployeeDyMap, whose values come from
     * employeeIdDyMap, so the looked-up row is present.
     */
    private void resetNewOrUpdate() {
        employeeIdUserIdMap.keySet().forEach(employeeId -> {
            updateEmployeeDyMap.put(employeeId, employeeIdDyMap.get(employeeId));
            newEmployeeDyMap.remove(employeeId);
        });
    }


    /**
     * Keeps the first current entry row per employee. Employees without a row are missing from the
     * map, so syncSysUser neither enables nor disables them.
     */
    private void initEmployeeIsHired() {
        DynamicObject[] empEntRelDys = IEmpEntRelDomainService.getInstance()
                .queryOriginalArray("employee.id,ishired",
                        new QFilter[]{new QFilter("employee", "in", employeeIdDyMap.keySet()), new QFilter("iscurrentdata", "=", Boolean.TRUE)});
        employeeIdIsHiredMap = Arrays.stream(empEntRelDys)
                .collect(Collectors.toMap(empEntRel -> empEntRel.getLong("employee.id"),
                        dy -> dy.getBoolean("ishired"), (v1, v2) -> v1));
    }

    /**
     * Only multi-employee new people with a non-zero previous employee id contribute. The users
     * linked to those previous employees through person-user relations are queued in
     * disableUserIds.
     */
    private void initReEntryOldUserIds() {
        Set<Long> disableOldEmployeeIds = Sets.newHashSetWithExpectedSize(existMulEmployeeIds.size());
        existMulEmployeeIds.forEach(existMulEmployeeId -> {
            DynamicObject employeeDy = employeeIdDyMap.get(existMulEmployeeId);
            long oldEmployeeId = employeeDy.getLong("oldemployee.id");
            if (oldEmployeeId == 0L) {
                return;
            }
            disableOldEmployeeIds.add(oldEmployeeId);
        });
        LOGGER.info("disableOldEmployeeIds |{}", disableOldEmployeeIds);
        DynamicObject[] disableOldEmployeeRelDys = IPersonUserRelDomainService.getInstance().queryOriginalArray("user",
                new QFilter[]{new QFilter("employee", "in", disableOldEmployeeIds)});
        for (DynamicObject disableOldEmployeeRelDy : disableOldEmployeeRelDys) {
            disableUserIds.add(disableOldEmployeeRelDy.getLong("user"));
        }
        LOGGER.info("disableUserIds |{}", disableUserIds);
    }


    /**
     * Matches new employees to existing users by equal number and equal name. A pair is kept
     * unless the employee already appears in a relation of one of the matched users, or it belongs
     * to a multi-employee person. Example: new employee 10 with number E1 and name Li, and user
     * 500 with E1 and Li, gives 10→500, and 10 moves to the update group. With a different name,
     * 10 stays new and disableConflictBosUser later disables user 500 because the number matches.
     */
    private void initNewEmployeeIdsExistUser() {
        DynamicObject[] bosUserDys = ISysUserService.getInstance().getBosUser("id,enable,number,name",
                Lists.newArrayList(newNumberEmployeeDyMap.keySet()), null);
        Map<Long, Long> employeeUserMap = Maps.newHashMapWithExpectedSize(bosUserDys.length);
        Set<Long> exitBosUserIds = Sets.newHashSetWithExpectedSize(bosUserDys.length);
        for (DynamicObject bosUserDy : bosUserDys) {
            String bosUserNumber = bosUserDy.getString("number");
            DynamicObject employeeDy = newNumberEmployeeDyMap.get(bosUserNumber);
            if (!HRObjectUtils.isEmpty(employeeDy) && HRStringUtils.equals(employeeDy.getString("name"), bosUserDy.getString("name"))) {
                long userId = bosUserDy.getLong("id");
                exitBosUserIds.add(userId);
                employeeUserMap.put(employeeDy.getLong("id"), userId);
            }
        }
        DynamicObject[] userRelDys = IPersonUserRelDomainService.getInstance()
                .queryOriginalArray("employee.id,user",
                        new QFilter[]{new QFilter("user", "in", exitBosUserIds)});
        List<Long> exitEmployeeIds = Arrays.stream(userRelDys).map(relate -> relate.getLong("employee.id"))
                .collect(Collectors.toList());
        employeeUserMap.forEach((employee, userId) -> {
            if (!exitEmployeeIds.contains(employee) && !existMulEmployeeIds.contains(employee)) {
                employeeIdUserIdMap.put(employee, userId);
            }
        });
        // This is a live key view, so the removeAll below drops the matched employees from
        // newEmployeeDyMap.
        Set<Long> notExitRelEmployeeIds = employeeIdUserIdMap.keySet();
        LOGGER.info("notExitRelEmployeeIds |{}", notExitRelEmployeeIds);
        newEmployeeDyMap.keySet().removeAll(notExitRelEmployeeIds);

    }

    /**
     * Splits loaded employees by whether any person-user relation exists; when an employee has
     * several relations, the last user read wins. Only employees without a relation go into
     * newNumberEmployeeDyMap, which is later used for number-based user matching.
     */
    private void initEmployeeIdGroup() {
        Set<Long> employeeIds = employeeIdDyMap.keySet();
        // 用户关系
        DynamicObject[] employeeUserRelDys = IPersonUserRelDomainService.getInstance()
                .queryOriginalArray("employee.id,user",
                        new QFilter[]{new QFilter("employee", "in", employeeIds)});
        dbEmployeeUserRelMap = Arrays.stream(employeeUserRelDys).collect(Collectors.toMap(dy -> dy.getLong("employee.id"),
                dy -> dy.getLong("user"), (v1, v2) -> v2));


        employeeIdDyMap.forEach((employeeId, employeeDy) -> {
            String number = employeeDy.getString("empnumber");
            numberEmployeeIdMap.put(number, employeeId);
            if (dbEmployeeUserRelMap.containsKey(employeeId)) {
                updateEmployeeDyMap.put(employeeId, employeeDy);
            } else {
                newEmployeeDyMap.put(employeeId, employeeDy);
                newNumberEmployeeDyMap.put(number, employeeDy);
            }
        });
    }

    /**
     * 删除失败的人员
     */
    private void removeErrorEmployeeIds(Set<Long> employeeIds) {
        // Removes, in place, employees whose latest UserParam failed and employees whose request
        // already carries an error such as a missing employee. Callers pass live key views or
        // working sets, so the removal changes the caller's map or set, not a copy.
        Set<Long> syncErrorEmployeeIds = Sets.newHashSetWithExpectedSize(employeeIdUserIdMap.size());
        syncResultMap.forEach((employeeId, userParam) -> {
            if (!userParam.isSuccess()) {
                syncErrorEmployeeIds.add(employeeId);
            }
        });
        employeeIds.removeAll(syncErrorEmployeeIds);
        employeeIds.removeIf(employeeId -> {
            SyncSysUser syncSysUser = employeeIdSyncSysUserMap.get(employeeId);
            // An employee without a request entry, such as an external superior, is never removed
            // by the error check.
            if (syncSysUser == null) {
                return false;
            }
            String errorMsg = this.errorMsg.get(syncSysUser);
            return HRStringUtils.isNotEmpty(errorMsg);
        });
    }

    /**
     * The key set is a view, so removeErrorEmployeeIds also drops failed employees from the map
     * iterated below, and they get no relation. Relations are only inserted: an employee that
     * already has any relation row keeps it unchanged, even if the user id differs.
     */
    private void savePersonUserRel(Map<Long, Long> employeeIdUserIdMap) {
        Set<Long> employeeIds = employeeIdUserIdMap.keySet();
        removeErrorEmployeeIds(employeeIds);
        DynamicObject[] existEmployeeRel = IPersonUserRelDomainService.getInstance()
                .query("employee,user,id,enable",
                        new QFilter[]{new QFilter("employee", "in", employeeIds)});
        Set<Long> existRelEmployeeIds = Arrays.stream(existEmployeeRel).map(dy -> dy.getLong("employee.id"))
                .collect(Collectors.toSet());
        List<DynamicObject> personUserRelDys = Lists.newArrayListWithCapacity(employeeIds.size());
        employeeIdUserIdMap.forEach((employeeId, userId) -> {
            if (!existRelEmployeeIds.contains(employeeId)) {
                DynamicObject personUserRelDy = IPersonUserRelDomainService.getInstance().generateEmptyDynamicObject();
                personUserRelDy.set("employee", employeeId);
                personUserRelDy.set("user", userId);
                personUserRelDy.set("enable", "1");
                personUserRelDys.add(personUserRelDy);
            }
        });
        // Saves every new relation in one call, enabled as "1".
        IPersonUserRelDomainService.getInstance().save(personUserRelDys.toArray(new DynamicObject[0]));
    }

    /**
     * Works on a copy so filtering does not touch newEmployeeDyMap, and skips employees that
     * succeeded during the update pass. Re-entry and conflicting users are disabled before
     * syncSysUser runs. The empty user map means no UserParam gets an id, so every employee is
     * sent to addOrUpdate without one.
     */
    private void syncNewSysUser() {
        Set<Long> employeeIds = new HashSet<>(newEmployeeDyMap.keySet());
        employeeIds.removeAll(addOrUpdateSuccessMap.keySet());
        LOGGER.info("syncNewSysUser|{}", employeeIds);
        disableUser(disableUserIds);
        disableConflictBosUser(employeeIds);
        syncSysUser(employeeIds, new HashMap<>());
    }

    /**
     * Disables every enabled user that either has the number of an employee about to be created or
     * is linked to one of those employees. When one user is linked to several employees, the first
     * one read is kept in the map.
     */
    private void disableConflictBosUser(Set<Long> employeeIds) {
        Set<String> numbers = Sets.newHashSetWithExpectedSize(employeeIds.size());
        employeeIds.forEach(employeeId ->
                Optional.ofNullable(employeeIdDyMap.get(employeeId)).ifPresent(dy -> numbers.add(dy.getString("empnumber")))
        );
        DynamicObject[] oldRelateDataDy = IPersonUserRelDomainService.getInstance()
                .queryOriginalArray(
                        "employee.id,user",
                        new QFilter[]{new QFilter("employee", "in", employeeIds)});
        Map<Long, Long> dbEmployeeUserIdMap = Arrays.stream(oldRelateDataDy).collect(Collectors.toMap(dy -> dy.getLong("user"),
                dy -> dy.getLong("employee.id"), (v1, v2) -> v1));
        Set<Long> existRelUserIds = dbEmployeeUserIdMap.keySet();

        DynamicObject[] conflictBosUserDys = ISysUserService.getInstance().
                queryOriginalArray("id",
                        new QFilter[]{new QFilter("enable", "=", "1"),
                                new QFilter("number", "in", numbers).or("id", "in", existRelUserIds)});
        Set<Long> conflictBosUserIds = Arrays.stream(conflictBosUserDys).map(dy -> dy.getLong("id"))
                .collect(Collectors.toSet());
        LOGGER.info("conflictBosUserIds|{}", conflictBosUserIds);
        disableUser(conflictBosUserIds);
    }

    /**
     * Later entries win in putAll, so a user matched by number and name replaces any user from an
     * existing relation. employeeIds is a live view of updateEmployeeDyMap's keys.
     */
    private void syncUpdateSysUser() {
        Set<Long> employeeIds = updateEmployeeDyMap.keySet();
        Map<Long, Long> employeeUserMap = Maps.newHashMapWithExpectedSize(employeeIds.size());
        employeeUserMap.putAll(dbEmployeeUserRelMap);
        employeeUserMap.putAll(employeeIdUserIdMap);
        LOGGER.info("syncUpdateSysUser employeeIds|{},employeeUserMap|{}", employeeIds, employeeUserMap);
        syncSysUser(employeeIds, employeeUserMap);
    }

    /**
     * One pass. It filters out failed employees, loads assignments and superiors, creates missing
     * superiors, then creates or updates the employees' users. Next it applies forbid and enable
     * state from the hired flag, saves relations and writes logs. The extension-data flag is reset
     * so buildSyncSysUserInfo reloads credentials, contacts and addresses for each pass.
     */
    private void syncSysUser(Set<Long> employeeIds, Map<Long, Long> employeeUserMap) {
        // 每次调用syncSysUser时重置extDataLoaded标识
        employeeExtDataLoaded = false;
        // 记录当前批次需要处理的员工ID（不含同批次预创建的上级，仅用于日志和合并map管理）
        currentBatchProcessedEmpIds = new HashSet<>(employeeIds);
        LOGGER.info("syncSysUser employeeIds|{},employeeUserMap|{}", employeeIds, employeeUserMap);
        // In the new pass this mainly drops employees with a pre-recorded error and same-batch
        // superiors that failed during the update pass.
        removeErrorEmployeeIds(employeeIds);
        // An empty set ends the pass before any load, user call or log write.
        if (CollectionUtils.isEmpty(employeeIds)) {
            return;
        }
        //加载任职关系 以及是否负责人映射 以及直接上级
        loadEmpPosOrgRel();

        //处理同批次人员的直接上级（分层预创建，解决循环依赖）
        if (sameBatchSuperiorEmpIds != null && !sameBatchSuperiorEmpIds.isEmpty()) {
            // Same-batch superiors are created layer by layer first, so their user ids are in
            // empPosOrgRelSuperUserMap before the main UserParams are built.
            preCreateSameBatchSuperiors(employeeIds, employeeUserMap);
        }

        //预先创建外部的直接上级用户（不在本次同步数据中且bos表中不存在）
        if (pendingSuperiorUserParams != null && !pendingSuperiorUserParams.isEmpty()) {
            LOGGER.info("syncSysUser pre-creating {} external superior users", pendingSuperiorUserParams.size());
            // Superiors outside the requests and without any user are created before the main
            // call, without superiors of their own, so subordinates can reference them.
            ISysUserService.getInstance().addOrUpdate(pendingSuperiorUserParams);
            parseError(pendingSuperiorUserParams, "preCreateExternalSuperiors");

            for (UserParam superiorParam : pendingSuperiorUserParams) {
                //通过userParam中的number找到对应的empId
                String empNumber = getEmpNumberFromUserParam(superiorParam);
                // The number written into the superior's data map is the only link back to its
                // employee id.
                Long empId = pendingSuperiorNumberToEmpIdMap.get(empNumber);
                if (empId != null) {
                    if (superiorParam.isSuccess()) {
                        //更新该direct superior对应的所有任职关系是superUserId
                        List<Long> relIds = pendingSuperiorEmpIdToEmpPosOrgRelIds != null
                                ? pendingSuperiorEmpIdToEmpPosOrgRelIds.get(empId) : null;
                        if (relIds != null) {
                            // Every assignment that reports to this superior gets the new user id
                            // as its superior.
                            relIds.forEach(relId -> empPosOrgRelSuperUserMap.put(relId, superiorParam.getId()));
                        }
                    }
                }
            }
        }

        // 构建主要同步数据（同批次上级已在preCreateSameBatchSuperiors中预创建，记录日志并设置superUserId）
        List<UserParam> userParams = buildSyncSysUserInfo(employeeIds, employeeUserMap);
        // A UserParam carries an id only when employeeUserMap held a user for that employee. The
        // success flag and message are read from the same objects afterwards.
        ISysUserService.getInstance().addOrUpdate(userParams);
        parseError(userParams, "addOrUpdate");

        // 处理主要同步结果（记录到syncResultMap和addOrUpdateSuccessMap，并更新employeeUserIdMap）
        Map<Long, Long> employeeUserIdMap = Maps.newHashMapWithExpectedSize(employeeUserMap.size());
        // Only employees known to numberEmployeeIdMap are recorded; on success each is also added
        // to the local map used for relations and enabling.
        processUserParamResults(userParams, (empId, userId) -> employeeUserIdMap.put(empId, userId));

        // 合并同批次上级预创建后的userId（这些在preCreateSameBatchSuperiors中已记录日志并设置superUserId）
        if (sameBatchSuperiorUserIdMap != null && !sameBatchSuperiorUserIdMap.isEmpty()) {
            // The field is cleared so the next pass does not merge these ids again.
            employeeUserIdMap.putAll(sameBatchSuperiorUserIdMap);
            sameBatchSuperiorUserIdMap = null;
        }

        //回写预创建的用户ID到employeeUserIdMap，用于后续personuserrel保存
        if (pendingSuperiorUserParams != null && !pendingSuperiorUserParams.isEmpty()) {
            // 先回写userId到employeeUserIdMap
            for (UserParam superiorParam : pendingSuperiorUserParams) {
                // Writes back external superiors' new user ids so savePersonUserRel creates their
                // relations.
                String empNumber = getEmpNumberFromUserParam(superiorParam);
                Long empId = pendingSuperiorNumberToEmpIdMap.get(empNumber);
                if (empId != null && superiorParam.isSuccess()) {
                    employeeUserIdMap.put(empId, superiorParam.getId());
                }
            }

            // 记录预创建上级用户的日志，但不添加到addOrUpdateSuccessMap和syncResultMap
            // 避免这些上级员工的状态被更新或被当作正常员工返回值
            List<DynamicObject> superiorSyncLogDys = new ArrayList<>();
            // External superiors get their own log rows here because recordSyncLog and
            // updateSyncLog only walk the requests.
            HRBaseServiceHelper syncLogServiceHelper = new HRBaseServiceHelper("hrpi_synclog");

            for (UserParam superiorParam : pendingSuperiorUserParams) {
                String empNumber = getEmpNumberFromUserParam(superiorParam);
                Long empId = pendingSuperiorNumberToEmpIdMap.get(empNumber);
                if (empId != null) {
                    //只记录日志，不影响员工状态确认和返回值
                    // 只有在本次同步数据外的上级才需要记录日志
                    if (!employeeIdDyMap.containsKey(empId)) {
                        // Status "1" is success and "0" failure; the failure message goes to
                        // rtparam.
                        String status = superiorParam.isSuccess() ? "1" : "0";
                        String rtparam = superiorParam.isSuccess() ? null : superiorParam.getMsg();
                        DynamicObject syncLogDy = createSyncLogDy(syncLogServiceHelper, empNumber,
                                (String) superiorParam.getDataMap().get("name"), "add", status, rtparam);
                        superiorSyncLogDys.add(syncLogDy);
                    }
                }
            }

            // 批量保存预创建上级用户的同步日志
            if (!superiorSyncLogDys.isEmpty()) {
                syncLogServiceHelper.save(superiorSyncLogDys.toArray(new DynamicObject[0]));
                LOGGER.info("syncSysUser recorded {} superior sync logs", superiorSyncLogDys.size());
            }

            // Cleared so the next pass does not create the same superiors again.
            pendingSuperiorUserParams = null;
        }

        // 清理上级empId -> empPosOrgRelIds映射
        if (pendingSuperiorEmpIdToEmpPosOrgRelIds != null) {
            // Cleared after use, so a later pass only sees a mapping that preSyncSuperiorUsers
            // builds for that pass.
            pendingSuperiorEmpIdToEmpPosOrgRelIds = null;
        }

        // 合并同步后预建立的上级用户映射（已有bosuser但personuserrel未创建的直接上级）
        if (preSyncedSuperiorEmpUserMap != null && !preSyncedSuperiorEmpUserMap.isEmpty()) {
            // Superiors matched to an existing user only need a relation, which savePersonUserRel
            // creates from this map.
            employeeUserIdMap.putAll(preSyncedSuperiorEmpUserMap);
            preSyncedSuperiorEmpUserMap = null;
        }

        //处理在职信息
        Map<Long, Long> enableUserIds = Maps.newHashMapWithExpectedSize(employeeIds.size());
        // Keyed by user id with the employee id as value, the shape updateForbiddenUser and
        // updateUserStatus expect.
        Map<Long, Long> disableUserIds = Maps.newHashMapWithExpectedSize(employeeIds.size());
        // Walks every loaded employee, not only this pass. A hired employee needs a user id from
        // this pass's results, and a non-hired one a user id from employeeUserMap. Anyone else,
        // including employees of the other pass, is logged and skipped. External superiors have no
        // hired entry, so their state is not changed here.
        employeeIdIsHiredMap.forEach((employeeId, isHired) -> {
            if (isHired) {
                Long userId = employeeUserIdMap.get(employeeId);
                if (userId == null) {
                    LOGGER.warn("sync result employeeId|{} userId is null", employeeId);
                    return;
                }
                enableUserIds.put(userId, employeeId);
            } else {
                Long userId = employeeUserMap.get(employeeId);
                if (userId == null) {
                    LOGGER.warn("employeeUserMap employeeId|{} userId is null", employeeId);
                    return;
                }
                disableUserIds.put(userId, employeeId);
            }
        });

        //发布锁定解锁
        updateForbiddenUser(enableUserIds, false);
        // The forbid flag is changed before the enable status. Each call records its UserParams in
        // syncResultMap by employee id, replacing the addOrUpdate result.
        updateForbiddenUser(disableUserIds, true);
        //发布状态
        updateUserStatus(enableUserIds, true);
        // These run before savePersonUserRel, whose removeErrorEmployeeIds reads syncResultMap, so
        // an employee whose forbid or status change failed gets no new relation row.
        updateUserStatus(disableUserIds, false);
        //保存用户关系 主要是人员id与用户id
        savePersonUserRel(employeeUserIdMap);

        // Both log writers skip employees outside currentBatchProcessedEmpIds, so each pass logs
        // only its own employees.
        if (recordLog) {
            recordSyncLog();
        } else {
            updateSyncLog();
        }
        // 清理当前批次处理的员工ID集合
        currentBatchProcessedEmpIds = null;
    }

    /**
     * 分层预创建同批次新增加的直接上级用户
     * <p>
     * 排序规则：直接上级没有上级的先创建，有上级的后创建
     * 使用分层递归：每次选择没有未创建上级的批次，多次提交，直到全部创建完毕
     * <p>
     * 说明：同批次上级在此处创建并单独记录日志，结果写入syncResultMap和addOrUpdateSuccessMap，
     * 之后从待同步集合和currentBatchProcessedEmpIds中移除，
     * 创建成功的上级会从newEmployeeDyMap/newNumberEmployeeDyMap中移除，
     * 避免在syncNewSysUser中被重复同步、日志重复记录
     * 创建成功的上级之后回写superUserId
     */
    private void preCreateSameBatchSuperiors(Set<Long> employeeIds, Map<Long, Long> employeeUserMap) {
        // 将同批次上级合并到当前批次处理集合中
        currentBatchProcessedEmpIds.addAll(sameBatchSuperiorEmpIds);

        // A working copy; the field keeps the full set for the log, cleanup and removal steps
        // after the loop.
        Set<Long> remaining = new HashSet<>(sameBatchSuperiorEmpIds);
        LOGGER.info("preCreateSameBatchSuperiors creating {} same-batch superiors in layers: {}", remaining.size(), remaining);
        sameBatchSuperiorUserIdMap = new HashMap<>(sameBatchSuperiorEmpIds.size());

        //构建直接上级员工ID之间的依赖关系（用于分批）
        Map<Long, Long> superiorDependencyMap = buildSuperiorDependencyMap(remaining);

        // 分层递归创建：每次选择没有未创建上级的批次，多次提交
        int layerIndex = 0;
        // Example: assignment X reports to new employee B, and B reports to new employee A, so the
        // dependencies give B→A. Layer 1 holds A only. Creating A puts A's user id on every
        // assignment that reports to A, including B's. Layer 2 then builds B with that superior
        // filled in.
        while (!remaining.isEmpty()) {
            layerIndex++;
            Set<Long> currentLayer = new HashSet<>(remaining.size());

            //选择当前层：所有没有未创建上级的人员
            for (Long empId : remaining) {
                Long depSuperiorEmpId = superiorDependencyMap.get(empId);
                // Only the one recorded superior per employee is checked; a superior already
                // removed from remaining no longer blocks.
                if (depSuperiorEmpId != null && remaining.contains(depSuperiorEmpId)) {
                    //该人员的直接上级也在同批次
                    continue;
                }
                currentLayer.add(empId);
            }

            //如果当前层为空，说明存在循环依赖
            if (currentLayer.isEmpty()) {
                // Example: A reports to B and B to A, so neither can go first. Both are created
                // together, with whatever superior value is currently in empPosOrgRelSuperUserMap.
                LOGGER.warn("preCreateSameBatchSuperiors detected circular dependency among {} employees, forcing creation with null superior: {}", remaining.size(), remaining);
                currentLayer.addAll(remaining);
            }

            LOGGER.info("preCreateSameBatchSuperiors layer {}: creating {} superiors: {}", layerIndex, currentLayer.size(), currentLayer);

            //构建并创建当前层的上级用户
            List<UserParam> layerParams = buildSyncSysUserInfo(currentLayer, employeeUserMap);
            ISysUserService.getInstance().addOrUpdate(layerParams);
            parseError(layerParams, "preCreateSameBatchSuperiors-layer" + layerIndex);

            //处理当前层预创建结果
            processUserParamResults(layerParams, (empId, userId) -> {
                // 更新该上级对应的所有任职关系的superUserId
                List<Long> relIds = sameBatchSuperiorEmpIdToRelIds.get(empId);
                if (relIds != null) {
                    for (Long relId : relIds) {
                        empPosOrgRelSuperUserMap.put(relId, userId);
                    }
                }
                // Also writes into the caller's employeeUserMap, so a non-hired superior can later
                // be found there for disabling.
                employeeUserMap.put(empId, userId);
                //记录userId供主要同步结果合并使用
                sameBatchSuperiorUserIdMap.put(empId, userId);
            });

            //已创建的人员从剩余集合中移除
            remaining.removeAll(currentLayer);
        }

        // 所有同批次上级创建完毕后，从待同步数据中移除它们
        // 这样在syncSysUser主流程中不会被重复处理，也避免被重复记录日志
        employeeIds.removeAll(sameBatchSuperiorEmpIds);

        // 记录同批次上级的同步日志
        // 注意：以下操作仅用于日志记录和结果跟踪，不会再次调用用户创建API
        HRBaseServiceHelper syncLogServiceHelper = new HRBaseServiceHelper("hrpi_synclog");
        List<DynamicObject> sameBatchSuperiorSyncLogDys = new ArrayList<>(sameBatchSuperiorEmpIds.size());
        for (Long empId : sameBatchSuperiorEmpIds) {
            DynamicObject employeeDy = employeeIdDyMap.get(empId);
            if (employeeDy == null) {
                continue;
            }

            // 从syncResultMap获取预创建结果
            UserParam param = syncResultMap.get(empId);
            boolean isSuccess = param != null && param.isSuccess();

            // 记录日志
            // status: "1"=成功, "0"=失败
            String status = isSuccess ? "1" : "0";
            // "unknown error" is used only when no UserParam was recorded for that superior.
            String rtparam = isSuccess ? null : (param != null ? param.getMsg() : "unknown error");
            DynamicObject syncLogDy = createSyncLogDy(syncLogServiceHelper,
                    employeeDy.getString("empnumber"),
                    employeeDy.getString("name"),
                    "add", status, rtparam);
            sameBatchSuperiorSyncLogDys.add(syncLogDy);
        }

        // 批量保存同批次上级同步日志
        if (!sameBatchSuperiorSyncLogDys.isEmpty()) {
            syncLogServiceHelper.save(sameBatchSuperiorSyncLogDys.toArray(new DynamicObject[0]));
            LOGGER.info("preCreateSameBatchSuperiors recorded {} same-batch superior sync logs", sameBatchSuperiorSyncLogDys.size());
        }

        // 同批次上级已单独记录日志，从当前批次处理集合中移除，避免重复记录
        currentBatchProcessedEmpIds.removeAll(sameBatchSuperiorEmpIds);

        // 从newEmployeeDyMap等移除已创建的上级，避免syncNewSysUser重复处理
        for (Long empId : sameBatchSuperiorEmpIds) {
            // Only successful superiors leave the new group. Failed ones remain but carry a failed
            // UserParam in syncResultMap, so removeErrorEmployeeIds drops them in the new pass and
            // they are not retried within this call.
            if (addOrUpdateSuccessMap.containsKey(empId)) {
                String empNumber = getEmployeeNumber(empId);
                if (empNumber != null) {
                    newEmployeeDyMap.remove(empId);
                    newNumberEmployeeDyMap.remove(empNumber);
                }
            }
        }

        // Cleared so the next pass only processes same-batch superiors that preSyncSuperiorUsers
        // finds again.
        sameBatchSuperiorEmpIds = null;
        sameBatchSuperiorEmpIdToRelIds = null;

        LOGGER.info("preCreateSameBatchSuperiors completed, sameBatchSuperiorUserIdMap: {}", sameBatchSuperiorUserIdMap);
    }

    /**
     * 构建直接上级员工ID之间的依赖关系
     *
     * @param sameBatchEmpIds 同批次直接上级员工ID集合
     * @return direct superior empId -> its direct superior empId映射
     */
    private Map<Long, Long> buildSuperiorDependencyMap(Set<Long> sameBatchEmpIds) {
        // For each same-batch superior, records the first of its own assignments whose superior is
        // another same-batch superior, skipping itself and 0. Example: B's assignments report to B
        // and then to A, with A in the set, so the result holds B→A. Without loaded assignments
        // the map is empty and every superior lands in the first layer.
        Map<Long, Long> dependencyMap = new HashMap<>();
        if (empPosOrgRelMap == null || directSuperiorEmployeeMap == null) {
            return dependencyMap;
        }

        // 对每个同批次的直接上级，检查它是否有直接上级也在同批次
        for (Long empId : sameBatchEmpIds) {
            List<DynamicObject> ownRels = empPosOrgRelMap.get(empId);
            if (ownRels == null || ownRels.isEmpty()) {
                continue;
            }
            for (DynamicObject rel : ownRels) {
                Long relId = rel.getLong("id");
                Long mySuperiorEmpId = directSuperiorEmployeeMap.get(relId);
                if (mySuperiorEmpId != null && mySuperiorEmpId.equals(empId)) {
                    continue;
                }
                if (mySuperiorEmpId != null && mySuperiorEmpId != 0L
                        && sameBatchEmpIds.contains(mySuperiorEmpId)) {
                    // 该direct superior的直接上级也在同批次（且不是自己）
                    dependencyMap.put(empId, mySuperiorEmpId);
                    break;
                }
            }
        }

        LOGGER.info("buildSuperiorDependencyMap result: {}", dependencyMap);
        return dependencyMap;
    }

    /**
     * Finds earlier failed log rows by the request's JSON, with status "0" and trytime at most 3.
     * A success sets status "1" and clears rtparam; a failure stores the new message and adds one
     * to trytime. Example: a row at trytime 3 that fails again becomes 4 and is no longer selected
     * by later runs. Rows that are not touched are written back unchanged.
     */
    private void updateSyncLog() {
        HRBaseServiceHelper syncLogServiceHelper = new HRBaseServiceHelper("hrpi_synclog");
        List<String> params = Lists.newArrayListWithCapacity(employeeIdSyncSysUserMap.size());
        employeeIdSyncSysUserMap.forEach((employeeId, syncSysUser) -> {
            params.add(SerializationUtils.toJsonString(syncSysUser));
        });
        DynamicObject[] dbErrorErrorLogDys = syncLogServiceHelper.query("id,status,rtparam,param,trytime",
                new QFilter[]{new QFilter("param", "in", params),
                        new QFilter("status", "in", "0"),
                        new QFilter("trytime", "<=", 3)});
        // Several rows with the same request JSON collapse to the first; only that one is
        // modified.
        Map<String, DynamicObject> dbErrorMap = Arrays.stream(dbErrorErrorLogDys).collect(Collectors.toMap(dy ->
                dy.getString("param"), dy -> dy, (v1, v2) -> v1));
        employeeIdSyncSysUserMap.forEach((employeeId, syncSysUser) -> {
            // 只更新当前批次处理的员工对应的日志，同批次预创建的上级人员由preCreateSameBatchSuperiors单独记录日志
            if (currentBatchProcessedEmpIds != null && !currentBatchProcessedEmpIds.contains(employeeId)) {
                return;
            }
            String param = SerializationUtils.toJsonString(syncSysUser);
            DynamicObject dbErrorErrorLogDy = dbErrorMap.get(param);
            if (dbErrorErrorLogDy == null) {
                return;
            }
            String errorMsg = buildErrorMsg(employeeId);
            if (HRStringUtils.isEmpty(errorMsg)) {
                dbErrorErrorLogDy.set("rtparam", null);
                dbErrorErrorLogDy.set("status", "1");
            } else {
                dbErrorErrorLogDy.set("rtparam", errorMsg);
                dbErrorErrorLogDy.set("status", "0");
                int tryTime = dbErrorErrorLogDy.getInt("trytime");
                dbErrorErrorLogDy.set("trytime", tryTime + 1);
            }
        });
        syncLogServiceHelper.update(dbErrorErrorLogDys);
    }

    /**
     * One new log row per employee handled in this pass, holding the request JSON, the number and
     * name, status "1" or "0" and the error text.
     */
    private void recordSyncLog() {
        HRBaseServiceHelper syncLogServiceHelper = new HRBaseServiceHelper("hrpi_synclog");
        List<DynamicObject> syncLogDys = Lists.newArrayListWithCapacity(employeeIdSyncSysUserMap.size());
        employeeIdSyncSysUserMap.forEach((employeeId, syncSysUser) -> {
            // 只记录当前批次处理的员工日志，同批次预创建的上级人员已在preCreateSameBatchSuperiors中单独记录
            if (currentBatchProcessedEmpIds != null && !currentBatchProcessedEmpIds.contains(employeeId)) {
                return;
            }
            DynamicObject employeeDy = employeeIdDyMap.get(employeeId);
            if (employeeDy == null) {
                return;
            }
            String number = employeeDy.getString("empnumber");
            String name = employeeDy.getString("name");
            String synctype;
            if (HRStringUtils.isEmpty(syncSysUser.getSyncType())) {
                // Without an explicit type, "add" means the employee is still in the new group, or
                // it succeeded now without a prior relation. Example: an employee matched to an
                // existing user by number and name succeeds in the update pass and is logged as
                // "add".
                boolean isAdd = newEmployeeDyMap.containsKey(employeeId) || (addOrUpdateSuccessMap.containsKey(employeeId) && !dbEmployeeUserRelMap.containsKey(employeeId));
                synctype = isAdd ? "add" : "update";
            } else {
                synctype = syncSysUser.getSyncType();
            }
            String errorMsg = buildErrorMsg(employeeId);

            String status = HRStringUtils.isEmpty(errorMsg) ? "1" : "0";
            DynamicObject syncLogDy = createSyncLogDy(syncLogServiceHelper, number, name,
                    synctype, status, errorMsg);
            syncLogDy.set("param", SerializationUtils.toJsonString(syncSysUser));
            syncLogDys.add(syncLogDy);
        });
        syncLogServiceHelper.save(syncLogDys.toArray(new DynamicObject[0]));
    }

    /**
     * 构建错误信息
     */
    private String buildErrorMsg(Long employeeId) {
        // The latest UserParam for the employee takes priority; only when none exists is a
        // pre-recorded request error returned. null means success.
        SyncSysUser syncSysUser = employeeIdSyncSysUserMap.get(employeeId);
        UserParam userParam = syncResultMap.get(employeeId);
        if (Objects.isNull(userParam)) {
            return errorMsg.get(syncSysUser);
        }
        if (!userParam.isSuccess()) {
            return userParam.getMsg();
        }
        return null;
    }

    /**
     * 加载证件信息
     */
    private void loadEmployeePerCre() {
        // One credential per employee, limited to the identity-card type; the first row read wins.
        // It covers every loaded employee, not only the current pass.
        DynamicObject[] perCreDys = IPerCreDomainService.getInstance().queryOriginalArray(
                "id,employee.id,number,countrycode.id",
                new QFilter[]{
                        new QFilter("employee", "in", employeeIdDyMap.keySet()),
                        new QFilter("credentialstype", "=", HRPIValueConstants.CARD_TYPE)
                });
        employeePerCreMap = Arrays.stream(perCreDys).collect(Collectors.toMap(dy -> dy.getLong("employee.id"), dy -> dy, (v1, v2) -> v1));
    }

    private void loadPerContact() {
        DynamicObject[] perContactDys = IPerContactDomainService.getInstance().queryOriginalArray(
                "id,phone,peremail,workphone,employee.id",
                new QFilter[]{
                        new QFilter("employee", "in", employeeIdDyMap.keySet()),
                });
        // Contact types are loaded at the same time because genContactEntity looks them up by id.
        perContactDyMap = Arrays.stream(perContactDys).collect(Collectors.toMap(dy -> dy.getLong("employee.id"), dy -> dy, (v1, v2) -> v1));
        contactTypeDyMap = genContactDy();
    }

    private void loadPerAddress() {
        DynamicObject[] perAddressDys = IPerAddressDomainService.getInstance().queryOriginalArray(
                "id,addressinfo,countrycode.id,employee.id",
                new QFilter[]{
                        new QFilter("employee", "in", employeeIdDyMap.keySet()),
                        new QFilter("addresstype", "=", 1010L)
                });
        // One address per employee with address type 1010; the first row read wins.
        perAddressDyMap = Arrays.stream(perAddressDys).collect(Collectors.toMap(dy -> dy.getLong("employee.id"), dy -> dy, (v1, v2) -> v1));
    }

    /**
     * Loads current assignments of every loaded employee. The charge flags and direct superiors
     * are then resolved, and self references are removed before preSyncSuperiorUsers reads the
     * superior maps. Last, assignments are grouped per employee and filtered by hired state. Both
     * passes call this, so superior ids created in the update pass are found again in the new
     * pass.
     */
    private void loadEmpPosOrgRel() {
        DynamicObject[] empPosOrgRelDys = IEmpPosOrgRelDomainService.getInstance().queryOriginalArray(
                "id,employee.assignment.id,startdate,timeseq,isprimary,assignment.id,orgrelseq,assignment.isprimary," +
                        "job.id,job.name,adminorg.id,adminorg.name,position.id," +
                        "position.name,position.adminorg.id,employee.id,isquitassignment",
                new QFilter[]{
                        new QFilter("employee", "in", employeeIdDyMap.keySet()),
                        new QFilter("iscurrentdata", "=", Boolean.TRUE)
                });
        List<Long> empPosOrgRelIds = Lists.newArrayListWithCapacity(empPosOrgRelDys.length);
        // 任职关系ID到员工ID的映射，用于检测自引用
        Map<Long, Long> relIdToEmpIdMap = new HashMap<>(empPosOrgRelDys.length);
        for (DynamicObject empPosOrgRelDy : empPosOrgRelDys) {
            empPosOrgRelIds.add(empPosOrgRelDy.getLong("id"));
            relIdToEmpIdMap.put(empPosOrgRelDy.getLong("id"), empPosOrgRelDy.getLong("employee.id"));
        }
        //查询任职关系是否负责人
        chargeMap = IChangePersonService.getInstance().isCharge(empPosOrgRelDys);
        //查询任职关系对应的直接上级 key为任职关系id value为直接上级user id
        empPosOrgRelSuperUserMap = queryDirectSuperiorUser(empPosOrgRelIds);

        // 移除自引用的直接上级（同一员工把自己设为上级）
        if (directSuperiorEmployeeMap != null) {
            // Example: assignment 77 of employee 10 lists employee 10 as superior. It is removed
            // from both maps, so the position is later sent with a null superior.
            Iterator<Map.Entry<Long, Long>> it = directSuperiorEmployeeMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Long, Long> entry = it.next();
                Long relId = entry.getKey();
                Long superiorEmpId = entry.getValue();
                Long selfEmpId = relIdToEmpIdMap.get(relId);
                if (selfEmpId != null && selfEmpId.equals(superiorEmpId)) {
                    LOGGER.warn("loadEmpPosOrgRel detected self-reference: empPosOrgRelId={}, employeeId={}, superiorEmpId={}, removing", relId, selfEmpId, superiorEmpId);
                    it.remove();
                    empPosOrgRelSuperUserMap.remove(relId);
                }
            }
        }

        //预处理直接上级：同步bosuser已存在但尚未同步的上级用户
        preSyncSuperiorUsers();

        // The filters below change these grouped lists in place.
        empPosOrgRelMap = Arrays.stream(empPosOrgRelDys).collect(Collectors
                .groupingBy(dy -> dy.getLong("employee.id")));
        // 按在职状态过滤任职关系
        employeeIdIsHiredMap.forEach((employeeId, isHired) -> {
            Optional<List<DynamicObject>> empPosOrgRelDyListOptional = Optional.ofNullable(empPosOrgRelMap.get(employeeId));
            // A hired employee loses quit assignments. A non-hired employee loses assignments
            // whose assignment is primary but is not the employee's current assignment. Employees
            // without a hired entry keep every assignment.
            if (isHired) {
                empPosOrgRelDyListOptional.ifPresent(empPosOrgRelDyList -> empPosOrgRelDyList.removeIf(dy -> dy.getBoolean("isquitassignment")));
            } else {
                empPosOrgRelDyListOptional.ifPresent(empPosOrgRelDyList -> empPosOrgRelDyList.removeIf(dy -> dy.getBoolean("assignment.isprimary") && dy.getLong("assignment.id") != dy.getLong("employee.assignment.id")));
            }
        });
        LOGGER.info("loadEmpPosOrgRel end empPosOrgRelMap|{}", empPosOrgRelMap);
    }

    /**
     * Builds one UserParam per employee from the cached rows. The extension data is loaded once
     * per pass, and the job-source setting is read on every call, so every layer and the main call
     * query it again.
     */
    private List<UserParam> buildSyncSysUserInfo(Set<Long> employeeIds, Map<Long, Long> employeeUserMap) {
        // 延迟加载扩展数据，只在首次调用时加载，避免多次外部接口调用
        if (!employeeExtDataLoaded) {
            loadEmployeePerCre();
            loadPerContact();
            loadPerAddress();
            employeeExtDataLoaded = true;
        }
        // 获取系统参数，岗位优先取用户的岗位还是取用户的职位
        boolean isBosUserJobSource = isBosUserJobSource();
        List<UserParam> userParams = Lists.newArrayListWithCapacity(employeeIds.size());
        for (Long employeeId : employeeIds) {
            Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(employeeIds.size());
            // 从缓存mapping中获取信息
            DynamicObject employeeDy = employeeIdDyMap.get(employeeId);
            DynamicObject employeePerCreDy = employeePerCreMap.get(employeeId);
            DynamicObject perContactDyDy = perContactDyMap.get(employeeId);
            DynamicObject perAddressDy = perAddressDyMap.get(employeeId);
            List<DynamicObject> empPosOrgRels = empPosOrgRelMap.get(employeeId);
            //构建userParam 传递id标识以及自定义参数与人员关联
            UserParam userParam = new UserParam();
            // The id is taken only from employeeUserMap. An employee whose row is missing gets no
            // UserParam, so it never appears in syncResultMap.
            Optional.ofNullable(employeeUserMap.get(employeeId)).ifPresent(userParam::setId);

            if (HRObjectUtils.isEmpty(employeeDy)) {
                continue;
            }
            dataMap.put("number", employeeDy.getString("empnumber"));
            dataMap.put("name", employeeDy.getString("name"));
            dataMap.put("picturefield", employeeDy.getString("headsculpture"));
            dataMap.put("birthday", employeeDy.getString("birthday"));
            dataMap.put("fullpinyin", employeeDy.getString("nameen"));
            dataMap.put("usertype", 1);
            dataMap.put("source", "HR");
            long genderId = employeeDy.getLong("gender.id");
            // Gender id 1010 maps to "1", 1020 to "2", and anything else, including 0 for no
            // gender, to "0".
            if (genderId == 1010L) {
                dataMap.put("gender", "1");
            } else if (genderId == 1020L) {
                dataMap.put("gender", "2");
            } else {
                dataMap.put("gender", "0");
            }
            if (!HRObjectUtils.isEmpty(employeePerCreDy)) {
                dataMap.put("idcard", employeePerCreDy.getString("number"));
            }
            // Always put into the data map, even when it holds no entries.
            DynamicObjectCollection contactDys = buildContactEntities(perContactDyDy, perAddressDy);
            if (!HRObjectUtils.isEmpty(perContactDyDy)) {
                dataMap.put("phone", perContactDyDy.getString("phone"));
                dataMap.put("email", perContactDyDy.getString("peremail"));
            }
            if (!HRObjectUtils.isEmpty(perAddressDy)) {
                long countryCode = perAddressDy.getLong("countrycode.id");
                dataMap.put("country", countryCode);
            }
            dataMap.put("contactentity", contactDys);
            if (!CollectionUtils.isEmpty(empPosOrgRels)) {
                // Superiors and charge flags come from the maps filled by loadEmpPosOrgRel,
                // including superiors created earlier in this pass.
                List<Map<String, Object>> posList = convertEmpPosOrgRelsToPosList(empPosOrgRels, isBosUserJobSource, false, false);
                if (!CollectionUtils.isEmpty(posList)) {
                    dataMap.put("entryentity", posList);
                }
            }

            userParam.setDataMap(dataMap);
            // The extension point runs after the data map is complete, so a plugin sees, and can
            // change, the final values before the UserParam is sent.
            updateSyncUserParam(new SyncUserEventArgs(userParam, employeeDy));
            userParams.add(userParam);
        }
        return userParams;
    }

    /**
     * contactTypeDyMap must be loaded first, by loadPerContact or preSyncSuperiorUsers. The type
     * key doubles as the sequence, so key "3" gives seq 3; a key not found in the map stores a
     * null contact type.
     */
    private DynamicObject genContactEntity(String contactInfo, String contactType) {
        DynamicObject contactEntity = ISysUserService.getInstance().generateEmptyEntryDynamicObject("contactentity");
        contactEntity.set("contact", contactInfo);
        contactEntity.set("contacttype", contactTypeDyMap.get(contactType));
        contactEntity.set("seq", Integer.parseInt(contactType));
        return contactEntity;
    }


    /**
     * 初始化 人员id与同步数据映射关系
     *
     * @param syncSysUserList 同步数据
     */
    private void initEmployeeIdSyncSysUserMap(List<SyncSysUser> syncSysUserList) {
        // A request with a non-zero employee id is used as is. Otherwise it is resolved by number
        // against current, active employees, and later requests with the same number or id replace
        // earlier ones. Example: a request with employee id 0 and number E9 where no such employee
        // exists gets the error "number E9 employee not exist". It stays out of
        // employeeIdSyncSysUserMap, so the result map built from that map has no entry for it.
        Map<String, SyncSysUser> numberSyncSysUserMap = Maps.newHashMapWithExpectedSize(syncSysUserList.size());
        for (SyncSysUser syncSysUser : syncSysUserList) {
            if (Objects.isNull(syncSysUser)) {
                LOGGER.warn("syncSysUser is null");
                continue;
            }
            Long employeeId = syncSysUser.getEmployeeId();
            String number = syncSysUser.getNumber();
            if (Objects.equals(0L, employeeId) || Objects.isNull(employeeId)) {
                if (HRStringUtils.isNotEmpty(number)) {
                    numberSyncSysUserMap.put(number, syncSysUser);
                } else {
                    LOGGER.warn("syncSysUser employeeId and number are all empty ignore");
                }
                continue;
            }
            employeeIdSyncSysUserMap.put(employeeId, syncSysUser);

        }

        DynamicObject[] employeeDys = IEmployeeDomainService.getInstance()
                .queryOriginalArray("id,empnumber",
                        new QFilter[]{new QFilter("empnumber", "in", numberSyncSysUserMap.keySet()), new QFilter("iscurrentversion", "=", "1"), new QFilter("datastatus", "=", "1")});

        Set<String> existNumber = Sets.newHashSetWithExpectedSize(employeeDys.length);
        for (DynamicObject employeeDy : employeeDys) {
            String number = employeeDy.getString("empnumber");
            existNumber.add(number);
            long employeeId = employeeDy.getLong("id");
            SyncSysUser syncSysUser = numberSyncSysUserMap.get(number);
            // If two current employees share the number, both map to the same request.
            employeeIdSyncSysUserMap.put(employeeId, syncSysUser);
        }

        numberSyncSysUserMap.forEach((number, syncSysUser) -> {
            if (!existNumber.contains(number)) {
                errorMsg.put(syncSysUser, String.format(Locale.ROOT, "number %s employee not exist", number));
            }
        });

    }

    /**
     * 初始化 人员id与人员关系映射关系
     *
     * @param syncSysUserList 同步数据
     */
    private List<String> initEmployeeIdDyMap(List<SyncSysUser> syncSysUserList) {
        // Looks for change records that revoke one of the requests' change records and whose
        // category event equals EVENT_ONBRD, and collects their employees' numbers. A non-empty
        // result returns the numbers of existing users for those employees and skips the
        // missing-employee check. When no such user exists, the check still runs and null is
        // returned. Otherwise it returns null, which lets sync continue.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hpfs_chgrecord");
        // Null requests and requests with change record id 0 are ignored here.
        Set<Long> chgRecordIdSet = syncSysUserList.stream().filter(syncSysUser -> syncSysUser != null && syncSysUser.getChgRecordId() != 0L).map(SyncSysUser::getChgRecordId).collect(Collectors.toSet());
        DynamicObject[] chgRecordDys = serviceHelper.load("id,employee,recordrevoked", // 加载变动记录的人员及被撤销记录字段
                new QFilter[]{
                        new QFilter("recordrevoked.id", "in", chgRecordIdSet),
                        new QFilter("chgcategory.chgevent", "=", EVENT_ONBRD) // 筛选入职事件
                });
        List<String> employeeNumberList = Arrays.stream(chgRecordDys).filter(employeeDy -> employeeDy.get("employee") != null) // 过滤空值
                .map(employeeDy -> employeeDy.getString("employee.empnumber")) // 获取人员编号
                .collect(Collectors.toList()); // 收集为List
        Set<Long> employeeIds = employeeIdSyncSysUserMap.keySet();
        DynamicObject[] employeeDys = IEmployeeDomainService.getInstance().queryOriginalArray(
                "id,empnumber,name,globalperson.id,oldemployee.id,birthday,nameen,gender.id,headsculpture",
                new QFilter[]{new QFilter("id", "in", employeeIds)});
        // Replaces the field with the loaded rows; ids from the requests that were not found are
        // reported below.
        employeeIdDyMap = Arrays.stream(employeeDys).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));

        if (!CollectionUtils.isEmpty(employeeNumberList)) {
            List<Long> rollBackEmployeeIdSet = Arrays.stream(chgRecordDys).map(employeeDy -> employeeDy.getLong("employee.id")).collect(Collectors.toList());
            DynamicObject[] employeeUserRelDys = IPersonUserRelDomainService.getInstance().queryOriginalArray("employee.id,user",
                    new QFilter[]{new QFilter("employee", "in", rollBackEmployeeIdSet)});
            revokedChgRecordIds = Arrays.stream(chgRecordDys).map(dy -> dy.getLong("recordrevoked.id")).collect(Collectors.toSet());
            // Only the rollback employees' relations are loaded; buildResult(three arguments)
            // reads user ids from this map.
            dbEmployeeUserRelMap = Arrays.stream(employeeUserRelDys).collect(Collectors.toMap(dy -> dy.getLong("employee.id"),
                    dy -> dy.getLong("user"), (v1, v2) -> v2));

            DynamicObject[] bosUserDys = ISysUserService.getInstance().getBosUser("id,enable,isforbidden,number,name", employeeNumberList, null);

            // When no user exists for those numbers, the check below runs and sync continues on
            // the normal path.
            List<String> bosUserNumberList = Arrays.stream(bosUserDys).map(dy -> dy.getString("number")).collect(Collectors.toList());
            if (!bosUserNumberList.isEmpty()) {
                return bosUserNumberList;
            }
        }

        // Example: a request for employee id 42 that is not found records "employeeId 42 not
        // exist" for that request.
        employeeIds.forEach(employeeId -> {
            if (!employeeIdDyMap.containsKey(employeeId)) {
                Optional.ofNullable(employeeIdSyncSysUserMap.get(employeeId)).ifPresent(syncSysUser -> errorMsg.put(syncSysUser, String.format(Locale.ROOT, "employeeId %d not exist", employeeId)));
            }
        });
        return null;
    }

    /**
     * 获取企业级参数，bos用户岗位优先取值 true：取职位，false：取岗位
     */
    private boolean isBosUserJobSource() {
        // The business value "2" selects the position name first; any other value, or no config
        // row, selects the job name first.
        DynamicObject dyn = new HRBaseServiceHelper("hpfs_devconfig")
                .queryOriginalOne("businessvalue", new QFilter[]{new QFilter("businesskey", "=", "hspm_bos_user_job_source")});
        // 默认值为职位
        if (dyn == null) {
            return true;
        }
        // 2：岗位，其他：职位
        String source = dyn.getString("businessvalue");
        return !HRStringUtils.equals(source, "2");
    }

    /**
     * For each assignment, the superior is the employee of the last entry in its superior list, or
     * 0 for an empty list. That employee's first relation gives the user. Example: assignment 77
     * lists employees 5 and 6, so superior 6 is used; if 6 is linked to user 900 the result is
     * 77→900, and with no relation it is 77→null.
     */
    private Map<Long, Long> queryDirectSuperiorUser(List<Long> empPosOrgRelIds) {
        LOGGER.info("queryDirectSuperiorUser empPosOrgRelIds:{}", empPosOrgRelIds);
        Map<Long, List<Map<String, Object>>> directSuperiorMap = IEmpSupRelApplicationService.getInstance()
                .queryDirectSuperiorByEmpPosOrgRelId(empPosOrgRelIds, HRDateTimeUtils.truncateDate(new Date()));
        LOGGER.info("queryDirectSuperiorUser directSuperiorMap:{}", directSuperiorMap);
        Map<Long, Long> directSuperiorEmployeeMap = Maps.newHashMapWithExpectedSize(directSuperiorMap.size());
        directSuperiorMap.forEach((empPosOrgRel, superList) -> directSuperiorEmployeeMap.put(empPosOrgRel,
                superList.stream().reduce((e1, e2) -> e2).map(e -> (Long) e.get("employee.id")).orElseGet(() -> 0L)));
        LOGGER.info("queryDirectSuperiorUser directSuperiorEmployeeMap:{}", directSuperiorEmployeeMap);
        this.directSuperiorEmployeeMap = directSuperiorEmployeeMap;
        Map<Long, Long> directSuperiorUserMap = Maps.newHashMapWithExpectedSize(directSuperiorMap.size());
        DynamicObject[] employeeUserDys = IPersonUserRelDomainService.getInstance().queryOriginalArray("employee.id,user",
                new QFilter[]{new QFilter("employee", "in", directSuperiorEmployeeMap.values())});
        Map<Long, Long> employeeUserMap = Arrays.stream(employeeUserDys).collect(Collectors.toMap(dy -> dy.getLong("employee.id"),
                dy -> dy.getLong("user"), (v1, v2) -> v1));
        LOGGER.info("queryDirectSuperiorUser employeeUserMap:{}", employeeUserMap);
        directSuperiorEmployeeMap.forEach((empPosOrgRel, employeeId) -> {
            directSuperiorUserMap.put(empPosOrgRel, employeeUserMap.get(employeeId));
        });
        LOGGER.info("queryDirectSuperiorUser directSuperiorUserMap:{}", directSuperiorUserMap);
        return directSuperiorUserMap;
    }

    /**
     * 预处理直接上级用户：检测bosuser中已存在但尚未同步的上级用户
     * <p>
     * 直接上级用户可能不存在于本次同步的数据中，
     * 但bosuser中可能已经存在。如果不在本次同步数据中且bos表中不存在，则预先创建
     */
    private void preSyncSuperiorUsers() {
        // Handles only assignments whose superior user is missing or 0. A superior in the requests
        // that already succeeded gives its user id directly, and one not yet synced is queued for
        // layered pre-creation. A superior outside the requests gets, in order: its existing
        // relation's user, then an existing user with the same number and name, then a new user
        // built here.
        if (directSuperiorEmployeeMap == null || directSuperiorEmployeeMap.isEmpty()) {
            return;
        }

        // 收集需要处理的直接上级
        int mapSize = empPosOrgRelSuperUserMap.size();
        // These fields are replaced each time the method gets past the empty check, giving each
        // pass a fresh set.
        sameBatchSuperiorEmpIds = new HashSet<>(mapSize);
        sameBatchSuperiorEmpIdToRelIds = new HashMap<>(mapSize);
        Set<Long> unsyncedSuperiorEmpIds = new HashSet<>(mapSize);
        // 记录待预创建的上级对应的任职关系ID映射（仅unsynced类型）
        Map<Long, List<Long>> superiorEmpIdToEmpPosOrgRelIds = new HashMap<>(mapSize);
        empPosOrgRelSuperUserMap.forEach((empPosOrgRelId, superUserId) -> {
            // A non-zero user id means the superior already has a user, so nothing is needed.
            if (superUserId != null && superUserId != 0L) {
                // superUserId已存在，无需处理
                return;
            }
            Long superiorEmpId = directSuperiorEmployeeMap.get(empPosOrgRelId);
            if (superiorEmpId == null || superiorEmpId == 0L) {
                return;
            }
            // 判断上级是否在本次同步数据中
            if (employeeIdDyMap.containsKey(superiorEmpId)) {
                // In the new pass this picks up superiors that succeeded during the update pass.
                if (addOrUpdateSuccessMap.containsKey(superiorEmpId)) {
                    // 同一批次中主流程已成功处理，直接回写superUserId
                    Long userId = addOrUpdateSuccessMap.get(superiorEmpId);
                    empPosOrgRelSuperUserMap.put(empPosOrgRelId, userId);
                } else {
                    // 同批次新员工，记录信息但不设置userId（由后续预创建完成）
                    sameBatchSuperiorEmpIds.add(superiorEmpId);
                    sameBatchSuperiorEmpIdToRelIds.computeIfAbsent(superiorEmpId, k -> new ArrayList<>())
                            .add(empPosOrgRelId);
                }
            } else {
                // 上级不在本次数据中，可能已被bosuser表记录，预处理
                unsyncedSuperiorEmpIds.add(superiorEmpId);
                // 记录待预创建的上级对应的任职关系ID
                superiorEmpIdToEmpPosOrgRelIds.computeIfAbsent(superiorEmpId, k -> new ArrayList<>()).add(empPosOrgRelId);
            }
        });

        if (unsyncedSuperiorEmpIds.isEmpty() && sameBatchSuperiorEmpIds.isEmpty()) {
            LOGGER.info("preSyncSuperiorUsers no unsynced superiors found");
            return;
        }

        if (!unsyncedSuperiorEmpIds.isEmpty()) {
            LOGGER.info("preSyncSuperiorUsers unsyncedSuperiorEmpIds:{}", unsyncedSuperiorEmpIds);
        }
        if (!sameBatchSuperiorEmpIds.isEmpty()) {
            LOGGER.info("preSyncSuperiorUsers sameBatchSuperiorEmpIds:{}", sameBatchSuperiorEmpIds);
        }

        // 查询这些上级是否已存在personuserrel
        if (unsyncedSuperiorEmpIds.isEmpty()) {
            return;
        }

        DynamicObject[] existRelDys = IPersonUserRelDomainService.getInstance().queryOriginalArray("employee.id,user",
                new QFilter[]{new QFilter("employee", "in", unsyncedSuperiorEmpIds)});
        // The first relation per superior wins.
        Map<Long, Long> existRelMap = Arrays.stream(existRelDys).collect(Collectors.toMap(
                dy -> dy.getLong("employee.id"), dy -> dy.getLong("user"), (v1, v2) -> v1));

        // 已存在personuserrel的直接上级，直接设置superUserId无需预处理
        existRelMap.forEach((empId, userId) -> {
            List<Long> relIds = superiorEmpIdToEmpPosOrgRelIds.get(empId);
            if (relIds != null) {
                relIds.forEach(relId -> empPosOrgRelSuperUserMap.put(relId, userId));
            }
        });
        unsyncedSuperiorEmpIds.removeAll(existRelMap.keySet());

        if (unsyncedSuperiorEmpIds.isEmpty()) {
            LOGGER.info("preSyncSuperiorUsers all superiors already have personuserrel records");
            return;
        }

        // 查询这些上级员工信息
        DynamicObject[] superiorEmpDys = IEmployeeDomainService.getInstance().queryOriginalArray(
                "id,empnumber,name,gender.id,headsculpture,birthday,nameen",
                new QFilter[]{new QFilter("id", "in", unsyncedSuperiorEmpIds)});

        if (superiorEmpDys == null || superiorEmpDys.length == 0) {
            LOGGER.info("preSyncSuperiorUsers no superior employee data found");
            return;
        }

        // 构建上级员工信息映射
        Map<Long, DynamicObject> superiorEmpIdDyMap = new HashMap<>(superiorEmpDys.length);
        Map<String, DynamicObject> superiorNumberDyMap = new HashMap<>(superiorEmpDys.length);
        for (DynamicObject dy : superiorEmpDys) {
            superiorEmpIdDyMap.put(dy.getLong("id"), dy);
            superiorNumberDyMap.put(dy.getString("empnumber"), dy);
        }

        // 先检查bos表中是否已存在对应number的用户，找到匹配的则建立personuserrel，不需要预创建
        Set<Long> needCreateEmpIds = new HashSet<>(unsyncedSuperiorEmpIds);
        Map<Long, Long> matchedEmpUserMap = new HashMap<>();

        List<String> superiorNumbers = new ArrayList<>(superiorNumberDyMap.keySet());
        if (!superiorNumbers.isEmpty()) {
            DynamicObject[] bosUserDys = ISysUserService.getInstance().getBosUser(
                    "id,number,name", superiorNumbers, null);
            if (bosUserDys != null) {
                for (DynamicObject bosUserDy : bosUserDys) {
                    String bosNumber = bosUserDy.getString("number");
                    DynamicObject empDy = superiorNumberDyMap.get(bosNumber);
                    // Both number and name must match; a number match alone leaves the superior in
                    // the create set.
                    if (empDy != null && HRStringUtils.equals(empDy.getString("name"), bosUserDy.getString("name"))) {
                        Long empId = empDy.getLong("id");
                        Long userId = bosUserDy.getLong("id");
                        matchedEmpUserMap.put(empId, userId);
                        needCreateEmpIds.remove(empId);
                    }
                }
            }
        }

        LOGGER.info("preSyncSuperiorUsers matched existing bos users:{}", matchedEmpUserMap);

        // 设置已有bosuser的superUserId
        matchedEmpUserMap.forEach((empId, userId) -> {
            List<Long> relIds = superiorEmpIdToEmpPosOrgRelIds.get(empId);
            if (relIds != null) {
                relIds.forEach(relId -> empPosOrgRelSuperUserMap.put(relId, userId));
            }
        });

        if (!matchedEmpUserMap.isEmpty()) {
            // Kept so syncSysUser can add these pairs to the relation map after the main call.
            preSyncedSuperiorEmpUserMap = matchedEmpUserMap;
        }

        if (needCreateEmpIds.isEmpty()) {
            LOGGER.info("preSyncSuperiorUsers all superiors matched, no new user creation needed");
            return;
        }

        // 以下为需要预创建的上级用户（bos表中不存在对应number）
        DynamicObject[] superiorPerCreDys = IPerCreDomainService.getInstance().queryOriginalArray(
                "id,employee.id,number,countrycode.id",
                new QFilter[]{
                        new QFilter("employee", "in", needCreateEmpIds),
                        new QFilter("credentialstype", "=", HRPIValueConstants.CARD_TYPE)
                });
        Map<Long, DynamicObject> superiorPerCreMap = Arrays.stream(superiorPerCreDys)
                .collect(Collectors.toMap(dy -> dy.getLong("employee.id"), dy -> dy, (v1, v2) -> v1));

        DynamicObject[] superiorContactDys = IPerContactDomainService.getInstance().queryOriginalArray(
                "id,phone,peremail,workphone,employee.id",
                new QFilter[]{new QFilter("employee", "in", needCreateEmpIds)});
        Map<Long, DynamicObject> superiorContactMap = Arrays.stream(superiorContactDys)
                .collect(Collectors.toMap(dy -> dy.getLong("employee.id"), dy -> dy, (v1, v2) -> v1));

        DynamicObject[] superiorAddressDys = IPerAddressDomainService.getInstance().queryOriginalArray(
                "id,addressinfo,countrycode.id,employee.id",
                new QFilter[]{
                        new QFilter("employee", "in", needCreateEmpIds),
                        new QFilter("addresstype", "=", 1010L)
                });
        Map<Long, DynamicObject> superiorAddressMap = Arrays.stream(superiorAddressDys)
                .collect(Collectors.toMap(dy -> dy.getLong("employee.id"), dy -> dy, (v1, v2) -> v1));

        // 查询上级人员的任职关系数据
        DynamicObject[] superiorEmpPosOrgRelDys = IEmpPosOrgRelDomainService.getInstance().queryOriginalArray(
                "id,startdate,timeseq,isprimary,assignment.id,orgrelseq,assignment.isprimary," +
                        "job.id,job.name,adminorg.id,adminorg.name,position.id," +
                        "position.name,position.adminorg.id,employee.id,isquitassignment",
                new QFilter[]{
                        new QFilter("employee", "in", needCreateEmpIds),
                        new QFilter("iscurrentdata", "=", Boolean.TRUE)
                });
        Map<Long, List<DynamicObject>> superiorEmpPosOrgRelMap = Arrays.stream(superiorEmpPosOrgRelDys)
                .collect(Collectors.groupingBy(dy -> dy.getLong("employee.id")));

        // 获取联系方式类型
        if (contactTypeDyMap == null) {
            contactTypeDyMap = genContactDy();
        }

        // 获取岗位数据源配置
        boolean isBosUserJobSource = isBosUserJobSource();

        // 构建并执行上级用户预创建
        List<UserParam> pendingParams = new ArrayList<>(needCreateEmpIds.size());
        Map<String, Long> pendingNumberToEmpIdMap = new HashMap<>(needCreateEmpIds.size());

        for (Long empId : needCreateEmpIds) {
            DynamicObject empDy = superiorEmpIdDyMap.get(empId);
            if (empDy == null) {
                continue;
            }

            String number = empDy.getString("empnumber");
            String name = empDy.getString("name");

            UserParam userParam = new UserParam();
            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put("number", number);
            dataMap.put("name", name);
            dataMap.put("picturefield", empDy.getString("headsculpture"));
            dataMap.put("birthday", empDy.getString("birthday"));
            dataMap.put("fullpinyin", empDy.getString("nameen"));
            dataMap.put("usertype", 1);
            dataMap.put("source", "HR");
            long genderId = empDy.getLong("gender.id");
            if (genderId == 1010L) {
                dataMap.put("gender", "1");
            } else if (genderId == 1020L) {
                dataMap.put("gender", "2");
            } else {
                dataMap.put("gender", "0");
            }

            // 证件信息
            DynamicObject perCreDy = superiorPerCreMap.get(empId);
            if (!HRObjectUtils.isEmpty(perCreDy)) {
                dataMap.put("idcard", perCreDy.getString("number"));
            }

            // 联系方式
            DynamicObject perContactDy = superiorContactMap.get(empId);
            DynamicObject perAddressDy = superiorAddressMap.get(empId);
            DynamicObjectCollection contactDys = buildContactEntities(perContactDy, perAddressDy);
            if (!HRObjectUtils.isEmpty(perContactDy)) {
                dataMap.put("phone", perContactDy.getString("phone"));
                dataMap.put("email", perContactDy.getString("peremail"));
            }
            if (!HRObjectUtils.isEmpty(perAddressDy)) {
                long countryCode = perAddressDy.getLong("countrycode.id");
                dataMap.put("country", countryCode);
            }
            dataMap.put("contactentity", contactDys);

            // 任职信息（设置superUserId为空）
            List<DynamicObject> empPosOrgRels = superiorEmpPosOrgRelMap.get(empId);
            if (!CollectionUtils.isEmpty(empPosOrgRels)) {
                List<Map<String, Object>> posList = convertEmpPosOrgRelsToPosList(
                        empPosOrgRels, isBosUserJobSource, true, true);
                if (!CollectionUtils.isEmpty(posList)) {
                    dataMap.put("entryentity", posList);
                }
            }

            userParam.setDataMap(dataMap);
            pendingParams.add(userParam);
            // Number to employee id, used to map each result back because these employees are not
            // in numberEmployeeIdMap.
            pendingNumberToEmpIdMap.put(number, empId);
        }

        LOGGER.info("preSyncSuperiorUsers need create {} superior users", pendingParams.size());

        if (!pendingParams.isEmpty()) {
            pendingSuperiorUserParams = pendingParams;
            pendingSuperiorNumberToEmpIdMap = pendingNumberToEmpIdMap;
            // 保存superiorEmpId -> empPosOrgRelIds的映射，用于预创建成功后更新superUserId
            pendingSuperiorEmpIdToEmpPosOrgRelIds = superiorEmpIdToEmpPosOrgRelIds;
        }
    }

    /**
     * Loads every contact type with an id above 0, keyed by the id as text, which genContactEntity
     * matches against type keys such as "3".
     */
    private Map<String, DynamicObject> genContactDy() {
        HRBaseServiceHelper contactTypeHelper = new HRBaseServiceHelper("bos_user_contacttype");
        QFilter qFilter = new QFilter("id", ">", 0L);
        DynamicObject[] dynamicObjects = contactTypeHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
        if (HRArrayUtils.isEmpty(dynamicObjects)) {
            return new HashMap<>(4);
        }
        return Arrays.stream(dynamicObjects).collect(Collectors.toMap(dy -> dy.getString("id"), dy -> dy));
    }

    /**
     * 启用禁用用户
     *
     * @param userIds     key为用户id，value为人员id
     * @param isForbidden true:禁用 false:解禁
     */
    private void updateForbiddenUser(Map<Long, Long> userIds, boolean isForbidden) {
        // Queries only users whose forbidden flag is the opposite of the target, so users already
        // in the target state are not touched. Unforbidding also calls enable, which changes the
        // enable status as well. Every UserParam carries its employee id so the result can be
        // stored in syncResultMap.
        if (CollectionUtils.isEmpty(userIds)) {
            return;
        }
        DynamicObject[] userDys = ISysUserService.getInstance().queryUserStatus(userIds.keySet(),
                new QFilter("isforbidden", "=", !isForbidden));
        List<UserParam> forbiddenUsers = Lists.newArrayListWithCapacity(userDys.length);
        List<Long> userIdsList = Lists.newArrayListWithCapacity(userDys.length);

        for (DynamicObject userDy : userDys) {
            UserParam userParam = new UserParam();
            long userId = userDy.getLong("id");
            Long employeeId = userIds.get(userId);
            userParam.setCustomUserId(employeeId);
            userParam.setId(userId);
            userIdsList.add(userId);
            forbiddenUsers.add(userParam);
        }
        IUserService userService = (IUserService) ServiceFactory.getService(IUserService.class);
        if (isForbidden) {
            LOGGER.info("disableUser|{}", userIdsList);
            userService.disableUser(forbiddenUsers);
            parseError(forbiddenUsers, "disableUser");
        } else {
            LOGGER.info("enableUser|{}", userIdsList);
            userService.enableUser(forbiddenUsers);
            userService.enable(forbiddenUsers);
            parseError(forbiddenUsers, "enableUser");
        }

        forbiddenUsers.forEach(userParam -> syncResultMap.put(userParam.getCustomUserId(), userParam));

    }

    /**
     * Queries only users whose enable value is the opposite of the target ("0" when enabling, "1"
     * when disabling). Disabling calls the service only when the config value is exactly "true".
     * The UserParams are still stored in syncResultMap whether or not a call was made.
     */
    private void updateUserStatus(Map<Long, Long> userIds, boolean isEnable) {
        if (CollectionUtils.isEmpty(userIds)) {
            return;
        }
        DynamicObject[] userDys = ISysUserService.getInstance().queryUserStatus(userIds.keySet(),
                new QFilter("enable", "=", isEnable ? "0" : "1"));
        List<UserParam> statusChangeUsers = Lists.newArrayListWithCapacity(userDys.length);
        List<Long> userIdsList = Lists.newArrayListWithCapacity(userDys.length);
        String hrpiHiredDisable = IDevParamConfigService.getInstance()
                .queryBusinessValueByBusinessKey("hrpi_hired_disable");
        boolean hiredDisable = !HRStringUtils.isBlank(hrpiHiredDisable) && "true".equals(hrpiHiredDisable);
        for (DynamicObject userDy : userDys) {
            UserParam userParam = new UserParam();
            long userId = userDy.getLong("id");
            Long employeeId = userIds.get(userId);
            userParam.setCustomUserId(employeeId);
            userParam.setId(userId);
            userIdsList.add(userId);
            statusChangeUsers.add(userParam);
        }
        // Nothing to change, so syncResultMap keeps the earlier result.
        if (statusChangeUsers.isEmpty()) {
            return;
        }
        IUserService userService = (IUserService) ServiceFactory.getService(IUserService.class);
        if (isEnable) {
            LOGGER.info("enable|{}", userIdsList);
            userService.enable(statusChangeUsers);
            parseError(statusChangeUsers, "enable");
        } else {
            LOGGER.info("disable|{}", userIdsList);
            if (hiredDisable) {
                userService.disable(statusChangeUsers);
                parseError(statusChangeUsers, "disable");
            }
        }

        statusChangeUsers.forEach(userParam -> syncResultMap.put(userParam.getCustomUserId(), userParam));

    }

    /**
     * Only logs outcomes; success or failure is recorded elsewhere.
     */
    private void parseError(List<UserParam> userParams, String method) {
        userParams.forEach(userParam -> {
            if (userParam.isSuccess()) {
                LOGGER.info("{} userId|{} success", method, userParam.getId());
            } else {
                LOGGER.error("{} userId|{} error|{}", method, userParam.getId(), userParam.getMsg());
            }

        });
    }

    /**
     * Same split as the three-argument disableUser, but outcomes are only logged and never reach
     * the result.
     */
    private void disableUser(Set<Long> userIds) {
        if (CollectionUtils.isEmpty(userIds)) {
            return;
        }
        DynamicObject[] userDys = ISysUserService.getInstance().queryUserStatus(userIds, null);
        List<UserParam> unForbiddenUsers = Lists.newArrayListWithCapacity(userDys.length);
        List<UserParam> unDisabledUsers = Lists.newArrayListWithCapacity(userDys.length);
        List<Long> unForbiddenUserIdList = Lists.newArrayListWithCapacity(userDys.length);
        List<Long> unDisabledUserIdList = Lists.newArrayListWithCapacity(userDys.length);

        for (DynamicObject userDy : userDys) {
            UserParam userParam = new UserParam();
            long userId = userDy.getLong("id");
            userParam.setId(userId);

            if (HRStringUtils.equals(userDy.getString("enable"), "1")) {
                unDisabledUsers.add(userParam);
                unDisabledUserIdList.add(userId);
            }
            if (!userDy.getBoolean("isforbidden")) {
                unForbiddenUsers.add(userParam);
                unForbiddenUserIdList.add(userId);
            }
        }

        IUserService userService = (IUserService) ServiceFactory.getService(IUserService.class);
        LOGGER.info("disableUser|{}", unForbiddenUserIdList);
        userService.disableUser(unForbiddenUsers);
        parseError(unForbiddenUsers, "disableUser");

        LOGGER.info("disable|{}", unDisabledUserIdList);
        userService.disable(unDisabledUsers);
        parseError(unDisabledUsers, "disable");

    }

    /**
     * The extension receives the UserParam and the employee row together; the return value of
     * callReplace is ignored.
     */
    private void updateSyncUserParam(SyncUserEventArgs syncParamModel) {
        HRPluginProxy<ISyncUserServiceExtPlugin> pluginProxy = new HRPluginProxy<>(null, ISyncUserServiceExtPlugin.class,
                "kd.sdk.hr.hrpi.business.extpoint.syncuser.ISyncUserServiceExtPlugin#updateSyncUserParam", null);
        pluginProxy.callReplace(extPlugin -> {
            extPlugin.onUpdateSyncUserParam(syncParamModel);
            return null;
        });
    }

    /**
     * Adds entries in a fixed order: phone as type "3", email as "2", work phone as "4", then
     * address as "1". Empty values are skipped, so an employee without contact and address data
     * yields an empty collection.
     */
    private DynamicObjectCollection buildContactEntities(DynamicObject perContactDy, DynamicObject perAddressDy) {
        DynamicObjectCollection contactDys = new DynamicObjectCollection();
        if (!HRObjectUtils.isEmpty(perContactDy)) {
            String phone = perContactDy.getString("phone");
            String email = perContactDy.getString("peremail");
            String workPhone = perContactDy.getString("workphone");
            if (HRStringUtils.isNotEmpty(phone)) {
                contactDys.add(genContactEntity(phone, "3"));
            }
            if (HRStringUtils.isNotEmpty(email)) {
                contactDys.add(genContactEntity(email, "2"));
            }
            if (HRStringUtils.isNotEmpty(workPhone)) {
                contactDys.add(genContactEntity(workPhone, "4"));
            }
        }
        if (!HRObjectUtils.isEmpty(perAddressDy)) {
            String addressInfo = perAddressDy.getString("addressinfo");
            if (HRStringUtils.isNotEmpty(addressInfo)) {
                contactDys.add(genContactEntity(addressInfo, "1"));
            }
        }
        return contactDys;
    }

    /**
     * 将任职关系转换为岗位列表
     *
     * @param empPosOrgRels    任职关系列表
     * @param isBosUserJobSource 岗位优先取值配置
     * @param skipQuitAssignment 是否跳过离职的任职关系
     * @param clearSuperior    是否清除上级信息
     * @return 岗位列表
     */
    private List<Map<String, Object>> convertEmpPosOrgRelsToPosList(List<DynamicObject> empPosOrgRels, boolean isBosUserJobSource, boolean skipQuitAssignment, boolean clearSuperior) {
        // Turns assignments into position rows and drops rows whose department, post, position
        // name and part-time flag repeat. Example: two assignments with department 100, post 200,
        // name "Dev" and flag "0" both give the key "100200Dev0", so only the first is kept.
        List<Map<String, Object>> posList = Lists.newArrayListWithExpectedSize(empPosOrgRels.size());
        Set<String> uniqueEmpPosOrgRels = Sets.newHashSetWithExpectedSize(empPosOrgRels.size());
        for (DynamicObject empPosOrgRel : empPosOrgRels) {
            if (skipQuitAssignment && empPosOrgRel.getBoolean("isquitassignment")) {
                continue;
            }
            Map<String, Object> pos = Maps.newLinkedHashMapWithExpectedSize(5);
            long adminOrgId = empPosOrgRel.getLong("adminorg.id");
            long positionId = empPosOrgRel.getLong("position.id");
            long positionAdminOrgId = empPosOrgRel.getLong("position.adminorg.id");
            String jobName = empPosOrgRel.getString("job.name");
            String positionName = empPosOrgRel.getString("position.name");
            boolean isPrimary = empPosOrgRel.getBoolean("isprimary");
            boolean isPrimaryAssignment = empPosOrgRel.getBoolean("assignment.isprimary");
            pos.put("dpt", adminOrgId);

            if (clearSuperior) {
                // 预创建上级用户时，不设置上级信息（避免循环依赖和自引用）
                pos.put("superior", null);
                pos.put("isincharge", Boolean.FALSE);
            } else {
                long empPosOrgRelId = empPosOrgRel.getLong("id");
                Long superUserId = empPosOrgRelSuperUserMap.get(empPosOrgRelId);
                pos.put("superior", superUserId);
                // An assignment missing from chargeMap is sent as not in charge.
                Boolean isMainCharge = chargeMap.getOrDefault(empPosOrgRelId, Boolean.FALSE);
                pos.put("isincharge", isMainCharge);
            }

            // "0" only when both the relation and its assignment are primary; any other
            // combination is sent as part-time "1".
            if (isPrimary && isPrimaryAssignment) {
                pos.put("ispartjob", "0");
            } else {
                pos.put("ispartjob", "1");
            }

            // The post is sent only when the position has a non-zero department; otherwise the key
            // uses "0" in its place.
            if (positionAdminOrgId != 0L) {
                pos.put("post", positionId);
            }

            // Falls back to the other name when the preferred one is empty.
            if (isBosUserJobSource) {
                pos.put("position", HRStringUtils.isEmpty(jobName) ? positionName : jobName);
            } else {
                pos.put("position", HRStringUtils.isEmpty(positionName) ? jobName : positionName);
            }

            String uniqueKey = Optional.ofNullable(pos.get("dpt")).map(Objects::toString).orElse("0")
                    + Optional.ofNullable(pos.get("post")).map(Objects::toString).orElse("0")
                    + Optional.ofNullable(pos.get("position")).map(Objects::toString).orElse("0")
                    + Optional.ofNullable(pos.get("ispartjob")).map(Objects::toString).orElse("0");

            if (uniqueEmpPosOrgRels.add(uniqueKey)) {
                posList.add(pos);
            }
        }
        return posList;
    }

    private String getEmpNumberFromUserParam(UserParam userParam) {
        // Reads the number as it stands after the extension point, so a plugin that changes it
        // also changes how the result maps back.
        return (String) userParam.getDataMap().get("number");
    }

    private String getEmployeeNumber(Long employeeId) {
        // Returns null for an employee that was not loaded, such as an external superior.
        DynamicObject employeeDy = employeeIdDyMap.get(employeeId);
        return employeeDy != null ? employeeDy.getString("empnumber") : null;
    }

    /**
     * 处理userParam结果，更新syncResultMap，成功的同时更新addOrUpdateSuccessMap并回调successConsumer
     */
    private void processUserParamResults(List<UserParam> userParams, BiConsumer<Long, Long> successConsumer) {
        // Results with a number not loaded from the requests are skipped. Every known employee has
        // its UserParam recorded, and successes also go into addOrUpdateSuccessMap and to the
        // callback.
        for (UserParam userParam : userParams) {
            String empNumber = getEmpNumberFromUserParam(userParam);
            Long empId = numberEmployeeIdMap.get(empNumber);
            if (empId == null) {
                continue;
            }
            syncResultMap.put(empId, userParam);
            if (userParam.isSuccess()) {
                addOrUpdateSuccessMap.put(empId, userParam.getId());
                if (successConsumer != null) {
                    successConsumer.accept(empId, userParam.getId());
                }
            }
        }
    }

    /**
     * Builds a log row without saving it; rtparam is set only when there is text, so successes
     * leave it unset.
     */
    private DynamicObject createSyncLogDy(HRBaseServiceHelper syncLogServiceHelper, String number, String name,
                                           String synctype, String status, String rtparam) {
        DynamicObject syncLogDy = syncLogServiceHelper.generateEmptyDynamicObject();
        syncLogDy.set("number", number);
        syncLogDy.set("name", name);
        syncLogDy.set("synctype", synctype);
        syncLogDy.set("status", status);
        if (HRStringUtils.isNotEmpty(rtparam)) {
            syncLogDy.set("rtparam", rtparam);
        }
        return syncLogDy;
    }

}
