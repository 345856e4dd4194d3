/*
 * Finds the service stage for each employee-position record, treating records of quit assignments
 * apart from open ones. Records not flagged isquitassignment go straight to doAppendNormal. For
 * quit records, the still-open position relations of the same assignments are queried and merged
 * with both groups into one timeline. Each quit record's stage is then looked up by employee at
 * the date of its closing timeline record.
 */
package kd.hrmp.hrpi.business.application.service.impl.processor.empstage;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.hrpi.business.application.service.impl.processor.EmpStageProcessor;
import kd.hrmp.hrpi.business.domain.assigment.service.IEmpPosOrgRelDomainService;

public class EmpPosAttachmentTableEmpStageAppender extends AbstractAttachmentTableEmpStageAppender {
	
	private static final Log LOG = LogFactory.getLog(EmpPosAttachmentTableEmpStageAppender.class);

	public EmpPosAttachmentTableEmpStageAppender(EmpStageProcessor empStageProcessor, List<DynamicObject> orginalDynimicObjectList, String fieldName) {
		super(empStageProcessor, orginalDynimicObjectList, fieldName);
	}


	@Override
	protected void doAppend() {
		List<DynamicObject> assignmentEmpPosDynamicObjectList = orginalDynimicObjectList.stream().filter(it-> !it.getBoolean("isquitassignment")).collect(Collectors.toList());
		doAppendNormal(assignmentEmpPosDynamicObjectList);
		List<DynamicObject> quitAssignmentEmpPosDynamicObjectList = orginalDynimicObjectList.stream().filter(it-> it.getBoolean("isquitassignment")).collect(Collectors.toList());
		List<Long> assignmentIdList = quitAssignmentEmpPosDynamicObjectList
				.stream().map(it->it.getLong("assignment.id")).collect(Collectors.toList());
		// Only assignment, employee and the column named by fieldName are loaded for the open
		// relations.
		DynamicObject[] empPosOrgRelDynamicObjects = IEmpPosOrgRelDomainService.getInstance()
				.queryNotQuitEmpPosOrgRelByAssignmentIdList("assignment,employee," + fieldName, assignmentIdList);
		List<DynamicObject> mergedList = mergeAndDistinct(assignmentEmpPosDynamicObjectList,quitAssignmentEmpPosDynamicObjectList,Lists.newArrayList(empPosOrgRelDynamicObjects));
		EmployeeTimeLineModelHandler employeeTimeLineModelHandler = new EmployeeTimeLineModelHandler(mergedList, fieldName);
		employeeTimeLineModelHandler.handle();
		for(DynamicObject dynamicObject : quitAssignmentEmpPosDynamicObjectList){
			DynamicObject closeDynamicObject = employeeTimeLineModelHandler.calcCloseTimeLineDynamicObject(dynamicObject);
			// Without a closing record, the quit record's own date is used instead.
			Date date = closeDynamicObject == null ? dynamicObject.getDate(fieldName) : closeDynamicObject.getDate(fieldName);
			DynamicObject empStage = empStageProcessor.calculateEmpStage(date,dynamicObject.getLong("employee_id"));
			// Quit records with no stage at that date for that employee are skipped.
			if(empStage != null){
				compareAndAppend(dynamicObject,empStage);
			}
		}
	}
}
