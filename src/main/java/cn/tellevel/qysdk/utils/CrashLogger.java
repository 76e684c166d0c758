/*
 * Records uncaught exceptions, main-thread stalls and caller-supplied exception reports as text
 * files under the app's files directory, then posts each file gzip-compressed to a configured
 * server. A lazily created singleton holds the application context, and init installs a default
 * uncaught-exception handler, prunes old files, queues uploads of the oldest stored files and
 * starts a watchdog. The watchdog compares a main-looper heartbeat against a 5-second threshold.
 * Every saved file is handed to a small upload pool, where uploadCrashLog applies time gates kept
 * in SharedPreferences, deletes the file on a recognised success reply and otherwise schedules a
 * backoff retry that re-queues the oldest files. The crash, ANR and init suppression timestamps
 * are static and shared by the whole process.
 */
package cn.tellevel.qysdk.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import cn.tellevel.qysdk.QuYouSdk;
import cn.tellevel.qysdk.QuYouSdkConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPOutputStream;

/**
 * CrashLogger
 * ------------------------------------------------------------
 * ✅ 捕获未处理异常（UncaughtExceptionHandler）
 * ✅ 捕获 ANR（主线程长时间阻塞）
 * ✅ 日志写入与多层抑制（重复崩溃/ANR）
 * ✅ 自动上传崩溃日志（带上传时间间隔限制）
 * ✅ 如果上传失败，3 分钟后自动重试（最多 5 次，指数退避到 30 分钟）
 * ✅ 启动时批量补传旧日志（每次最多 2 条）
 * ✅ 通过线程安全的单例实现
 * ------------------------------------------------------------
 * 对外接口：getInstance(Context) / init() / saveCustomExceptionLog(...)
 */
public final class CrashLogger {

    // =========================== 常量/配置 ===========================
    private static final String TAG = "YQSDK";
    /**
     * Subdirectory of getFilesDir() that holds every log this class writes; count trimming and
     * batch upload scan it without filtering by prefix, so any file placed here is trimmed and
     * uploaded too.
     */
    private static final String LOG_DIR = "yq_crash_logs";
    /**
     * SharedPreferences file holding the last successful and last failed upload times, read by
     * uploadCrashLog as gates that survive process restarts.
     */
    private static final String PREF_NAME = "YQ_CrashLoggerPrefs";
    private static final String KEY_LAST_UPLOAD = "last_upload";
    /**
     * Written on every failed attempt and removed by the scheduled retry just before it re-queues
     * files.
     */
    private static final String KEY_LAST_FAIL = "last_fail";

    /**
     * Applied after each save and at init: with 53 files present, the three with the oldest
     * modification times are deleted.
     */
    private static final int MAX_LOG_FILES = 50; // 本地最多保留崩溃/ANR/异常日志文件数量
    private static final long LOG_EXPIRATION_TIME = 7L * 24 * 60 * 60 * 1000; // 7天

    /**
     * Both gates are checked together in uploadCrashLog: an upload 2 minutes after a success is
     * skipped (120000 < 300000), and so is one 9 minutes after a failure.
     */
    private static final long UPLOAD_INTERVAL = 5L * 60 * 1000;       // 上传间隔限制（5分钟）
    private static final long RETRY_INTERVAL = 10L * 60 * 1000;       // 上传失败后的冷却时间（10分钟）
    // 采用“指数退避”策略进行失败重试：初始延迟 3 分钟，最大 30 分钟
    private static final long INITIAL_RETRY_DELAY = 3L * 60 * 1000;   // 初始重试延迟（3分钟）
    private static final long MAX_RETRY_DELAY = 30L * 60 * 1000;      // 最大重试延迟（30分钟）
    /**
     * Counts scheduled retries, not upload attempts; only a successful upload resets it to zero.
     */
    private static final int MAX_RETRY_ATTEMPTS = 5;                  // 最多重试 5 次

