/*
 * Starts YQGameActivity under Robolectric and takes three things from it: its WebView, the
 * RecordingWebView shadow that records each evaluated script, and the bridge object registered as
 * QyAndroid. Every page call goes through call(), which makes it from a separate thread named
 * JavaBridge and waits for it. call() then idles the main looper, so the work posted with
 * runOnUiThread and the script it evaluates both finish before the assertions. Results are read
 * back by parsing the recorded window.<callback>(json) scripts. Most tests begin with init, which
 * also signs in when it succeeds.
 */
package com.tellevel.qysdkh5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import cn.tellevel.qysdk.QuYouSdk;
import cn.tellevel.qysdk.QuYouSdkConfig;

import com.tellevel.qysdkh5.bridge.WebGameInterface;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/**
 * The page's calls through the object registered as QyAndroid, each made from a thread of its
 * own as the WebView's bridge thread does, and the results the page gets back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class QyAndroidBridgeTest {
    /**
     * All seventeen role keys, named like GameRoleBean's fields, with every value a string.
     */
    private static final String ROLE = "{\"serverID\":\"s1\",\"serverName\":\"One\",\"gameRoleName\":\"Ann\","
            + "\"gameRoleID\":\"r1\",\"level\":\"3\",\"vipLevel\":\"0\",\"gameBalance\":\"10\",\"partyName\":\"\","
            + "\"roleCreateTime\":\"1700000000\",\"partyId\":\"\",\"gameRoleGender\":\"f\",\"gameRolePower\":\"99\","
            + "\"partyRoleId\":\"\",\"partyRoleName\":\"\",\"professionId\":\"2\",\"profession\":\"mage\","
            + "\"friendlist\":\"\"}";
    /**
     * Order and role keys together; goodsCount is a JSON number and amount a string.
     */
    private static final String ORDER = "{\"gameRoleID\":\"r1\",\"gameRoleName\":\"Ann\",\"serverID\":\"s1\","
            + "\"serverName\":\"One\",\"goodsDesc\":\"60 gems\",\"gameOrderId\":\"cp-42\",\"goodsName\":\"gems\","
            + "\"goodsCount\":1,\"amount\":\"6.00\",\"goodsID\":\"g60\",\"extrasParams\":\"x\"}";

    private YQGameActivity activity;
    private WebView webView;
    private RecordingWebView page;
    private WebGameInterface bridge;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(YQGameActivity.class).setup().get();
        webView = activity.findViewById(R.id.yq_game_webview);
        page = Shadow.extract(webView);
        // getJavascriptInterface returns the object as registered, so it is cast back to the
        // bridge type.
        bridge = (WebGameInterface) shadowOf(webView).getJavascriptInterface("QyAndroid");
    }

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.resetCrashLogger();
    }

    private void call(Runnable pageCall) throws InterruptedException {
        Thread bridgeThread = new Thread(pageCall, "JavaBridge");
        bridgeThread.start();
        // Joining first ensures runOnUiThread, called off the main thread, has posted its work;
        // idle then runs it.
        bridgeThread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<JSONObject> results(String callback) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        String head = "window." + callback + "(";
        for (String script : page.scripts) {
            if (script.startsWith(head)) {
                // Strips the prefix and the closing parenthesis, e.g.
                // window.initResult({"isSuccess":1}) gives {"isSuccess":1}.
                found.add(new JSONObject(script.substring(head.length(), script.length() - 1)));
            }
        }
        return found;
    }

    private JSONObject result(String callback) throws Exception {
        List<JSONObject> found = results(callback);
        // Exactly one result per callback; the callback name is the failure message.
        assertEquals(callback, 1, found.size());
        return found.get(0);
    }

    @Test
    public void initSendsIdsLocksPortraitAndLogsIn() throws Exception {
        call(bridge::init);

        JSONObject init = result("initResult");
        assertEquals(1, init.getInt("isSuccess"));
        // gid and cid come from the manifest's QY_GAMEID and QY_CPID, read as text.
        assertEquals("1001", init.getString("gid"));
        assertEquals("2001", init.getString("cid"));
        // The init result is the first script, so it reaches the page before the login result.
        assertTrue(page.scripts.get(0).startsWith("window.initResult("));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
        JSONObject login = result("loginResult");
        assertEquals(1, login.getInt("isSuccess"));
        // The uid must be the user QuYouSdk stored, which shows that init signs in on its own.
        assertEquals(QuYouSdkConfig.getInstance().getUserBean().getuID(), login.getString("uid"));
        assertEquals("1001", login.getString("gid"));
        assertFalse(login.getString("token").isEmpty());
    }

    @Test
    public void initWithoutGameIdFails() throws Exception {
        Bundle metaData = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        // Meta-data is read again on every call, so removing the key here takes effect for the
        // next init.
        metaData.remove("QY_GAMEID");

        call(bridge::init);

        JSONObject init = result("initResult");
        assertEquals(0, init.getInt("isSuccess"));
        assertTrue(init.getString("msg").startsWith("init failed"));
        // A failed init signs nobody in.
        assertTrue(results("loginResult").isEmpty());
    }

    @Test
    public void loginSignsInAgainAndSwitchAccountGivesANewUser() throws Exception {
        call(bridge::init);
        String firstUid = result("loginResult").getString("uid");
        // Cleared so that the next result lookup sees only the new login.
        page.scripts.clear();

        call(bridge::login);
        JSONObject login = result("loginResult");
        assertEquals(1, login.getInt("isSuccess"));
        // Each sign-in yields a different uid.
        assertNotEquals(firstUid, login.getString("uid"));

        // Called directly on the main thread, not through the bridge; its result is already
        // recorded without idling.
        QuYouSdk.getInstance().switchAccount(activity);
        JSONObject switched = result("switchAccountResult");
        assertEquals(1, switched.getInt("isSuccess"));
        assertNotEquals(login.getString("uid"), switched.getString("uid"));
        assertEquals(QuYouSdkConfig.getInstance().getUserBean().getuID(), switched.getString("uid"));
    }

    @Test
    public void logoutClearsThePageAndLoadsTheGameAgain() throws Exception {
        call(bridge::init);
        // The loaded URL carries a query string, which the reload after logout must drop.
        webView.loadUrl("https://game.example/weigame?level=2");

        call(bridge::logout);

        assertNull(QuYouSdkConfig.getInstance().getUserBean());
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertTrue(shadowOf(webView).didClearCacheIncludeDiskFiles());
        assertTrue(shadowOf(webView).wasClearFormDataCalled());
        // The same address without ?level=2.
        assertEquals("https://game.example/weigame", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void payAnswersUnpaidAndNeedsEveryKey() throws Exception {
        call(bridge::init);

        // An order missing goodsCount gets no payResult at all.
        call(() -> bridge.pay(ORDER.replace("\"goodsCount\":1,", "")));
        assertTrue(results("payResult").isEmpty());

        call(() -> bridge.pay(ORDER));
        JSONObject pay = result("payResult");
        assertEquals(0, pay.getInt("isSuccess"));
        assertEquals("cp-42", pay.getString("cpOrderID"));
        // isSuccess 0, with the game's order id cp-42 and an empty SDK order id.
        assertEquals("", pay.getString("sdkOrderID"));
    }

    @Test
    public void updateGameRoleNeedsAllSeventeenKeys() throws Exception {
        call(bridge::init);

        // Renaming one key to friends leaves sixteen of the seventeen keys, and the page hears
        // nothing.
        call(() -> bridge.updateGameRole(ROLE.replace("\"friendlist\":\"\"", "\"friends\":\"\"")));
        assertTrue(results("updateGameRoleResult").isEmpty());

        call(() -> bridge.updateGameRole(ROLE));
        assertEquals(1, result("updateGameRoleResult").getInt("isSuccess"));
    }

    @Test
    public void exitEndsTheProcess() throws Exception {
        call(bridge::init);
        List<Integer> exits = new ArrayList<>();
        // checkPermission allows everything, including clearing this manager later. checkExit
        // records the status and throws, so System.exit throws instead of ending the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit trapped");
            }
        });
        try {
            call(bridge::exit);
        } finally {
            // Restored in finally, so a failing call still leaves later tests without the trapping
            // manager.
            System.setSecurityManager(null);
        }

        // One exit with status 0, and the page is sent no ExitResult before the process would end.
        assertEquals(List.of(0), exits);
        assertTrue(results("ExitResult").isEmpty());
    }
}
