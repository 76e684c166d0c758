/*
 * Wraps the QuYouSdk singleton for the game page. initSDK first registers listeners in setCallBack
 * and then starts init. Each listener turns an SDK outcome into a call on HandleCallBackManager,
 * which reports to the page. A successful init also locks portrait orientation and starts login at
 * once. pay and setUserInfo parse JSON strings into GameRoleBean and OrderBean before calling the
 * SDK, and the remaining methods pass calls and lifecycle events straight through. Parse failures
 * are only printed, so a malformed request gets no answer.
 */
package com.tellevel.qysdkh5;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import cn.tellevel.qysdk.QuYouSdk;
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
import cn.hutool.log.StaticLog;

import java.math.BigDecimal;

import org.json.JSONObject;

public class YQSDK {
    private static YQSDK instance = null;

    /**
     * Double-checked locking on the class object creates one shared instance on first use.
     */
    public static YQSDK getInstance() {
        if (instance == null) {
            synchronized (YQSDK.class) {
                if (instance == null) {
                    instance = new YQSDK();
                }
            }
        }
        return instance;
    }

    /**
     * SCREEN_ORIENTATION_LOCKED keeps whatever orientation is current, so requesting portrait
     * first makes the lock hold portrait.
     */
    private void lockToPortrait(Activity activity) {
        // 硬性锁定竖屏
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // 锁定当前方向
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    //设置回调
    public void setCallBack(Activity activity) {
        // The setters chain, so all seven listeners are registered in one expression; each one
        // forwards to HandleCallBackManager with 1 for success and 0 for cancel or failure.
        QuYouSdk.getInstance().setInitListener(new InitListener() {
            @Override
            public void onSuccess() {
                // The page hears of the init before orientation is locked and before login starts;
                // the lock uses the SDK's activity, while login uses the activity given to
                // setCallBack.
                HandleCallBackManager.getInstance().handleInitCallBack(1, "init success");
                lockToPortrait(QuYouSdk.getInstance().getActivity());
                StaticLog.error("初始化回传游戏端: init success");
                login(activity);
            }

            @Override
            public void onFailed(String msg) {
                StaticLog.error("初始化回传游戏端: init failed");
                // The SDK message is appended, so a msg of "x" yields "init failed x".
                HandleCallBackManager.getInstance().handleInitCallBack(0, "init failed " + msg);
            }
        }).setLoginListener(new LoginListener() {
            @Override
            public void onSuccess(UserBean userBean) {
                StaticLog.error("登录成功回传游戏端: login success");
                HandleCallBackManager.getInstance().handleLoginCallBack(1, "login suuccess", userBean);
            }

            @Override
            public void onCancel() {
                StaticLog.error("登录成功回传游戏端: login cancel");
                // No user exists on cancel or failure, so null is passed; the manager reads the
                // user only when the result is 1.
                HandleCallBackManager.getInstance().handleLoginCallBack(0, "login cancel", null);
            }

            @Override
            public void onFailed(String msg) {
                StaticLog.error("登录成功回传游戏端: login fail");
                HandleCallBackManager.getInstance().handleLoginCallBack(0, "login failed " + msg, null);
            }
        }).setLogoutListener(new LogoutListener() {
            @Override
            public void onSuccess() {
                // Success and failure end in the same reload, because handleLogOutCallBack does
                // not branch on its result.
                HandleCallBackManager.getInstance().handleLogOutCallBack(1);
            }

            @Override
            public void onFailed(String msg) {
                HandleCallBackManager.getInstance().handleLogOutCallBack(0);
            }
        }).setSwitchAccountListener(new SwitchAccountListener() {
            @Override
            public void onSuccess(UserBean userBean) {
                HandleCallBackManager.getInstance().handleSwitchAccountCallBack(1, "switchAccount success", userBean);
            }

            @Override
            public void onCancel() {
                HandleCallBackManager.getInstance().handleSwitchAccountCallBack(0, "switchAccount cancel", null);
            }

            @Override
            public void onFailed(String msg) {
                HandleCallBackManager.getInstance().handleSwitchAccountCallBack(0, "switchAccount failed " + msg, null);
            }
        }).setPayListener(new PayListener() {
            @Override
            public void onSuccess(String sdkOrderId, String cpOrderId, String extrasParams) {
                HandleCallBackManager.getInstance().handlePayCallBack(1, "pay success", sdkOrderId, cpOrderId, extrasParams);
            }

            @Override
            public void onCancel(String cpOrderId) {
                // Cancel and failure report only the game order id; the SDK order id and the
                // extras are null and reach the page as empty strings.
                HandleCallBackManager.getInstance().handlePayCallBack(0, "pay cancle", null, cpOrderId, null);
            }

            @Override
            public void onFailed(String cpOrderId, String msg) {
                HandleCallBackManager.getInstance().handlePayCallBack(0, "pay failed " + msg, null, cpOrderId, null);
            }
        }).setExitListener(new ExitListener() {
            @Override
            public void onSuccess() {
                // Result 1 makes the manager end the process, so the page hears nothing when exit
                // succeeds.
                HandleCallBackManager.getInstance().handleExitCallBack(1, "exit success");
            }

            @Override
            public void onFailed(String msg) {
                HandleCallBackManager.getInstance().handleExitCallBack(0, msg);
            }
        }).setGameRoleListener(new GameRoleListener() {
            @Override
            public void onSuccess() {
                HandleCallBackManager.getInstance().handleUpdateGameRoleCallBack(1, "upload success");
            }

            @Override
            public void onFailed(String msg) {
                // The SDK's message is not passed on; the page always sees "upload failed".
                HandleCallBackManager.getInstance().handleUpdateGameRoleCallBack(0, "upload failed");
            }
        });
    }

    /**
     * 初始化调用
     *
     * @param act 上下文
     */
    public void initSDK(Activity act) {
        // Listeners are set before init, so init's result has a listener to report to.
        setCallBack(act);
        QuYouSdk.getInstance().init(act);
    }

    /**
     * 登入游戏
     *
     * @param act 上下文
     */
    public void login(Activity act) {
        // Also called automatically by the init success listener.
        QuYouSdk.getInstance().login(act);
    }

    /**
     * 退出登录
     */
    public void logout() {
        QuYouSdk.getInstance().logout();
    }

    /**
     * @param act  上下文
     * @param info 订单及角色信息(JSON)
     */
    public void pay(Activity act, String info) {
        // Every key below must be present; a missing key, or a goodsCount or amount that is not a
        // number, throws and is caught and printed, so neither the SDK pay call nor payResult
        // happens.
        GameRoleBean gameRole = new GameRoleBean();
        try {
            JSONObject infoJson = new JSONObject(info);

            gameRole.setGameRoleID(infoJson.getString("gameRoleID"));
            gameRole.setGameRoleName(infoJson.getString("gameRoleName"));
            gameRole.setServerID(infoJson.getString("serverID"));
            gameRole.setServerName(infoJson.getString("serverName"));

            OrderBean payData = new OrderBean();
            payData.setGoodsDesc(infoJson.getString("goodsDesc"));
            payData.setGameOrderId(infoJson.getString("gameOrderId"));
            payData.setGoodsName(infoJson.getString("goodsName"));
            payData.setGoodsCount(infoJson.getInt("goodsCount"));
            // Parsed from its string form into BigDecimal, which keeps the decimal exact: "6.00"
            // stays 6.00 with scale 2, and "0.1" is held exactly, as a double could not do.
            payData.setAmount(new BigDecimal(infoJson.getString("amount")));
            payData.setGoodsID(infoJson.getString("goodsID"));
            payData.setExtrasParams(infoJson.getString("extrasParams"));
            // Always 1, matching the isWeiGame flag that the manager sends back in payResult.
            payData.setIsWeiGame(1);
            QuYouSdk.getInstance().pay(act, payData, gameRole);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param act   上下文
     * @param roles 角色信息(JSON)
     */
    public void setUserInfo(Activity act, String roles) {
        // All 17 keys are read with getString, so any missing key aborts before setGameRole is
        // called, leaving only a printed stack trace.
        try {
            JSONObject rolesJson = new JSONObject(roles);

            GameRoleBean gameRole = new GameRoleBean();
            gameRole.setServerID(rolesJson.getString("serverID"));
            gameRole.setServerName(rolesJson.getString("serverName"));
            gameRole.setGameRoleName(rolesJson.getString("gameRoleName"));
            gameRole.setGameRoleID(rolesJson.getString("gameRoleID"));
            gameRole.setLevel(rolesJson.getString("level"));
            gameRole.setVipLevel(rolesJson.getString("vipLevel"));
            gameRole.setGameBalance(rolesJson.getString("gameBalance"));
            gameRole.setPartyName(rolesJson.getString("partyName"));
            gameRole.setRoleCreateTime(rolesJson.getString("roleCreateTime"));
            gameRole.setPartyId(rolesJson.getString("partyId"));
            gameRole.setGameRoleGender(rolesJson.getString("gameRoleGender"));
            gameRole.setGameRolePower(rolesJson.getString("gameRolePower"));
            gameRole.setPartyRoleId(rolesJson.getString("partyRoleId"));
            gameRole.setPartyRoleName(rolesJson.getString("partyRoleName"));
            gameRole.setProfessionId(rolesJson.getString("professionId"));
            gameRole.setProfession(rolesJson.getString("profession"));
            gameRole.setFriendlist(rolesJson.getString("friendlist"));

            QuYouSdk.getInstance().setGameRole(act, gameRole);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 退出app退出
     *
     * @param act 上下文
     */
    public void exit(Activity act) {
        // The outcome arrives in the ExitListener; on success the manager ends the process.
        QuYouSdk.getInstance().exit(act);
    }


    /**
     * These lifecycle methods only forward to QuYouSdk; YQGameActivity calls each one from the
     * matching callback, after the call to super.
     */
    public void onCreate(Activity activity, boolean isFirst) {
        QuYouSdk.getInstance().onCreate(activity, isFirst);
    }

    public void onStart(Activity activity) {
        QuYouSdk.getInstance().onStart(activity);
    }

    public void onResume(Activity activity) {
        QuYouSdk.getInstance().onResume(activity);
    }

    public void onRestart(Activity activity) {
        QuYouSdk.getInstance().onRestart(activity);
    }

    public void onPause(Activity activity) {
        QuYouSdk.getInstance().onPause(activity);
    }

    public void onStop(Activity activity) {
        QuYouSdk.getInstance().onStop(activity);
    }

    public void onDestroy(Activity activity) {
        QuYouSdk.getInstance().onDestroy(activity);
    }

    public void onNewIntent(Intent intent) {
        QuYouSdk.getInstance().onNewIntent(intent);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        QuYouSdk.getInstance().onActivityResult(activity, requestCode, resultCode, data);
    }


}
