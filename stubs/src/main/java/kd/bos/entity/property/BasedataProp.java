/*
 * Stand-in: a reference to a row of another entity, displayed by its "name" and numbered by its
 * "number" where that entity has them.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class BasedataProp extends DynamicComplexProperty {

    public BasedataProp(String name, String alias, String refEntity) {
        super(name, alias, refEntity);
    }

    public String getBaseEntityId() {
        return getRefEntity();
    }

    public String getDisplayProp() {
        return getComplexType().getProperties().containsKey("name") ? "name" : null;
    }

    public String getNumberProp() {
        return getComplexType().getProperties().containsKey("number") ? "number" : null;
    }
}
