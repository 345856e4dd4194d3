/*
 * Stand-in: the ORM facade; here it hands out new ids.
 */
package kd.bos.orm;

import kd.bos.id.ID;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** A new id for an entity given by number or type. */
    public long genLongId(Object entity) {
        return ID.genLongId();
    }

    public long[] genLongIds(Object entity, int count) {
        return ID.genLongIds(count);
    }
}
