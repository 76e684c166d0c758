/*
 * Keeps one process-wide instance holding the app context, the current activity and one listener
 * per operation. Calls that do work (init, login, switchAccount, logout, pay, setGameRole) do it
 * before checking for their listener, so server calls and stored state change even when no
 * listener is set. The signed-in user lives in QuYouSdkConfig: login and switchAccount store it,
 * logout clears it and setGameRole reads it. A context must be set through attachBaseContext or
 * initApplication before init, since the game id is read through it.
 */
package cn.tellevel.qysdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.tellevel.qysdk.bean.GameRoleBean;
import cn.tellevel.qysdk.bean.OrderBean;
import cn.tellevel.qysdk.bean.UserBean;
import cn.tellevel.qysdk.listener.ExitListener;
import cn.tellevel.qysdk.listener.GameRoleListener;
import cn.tellevel.qysdk.listener.InitListener;
import cn.tellevel.qysdk.listener.LoginListener;
import cn.tellevel.qysdk.listener.LogoutListener;
import cn.tellevel.qysdk.listener.PayListener;
import cn.tellevel.qysdk.listener.SwitchAccountListener;
import cn.tellevel.qysdk.model.QySPConfigManager;
import cn.tellevel.qysdk.server.SdkServer;
import cn.tellevel.qysdk.utils.CrashLogger;
import cn.tellevel.qysdk.utils.LwCommonUtils;

/**
 * The SDK's entry point. Every outcome goes to the listener the game set; a call whose listener
 * is not set yet has no one to tell and is dropped.
 */
public class QuYouSdk {
    /**
     * Volatile so that a thread seeing a non-null instance also sees it fully built; the
     * double-checked locking in getInstance depends on this.
     */
    private static volatile QuYouSdk instance;

    /**
     * Null until attachBaseContext or initApplication runs; until then, QuYouSdkConfig's meta-data
     * reads through it fail and give null.
     */
    private Context context;
    private Activity activity;

    /**
     * Each listener is replaced by its setter and may stay null; a null listener only means that
     * call's outcome is not reported.
     */
    private InitListener initListener;
    private LoginListener loginListener;
    private LogoutListener logoutListener;
    private SwitchAccountListener switchAccountListener;
    private PayListener payListener;
    private ExitListener exitListener;
    private GameRoleListener gameRoleListener;

    private QuYouSdk() {
    }

    /**
     * The outer null check skips the lock once the instance exists; the inner one stops two
     * threads that both saw null from each building an instance.
     */
    public static QuYouSdk getInstance() {
        if (instance == null) {
            synchronized (QuYouSdk.class) {
                if (instance == null) {
                    instance = new QuYouSdk();
                }
            }
        }
        return instance;
    }

    /**
     * Keeps the base context, so the SDK has one before the Application's onCreate.
     */
    public void attachBaseContext(Context base) {
        this.context = base;
    }

    /**
     * Keeps the application context and starts crash, ANR and exception logging.
     */
    public void initApplication(Application application) {
        // The application context lives as long as the process, so keeping it in a static
        // singleton keeps no activity alive.
        this.context = application.getApplicationContext();
        CrashLogger.getInstance(application).init();
    }

    public Context getContext() {
        return context;
    }

    /**
     * The game's current activity: set by onCreate and init, cleared by its onDestroy.
     */
    public Activity getActivity() {
        return activity;
    }

    public QuYouSdk setInitListener(InitListener initListener) {
        this.initListener = initListener;
        return this;
    }

    public QuYouSdk setLoginListener(LoginListener loginListener) {
        this.loginListener = loginListener;
        return this;
    }

    public QuYouSdk setLogoutListener(LogoutListener logoutListener) {
        this.logoutListener = logoutListener;
        return this;
    }

    public QuYouSdk setSwitchAccountListener(SwitchAccountListener switchAccountListener) {
        this.switchAccountListener = switchAccountListener;
        return this;
    }

