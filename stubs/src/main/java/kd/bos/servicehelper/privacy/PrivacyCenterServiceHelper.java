/*
 * Stand-in: data masking. No masking rules are configured here, so every value is shown as it is.
 */
package kd.bos.servicehelper.privacy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PrivacyCenterServiceHelper {

    public static Object getDesensitizeValue(IDataEntityProperty property, String lang, String scene,
                                             DynamicObject dataEntity, String value) {
        return value;
    }
}
