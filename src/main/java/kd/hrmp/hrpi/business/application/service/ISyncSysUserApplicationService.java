/*
 * Declares syncing of employee data into the platform user table. A list of SyncSysUser entries
 * goes in, and a map from each entry to result fields comes back. Because results are keyed by
 * SyncSysUser objects, lookups depend on that class's equals and hashCode. The implementation is
 * an InstanceGenUtil singleton of SyncSysUserApplicationServiceImpl.
 */
package kd.hrmp.hrpi.business.application.service;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.application.dto.SyncSysUser;
import kd.hrmp.hrpi.business.application.service.impl.SyncSysUserApplicationServiceImpl;

/**
 * 功能描述：同步数据用户信息接口
 *
 */
public interface ISyncSysUserApplicationService {


    static ISyncSysUserApplicationService getInstance() {
        return InstanceGenUtil.getSingletonInstance(SyncSysUserApplicationServiceImpl.class);

    }

    /**
     * 功能描述：同步基础资料用户表信息
     *
     * @param sysUserList 系统用户
     * @return 同步后信息
     */
    Map<SyncSysUser, Map<String, Object>> syncEmployeeToSysUser(List<SyncSysUser> sysUserList);

	/**
	 * 功能描述：同步基础资料用户表信息
	 *
	 * @param sysUserList
	 *
	 * @return Map<SyncSysUser,Map<String,Object>>
	 */
	Map<SyncSysUser,Map<String,Object>> syncEmployeeToSysUser(List<SyncSysUser> sysUserList,boolean sign);


}