    public QuYouSdk setPayListener(PayListener payListener) {
        this.payListener = payListener;
        return this;
    }

    public QuYouSdk setExitListener(ExitListener exitListener) {
        this.exitListener = exitListener;
        return this;
    }

    public QuYouSdk setGameRoleListener(GameRoleListener gameRoleListener) {
        this.gameRoleListener = gameRoleListener;
        return this;
    }

    /**
     * Saves the CP id from QY_CPID for the init result. Init fails when QY_GAMEID is not set.
     */
    public void init(Activity act) {
        this.activity = act;
        // Stored before the listener check, so the CP id is saved even with no InitListener; a
        // missing QY_CPID yields null from getMetaData.
        QySPConfigManager.setSdkCPID(act, LwCommonUtils.getMetaData(act, "QY_CPID"));
        if (initListener == null) {
            return;
        }
        // A meta-data value such as 1001 reads as "1001" and succeeds. A missing key fails, and so
        // does having no context yet, because the read throws and gives null.
        if (TextUtils.isEmpty(QuYouSdkConfig.getInstance().getGameId())) {
            initListener.onFailed("QY_GAMEID is not configured");
        } else {
            initListener.onSuccess();
        }
    }

    public void login(Activity act) {
        // The user is stored before the listener runs, so getUserBean inside onSuccess already
        // returns it.
        UserBean user = signIn();
        if (loginListener != null) {
            loginListener.onSuccess(user);
        }
    }

    /**
     * Signs another account in the same way as login, in place of the current one.
     */
    public void switchAccount(Activity act) {
        UserBean user = signIn();
        if (switchAccountListener != null) {
            switchAccountListener.onSuccess(user);
        }
    }

    /**
     * Signs an account in through the account server and keeps it as the current user.
     */
    private UserBean signIn() {
        UserBean user = SdkServer.signIn();
        QuYouSdkConfig.getInstance().setUserBean(user);
        return user;
    }

    public void logout() {
        QuYouSdkConfig.getInstance().setUserBean(null);
        if (logoutListener != null) {
            logoutListener.onSuccess();
        }
    }

    public void pay(Activity act, OrderBean order, GameRoleBean gameRole) {
        // The order is sent even with no PayListener. A null SDK order id fails, e.g. order cp-42
        // gives onFailed("cp-42", "unpaid"); any other id succeeds.
        String sdkOrderId = SdkServer.pay(order, gameRole);
        if (payListener == null) {
            return;
        }
        if (sdkOrderId == null) {
            payListener.onFailed(order.getGameOrderId(), "unpaid");
        } else {
            payListener.onSuccess(sdkOrderId, order.getGameOrderId(), order.getExtrasParams());
        }
    }

    public void setGameRole(Activity act, GameRoleBean gameRole) {
        // Sends the current user along with the role; before login or after logout that user is
        // null.
        boolean accepted = SdkServer.reportGameRole(QuYouSdkConfig.getInstance().getUserBean(), gameRole);
        if (gameRoleListener == null) {
            return;
        }
        if (accepted) {
            gameRoleListener.onSuccess();
        } else {
            gameRoleListener.onFailed("role rejected");
        }
    }

    public void exit(Activity act) {
        if (exitListener != null) {
            exitListener.onSuccess();
        }
    }

    public void onCreate(Activity act, boolean isFirst) {
        this.activity = act;
    }

    public void onStart(Activity act) {
    }

    public void onResume(Activity act) {
    }

    public void onRestart(Activity act) {
    }

    public void onPause(Activity act) {
    }

    public void onStop(Activity act) {
    }

    public void onDestroy(Activity act) {
        // Only the activity held now is cleared, so an older activity destroyed after a newer
        // one's onCreate leaves the newer one in place.
        if (activity == act) {
            activity = null;
        }
    }

    public void onNewIntent(Intent intent) {
    }

    public void onActivityResult(Activity act, int requestCode, int resultCode, Intent data) {
    }
}
