/*
 * Declares the user operations needed against platform user records: queries by account number or
 * id, and enable, disable and add-or-update calls that each take a list of UserParam. The shown
 * implementation, SysUserServiceImpl, answers the queries through an HRBaseServiceHelper bound to
 * bos_user. It forwards each write list to the platform IUserService and skips empty lists.
 * Callers obtain it through getInstance rather than by constructing the implementation.
 */
package kd.hrmp.hrpi.business.infrastructure.client.user;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.UserParam;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.infrastructure.client.user.impl.SysUserServiceImpl;

/**
 * sys_user用户查询服务接口
 *
 */
public interface ISysUserService {

    /**
     * 获取ISysUserService实例对象
     *
     * @return 实例对象
     */
    static ISysUserService getInstance() {
        // InstanceGenUtil supplies one shared SysUserServiceImpl, so the implementation must keep
        // no per-call state; its only field is a static helper.
        return InstanceGenUtil.getSingletonInstance(SysUserServiceImpl.class);
    }

    /**
     * 按用户账号number筛选
     *
     * @param selectProperties 查询属性
     * @param numbers          用户账号number
     * @param qFilter          过滤条件
     * @return DynamicObject[]
     */
    DynamicObject[] getBosUser(String selectProperties, List<String> numbers, QFilter qFilter);

    /**
     * 启用用户
     *
     * @param userParams
     */
    void enableUser(List<UserParam> userParams);

    /**
     * 启用用户
     *
     * @param enable
     */
    void enable(List<UserParam> enable);

    /**
     * 禁用用户
     *
     * @param disableUser
     */
    void disableUser(List<UserParam> disableUser);

    /**
     * 禁用
     *
     * @param disable
     */
    void disable(List<UserParam> disable);

    /**
     * generateEmptyEntryDynamicObject
     * @param entityId
     * @return
     */
    DynamicObject generateEmptyEntryDynamicObject(String entityId);

    /**
     * addOrUpdate
     * @param userParams
     */
    void addOrUpdate(List<UserParam> userParams);

    /**
     * 查询用户状态等信息
     * @param baseUserIds
     * @param qFilter
     * @return
     */
    DynamicObject[] queryUserStatus(Set<Long> baseUserIds, QFilter qFilter);

    /**
     * queryOriginalArray
     * @param properties
     * @param pkValue
     * @return
     */
    DynamicObject[] queryOriginalArray(String properties, QFilter[] pkValue);
}
