/*
 * Answers credential and employment questions about employees by building QFilter conditions and
 * querying the credential, employee-enterprise relation, contact and employee domain services; no
 * state is kept between calls. getOnBoardEmployeesIfPkIdNotInDB chains three queries: credentials
 * by number, then the current hired relations of their employees, then the employee rows
 * themselves. The three map methods key each returned row by its referenced employee id.
 */
package kd.hrmp.hrpi.business.application.service.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hrpi.business.application.service.IEmployeeAttApplicationService;
import kd.hrmp.hrpi.business.domain.employee.service.IEmpEntRelDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IEmployeeDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IPerContactDomainService;
import kd.hrmp.hrpi.business.domain.employee.service.IPerCreDomainService;

/**
 * 附加信息服务实现类
 *
 */
public class EmployeeAttApplicationServiceImpl implements IEmployeeAttApplicationService {

    @Override
    public int countCreByEmployeeId(long employeeId) {
        // Counts credential rows whose employee reference equals the given id; an employee with no
        // credentials gives 0.
        QFilter qFilter = new QFilter("employee", QCP.equals, employeeId);//员工ID
        return IPerCreDomainService.getInstance().count(new QFilter[]{qFilter});
    }

    @Override
    public DynamicObject[] getOnBoardEmployeesIfPkIdNotInDB(Long crePkId, Long creTypeId, String creCardNo) {
        //在职员工查询范围包含重新入职员工
        QFilter filter = new QFilter("number", QCP.equals, creCardNo);
        // The credential type only narrows the search when it is positive, so null or 0 matches a
        // credential number of any type.
        if(creTypeId != null && creTypeId>0L){
            filter.and("credentialstype", QCP.equals,creTypeId);
        }
        DynamicObject[] percreDys = IPerCreDomainService.getInstance()
            .query("number,employee",new QFilter[]{filter});
        // No credential with this number means no holders, so an empty array (never null) is
        // returned.
        if(ArrayUtils.isEmpty(percreDys)){
            return new DynamicObject[]{};
        }
        // If any matching row has the given primary key, the number is already held by that same
        // record and no conflicting employees are returned; e.g. crePkId 5 with matching rows 5
        // and 9 gives an empty array.
        Optional<DynamicObject> opt = Stream.of(percreDys)
            .filter(val-> crePkId != null && val.getLong("id") == crePkId)
            .findAny();
        if(opt.isPresent()){
            return new DynamicObject[]{};
        }
        // A set collapses repeats when one employee holds several credentials with the same
        // number.
        Set<Long> employeeIds = Stream.of(percreDys).map(val->val.getLong("employee.id")).collect(Collectors.toSet());
        QFilter empEntrelFilter = new QFilter("employee",QCP.in,employeeIds);
        // Only relations flagged both hired and current qualify, so an employee whose credential
        // matches but who is not on board is dropped here.
        empEntrelFilter.and(new QFilter("ishired",QCP.equals,"1"));
        empEntrelFilter.and(new QFilter("iscurrentdata",QCP.equals,"1"));
        DynamicObject[]  empEntrelArray =IEmpEntRelDomainService.getInstance().query("employee", new QFilter[]{empEntrelFilter});
        if(empEntrelArray == null || empEntrelArray.length == 0){
            return new DynamicObject[]{};
        }
        Set<Long> employeeIdsHired = Stream.of(empEntrelArray).map(val->val.getLong("employee.id")).collect(Collectors.toSet());
        // Only employees that survived the hired check are read, returning id, number, name and
        // empnumber.
        return IEmployeeDomainService.getInstance()
            .query("id,number,name,empnumber",new QFilter[]{new QFilter("id",QCP.in,employeeIdsHired)});
    }

    @Override
    public boolean isExistsByCredentialstype(Long crePkId, Long employeeId, Long creTypeId) {
        // Null arguments become 0 so every filter gets a value; a null crePkId then only excludes
        // a row whose id is 0.
        if(crePkId == null){
            crePkId = 0L;
        }
        if(employeeId == null){
            employeeId = 0L;
        }
        if(creTypeId == null){
            creTypeId = 0L;
        }
        QFilter qFilter = new QFilter("employee", QCP.equals, employeeId);//员工ID
        qFilter.and(new QFilter("credentialstype", QCP.equals, creTypeId));//证件类型ID
        qFilter.and(new QFilter("id",QCP.not_equals,crePkId));//相同主键数据不需要检查
        DynamicObject[] pkIdDys = IPerCreDomainService.getInstance().query("id",
            new QFilter[]{qFilter});
        // True when the employee has another credential of the same type besides the given record.
        return pkIdDys != null && pkIdDys.length > 0;
    }

    @Override
    public Map<Long, DynamicObject> queryEmpEntRelsMap(Collection<Long> employeeIds, String properties) {
        DynamicObject[] empEntRelInfos = IEmpEntRelDomainService.getInstance().query(
            properties,
            new QFilter[]{
                new QFilter("employee", QCP.in, employeeIds),
                new QFilter("iscurrentdata", QCP.equals, "1")});
        if (empEntRelInfos == null || empEntRelInfos.length == 0) {
            return new HashMap<>(0);
        }
        // The merge function keeps the later row when an employee has more than one current
        // relation, so toMap never fails on a duplicate key.
        return Stream.of(empEntRelInfos).collect(
            Collectors.toMap(e -> e.getLong("employee.id"), e -> e,(oldvalue,newvalue)->newvalue));
    }

    @Override
    public Map<Long, DynamicObject> queryPerContactsMap(Collection<Long> employeeIds, String properties) {
        //查询人员联系信息
        DynamicObject[] perContacts = IPerContactDomainService.getInstance().query(
            properties,
            new QFilter[]{
                new QFilter("employee", QCP.in, employeeIds)});
        // No contacts gives an empty map rather than null; employees without a contact row are
        // simply absent as keys.
        if (perContacts == null || perContacts.length == 0) {
            return new HashMap<>(0);
        }
        return Stream.of(perContacts).collect(
            Collectors.toMap(e -> e.getLong("employee.id"), e -> e,(oldvalue,newvalue)->newvalue));
    }

    @Override
    public Map<Long, DynamicObject> queryPrimaryPerCresMap(Collection<Long> employeeIds, String properties) {
        //查询人员证件信息
        DynamicObject[] primaryPerCres = IPerCreDomainService.getInstance().query(
            properties,
            new QFilter[]{
                new QFilter("employee", QCP.in, employeeIds),
                new QFilter("ismajor", QCP.equals, "1")});
        // Only credentials flagged as major are read, and the later row wins if an employee has
        // several.
        if (primaryPerCres == null || primaryPerCres.length == 0) {
            return new HashMap<>(0);
        }
        return Stream.of(primaryPerCres).collect(
            Collectors.toMap(e -> e.getLong("employee.id"), e -> e,(oldvalue,newvalue)->newvalue));
    }

}
