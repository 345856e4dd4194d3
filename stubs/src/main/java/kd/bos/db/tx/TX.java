/*
 * Stand-in: transaction scopes over the in-memory store. required() joins the current
 * transaction or begins one; requiresNew() begins an independent one; notSupported() runs
 * outside any transaction.
 */
package kd.bos.db.tx;

import kd.bos.orm.store.EntityStore;

public class TX {

    public static TXHandle required() {
        EntityStore.Frame current = EntityStore.get().current();
        if (current != null && current.isActive()) {
            return new TXHandle(current, false);
        }
        return new TXHandle(EntityStore.get().push(true), true);
    }

    public static TXHandle requiresNew() {
        return new TXHandle(EntityStore.get().push(true), true);
    }

    public static TXHandle notSupported() {
        return new TXHandle(EntityStore.get().push(false), true);
    }
}
