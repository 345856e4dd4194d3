/*
 * Implements the user service as a thin layer over two backends: reads go to a static
 * HRBaseServiceHelper on bos_user, and writes go to IUserService, which is looked up from
 * ServiceFactory on every call. All write methods follow one pattern. They return early on an
 * empty list and otherwise pass the list through unchanged, so no validation or batching happens
 * here. The query methods build QFilter conditions on number or id and return the raw
 * DynamicObject arrays from the helper.
 */
package kd.hrmp.hrpi.business.infrastructure.client.user.impl;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.IUserService;
import kd.bos.permission.model.UserParam;
import kd.bos.service.ServiceFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.infrastructure.client.user.ISysUserService;

/**
 * ISysUserService实现类
 *
 */
public class SysUserServiceImpl implements ISysUserService {

    /**
     * 用户信息
     */
    private static final HRBaseServiceHelper SYS_USER_SERVICE_HELPER = new HRBaseServiceHelper("bos_user");

    /**
     * 用户信息筛选
     *
     * @param numbers 用户账号number
     * @param qFilter   基础数据列表过滤条件
     * @return 用户信息
     */
    @Override
    public DynamicObject[] getBosUser(String selectProperties, List<String> numbers, QFilter qFilter) {
        // 账号number筛选
        QFilter qf = new QFilter("number", "in", numbers);
        // 未禁用用户筛选
        QFilter forbiddenQf = new QFilter("isforbidden", "=", "0");
        // 启用状态筛选
        QFilter statusFilter = new QFilter("enable", "=", "1");
        // A non-null caller filter is ANDed onto qf in place, so qf carries both the
        // account-number restriction and the caller's condition.
        if (qFilter != null) {
            qf.and(qFilter);
        }
        return SYS_USER_SERVICE_HELPER.queryOriginalArray(selectProperties,
                new QFilter[] {qf, qFilter, forbiddenQf, statusFilter});
    }

    /**
     * addOrUpdate 用户
     * @param userParams
     */
    @Override
    public void addOrUpdate(List<UserParam> userParams) {
        // An empty list returns before any service lookup, so no platform call is made for it.
        if (CollectionUtils.isEmpty(userParams)) {
            return;
        }
        // The service is fetched on each call rather than held in a field; every other write
        // method repeats the same lookup.
        IUserService userService = ServiceFactory.getService(IUserService.class);
        userService.addOrUpdate(userParams);
    }

    /**
     * 启用用户
     *
     * @param userParams
     */
    @Override
    public void enableUser(List<UserParam> userParams) {
        if (CollectionUtils.isEmpty(userParams)) {
            return;
        }
        IUserService userService = ServiceFactory.getService(IUserService.class);
        userService.enableUser(userParams);
    }

    /**
     * 启用用户
     *
     * @param userParams
     */
    @Override
    public void enable(List<UserParam> userParams) {
        if (CollectionUtils.isEmpty(userParams)) {
            return;
        }
        IUserService userService = ServiceFactory.getService(IUserService.class);
        userService.enable(userParams);
    }

    /**
     * 禁用用户
     *
     * @param userParams
     */
    @Override
    public void disableUser(List<UserParam> userParams) {
        if (CollectionUtils.isEmpty(userParams)) {
            return;
        }
        IUserService userService = ServiceFactory.getService(IUserService.class);
        userService.disableUser(userParams);
    }

    /**
     * 禁用用户
     *
     * @param userParams
     */
    @Override
    public void disable(List<UserParam> userParams) {
        if (CollectionUtils.isEmpty(userParams)) {
            return;
        }
        IUserService userService = ServiceFactory.getService(IUserService.class);
        userService.disable(userParams);
    }

    /**
     * generateEmptyEntryDynamicObject
     * @param entitynumber
     * @return
     */

    @Override
    public DynamicObject generateEmptyEntryDynamicObject(String entitynumber) {
        // Delegates entirely to the bos_user helper and passes the entity number on as given.
        return SYS_USER_SERVICE_HELPER.generateEmptyEntryDynamicObject(entitynumber);
    }

    /**
     * queryUserStatus
     * @param userIds
     * @param qFilter
     */
    @Override
    public DynamicObject[] queryUserStatus(Set<Long> userIds, QFilter qFilter) {
        // The caller's filter is ANDed into the id filter, so only users among userIds that also
        // match it come back. With a null filter, the ids alone decide the result.
        final QFilter idFilter = new QFilter("id", "in", userIds);
        if (qFilter != null) {
            idFilter.and(qFilter);
        }
        // Only id, isforbidden and enable are loaded; the last two are the same flags getBosUser
        // filters on.
        return SYS_USER_SERVICE_HELPER.queryOriginalArray("id,isforbidden,enable", new QFilter[]{idFilter});
    }

    /**
     * queryOriginalArray
     * @param properties
     * @param pkValue
     */
    @Override
    public DynamicObject[] queryOriginalArray(String properties, QFilter[] pkValue) {
        // Passes properties and filters to the helper unchanged; pkValue holds QFilter conditions,
        // not key values.
        return SYS_USER_SERVICE_HELPER.queryOriginalArray(properties, pkValue);
    }
}
