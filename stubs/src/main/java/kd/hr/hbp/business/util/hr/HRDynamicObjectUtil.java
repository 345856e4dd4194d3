/*
 * Stand-in for the HR DynamicObject helper: the id held by a base-data (reference) property,
 * whether the object holds the referenced object or a bare id; 0 when empty.
 */
package kd.hr.hbp.business.util.hr;

import kd.bos.dataentity.entity.DynamicObject;

public class HRDynamicObjectUtil {

    public static long getBasicDataValue(DynamicObject dy, String prop) {
        return dy.getLong(prop);
    }
}
