/*
 * Contract for stage appenders: append attaches stage information to business records, save
 * persists them, and the two getters expose the modified records and their redundant-field change
 * info.
 */
package kd.hrmp.hrpi.business.application.service.impl.processor.empstage;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hrpi.common.model.log.RedundantLogModifyInfo;

public interface IAttachmentTableEmpStageAppender {

    /**
     * 业务数据附加上请求信息
     */
    List<DynamicObject> getModifyAttachmentTableDynamlicObjectList();

    /**
     * 获取 modifyAttachmentTableDynamlicObjectList 的冗余字段的修改信息
     */
    List<RedundantLogModifyInfo> getRedundantLogModifyInfoList();

    /**
     * 追加信息到附加表中
     */
    void append();

    /**
     * 保存到数据库中
     */
    void save();
}
