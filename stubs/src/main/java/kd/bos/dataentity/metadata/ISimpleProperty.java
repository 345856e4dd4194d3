/*
 * Stand-in: a scalar property.
 */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {

    boolean isEncrypt();
}
