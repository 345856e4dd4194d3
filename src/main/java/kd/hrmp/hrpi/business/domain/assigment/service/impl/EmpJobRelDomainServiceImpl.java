/*
 * Reads current employment-history records from hrpi_empjobrel, either one per assignment or the
 * primary ones for a batch of employees. Both methods choose between loading whole objects and
 * selecting named fields, depending on whether a property list is given. Whole-object loads always
 * go through the shared helper below.
 */
package kd.hrmp.hrpi.business.domain.assigment.service.impl;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.domain.assigment.service.IEmpJobRelDomainService;
import kd.hrmp.hrpi.business.domain.base.service.abs.AbstractHRBaseDomainService;

/**
 * 任职经历Service类 同步 hrpi_empjobrel 实体
 */
@EntityNumber("hrpi_empjobrel")
public class EmpJobRelDomainServiceImpl extends AbstractHRBaseDomainService implements IEmpJobRelDomainService {
	
	/**
	 * A static helper bound to hrpi_empjobrel and shared by every call. It serves the whole-object
	 * loads and the batch field query.
	 */
	private static final HRBaseServiceHelper EMPEJOBREL_HELPER = new HRBaseServiceHelper("hrpi_empjobrel");
	
    @Override
    public DynamicObject queryCurrentdata(long assigmentId, String properties) {
    	QFilter employeQFilter = new QFilter("assignment", "=", assigmentId);
    	// The current-data flag is matched against the string "1". The filter does not check the
    	// primary flag, unlike the batch method.
    	employeQFilter.and(new QFilter("iscurrentdata","=","1"));
    	
    	// A null or empty property list selects the whole-record load; any other value selects
    	// only the named fields.
    	if (properties == null || properties.length() == 0 ){
    	    return EMPEJOBREL_HELPER.loadDynamicObject(new QFilter[]{employeQFilter});
        } else {
            // Named fields go through the inherited queryOne, whereas the batch method uses the
            // helper for both branches.
            return super.queryOne(properties, new QFilter[]{employeQFilter});
        }
    }

    /**
     * 批量查询员工主任职经历
     * @param: properties 任职经历字段
     * @param: employeeIds 员工IDs
     * @return: DynamicObject[]
     */
    @Override
    public DynamicObject[] queryCurrentdataByEmployeeIds(String properties, Collection<Long> employeeIds) {
    	QFilter employeQFilter = new QFilter("employee", "in", employeeIds);
    	employeQFilter.and(new QFilter("iscurrentdata","=","1"));
    	// The third condition narrows each employee to primary employment-history records. All
    	// three conditions are joined with and.
    	employeQFilter.and(new QFilter("primaryempjobrel","=",true));
    	
    	if (properties == null || properties.length() == 0 ){
    		return EMPEJOBREL_HELPER.load(new QFilter[]{employeQFilter});
    	} else {
    		return EMPEJOBREL_HELPER.load(properties, new QFilter[]{employeQFilter});
    	}
    }
}
