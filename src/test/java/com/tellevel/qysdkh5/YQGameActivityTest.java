/*
 * Launches YQGameActivity under Robolectric and checks that the app's own Application class
 * started the SDK and that the game WebView loads its URL with JavaScript and the QyAndroid
 * bridge.
 */
package com.tellevel.qysdkh5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import cn.tellevel.qysdk.QuYouSdk;

import com.tellevel.qysdkh5.bridge.WebGameInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YQGameActivityTest {

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.resetCrashLogger();
    }

    @Test
    public void launchShowsTheGameWithTheBridge() {
        // setup() takes the activity through create, start and resume before any check runs.
        YQGameActivity activity = Robolectric.buildActivity(YQGameActivity.class).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof YQApplication);
        // assertSame requires the SDK to hold the very application object Robolectric made, not
        // merely an equal one.
        assertSame(RuntimeEnvironment.getApplication(), QuYouSdk.getInstance().getContext());
        WebView webView = activity.findViewById(R.id.yq_game_webview);
        assertEquals("https://game.example/weigame", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // "QyAndroid" is the name under which the page's scripts reach the bridge object.
        assertTrue(shadowOf(webView).getJavascriptInterface("QyAndroid") instanceof WebGameInterface);
    }
}
