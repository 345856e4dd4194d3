/*
 * Stand-in: one property (field) of an entity type, as read from the entity's JSON schema.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {

    String getAlias();

    boolean isDbIgnore();

    Object getValue(Object dataEntity);

    LocaleString getDisplayName();

    int getOrdinal();
}
