/*
 * Stand-in: a flex field. The schema files declare none; callers only test for it.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class FlexProp extends DynamicComplexProperty {

    public FlexProp(String name, String alias, String refEntity) {
        super(name, alias, refEntity);
    }

    public String getBasePropertyKey() {
        return getName();
    }
}
