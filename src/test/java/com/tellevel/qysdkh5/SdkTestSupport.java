package com.tellevel.qysdkh5;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.tellevel.qysdk.utils.CrashLogger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Static singletons outlive a Robolectric test while the app is made anew. These helpers stop the
 * last test's CrashLogger, so the next start of the app makes its own, and wait while the main
 * looper runs as a live main thread would.
 */
final class SdkTestSupport {

    private SdkTestSupport() {
    }

    static void resetCrashLogger() throws Exception {
        Field instance = CrashLogger.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        Object logger = instance.get(null);
        if (logger != null) {
            Method stop = CrashLogger.class.getDeclaredMethod("stopANRWatchDogInternal");
            stop.setAccessible(true);
            stop.invoke(logger);
            instance.set(null, null);
        }
        for (String name : new String[]{"sLastInitTs", "sLastAnrTs", "sLastCrashTs"}) {
            Field field = CrashLogger.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setLong(null, 0L);
        }
    }

    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 4000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return true;
    }
}
