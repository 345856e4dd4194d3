/*
 * Stand-in: the handle of a transaction scope; closing the scope that began a transaction ends
 * it, undoing its writes when it was marked for rollback.
 */
package kd.bos.db.tx;

import kd.bos.orm.store.EntityStore;

public class TXHandle implements AutoCloseable {

    private final EntityStore.Frame frame;
    private final boolean owner;

    TXHandle(EntityStore.Frame frame, boolean owner) {
        this.frame = frame;
        this.owner = owner;
    }

    public static TXHandle get() {
        EntityStore.Frame frame = EntityStore.get().current();
        return new TXHandle(frame, false);
    }

    public void markRollback() {
        if (frame != null) {
            frame.markRollback();
        }
    }

    @Override
    public void close() {
        if (owner) {
            EntityStore.get().pop(frame);
        }
    }
}
