/*
 * Hosts the H5 game full screen in a WebView and ties it to the SDK. onCreate inflates the layout
 * and registers the WebView with HandleCallBackManager. It exposes WebGameInterface to the page as
 * QyAndroid, loads GAME_URL, and then starts the SDK through YQSDK.onCreate. Every lifecycle
 * callback, new intent and activity result is passed on to YQSDK. The screen stays on, immersive
 * mode is reapplied on each resume, and onDestroy detaches the WebView from the callback manager
 * before destroying it.
 */
package com.tellevel.qysdkh5;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.tellevel.qysdk.utils.LwResUtils;

import com.tellevel.qysdkh5.bridge.WebGameInterface;

public class YQGameActivity extends Activity {
    private WebView mWebView;
    /**
     * Package-private because HandleCallBackManager reloads this page after logout.
     */
    static final String GAME_URL = "https://game.example/weigame";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //页面布局
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The layout and the WebView id are looked up by name through LwResUtils, so the layout
        // must be set here before initWebView calls findViewById.
        setContentView(LwResUtils.getLayoutRes("yq_game_main"));
        enterImmersiveMode();

        //webview相关回调
        initWebView();

        // isFirst is passed as true on every creation of the activity.
        YQSDK.getInstance().onCreate(this, true);
    }

    private void enterImmersiveMode() {
        // Hides the status and navigation bars while the layout extends beneath them;
        // IMMERSIVE_STICKY lets a swipe show the bars briefly before they hide again.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        mWebView = findViewById(LwResUtils.getIdRes("yq_game_webview"));
        // Registered before the page loads, so SDK results have a WebView to reach as soon as they
        // arrive.
        HandleCallBackManager.getInstance().setWebview(mWebView);
        // 配置WebView基本属性
        WebSettings webSettings = mWebView.getSettings();
        configureWebSettings(webSettings);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 证书校验失败时中止加载
                handler.cancel();
            }
        });
        // After the default chrome client is set, the page gets WebGameInterface as
        // window.QyAndroid, and only then does GAME_URL load, because a JavaScript interface
        // appears in the page only on its next load.
        mWebView.setWebChromeClient(new WebChromeClient());
        // 添加JavaScript接口
        mWebView.addJavascriptInterface(new WebGameInterface(this, mWebView), "QyAndroid");
        // 加载远程URL
        mWebView.loadUrl(GAME_URL);
    }

    @Override
    protected void onStart() {
        super.onStart();
        YQSDK.getInstance().onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        YQSDK.getInstance().onRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume, since system UI flags set earlier can be cleared while the
        // activity is in the background.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        enterImmersiveMode();
        YQSDK.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        YQSDK.getInstance().onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        YQSDK.getInstance().onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        YQSDK.getInstance().onDestroy(this);
        // The callback manager is a singleton, so it must not keep this activity's WebView.
        HandleCallBackManager.getInstance().setWebview(null);
        // Destroyed only after the manager has dropped its reference, so a late SDK callback meets
        // null inside the manager's try block rather than a destroyed view.
        mWebView.destroy();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebSettings(WebSettings webSettings) {
        // JavaScript and DOM storage are on for the game; file URLs may not read other files or
        // other origins, while content and file access stay allowed.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(false);
        // LOAD_DEFAULT uses the cache as the HTTP cache headers allow.
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        // Compatibility mode lets a secure page load some insecure subresources, as the platform
        // decides.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        YQSDK.getInstance().onNewIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passed on so that screens the SDK starts can deliver their results.
        YQSDK.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }
}
