/*
 * Stand-in: the platform user service (bos_user rows); each call writes its outcome (success,
 * message, user id) back into every UserParam it is given.
 */
package kd.bos.permission.api;

import java.util.List;

import kd.bos.permission.model.UserParam;

public interface IUserService {

    /** Creates (id 0) or updates (id given) users from each param's data map. */
    void addOrUpdate(List<UserParam> userParams);

    /** Sets the users' enable flag to "1". */
    void enable(List<UserParam> userParams);

    /** Sets the users' enable flag to "0". */
    void disable(List<UserParam> userParams);

    /** Lifts the users' lock: isforbidden false. */
    void enableUser(List<UserParam> userParams);

    /** Locks the users: isforbidden true. */
    void disableUser(List<UserParam> userParams);
}
