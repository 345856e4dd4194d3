/*
 * Stand-in: the current user's bos_user row (the user of RequestContext), with the asked fields;
 * null when no such user is stored.
 */
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.DataQuery;

public class UserServiceHelper {

    public static DynamicObject getCurrentUser(String selectFields) {
        DynamicObject[] users = DataQuery.objects("bos_user", selectFields,
            DataQuery.byIds(new Object[] {RequestContext.get().getCurrUserId()}), null, 0, 1);
        return users.length == 0 ? null : users[0];
    }
}
