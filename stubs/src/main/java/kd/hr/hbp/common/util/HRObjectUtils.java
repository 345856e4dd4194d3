/*
 * Stand-in for the HR base layer's object helper: the same emptiness rule as the platform's
 * ObjectUtils (null, an empty string, array, collection or map).
 */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.utils.ObjectUtils;

public class HRObjectUtils {

    public static boolean isEmpty(Object obj) {
        return ObjectUtils.isEmpty(obj);
    }
}
