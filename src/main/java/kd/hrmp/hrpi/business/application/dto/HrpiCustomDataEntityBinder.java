/*
 * Decides which entity properties a change-record serializer writes. A property whose name is in
 * the given blacklist is skipped, and every other property falls back to the interface's default
 * decision.
 */
package kd.hrmp.hrpi.business.application.dto;

import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.hr.hbp.business.util.hpfs.chgrecord.serialization.CustomDataEntityOption;
import kd.hr.hbp.business.util.hpfs.chgrecord.serialization.ICustomDataEntityBinder;

public class HrpiCustomDataEntityBinder implements ICustomDataEntityBinder {
    private Set<String> fieldBlackSet;

    /**
     * Stores the caller's set itself, so later changes to that set affect serialization; a null
     * set fails on the first property check.
     */
    public HrpiCustomDataEntityBinder(Set<String> fieldBlackSet) {
        this.fieldBlackSet = fieldBlackSet;
    }

    @Override
    public boolean isSerializeProperty(IDataEntityProperty prop, CustomDataEntityOption option) {
        if (fieldBlackSet.contains(prop.getName())) {
            return false;
        }
        return ICustomDataEntityBinder.super.isSerializeProperty(prop, option);
    }
}
