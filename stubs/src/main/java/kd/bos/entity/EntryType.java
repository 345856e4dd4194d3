/*
 * Stand-in: the row type of an entry collection; rows carry "id" and "seq".
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IEntryType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType implements IEntryType {

    public EntryType(String name, String alias) {
        super(name, alias);
    }

    @Override
    public IDataEntityProperty getSeqProperty() {
        return findProperty("seq");
    }
}
