/*
 * Drives the crash logger through ExceptionHandler, real thread crashes, a blocked main thread and
 * SDK restarts. It checks both the files left in the app's log directory and what a server on a
 * fixed local port receives. Uploads go either to a CrashLogServer, which saves each body to a
 * temporary folder, or to a stub that counts requests and can answer with a failure. The logger's
 * upload-failure time lives in its own SharedPreferences, which the tests read and rewrite to
 * steer the ten-minute hold. tearDown stops any server and resets the logger, so each test starts
 * afresh.
 */
package com.tellevel.qysdkh5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import cn.tellevel.qysdk.QuYouSdk;
import cn.tellevel.qysdk.exception.ExceptionHandler;
import cn.tellevel.qysdk.server.CrashLogServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Crash, ANR and exception logs of the started app, kept under files/yq_crash_logs and uploaded
 * to the crash-log server that the manifest's QY_CRASH_URL names.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {
    /**
     * Both servers bind this port, so a test starts at most one, and tearDown must stop it before
     * the next test can bind again.
     */
    private static final int PORT = 18765;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private File logDir;
    private CrashLogServer server;
    private HttpServer failingServer;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Where the logger writes its files; only initDeletesLogsOlderThanSevenDays creates this
        // directory itself.
        logDir = new File(app.getFilesDir(), "yq_crash_logs");
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.stop();
        }
        if (failingServer != null) {
            failingServer.stop(0);
        }
        SdkTestSupport.resetCrashLogger();
    }

    private File startServer() throws IOException {
        File folder = temp.newFolder("received");
        server = new CrashLogServer(PORT, folder);
        server.start();
        return folder;
    }

    private List<File> localLogs(String prefix) {
        List<File> found = new ArrayList<>();
        File[] files = logDir.listFiles();
        // listFiles gives null when the directory does not exist yet, which counts as no files.
        for (File file : files == null ? new File[0] : files) {
            if (file.getName().startsWith(prefix)) {
                found.add(file);
            }
        }
        return found;
    }

    private static String text(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** A later start of the app's SDK, which inits CrashLogger again. */
    private void restartSdk() throws Exception {
        SdkTestSupport.resetCrashLogger();
        QuYouSdk.getInstance().initApplication(app);
    }

    @Test
    public void handledExceptionIsUploadedThenDeleted() throws Exception {
        File received = startServer();

        ExceptionHandler.getInstance().handleException(new JSONException("bad page data"),
                ExceptionHandler.ERROR_JSON, "ctx");

        // One received file and no local copy means the report was uploaded and then deleted here.
        assertTrue(SdkTestSupport.waitFor(() -> received.list().length == 1 && localLogs("sdk_exception_").isEmpty()));
        String log = text(received.listFiles()[0]);
        // Each upload opens with two header lines: the app package and the game id, 1001, taken
        // from the manifest.
        assertTrue(log.startsWith("X-App-Package: com.tellevel.qysdkh5\nX-Game-Id: 1001\n"));
        assertTrue(log.contains("=== SDK自定义异常报告 ==="));
        assertTrue(log.contains("JSON解析错误"));
        assertTrue(log.contains("org.json.JSONException"));
        assertTrue(log.contains("at com.tellevel.qysdkh5.CrashLogTest.handledExceptionIsUploadedThenDeleted"));
    }

    @Test
    public void safeExecuteReturnsTheValueOrNullAfterReportingTheThrow() throws Exception {
        File received = startServer();
        ExceptionHandler handler = ExceptionHandler.getInstance();

        assertEquals("done", handler.safeExecute(() -> "done", ExceptionHandler.ERROR_SDK, "ok"));
        // A throwing supplier yields null instead of rethrowing.
        assertNull(handler.safeExecute(() -> {
            throw new IOException("disk gone");
        }, ExceptionHandler.ERROR_IO, "read"));

        // Exactly one upload, because the call that returned "done" reports nothing.
        assertTrue(SdkTestSupport.waitFor(() -> received.list().length == 1));
        String log = text(received.listFiles()[0]);
        assertTrue(log.contains("IO错误"));
        assertTrue(log.contains("java.io.IOException"));
    }

    @Test
    public void uncaughtCrashIsLogged() throws Exception {
        // The app's handler passes a crash on to the one before it; with none, it ends the JVM.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
        });
        // The SDK is started only after the no-op handler is set, so that handler is the one the
        // SDK's handler passes the crash to.
        restartSdk();
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crashing.start();
        // The handler for an uncaught exception runs on the dying thread before it ends, so after
        // join the crash file already exists and no wait is needed.
        crashing.join();

        List<File> crashes = localLogs("crash_");
        assertEquals(1, crashes.size());
        String log = text(crashes.get(0));
        assertTrue(log.contains("包名: com.tellevel.qysdkh5"));
        assertTrue(log.contains("游戏ID: 1001"));
        assertTrue(log.contains("java.lang.IllegalStateException: boom"));
    }

    @Test
    public void blockedMainThreadIsLoggedAsAnr() throws Exception {
        // Sleeping blocks this test's thread, which Robolectric runs as the main thread. The loop
        // waits up to nine seconds for an anr_ file, and if none appears, the size check below
        // fails.
        long end = System.currentTimeMillis() + 9000;
        while (localLogs("anr_").isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }

        List<File> anrs = localLogs("anr_");
        assertEquals(1, anrs.size());
        String log = text(anrs.get(0));
        assertTrue(log.contains("主线程阻塞时长"));
        // The report must hold the blocked thread's stack, which shows this method.
        assertTrue(log.contains("CrashLogTest.blockedMainThreadIsLoggedAsAnr"));
    }

    /** Counts the uploads and answers each with a failure while failing is set. */
    private AtomicInteger startFailingServer(AtomicBoolean failing) throws IOException {
        AtomicInteger requests = new AtomicInteger();
        failingServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        failingServer.createContext("/", exchange -> {
            requests.incrementAndGet();
            // The HTTP status is 200 either way; a failure shows only as code 500 in the JSON
            // body.
            byte[] reply = (failing.get() ? "{\"code\":500}" : "{\"code\":200}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        failingServer.start();
        return requests;
    }

    private SharedPreferences uploadPrefs() {
        return app.getSharedPreferences("YQ_CrashLoggerPrefs", Context.MODE_PRIVATE);
    }

    private void reportAndAwaitFailure(String message) throws Exception {
        ExceptionHandler.getInstance().handleException(new IllegalArgumentException(message),
                ExceptionHandler.ERROR_BUSINESS, "ctx");
        // last_fail becomes non-zero once the logger has recorded the failed upload.
        assertTrue(SdkTestSupport.waitFor(() -> uploadPrefs().getLong("last_fail", 0) > 0));
    }

    @Test
    public void failedUploadKeepsTheFileAndHoldsBackTheNextUpload() throws Exception {
        AtomicInteger requests = startFailingServer(new AtomicBoolean(true));

        reportAndAwaitFailure("first");
        // One request, with the file kept locally: a failed upload leaves the log for later.
        assertEquals(1, requests.get());
        assertEquals(1, localLogs("sdk_exception_").size());

        restartSdk();
        TimeUnit.SECONDS.sleep(1);
        // Restarting a second after the failure sends nothing, because the last failure is too
        // recent.
        assertEquals(1, requests.get());
        assertEquals(1, localLogs("sdk_exception_").size());
    }

    @Test
    public void failedUploadIsSentAgainByTheRetryThreeMinutesLater() throws Exception {
        AtomicBoolean failing = new AtomicBoolean(true);
        AtomicInteger requests = startFailingServer(failing);
        reportAndAwaitFailure("first");
        failing.set(false);

        assertTrue(SdkTestSupport.waitFor(() -> {
            // Each poll moves the main looper's clock three minutes on, letting the retry
            // scheduled by the failure run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
            return localLogs("sdk_exception_").isEmpty();
        }));
        // Two requests: the failed first upload and the retry.
        assertEquals(2, requests.get());
    }

    @Test
    public void waitingRetryDoesNotHoldUpALaterUpload() throws Exception {
        AtomicBoolean failing = new AtomicBoolean(true);
        AtomicInteger requests = startFailingServer(failing);
        reportAndAwaitFailure("first");
        failing.set(false);
        // The failed upload has scheduled its retry; ten minutes on, uploads are let through.
        TimeUnit.MILLISECONDS.sleep(300);
        // Eleven minutes back is past that limit. commit writes before returning, so the logger
        // reads the new time.
        uploadPrefs().edit().putLong("last_fail", System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(11)).commit();

        ExceptionHandler.getInstance().handleException(new IllegalArgumentException("second"),
                ExceptionHandler.ERROR_BUSINESS, "ctx");

        // Unlike the retry test, this test never idles the main looper, so the second request
        // comes from the new report's upload rather than the pending retry.
        assertTrue(SdkTestSupport.waitFor(() -> requests.get() == 2));
    }

    @Test
    public void initDeletesLogsOlderThanSevenDays() throws Exception {
        logDir.mkdirs();
        File old = new File(logDir, "crash_old.log");
        File recent = new File(logDir, "crash_recent.log");
        Files.write(old.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        Files.write(recent.toPath(), "recent".getBytes(StandardCharsets.UTF_8));
        long day = TimeUnit.DAYS.toMillis(1);
        // Eight days old falls past the seven-day limit; one day old is within it.
        old.setLastModified(System.currentTimeMillis() - 8 * day);
        recent.setLastModified(System.currentTimeMillis() - day);

        // Cleanup runs during init, so restarting is what removes the old file.
        restartSdk();

        assertFalse(old.exists());
        assertTrue(recent.exists());
    }
}
