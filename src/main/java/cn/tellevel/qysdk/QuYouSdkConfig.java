/*
 * Reads the game's settings from manifest meta-data afresh on every call, through QuYouSdk's
 * context, and holds the signed-in user; before QuYouSdk has a context, the meta-data getters give
 * null.
 */
package cn.tellevel.qysdk;

import cn.tellevel.oaid.oaid.DeviceIdentifier;
import cn.tellevel.qysdk.bean.UserBean;
import cn.tellevel.qysdk.utils.LwCommonUtils;

/**
 * The game's settings from the manifest's meta-data, and the signed-in user.
 */
public class QuYouSdkConfig {
    private static volatile QuYouSdkConfig instance;

    /**
     * Volatile so that a user stored on one thread is seen by readers on another.
     */
    private volatile UserBean userBean;

    private QuYouSdkConfig() {
    }

    public static QuYouSdkConfig getInstance() {
        if (instance == null) {
            synchronized (QuYouSdkConfig.class) {
                if (instance == null) {
                    instance = new QuYouSdkConfig();
                }
            }
        }
        return instance;
    }

    public String getGameId() {
        return LwCommonUtils.getMetaData(QuYouSdk.getInstance().getContext(), "QY_GAMEID");
    }

    public String getCrashLoggerServerUrl() {
        return LwCommonUtils.getMetaData(QuYouSdk.getInstance().getContext(), "QY_CRASH_URL");
    }

    public String getOaid() {
        return DeviceIdentifier.getOAID(QuYouSdk.getInstance().getContext());
    }

    /**
     * Null before login and after logout.
     */
    public UserBean getUserBean() {
        return userBean;
    }

    /**
     * Package-private, so only classes in cn.tellevel.qysdk can change the user.
     */
    void setUserBean(UserBean userBean) {
        this.userBean = userBean;
    }
}
