/*
 * Stand-in: base of data entities; its primary key is the "id" value.
 */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
