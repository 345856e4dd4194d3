/*
 * Reads records from hrpi_empposorgrel, which link an employment to a position and an
 * organisation, by assignment, record ID or employee. The class inherits logical-delete handling,
 * and most reads use the inherited query methods. The two deleted-inclusive reads call the service
 * helper directly, so they skip that filtering. Field lists mostly start from
 * DynamicTransformUtil's property string for the entity. employee.id is appended to it, and for
 * one method position, job and postype names are appended too.
 */
package kd.hrmp.hrpi.business.domain.assigment.service.impl;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.hrmp.hrpi.business.domain.assigment.service.IEmpPosOrgRelDomainService;
import kd.hrmp.hrpi.business.domain.base.service.abs.AbstractLogicDeleteDomainService;
import kd.hrmp.hrpi.business.infrastructure.utils.DynamicTransformUtil;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;

/**
 * 任职经历和组织关系表Service类 同步 hrpi_empposorgrel 实体
 */
@EntityNumber("hrpi_empposorgrel")
public final class EmpPosOrgRelDomainServiceImpl extends AbstractLogicDeleteDomainService implements IEmpPosOrgRelDomainService {

    @Override
    public DynamicObject queryPrimaryEmpPosOrgRel(long assigmentId, String properties) {
    	QFilter employeQFilter = new QFilter("assignment", "=", assigmentId);
    	// The primary flag and the current-data flag are both compared as the string "1". All
    	// three filters must hold together.
    	QFilter primaryFilter =new QFilter("isprimary","=","1");
    	QFilter curFilter =new QFilter("iscurrentdata","=","1");

        return super.queryOne(properties, new QFilter[] { employeQFilter, primaryFilter, curFilter });
    }

	@Override
	public DynamicObject[] queryEmpPosOrgRels(Collection<Long> empPosOrgRelIds) {
		QFilter qf = new QFilter("id", "in", empPosOrgRelIds);
		// employee.id is appended to the entity property string so that each returned record
		// carries the employee's ID.
		String dynamicPropString = DynamicTransformUtil.getDynamicPropString("hrpi_empposorgrel");
		return super.query(dynamicPropString+",employee.id", new QFilter[] { qf });
	}

    @Override
    public DynamicObject[] queryEmpPosOrgRelsByDate(Collection<Long> empPosOrgRelIds) {
        QFilter qf = new QFilter("id", "in", empPosOrgRelIds);
        String dynamicPropString = DynamicTransformUtil.getDynamicPropString("hrpi_empposorgrel");
        // Adds the names and numbers of position and job, the postype name and employee.id to the
        // field list. No date condition is applied; the only filter is the ID list.
        dynamicPropString += ",position.name,position.number,job.name,job.number,postype.name,employee.id";
        return super.queryOriginalArray(dynamicPropString, new QFilter[] { qf });
    }

	@Override
	public DynamicObject[] queryEmpPosOrgRelByEmployee(Collection<Long> employeeIds, Date queryDate) {
		QFilter qf = new QFilter("employee", "in", employeeIds);
		// Start inclusive, end exclusive. A record with startdate day 1 and enddate day 10 matches
		// a queryDate of day 1 through day 9, but not day 10.
		qf.and("startdate", "<=", queryDate);
		qf.and("enddate", ">", queryDate);
		
		String dynamicPropString = DynamicTransformUtil.getDynamicPropString("hrpi_empposorgrel");
		// The second filter, built by QFilterUtil, keeps only the latest record of each sequence,
		// so earlier versions of the same relation are dropped.
		return super.queryOriginalArray(dynamicPropString+",employee.id", new QFilter[] { qf, QFilterUtil.isEmpPosOrgRelSeqLatestRecordFilter()});
	}

	@Override
	public DynamicObject[] queryEmpPosOrgRelByEmployee(List<Long> employeeIds) {
		QFilter qf = new QFilter("employee", "in", employeeIds);
		
		String dynamicPropString = DynamicTransformUtil.getDynamicPropString("hrpi_empposorgrel");
		// There is no date condition, so every latest-sequence record of these employees is
		// returned, whatever its period.
		return super.queryOriginalArray(dynamicPropString+",employee.id", new QFilter[] { qf, QFilterUtil.isEmpPosOrgRelSeqLatestRecordFilter()});
	}

	@Override
	public DynamicObject[] queryOriginalArray(QFilter[] filters) {
        // A fixed field list that ignores the entity property string used elsewhere. It covers
        // employee number, name and headsculpture, admin organisation, position, job and the
        // record number.
        String dynamicPropString = "id,employee,employee.id,employee.empnumber,employee.name,employee.headsculpture," +
                "adminorg,adminorg.id,adminorg.name,adminorg.number,position,position.name,position.id,position.number," +
                "job.name,job.id,job.number,number";
		return super.queryOriginalArray(dynamicPropString, filters);
	}

	/**
	 * Unlike query, this passes straight through the service helper, so the result depends only on
	 * the caller's filters.
	 */
	@Override
	public DynamicObject[] queryEmpPosOrgRelForDeleted(String selectProperties, QFilter[] qFilters) {
        // 直接通过服务助手查询，不经过逻辑删除的默认过滤
		return super.getServiceHelper().query(selectProperties, qFilters);
	}

    @Override
    public DynamicObject[] loadEmpPosOrgRelWithDeleted(Set<Long> pkIdSet) {
        // Loads whole records for each ID in pkIdSet through the helper, so records flagged as
        // deleted can be returned as well.
        return super.getServiceHelper().loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", pkIdSet)});
    }

    @Override
    public DynamicObject[] queryNotQuitEmpPosOrgRelByAssignmentIdList(String selectProperties, List<Long> assignmentIdList) {
        // The inherited query keeps deleted records excluded, and the isquitassignment condition
        // drops records of quit assignments. Both filters must hold.
        return query(selectProperties, new QFilter[]{
                new QFilter("isquitassignment", "=", Boolean.FALSE),
                new QFilter("assignment.id", "in", assignmentIdList)
        });
    }
}
