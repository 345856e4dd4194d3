/*
 * Stand-in: the row type of an entry collection.
 */
package kd.bos.dataentity.metadata;

public interface IEntryType extends IDataEntityType {

    IDataEntityProperty getSeqProperty();
}
