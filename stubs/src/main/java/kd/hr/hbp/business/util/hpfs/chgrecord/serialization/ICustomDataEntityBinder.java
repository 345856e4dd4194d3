/*
 * Stand-in: decides, property by property, what the change-record serializer writes; by default
 * every property is written.
 */
package kd.hr.hbp.business.util.hpfs.chgrecord.serialization;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public interface ICustomDataEntityBinder {

    default boolean isSerializeProperty(IDataEntityProperty prop, CustomDataEntityOption option) {
        return true;
    }
}
