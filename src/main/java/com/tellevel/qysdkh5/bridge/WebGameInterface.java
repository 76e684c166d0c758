package com.tellevel.qysdkh5.bridge;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.tellevel.qysdkh5.YQSDK;

/**
 * The object the page sees as QyAndroid. The page's calls arrive on the WebView's bridge thread;
 * each is run on the UI thread, where HandleCallBackManager evaluates the result in the WebView.
 */
public class WebGameInterface {
    private final Activity mActivity;

    /**
     * @param webView the WebView this bridge is added to; results reach it through
     *                HandleCallBackManager
     */
    public WebGameInterface(Activity activity, WebView webView) {
        this.mActivity = activity;
    }

    @JavascriptInterface
    public void init() {
        mActivity.runOnUiThread(() -> YQSDK.getInstance().initSDK(mActivity));
    }

    @JavascriptInterface
    public void login() {
        mActivity.runOnUiThread(() -> YQSDK.getInstance().login(mActivity));
    }

    @JavascriptInterface
    public void logout() {
        mActivity.runOnUiThread(() -> YQSDK.getInstance().logout());
    }

    /**
     * @param info 订单及角色信息(JSON)
     */
    @JavascriptInterface
    public void pay(String info) {
        mActivity.runOnUiThread(() -> YQSDK.getInstance().pay(mActivity, info));
    }

    /**
     * @param roles 角色信息(JSON)
     */
    @JavascriptInterface
    public void updateGameRole(String roles) {
        mActivity.runOnUiThread(() -> YQSDK.getInstance().setUserInfo(mActivity, roles));
    }

    @JavascriptInterface
    public void exit() {
        mActivity.runOnUiThread(() -> YQSDK.getInstance().exit(mActivity));
    }
}
