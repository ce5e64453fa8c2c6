/*
 * Stand-in for the vendor platform's com.hihonor.android.os.UserHandleEx (user id helpers), which is not
 * available outside the device. It answers from the platform UserHandle and the process uid.
 */
package com.hihonor.android.os;

import android.os.UserHandle;

/**
 * User handle helpers.
 */
public class UserHandleEx {
    /**
     * All users.
     */
    public static final UserHandle ALL = UserHandle.ALL;

    /**
     * Returns the user id of the calling process.
     *
     * @return user id
     */
    public static int myUserId() {
        return UserHandle.myUserId();
    }

    /**
     * Returns the handle meaning "the current foreground user, or the caller's own user".
     *
     * @return user handle
     */
    public static UserHandle getCurrentOrSelfUserHandle() {
        return UserHandle.CURRENT_OR_SELF;
    }

    /**
     * Returns the app id of a uid (the uid without its user part).
     *
     * @param user user handle, unused by the computation
     * @param uid uid
     * @return app id, 1000 for the system uid of any user
     */
    public static int getAppId(UserHandle user, int uid) {
        return UserHandle.getAppId(uid);
    }
}
