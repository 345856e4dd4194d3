/*
 * Collects the pending results of one stage reconciliation: stages to insert, update and delete,
 * relation and termination records to update, and redundant-log entries. Getters hand out the live
 * lists and callers append to them directly, so nothing is saved here. A setter swaps in a whole
 * list.
 */
package kd.hrmp.hrpi.business.application.service.impl.processor.empstage;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hrpi.common.model.log.RedundantLogModifyInfo;

public class EmpStageChangeData {
	/**
     * 新增核心服务历史记录列表
     */
    List<DynamicObject> newEmpStageList = Lists.newArrayList();

    /**
     * 需要更新的核心服务历史记录列表
     */
    List<DynamicObject> updateEmpStageList = Lists.newArrayList();
    
    /**
     * 需要删除的服务历史记录列表
     */
    List<DynamicObject> deleteEmpStageList = Lists.newArrayList();
	/**
     * 任职记录需要更新的任职记录列表
     */
    List<DynamicObject> updateEmpEntRelList = Lists.newArrayList();

    /**
     * 离职需要更新的离职记录list
     */
    List<DynamicObject> updateTerminateList = Lists.newArrayList();

    /**
     * Reachable only through appendLog and the log getter and setter; entries keep the order in
     * which they were added.
     */
    private List<RedundantLogModifyInfo> modifyLogList = Lists.newArrayList();

    /**
     * Returns the list itself rather than a copy, so additions made by the caller land in this
     * buffer.
     */
    public List<DynamicObject> getNewEmpStageList() {
        return newEmpStageList;
    }

    public void setNewEmpStageList(List<DynamicObject> newEmpStageList) {
        this.newEmpStageList = newEmpStageList;
    }

    public List<DynamicObject> getUpdateEmpStageList() {
        return updateEmpStageList;
    }

    public void setUpdateEmpStageList(List<DynamicObject> updateEmpStageList) {
        this.updateEmpStageList = updateEmpStageList;
    }

    public List<DynamicObject> getDeleteEmpStageList() {
        return deleteEmpStageList;
    }

    public void setDeleteEmpStageList(List<DynamicObject> deleteEmpStageList) {
        this.deleteEmpStageList = deleteEmpStageList;
    }

    public List<DynamicObject> getUpdateEmpEntRelList() {
        return updateEmpEntRelList;
    }

    public void setUpdateEmpEntRelList(List<DynamicObject> updateEmpEntRelList) {
        this.updateEmpEntRelList = updateEmpEntRelList;
    }

    public List<DynamicObject> getUpdateTerminateList() {
        return updateTerminateList;
    }

    public void setUpdateTerminateList(List<DynamicObject> updateTerminateList) {
        this.updateTerminateList = updateTerminateList;
    }

    public void appendLog(RedundantLogModifyInfo modifyInfo) {
        this.modifyLogList.add(modifyInfo);
    }

	public List<RedundantLogModifyInfo> getModifyLogList() {
		return modifyLogList;
	}

	/**
	 * Replacing the list discards the entries queued so far.
	 */
	public void setModifyLogList(List<RedundantLogModifyInfo> modifyLogList) {
		this.modifyLogList = modifyLogList;
	}

    
}