    private static final long ANR_CHECK_INTERVAL = 500L;              // ANR 检查间隔 0.5s
    /**
     * Measured from the last heartbeat stamp, not from when the block began, so detection depends
     * on both this value and the 500 ms check period.
     */
    private static final long ANR_THRESHOLD = 5000L;                  // ANR 阈值 5s
    private static final long ANR_KEEP_ONE_WINDOW = 3L * 60 * 1000;   // ANR 短期抑制 3 分钟（只保留一份）
    /**
     * Process-wide: a second uncaught exception within 3 seconds of the last saved one writes
     * nothing, which also absorbs a chained handler from an earlier init calling saveCrashLog
     * again for the same throwable.
     */
    private static final long CRASH_DUP_INTERVAL = 3000L;             // 同类崩溃的短期重复抑制 3 秒
    /**
     * Calls to init within 3 seconds of the previous accepted call return without doing anything.
     */
    private static final long INIT_COOL_DOWN = 3000L;                 // init 防抖
    private static final long BATCH_UPLOAD_INTERVAL = 10L * 60 * 1000; // 批量上传间隔（10分钟）
    /**
     * Files are taken oldest first, so with 7 stored files each batch queues the two oldest and
     * the rest wait for later batches.
     */
    private static final int MAX_BATCH_UPLOAD = 2;                    // 每轮最多上传 2 条历史崩溃日志

