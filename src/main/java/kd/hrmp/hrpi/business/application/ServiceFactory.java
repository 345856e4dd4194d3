/*
 * Resolves service implementations by name. A static table maps an interface's simple name to the
 * fully qualified class that implements it. A lookup hands that class name to TypesContainer,
 * which returns one shared instance per class. Callers pass either the interface class or the bare
 * key string, and both paths end in the same table lookup. A key missing from the table fails at
 * once with a localized error naming it.
 */
package kd.hrmp.hrpi.business.application;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class ServiceFactory {
    /**
     * Filled once in the static block and only read afterwards, so a service can be reached only
     * after its key is added here.
     */
    private static Map<String, String> serviceMap = new HashMap<String, String>();
    static{
      serviceMap.put("IApplyApplication", "kd.hrmp.hrpi.business.application.impl.ApplyApplicationImpl");
      serviceMap.put("ISyncSysUserService", "kd.hrmp.hrpi.business.application.service.impl.SyncSysUserApplicationServiceImpl");
      serviceMap.put("IEmployeeInfoQueryService","kd.hrmp.hrpi.business.application.impl.EmployeeInfoQueryServiceImpl");
      serviceMap.put("IEmpEntRelDomainService","kd.hrmp.hrpi.business.domain.employee.service.impl.EmpEntRelDomainServiceImpl");//员工任职经历
      serviceMap.put("IAssignmentDomainService","kd.hrmp.hrpi.business.domain.assigment.service.impl.AssignmentDomainServiceImpl");//任职经历
      serviceMap.put("IAssignmentMagDomainService","kd.hrmp.hrpi.business.domain.assigment.service.impl.AssignmentMagDomainServiceImpl");//系统入离转岗记录
      serviceMap.put("IAssignmentApplicationService","kd.hrmp.hrpi.business.application.service.impl.AssignmentApplicationServiceImpl");//任职经历应用层
      serviceMap.put("IEmployeeApplicationService","kd.hrmp.hrpi.business.application.service.impl.EmployeeApplicationServiceImpl");//人员应用层
      serviceMap.put("ITrialperiodApplicationService","kd.hrmp.hrpi.business.application.service.impl.TrialperiodApplicationServiceImpl");//试用期应用层
      serviceMap.put("IEmpPosOrgRelApplicationService","kd.hrmp.hrpi.business.application.service.impl.EmpPosOrgRelApplicationServiceImpl");//任职记录应用层
      serviceMap.put("IHbpmService","kd.hrmp.hrpi.business.application.hbpm.impl.HbpmServiceImpl");//hbpm应用层
      serviceMap.put("IPersonGenericService","kd.hrmp.hrpi.business.application.generic.impl.PersonGenericServiceImpl");
      serviceMap.put("IEmployeeInitDomainService","kd.hrmp.hrpi.business.domain.init.impl.EmployeeInitDomainServiceImpl");//初始化员工mainentity
      serviceMap.put("IReEmployeeInitDomainService","kd.hrmp.hrpi.business.domain.init.impl.ReEmployeeInitDomainServiceImpl");//恢复员工-外层从实体
    }
    
    /**
     * Only the simple name is used, so an interface with the same simple name in another package
     * reaches the same entry. Because the cast is unchecked, a mismatched entry only fails where
     * the caller uses the result.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> clazz){
    	return (T)getService(clazz.getSimpleName());
    }
    
    public static Object getService(String serviceName){
        String className = serviceMap.get(serviceName);
        if (className == null){
            throw new RuntimeException(String.format(ResManager.loadKDString("未找到“%s”对应的服务实现。", "ServiceFactory_0", "hrmp-hrpi-business", new Object[0]), serviceName));
        }
        
        // Returns the registered singleton, so every caller shares one instance of each
        // implementation.
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
