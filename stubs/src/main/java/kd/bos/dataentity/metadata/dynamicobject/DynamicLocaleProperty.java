/*
 * Stand-in: a multilingual sub-table property. The stand-in keeps multilingual text on simple
 * properties, so no type holds one; callers only test for it.
 */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicCollectionProperty {

    public DynamicLocaleProperty(String name, String alias, DynamicObjectType itemType) {
        super(name, alias, itemType);
    }
}
