package com.tellevel.qysdkh5;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Keeps every script evaluated in the WebView, not just the last, and refuses one evaluated off
 * the UI thread, as a real WebView does.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("evaluateJavascript off the UI thread");
        }
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
