/*
 * Stand-in: the "id" property, and the "<reference>_id" companion of each reference (isRefId).
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class PKFieldProp extends DynamicSimpleProperty {

    private final boolean refId;

    public PKFieldProp(String name, String alias, boolean refId) {
        super(name, alias, "long");
        this.refId = refId;
    }

    public boolean isRefId() {
        return refId;
    }
}
