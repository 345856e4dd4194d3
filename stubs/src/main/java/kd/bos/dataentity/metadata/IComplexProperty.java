/*
 * Stand-in: a reference property; its value on a row is the referenced object.
 */
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {
}
