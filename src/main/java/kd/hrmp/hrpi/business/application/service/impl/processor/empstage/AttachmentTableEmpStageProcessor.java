/*
 * Entry point for recomputing employment stages on attachment-table rows of a single entity. It
 * loads the stage configuration, which maps each entity name to a date field. It stops when the
 * batch's entity has no configured field or the field is blank. Otherwise it picks an appender by
 * entity name and runs its append and then its save.
 */
package kd.hrmp.hrpi.business.application.service.impl.processor.empstage;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.hrmp.hrpi.business.application.service.IEmpStageApplicationService;
import kd.hrmp.hrpi.business.application.service.impl.processor.EmpStageProcessor;

/**
 * @Description 附表雇佣阶段处理类
 */
public class AttachmentTableEmpStageProcessor {

    private static final Log LOG = LogFactory.getLog(AttachmentTableEmpStageProcessor.class);

    /**
     * Filled by putAll on every process call, so entries from earlier calls remain and are
     * overwritten by newer ones.
     */
    private Map<String, String> entityKeyMap = new NullableConcurrentHashMap(16);

    private EmpStageProcessor empStageProcessor;

    /**
     * entityName and fieldName are reset on each process call and read later by addEmpStage.
     */
    private String entityName;

    private String fieldName;

    public AttachmentTableEmpStageProcessor(EmpStageProcessor empStageProcessor) {
        this.empStageProcessor = empStageProcessor;
    }

    public void process(List<DynamicObject> dynamicObjectList) {
        if (dynamicObjectList == null) {
            return;
        }
        // A null list is ignored; an empty list reaches the array overload and stops there.
        process(dynamicObjectList.toArray(new DynamicObject[0]));
    }

    public void process(DynamicObject[] dynamicObjects) {
        LOG.info("处理附表雇佣阶段数据");
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        // The entity name comes from the first element, and the whole batch is treated as that
        // entity.
        entityName = dynamicObjects[0].getDynamicObjectType().getName();
        // 加载配置
        loadAttachmentTableEmpStageConfig();
        if (!entityKeyMap.containsKey(entityName)) {
            return;
        }
        // An entity with no configuration entry and an entity whose configured field is blank both
        // stop processing here.
        fieldName = entityKeyMap.get(entityName);
        if (HRStringUtils.isBlank(fieldName)) {
            return;
        }
        addEmpStage(dynamicObjects);
    }

    /**
     * @Description 添加雇佣阶段
     */
    private void addEmpStage(DynamicObject[] dynamicObjects) {
        // Nulls are dropped only for this check, and only the first non-null row's value is
        // tested. If that value is not a Date, the whole batch is skipped; if every row is null,
        // the check is skipped.
        List<DynamicObject> dynamicObjectList = Arrays.asList(dynamicObjects).stream().filter(obj -> !Objects.isNull(obj))
            .collect(Collectors.toList());
        if (!dynamicObjectList.isEmpty()){
            Object obj = dynamicObjectList.get(0).get(fieldName);
            // 配置的日期字段不为 Date类型， 过滤
            if (!(obj instanceof Date)) {
                return;
            }
        }

        IAttachmentTableEmpStageAppender attachmentTableEmpStageAppender;
        // hrpi_assignmentmag and hrpi_empposorgrel get their own appenders; every other entity,
        // hrpi_terminationinfo included, uses the normal appender.
        if ("hrpi_assignmentmag".equals(entityName)) {
            attachmentTableEmpStageAppender = new AssignmentMagAttachmentTableEmpStageAppender(empStageProcessor,
                Lists.newArrayList(dynamicObjects), fieldName);
        } else if ("hrpi_empposorgrel".equals(entityName)) {
            attachmentTableEmpStageAppender = new EmpPosAttachmentTableEmpStageAppender(empStageProcessor,
                Lists.newArrayList(dynamicObjects), fieldName);
        } else if ("hrpi_terminationinfo".equals(entityName)) {
            attachmentTableEmpStageAppender = new NormalAttachmentTableEmpStageAppender(empStageProcessor,
                Lists.newArrayList(dynamicObjects), fieldName);
        } else {
            attachmentTableEmpStageAppender = new NormalAttachmentTableEmpStageAppender(empStageProcessor,
                Lists.newArrayList(dynamicObjects), fieldName);
        }
        // append must come before save, because save writes only the rows and log entries that
        // append recorded.
        attachmentTableEmpStageAppender.append();
        attachmentTableEmpStageAppender.save();
    }

    private void loadAttachmentTableEmpStageConfig() {
        this.entityKeyMap.putAll(IEmpStageApplicationService.getInstance().getEmpStageConfigMaps());
    }
}
