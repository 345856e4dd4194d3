/*
 * Carries the rows a timeline operation affects, as one collection to save and one to remove. Both
 * are set only through the constructor or the setters and are held as given.
 */
package kd.hrmp.hrpi.business.infrastructure.timeline.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class EmpPosOrgRelOpAffectRows implements Serializable {

    private static final long serialVersionUID = 8537231501643197810L;
    /**
     * 需要保存的数据
     */
    private DynamicObjectCollection saveList;

    /**
     * 需要删除的数据
     */
    private DynamicObjectCollection removeList;

    public DynamicObjectCollection getSaveList() {
        return saveList;
    }

    public void setSaveList(DynamicObjectCollection saveList) {
        this.saveList = saveList;
    }

    public DynamicObjectCollection getRemoveList() {
        return removeList;
    }

    public void setRemoveList(DynamicObjectCollection removeList) {
        this.removeList = removeList;
    }

    /**
     * Either collection may be null; nothing here replaces a null with an empty collection.
     */
    public EmpPosOrgRelOpAffectRows(DynamicObjectCollection saveList, DynamicObjectCollection removeList) {
        this.saveList = saveList;
        this.removeList = removeList;
    }
}
