/*
 * Stand-in: an attachment field. The schema files declare none; callers only test for it.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class AttachmentProp extends MulBasedataProp {

    public AttachmentProp(String name, String alias, DynamicObjectType itemType) {
        super(name, alias, itemType);
    }
}
