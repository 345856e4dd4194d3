/*
 * Stand-in: a property holding a collection of rows (entries, multi-select references).
 */
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {

    IDataEntityType getItemType();

    Object getValueFast(Object dataEntity);
}
