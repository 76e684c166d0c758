/*
 * Stand-in for the SDK's account and payment server, which can't be had here; sign-in and
 * billing are not rebuilt. A sign-in makes a new guest account, a payment always answers unpaid,
 * and a role report is accepted.
 */
package cn.tellevel.qysdk.server;

import cn.tellevel.qysdk.bean.GameRoleBean;
import cn.tellevel.qysdk.bean.OrderBean;
import cn.tellevel.qysdk.bean.UserBean;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public final class SdkServer {
    private static final AtomicLong LAST_UID = new AtomicLong();

    private SdkServer() {
    }

    /**
     * A new guest account: its uid is taken from the clock at this moment, never the same twice,
     * and its token is new.
     */
    public static UserBean signIn() {
        long uid = LAST_UID.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
        return new UserBean(String.valueOf(uid), UUID.randomUUID().toString().replace("-", ""));
    }

    /**
     * The SDK order id of a paid order, or null while it is unpaid, as every order is here.
     */
    public static String pay(OrderBean order, GameRoleBean gameRole) {
        return null;
    }

    public static boolean reportGameRole(UserBean user, GameRoleBean gameRole) {
        return true;
    }
}
