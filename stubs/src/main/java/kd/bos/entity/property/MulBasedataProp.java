/*
 * Stand-in: a multi-select reference; each row's "fbasedataid" references the selected object.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {

    public MulBasedataProp(String name, String alias, DynamicObjectType itemType) {
        super(name, alias, itemType);
    }

    public IComplexProperty getRefBaseProp() {
        return (IComplexProperty) getItemType().getProperty("fbasedataid");
    }

    public String getDisplayProp() {
        return ((BasedataProp) getRefBaseProp()).getDisplayProp();
    }

    @Override
    public DynamicObjectCollection newCollection(DynamicObject parent) {
        return new MulBasedataDynamicObjectCollection(getItemType(), parent);
    }
}
