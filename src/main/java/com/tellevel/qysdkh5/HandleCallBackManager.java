/*
 * Pushes SDK results into the game page by building a JSON object for each event and running a
 * global JavaScript function in the stored WebView, such as window.payResult({...}).
 * YQGameActivity stores its WebView here with setWebview before the page loads and clears it in
 * onDestroy, and the listeners in YQSDK call the handle methods. Every handler catches Exception,
 * so a null WebView or a JSON failure only prints a stack trace and the page receives nothing.
 * Logout reloads the game URL instead of calling the page, and a successful exit ends the process.
 */
package com.tellevel.qysdkh5;

import android.text.TextUtils;
import android.webkit.WebView;

import cn.tellevel.qysdk.QuYouSdk;
import cn.tellevel.qysdk.QuYouSdkConfig;
import cn.tellevel.qysdk.bean.UserBean;
import cn.tellevel.qysdk.model.QySPConfigManager;
import cn.hutool.log.StaticLog;

import org.json.JSONObject;

public class HandleCallBackManager {

    /**
     * Shared by all handlers; it is null before setWebview and again after the activity is
     * destroyed. WebView methods must be called on the thread that created the view.
     */
    private WebView mWebview;

    private static HandleCallBackManager callBackManager = null;

    private HandleCallBackManager() {

    }

    /**
     * Lazily creates the single shared instance with double-checked locking; the lock taken is the
     * YQSDK class object.
     */
    public static HandleCallBackManager getInstance() {
        if (callBackManager == null) {
            synchronized (YQSDK.class) {
                if (callBackManager == null) {
                    callBackManager = new HandleCallBackManager();
                }
            }
        }
        return callBackManager;
    }

    public void setWebview(WebView webview) {
        this.mWebview = webview;
    }

    /**
     * 初始化回调游戏端
     *
     * @param result 结果
     */
    public void handleInitCallBack(int result, String msg) {
        try {
            // isSuccess carries result exactly as given, which is 1 or 0 from YQSDK; gid and cid
            // are read from the SDK config and the stored preferences through the SDK's current
            // activity.
            JSONObject json = new JSONObject();
            json.put("isSuccess", result);
            json.put("msg", msg);
            json.put("gid", QuYouSdkConfig.getInstance().getGameId());
            json.put("cid", QySPConfigManager.getSdkCPID(QuYouSdk.getInstance().getActivity()));
            final String params = json.toString();
            StaticLog.error("初始化回传游戏端:" + params);
            // The JSON text is also a valid JavaScript object literal, so for a successful init
            // the page runs window.initResult({"isSuccess":1,"msg":"init success",...}).
            String jsFunc = "window.initResult(" + params + ")";
            mWebview.evaluateJavascript(jsFunc, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 登录回传游戏端
     *
     * @param result   结果
     * @param userBean 用户信息
     */
    public void handleLoginCallBack(int result, String msg, UserBean userBean) {
        try {
            JSONObject json = new JSONObject();
            // userBean is read only when result is 1, which lets the cancel and failure callers
            // pass null; the failure payload carries just isSuccess 0 and msg.
            if (result == 1) {
                json.put("isSuccess", 1);
                json.put("uid", userBean.getuID());
                json.put("gid", QuYouSdkConfig.getInstance().getGameId());
                json.put("token", userBean.getToken());
                json.put("msg", msg);
            } else {
                json.put("isSuccess", 0);
                json.put("msg", msg);
            }
            final String params = json.toString();
            String jsFunc = "window.loginResult(" + params + ")";
            mWebview.evaluateJavascript(jsFunc, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 退出登录回调
     *
     * @param result 结果
     */
    public void handleLogOutCallBack(int result) {
        try {
            // Both success and failure take this path: history, cache (disk files included,
            // because of the true argument) and form data are cleared, then the game URL loads
            // again.
            mWebview.clearHistory();
            mWebview.clearCache(true);
            mWebview.clearFormData();
            mWebview.loadUrl(YQGameActivity.GAME_URL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 切换账号回调
     *
     * @param result 结果
     * @param msg    信息
     * @param user   用户信息
     */
    public void handleSwitchAccountCallBack(int result, String msg, UserBean user) {
        try {
            JSONObject json = new JSONObject();
            // Unlike the login payload, the success payload here has no gid.
            if (result == 1) {
                json.put("isSuccess", 1);
                json.put("uid", user.getuID());
                json.put("token", user.getToken());
                json.put("msg", msg);
            } else {
                json.put("isSuccess", 0);
                json.put("msg", msg);
            }
            final String params = json.toString();
            String jsFunc = "window.switchAccountResult(" + params + ")";
            mWebview.evaluateJavascript(jsFunc, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 支付回传游戏端
     *
     * @param isSuc        是否成功
     * @param msg          回调信息
     * @param orderId      sdk订单标识
     * @param cpOrderId    游戏订单号
     * @param extrasParams 自定义参数
     */
    public void handlePayCallBack(int isSuc, String msg, String orderId, String cpOrderId, String extrasParams) {
        try {
            JSONObject json = new JSONObject();
            json.put("isSuccess", isSuc);
            json.put("msg", msg);
            // Null or empty values become empty strings; a cancelled payment from YQSDK passes
            // null orderId and extrasParams, so the page sees sdkOrderID "" and only cpOrderID
            // filled.
            json.put("sdkOrderID", TextUtils.isEmpty(orderId) ? "" : orderId);
            json.put("cpOrderID", TextUtils.isEmpty(cpOrderId) ? "" : cpOrderId);
            json.put("extrasParams", TextUtils.isEmpty(extrasParams) ? "" : extrasParams);
            // Always 1, matching setIsWeiGame(1) in YQSDK.pay.
            json.put("isWeiGame", 1);
            final String params = json.toString();
            String jsFunc = "window.payResult(" + params + ")";
            mWebview.evaluateJavascript(jsFunc, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 退出游戏回传游戏端
     *
     * @param result 结果
     * @param msg    信息
     */
    public void handleExitCallBack(int result, String msg) {
        try {
            // Result 1 ends the whole process with status 0 without telling the page; any other
            // value reaches window.ExitResult, whose name is capitalised unlike the other page
            // callbacks.
            if (result == 1) {
                System.exit(0);
            } else {
                JSONObject json = new JSONObject();
                json.put("isSuccess", result);
                json.put("msg", msg);
                final String params = json.toString();
                String jsFunc = "window.ExitResult(" + params + ")";
                mWebview.evaluateJavascript(jsFunc, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新游戏信息回传游戏端
     *
     * @param result 结果
     * @param msg    信息
     */
    public void handleUpdateGameRoleCallBack(int result, String msg) {
        try {
            JSONObject json = new JSONObject();
            json.put("isSuccess", result);
            json.put("msg", msg);
            final String params = json.toString();
            String jsFunc = "window.updateGameRoleResult(" + params + ")";
            mWebview.evaluateJavascript(jsFunc, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
