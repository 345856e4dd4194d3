/*
 * Stand-in: a decimal field with its scale from the schema ("decimal:<scale>", default 2).
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DecimalProp extends DynamicSimpleProperty {

    private final int scale;

    public DecimalProp(String name, String alias, int scale) {
        super(name, alias, "decimal");
        this.scale = scale;
    }

    public int getScale() {
        return scale;
    }
}
