/*
 * Stand-in: the current request; the user is the one the host runs as (setting
 * "hrpi.userid", default 1).
 */
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return Long.getLong("hrpi.userid", 1L);
    }
}
