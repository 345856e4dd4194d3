/*
 * Appender that, for each original record with a date in the configured field, looks up the
 * employee's stage for that date through the EmpStageProcessor. It then passes the record and that
 * stage to the inherited compareAndAppend.
 */
package kd.hrmp.hrpi.business.application.service.impl.processor.empstage;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.hrpi.business.application.service.impl.processor.EmpStageProcessor;

/**
 * 正式的 IAttachmentTableEmpStageAppender
 */
public class NormalAttachmentTableEmpStageAppender extends AbstractAttachmentTableEmpStageAppender {

    private static final Log LOG = LogFactory.getLog(NormalAttachmentTableEmpStageAppender.class);

    public NormalAttachmentTableEmpStageAppender(EmpStageProcessor empStageProcessor,
                                                 List<DynamicObject> orginalDynimicObjectList,
                                                 String fieldName) {

        super(empStageProcessor, orginalDynimicObjectList, fieldName);
    }

    @Override
    protected void doAppend() {
        for (DynamicObject dynamicObject : orginalDynimicObjectList) {
            Object obj = dynamicObject.get(fieldName);
            // Records with no value in the field are skipped.
            if (obj == null) {
                continue;
            }

            if (!(obj instanceof Date)) {
                return;
            }

            // 获取异动日期的经历信息
            Date date = (Date) obj;
            // The employee id is read through the path "employee.id" on each record.
            DynamicObject empStageDynamicObject = getEmpStageByDate(date, dynamicObject.getLong("employee.id"));
            compareAndAppend(dynamicObject, empStageDynamicObject);
        }
    }

    private DynamicObject getEmpStageByDate(Date date, long employeeId) {
        return empStageProcessor.calculateEmpStage(date,employeeId);
    }
}