    private static final SimpleDateFormat FILE_TS_FMT =
            new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault());
    /**
     * Format for timestamps written inside log text and in retry log messages.
     */
    private static final SimpleDateFormat HUMAN_TS_FMT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    // ============================================================

    // 线程安全的延迟初始化单例
    private static volatile CrashLogger sInstance = null;

    /**
     * Always the application context, because getInstance converts it, so this process-lifetime
     * singleton holds no activity.
     */
    private final Context context;
    /**
     * True once init has completed; a later init uses it to stop the running watchdog before
     * starting a new one.
     */
    private volatile boolean isInitialized = false;

    /**
     * Stop flag read by both the main-looper heartbeat and the watchdog loop; clearing it ends
     * both.
     */
    private volatile boolean isWatching = false;
    /**
     * Written on the main thread by pingRunnable and read on the watchdog thread; the watchdog
     * also resets it after each detected stall, so the same block must build up another 5 seconds
     * before it counts again.
     */
    private final AtomicLong lastResponseTime = new AtomicLong(System.currentTimeMillis());
    /**
     * Looper thread whose only queued task is the endless watchdog loop; stopping it interrupts
     * the thread to break the loop's sleep.
     */
    private HandlerThread watchdogThread;
    private Runnable pingRunnable;

    // === 指数退避重试相关状态 ===
    private int retryAttempt = 0;       // 已重试次数
    private long nextRetryAt = 0L;      // 下次计划重试时间戳

    // ANR/崩溃抑制相关状态（全局静态，所有实例共享）
    private static long sLastCrashTs = 0L;
    /**
     * Time of the last written ANR log; stalls inside the following 3-minute window are only
     * reported to logcat.
     */
    private static long sLastAnrTs = 0L;
    private static long sLastInitTs = 0L;

    // 上传线程池：避免无限创建线程
    private final ThreadPoolExecutor uploadExecutor = new ThreadPoolExecutor(
            1, 2, 30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(16),
            r -> {
                // Threads for the pool above: one core thread, a 16-task queue, and a second
                // thread only once the queue is full; with both threads busy and 16 tasks waiting,
                // the 19th task goes to the handler below, which logs a warning and drops it.
                // Daemon threads do not hold the process open for pending uploads.
                Thread t = new Thread(r, "YQ_CrashUploader");
                t.setDaemon(true);
                return t;
            },
            (r, executor) -> Log.w(TAG, "上传任务过多，已丢弃一个排队任务")
    );

    /**
     * 单例获取（应用级）
     */
    public static CrashLogger getInstance(Context context) {
        // Double-checked locking on the class; sInstance is volatile, so a thread that sees it
        // non-null also sees the constructed object. The first caller's context decides the
        // instance, and later context arguments are ignored.
        if (sInstance == null) {
            synchronized (CrashLogger.class) {
                if (sInstance == null) {
                    sInstance = new CrashLogger(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    /**
     * Only stores the context; no handler, watchdog or upload starts until init runs.
     */
    private CrashLogger(Context context) {
        this.context = context;
    }

    /**
     * 初始化异常捕获机制（默认启用）
     */
    public void init() {
        // In a process whose name differs from the package, init does nothing, so handler,
        // watchdog and uploads live in one process; when the process list is unavailable the check
        // passes.
        if (!isMainProcess(context)) {
            Log.w(TAG, "非主进程，跳过 CrashLogger 初始化");
            return;
        }

        // The class lock serialises concurrent init calls and guards the static cooldown
        // timestamp; rejected calls return before stamping, so they never extend the window.
        synchronized (CrashLogger.class) {
            long now = System.currentTimeMillis();
            if (now - sLastInitTs < INIT_COOL_DOWN) return;
            sLastInitTs = now;

            // On a repeat init the earlier watchdog loop is stopped first, so a new one can start
            // below.
            if (isInitialized) {
                Log.w(TAG, "检测到重复初始化请求，正在安全重启 ANR 监控线程...");
                stopANRWatchDogInternal();
                isInitialized = false;
            }

            Log.i(TAG, "异常监控模块初始化中...");

            // Captured before replacement so the new handler can pass the crash on; on a repeat
            // init this is the handler installed by the earlier call, unless other code replaced
            // it in between.
            final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            // Runs on whichever thread threw: the log file is written synchronously here, while
            // the upload is only queued on the pool.
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
                Log.e(TAG, "捕获到未处理异常", throwable);
                saveCrashLog(throwable);
                // A short pause gives the queued upload worker a chance to start before the
                // process is torn down.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }

                // Delegating keeps the existing crash behaviour; if there is no previous handler,
                // or it throws, forceExitSafely ends the process instead.
                if (defaultHandler != null) {
                    try {
                        defaultHandler.uncaughtException(thread, throwable);
                    } catch (Throwable t) {
                        forceExitSafely();
                    }
                } else {
                    forceExitSafely();
                }
            });

            // 1) 启动时清理过期日志
            cleanupExpiredLogs();
            // 2) 启动时尝试一次性重试旧日志上传
            retryUploadCrashLogsInternal(true);
            // 3) 启动 ANR 监控
            startANRWatchDogInternal();

            // Set only after every step above has returned.
            isInitialized = true;
            Log.i(TAG, "YQ_CrashLogger 初始化完成");
        }
    }

    /**
     * 启动 ANR 监控看门狗
     */
    private void startANRWatchDogInternal() {
        // Prevents a second watchdog while one is running; stopANRWatchDogInternal clears the
        // flag.
        if (isWatching) return;
        isWatching = true;

        // The heartbeat stamps lastResponseTime and reposts itself 500 ms later, so while the main
        // thread keeps processing messages the stamp stays fresh.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        this.pingRunnable = new Runnable() {
            @Override
            public void run() {
                lastResponseTime.set(System.currentTimeMillis());
                if (isWatching) {
                    mainHandler.postDelayed(this, ANR_CHECK_INTERVAL);
                }
            }
        };

        watchdogThread = new HandlerThread("YQ_ANRWatchDog");
        watchdogThread.setDaemon(true);
        watchdogThread.start();
        // Handler on the watchdog looper; the single task posted to it loops until stopped, so
        // this looper runs nothing else meanwhile.
        Handler bgHandler = new Handler(watchdogThread.getLooper());

        bgHandler.post(() -> {
            // Thread.interrupted also clears the flag; the sleep below is what usually sees an
            // interrupt and breaks out.
            while (isWatching && !Thread.interrupted()) {
                try {
                    Thread.sleep(ANR_CHECK_INTERVAL);
                    long delta = System.currentTimeMillis() - lastResponseTime.get();

                    // A stall counts only when this package's process is in the foreground, the
                    // screen is interactive and the heartbeat is over 5 seconds old; a stamp at
                    // 10000 ms checked at 15600 ms gives delta 5600 and is reported.
                    if (isAppInForeground(context) && isScreenOn(context) && delta > ANR_THRESHOLD) {
                        long now = System.currentTimeMillis();
                        if (now - sLastAnrTs < ANR_KEEP_ONE_WINDOW) {
                            Log.w(TAG, "ANR 短期抑制：3 分钟内仅保留一份 ANR 日志");
                        } else {
                            StringBuilder stackTrace = new StringBuilder();
                            // The main thread's stack is sampled once, from this thread, at the
                            // moment of detection.
                            Thread mainThread = Looper.getMainLooper().getThread();
                            stackTrace.append("主线程阻塞时长: ").append(delta).append(" ms\n\n");
                            for (StackTraceElement element : mainThread.getStackTrace()) {
                                stackTrace.append(element).append("\n");
                            }
                            saveANRLog(stackTrace.toString());
                            // Stamped after saving; the cleanup then deletes every older anr_
                            // file, so at most one ANR log stays on disk.
                            sLastAnrTs = now;
                            cleanupOldAnrFilesKeepLatestOne();
                        }
                        // Reset in both branches, so the same ongoing stall has to push delta past
                        // 5 seconds again before the next check counts it.
                        lastResponseTime.set(System.currentTimeMillis());
                    }
                } catch (InterruptedException ignored) {
                    // An interrupt from stopANRWatchDogInternal ends the loop; any other error is
                    // logged and the loop keeps running.
                    break;
                } catch (Throwable t) {
                    Log.e(TAG, "ANR WatchDog loop error", t);
                }
            }
        });

        // Starts the heartbeat; the first stamp lands when the main looper next runs this message.
        new Handler(Looper.getMainLooper()).post(pingRunnable);
    }

    /**
     * 停止 ANR 监控线程
     */
    private synchronized void stopANRWatchDogInternal() {
        // Returns at once when already stopped, so repeated stop calls do nothing.
        if (!isWatching && watchdogThread == null) return;
        // Clearing the flag first stops pingRunnable from reposting and lets the watchdog loop
        // exit on its next check.
        isWatching = false;

        if (pingRunnable != null) {
            new Handler(Looper.getMainLooper()).removeCallbacks(pingRunnable);
            pingRunnable = null;
        }

        if (watchdogThread != null) {
            try {
                // interrupt wakes the loop's sleep so it breaks out, and quitSafely then lets the
                // looper end once that task returns.
                watchdogThread.interrupt();
                watchdogThread.quitSafely();
            } catch (Throwable ignored) {
            }
            watchdogThread = null;
        }
        Log.i(TAG, "ANR 监控线程已安全停止");
    }

    /**
     * 延迟后强制结束进程
     */
    private void forceExitSafely() {
        // Runs on a new thread, so the calling crash handler returns at once; after 300 ms the
        // process is killed, with exit code 10 as a fallback.
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }).start();
    }


    /**
     * 记录未捕获异常
     */
    private void saveCrashLog(Throwable throwable) {

        long now = System.currentTimeMillis();
        // With crashes at 1000 ms and 2500 ms only the first is written, while one at 4100 ms is
        // written again.
        if (now - sLastCrashTs < CRASH_DUP_INTERVAL) {
            return; // 抑制重复崩溃
        }
        sLastCrashTs = now;

        StringWriter stackTrace = new StringWriter();
        // The full stack trace, including causes, is captured before any device details, so it
        // survives a failure while collecting them.
        throwable.printStackTrace(new PrintWriter(stackTrace));
        String trace = stackTrace.toString();

        StringBuilder logBuilder = new StringBuilder();
        // Any failure while collecting app or device details falls to the catch, which still
        // appends the stack trace, so every written crash log carries its trace.
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = context.getApplicationInfo();
            String appName = pm.getApplicationLabel(info).toString();

            logBuilder.append("时间: ").append(HUMAN_TS_FMT.format(new Date())).append("\n");
            logBuilder.append("应用名称: ").append(appName).append("\n");
            logBuilder.append("包名: ").append(context.getPackageName()).append("\n");
            logBuilder.append("游戏ID: ").append(safeStr(QuYouSdkConfig.getInstance().getGameId())).append("\n");
            // 玩家ID：未登录或获取失败时为空
            String playerId = null;
            // Guarded on its own: a throw here leaves playerId null, which safeStr prints as
            // Unknown, and the remaining fields are still collected.
            try {
                playerId = QuYouSdkConfig.getInstance().getUserBean().getuID();
            } catch (Throwable ignored) {
            }
            logBuilder.append("玩家ID: ").append(safeStr(playerId)).append("\n");
            logBuilder.append("设备OAID: ").append(safeStr(QuYouSdkConfig.getInstance().getOaid())).append("\n");
            logBuilder.append("手机品牌: ").append(Build.BRAND).append("\n");
            logBuilder.append("设备型号: ").append(Build.MODEL).append("\n");
            logBuilder.append("系统版本: ").append(Build.VERSION.RELEASE).append("\n");
            logBuilder.append("应用版本: ").append(getVersionName()).append("\n");
            logBuilder.append("网络类型: ").append(getNetworkType()).append("\n");
            logBuilder.append("IP地址: ").append(getLocalIpAddress()).append("\n");
            logBuilder.append("\n---- 崩溃堆栈 ----\n").append(trace);
        } catch (Throwable e) {
            logBuilder.append("\n[采集信息异常] ").append(e.getMessage()).append("\n\n---- 崩溃堆栈 ----\n");
            logBuilder.append(trace);
        }

        // The crash_ prefix keeps these files apart from anr_ files, which the ANR cleanup
        // deletes.
        saveLogToFile("crash_", logBuilder.toString());
    }

    /**
     * 生成 ANR 日志
     */
    private void saveANRLog(String stackTrace) {
        // ANR logs carry only the time and package ahead of the sampled main-thread trace.
        String message = "时间: " + HUMAN_TS_FMT.format(new Date()) + "\n" +
                "包名: " + context.getPackageName() + "\n\n---- ANR 详情 ----\n" + stackTrace;
        saveLogToFile("anr_", message);
    }

    /**
     * 保存日志并上传
     */
    private void saveLogToFile(String prefix, String content) {
        // Writes the file, trims the directory, then queues the upload; any failure is logged and
        // the log is lost instead of being thrown into the caller, which may be the crash handler.
        try {
            File logDir = new File(context.getFilesDir(), LOG_DIR);
            // If the directory still cannot be created, the write below throws and lands in the
            // catch.
            if (!logDir.exists()) logDir.mkdirs();

            String timestamp = FILE_TS_FMT.format(new Date());
            // Names are the prefix, the file timestamp and .log, so the ANR cleanup can find its
            // files by the anr_ prefix.
            File logFile = new File(logDir, prefix + timestamp + ".log");

            try (FileOutputStream fos = new FileOutputStream(logFile)) {
                fos.write(content.getBytes(StandardCharsets.UTF_8));
            }
            Log.i(TAG, "日志已保存: " + logFile.getAbsolutePath());

            // Trimming runs after the write, so the new file counts toward the 50 and, being
            // newest, is kept.
            limitLogFileCount(logDir);
            // The file object is captured; if cleanup deletes it before the task runs,
            // uploadCrashLog returns at its existence check.
            uploadExecutor.execute(() -> uploadCrashLog(logFile));
        } catch (Throwable e) {
            Log.e(TAG, "写入日志失败", e);
        }
    }

    /**
     * 上传日志文件（带间隔控制）
     */
    private void uploadCrashLog(File file) {
        // A file already deleted by cleanup or by an earlier upload has nothing left to send.
        if (!file.exists()) return;
        // The gates are persisted, so a crash shortly after a successful upload in a previous
        // launch still waits out the 5 minutes.
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long lastUpload = prefs.getLong(KEY_LAST_UPLOAD, 0);
        long lastFail = prefs.getLong(KEY_LAST_FAIL, 0);

        // A skipped file stays on disk and is picked up again by a later batch or retry.
        if (now - lastUpload < UPLOAD_INTERVAL || now - lastFail < RETRY_INTERVAL) {
            Log.w(TAG, "因上传间隔限制，跳过本次上传");
            return;
        }

        // Without a configured endpoint the file is kept and no retry is scheduled.
        String serverUrl = QuYouSdkConfig.getInstance().getCrashLoggerServerUrl();
        if (serverUrl == null || serverUrl.isEmpty()) {
            Log.e(TAG, "上传跳过：未配置服务器地址");
            return;
        }

        HttpURLConnection conn = null;
        try {
            // The whole file is read into memory and gzipped, and the compressed bytes become the
            // request body, matching the Content-Encoding header.
            byte[] raw = readAllBytes(file);
            byte[] gzipped = gzipBytes(raw);

            URL url = new URL(serverUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setRequestProperty("Content-Encoding", "gzip");
            conn.setRequestProperty("X-App-Package", context.getPackageName());
            // These headers send the package, OAID, game ID and version next to the body; the game
            // ID is read through LwCommonUtils under the key QY_GAMEID using QuYouSdk's context,
            // not this class's context.
            conn.setRequestProperty("X-App-Oaid", QuYouSdkConfig.getInstance().getOaid());
            conn.setRequestProperty("X-Game-Id", LwCommonUtils.getMetaData(QuYouSdk.getInstance().getContext(), "QY_GAMEID"));
            conn.setRequestProperty("X-App-Version", getVersionName());

            // Writing the body sends the request; readResponse then collects the reply.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(gzipped);
                os.flush();
            }

            // Success is judged from the body text by isUploadSuccess; readResponse still returns
            // a body for error statuses through the error stream.
            String resp = readResponse(conn);
            Log.i(TAG, "服务器响应内容: " + resp);

            if (isUploadSuccess(resp)) {
                // Recording success starts the 5-minute gate and resets the backoff counter;
                // deleting the file keeps it out of later batches.
                prefs.edit().putLong(KEY_LAST_UPLOAD, now).apply();
                synchronized (this) {
                    retryAttempt = 0;
                }
                file.delete();
                Log.i(TAG, "崩溃日志上传成功并已删除本地文件");
            } else {
                // A reply without a success marker starts the 10-minute failure gate and a backoff
                // retry, and the file stays on disk.
                prefs.edit().putLong(KEY_LAST_FAIL, now).apply();
                Log.e(TAG, "上传失败，服务端返回内容: " + resp);
                scheduleRetryUpload();
            }
        } catch (Throwable e) {
            // Any throwable here counts as a failure and schedules a retry.
            prefs.edit().putLong(KEY_LAST_FAIL, System.currentTimeMillis()).apply();
            Log.e(TAG, "上传异常", e);
            scheduleRetryUpload();
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * getInputStream throws IOException for error statuses, so the error stream is read instead;
     * if that is missing or unreadable the result is an empty string, which isUploadSuccess treats
     * as failure.
     */
    private String readResponse(HttpURLConnection conn) {
        try {
            try (InputStream is = conn.getInputStream()) {
                return readStreamToString(is);
            }
        } catch (IOException e) {
            try (InputStream es = conn.getErrorStream()) {
                if (es != null) return readStreamToString(es);
            } catch (Throwable ignored) {
            }
            return "";
        }
    }

    /**
     * Reads to end of stream in 1 KB chunks and decodes as UTF-8; a read error returns an empty
     * string, and the stream is closed either way.
     */
    private String readStreamToString(InputStream is) {
        if (is == null) return "";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len;
        try {
            while ((len = is.read(buf)) != -1) bos.write(buf, 0, len);
            return bos.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            return "";
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
            }
            try {
                bos.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * 支持多种成功响应形式
     */
    private boolean isUploadSuccess(String response) {
        // Markers are matched on the trimmed, lowercased body: a reply of " OK " becomes ok and
        // passes, while {"code": 200} with a space after the colon matches no marker and fails.
        if (response == null) return false;
        String resp = response.trim().toLowerCase();
        return resp.contains("\"code\":200") ||
                resp.contains("\"status\":\"ok\"") ||
                resp.contains("\"success\":true") ||
                resp.equals("ok") || resp.equals("success");
    }

    /**
     * 安排一次“指数退避”的重试上传
     * - 初始 3 分钟，翻倍增速，最大 30 分钟
     * - 最多重试 5 次
     */
    private synchronized void scheduleRetryUpload() {
        // The counter is shared by every file, so five failures in a row, from any files, end
        // retries until some upload succeeds.
        if (retryAttempt >= MAX_RETRY_ATTEMPTS) {
            Log.w(TAG, "已达到最大重试次数，停止重试");
            return;
        }

        // Worked delays: attempt 0 gives 3 min, 1 gives 6, 2 gives 12, 3 gives 24, and 4 gives 48,
        // which is capped to 30. After the fifth call retryAttempt is 5 and the guard above stops
        // further retries until an upload succeeds and resets it.
        long delay = Math.min(INITIAL_RETRY_DELAY * (1L << retryAttempt), MAX_RETRY_DELAY);
        retryAttempt++;
        nextRetryAt = System.currentTimeMillis() + delay;

        Log.w(TAG, "第 " + retryAttempt + " 次重试计划于 " +
                HUMAN_TS_FMT.format(new Date(nextRetryAt)) + " 进行 (延迟 " + (delay / 1000) + " 秒)");

        // The delay waits on the main looper, so no upload worker is held while it runs. The backoff
        // stands in for the failure cooldown, which would otherwise skip the 3- and 6-minute retries.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Log.i(TAG, "开始执行第 " + retryAttempt + " 次重试上传...");
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().remove(KEY_LAST_FAIL).apply();
            // Re-queues the two oldest files rather than only the one that failed; each still
            // passes through uploadCrashLog's gates, including the 5-minute success gate.
            retryUploadCrashLogsInternal(false);
        }, delay);
    }

    /**
     * 批量补传旧日志（每次最多 MAX_BATCH_UPLOAD 条，优先最早的文件）
     */
    private void retryUploadCrashLogsInternal(boolean skipLatest) {
        // Called at init and by each retry; it only queues tasks and returns, leaving timing to
        // the gates in uploadCrashLog.
        File logDir = new File(context.getFilesDir(), LOG_DIR);
        if (!logDir.exists()) return;

        File[] files = logDir.listFiles();
        if (files == null || files.length == 0) return;

        // Oldest first by modification time, so a backlog drains in the order the files were
        // saved.
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        // One stored file queues one upload; five stored files queue two.
        int uploadCount = Math.min(files.length, MAX_BATCH_UPLOAD);
        Log.i(TAG, "触发批量上传任务：共 " + files.length + " 条日志，当前上传 " + uploadCount + " 条");

        for (int i = 0; i < uploadCount; i++) {
            File file = files[i];
            uploadExecutor.execute(() -> uploadCrashLog(file));
        }

        long nextTime = System.currentTimeMillis() + BATCH_UPLOAD_INTERVAL;
        Log.i(TAG, "下次计划上传时间：" + HUMAN_TS_FMT.format(new Date(nextTime))
                + " (+" + (BATCH_UPLOAD_INTERVAL / 1000) + " 秒)");
    }

    // ===== 工具方法 =====
    private void limitLogFileCount(File logDir) {
        // Counts every file in the directory regardless of prefix and deletes the oldest ones
        // beyond 50.
        File[] files = logDir.listFiles();
        if (files != null && files.length > MAX_LOG_FILES) {
            Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            for (int i = 0; i < files.length - MAX_LOG_FILES; i++) files[i].delete();
        }
    }

    /**
     * 清除过期日志文件（7天）
     */
    private void cleanupExpiredLogs() {
        // Expiry is judged by modification time: a file last modified 8 days ago is deleted and
        // one from 6 days ago is kept, then the count limit applies to what remains.
        File logDir = new File(context.getFilesDir(), LOG_DIR);
        if (!logDir.exists()) return;

        long now = System.currentTimeMillis();
        File[] files = logDir.listFiles();
        if (files == null) return;

        for (File file : files) {
            if (now - file.lastModified() > LOG_EXPIRATION_TIME) file.delete();
        }

        limitLogFileCount(logDir);
    }

    /**
     * Keeps only the newest anr_ file and leaves crash_ and sdk_exception_ files alone; a deleted
     * file that was already queued is skipped by the upload's existence check.
     */
    private void cleanupOldAnrFilesKeepLatestOne() {
        File logDir = new File(context.getFilesDir(), LOG_DIR);
        if (!logDir.exists()) return;
        File[] files = logDir.listFiles();
        if (files == null) return;

        List<File> anrList = new ArrayList<>();
        for (File f : files) if (f.getName().startsWith("anr_")) anrList.add(f);
        if (anrList.size() <= 1) return;

        Collections.sort(anrList, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (int i = 0; i < anrList.size() - 1; i++) anrList.get(i).delete();
    }

    /**
     * Falls back to Unknown on any lookup failure; the value feeds crash logs, custom logs and the
     * X-App-Version header.
     */
    private String getVersionName() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Throwable e) {
            return "Unknown";
        }
    }

    private static byte[] readAllBytes(File f) throws IOException {
        // The initial buffer is sized to the file length, capped at 1 MiB; larger files are still
        // read in full as the buffer grows.
        ByteArrayOutputStream bos = new ByteArrayOutputStream((int) Math.min(f.length(), 1024 * 1024));
        try (FileInputStream fis = new FileInputStream(f)) {
            byte[] buf = new byte[4096];
            int r;
            while ((r = fis.read(buf)) != -1) bos.write(buf, 0, r);
        }
        return bos.toByteArray();
    }

    /**
     * Closing the GZIP stream in try-with-resources writes the trailer before the bytes are taken;
     * reading bos inside the try would give an incomplete stream.
     */
    private static byte[] gzipBytes(byte[] data) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (GZIPOutputStream gos = new GZIPOutputStream(bos)) {
            gos.write(data);
        }
        return bos.toByteArray();
    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order, or Unknown when
     * there is none or the lookup throws.
     */
    private String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> list = NetworkInterface.getNetworkInterfaces();
            while (list.hasMoreElements()) {
                NetworkInterface iface = list.nextElement();
                Enumeration<InetAddress> addrs = iface.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address)
                        return addr.getHostAddress();
                }
            }
        } catch (Throwable ignored) {
        }
        return "Unknown";
    }

    /**
     * Gives the active network's type name, None when no network is active, and Unknown if the
     * lookup throws.
     */
    private String getNetworkType() {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null ? ni.getTypeName() : "None";
        } catch (Throwable e) {
            return "Unknown";
        }
    }

    /**
     * Null and empty values both print as Unknown in the crash log.
     */
    private String safeStr(String s) {
        return (s == null || s.isEmpty()) ? "Unknown" : s;
    }

    /**
     * 判断应用是否在前台
     */
    private boolean isAppInForeground(Context ctx) {
        // Only a process whose name equals the package and whose importance is foreground counts;
        // any failure returns false, which suppresses ANR reporting for that check.
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes == null) return false;

            String pkg = ctx.getPackageName();
            for (ActivityManager.RunningAppProcessInfo p : processes) {
                if (p.processName.equals(pkg) &&
                        p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * 屏幕是否亮屏（无法判断时视为亮屏）
     */
    private boolean isScreenOn(Context ctx) {
        // isInteractive tells whether the device is awake for user interaction; when the service
        // is missing or throws, the watchdog proceeds as if the screen were on.
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                return pm.isInteractive();
            }
        } catch (Throwable ignored) {
        }
        return true;
    }

    /**
     * 检测是否为主进程
     */
    private boolean isMainProcess(Context ctx) {
        // Finds this pid in the running-process list and compares its name with the package, so a
        // process named with a suffix after the package returns false; a missing list, a missing
        // entry or an error returns true, so init still runs.
        try {
            int pid = android.os.Process.myPid();
            String pkg = ctx.getPackageName();
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
            if (list == null) return true;
            for (ActivityManager.RunningAppProcessInfo p : list) {
                if (p.pid == pid) return pkg.equals(p.processName);
            }
        } catch (Throwable ignored) {
        }
        return true;
    }

    /**
     * 直接记录自定义异常（stackTraceString）+ 异常类型（exception_type）
     *
     * @param stackTraceString 异常堆栈字符串
     * @param exceptionType    异常类型描述，例如 "NullPointerException"
     */
    public void saveCustomExceptionLog(String stackTraceString, String exceptionType) {
        // Unlike saveLogToFile, a failed mkdirs returns early here; a null exceptionType throws at
        // replaceAll and is caught below, so nothing is written.
        try {
            File logDir = new File(context.getFilesDir(), LOG_DIR);
            if (!logDir.exists() && !logDir.mkdirs()) {
                Log.e(TAG, "创建日志目录失败");
                return;
            }

            String timestamp = FILE_TS_FMT.format(new Date());
            // Every non-alphanumeric character becomes an underscore so the type fits in a file
            // name: java.lang.NullPointerException becomes java_lang_NullPointerException.
            String safeType = exceptionType.replaceAll("[^a-zA-Z0-9]", "_");
            // These sdk_exception_ files share the directory, the 50-file limit and the upload
            // path with crash and ANR logs.
            String fileName = String.format("sdk_exception_%s_%s.log", timestamp, safeType);
            File logFile = new File(logDir, fileName);

            StringBuilder sb = new StringBuilder();
            sb.append("=== SDK自定义异常报告 ===\n");
            sb.append("报告时间: ").append(HUMAN_TS_FMT.format(new Date())).append("\n");
            sb.append("异常类型: ").append(exceptionType).append("\n");
            sb.append("应用版本: ").append(getVersionName()).append("\n");
            sb.append("设备IP: ").append(getLocalIpAddress()).append("\n");
            sb.append("网络类型: ").append(getNetworkType()).append("\n\n");
            // The caller's stack text is appended as given, and no duplicate suppression applies
            // to these reports.
            sb.append(stackTraceString);

            try (FileOutputStream fos = new FileOutputStream(logFile)) {
                fos.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            }

            Log.i(TAG, "自定义异常日志已保存: " + logFile.getAbsolutePath());
            limitLogFileCount(logDir);
            uploadExecutor.execute(() -> uploadCrashLog(logFile));
        } catch (Throwable e) {
            Log.e(TAG, "保存自定义异常日志失败", e);
        }
    }
}
