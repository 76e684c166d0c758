package cn.tellevel.qysdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import cn.tellevel.qysdk.QuYouSdk;

/**
 * The SDK's log. Errors are always written; debug lines only when the app is debuggable.
 */
public final class FLogUtils {
    private static final String TAG = "YQSDK";

    private static volatile FLogUtils instance;

    private FLogUtils() {
    }

    public static FLogUtils getInstance() {
        if (instance == null) {
            synchronized (FLogUtils.class) {
                if (instance == null) {
                    instance = new FLogUtils();
                }
            }
        }
        return instance;
    }

    /**
     * Follows the app's debuggable flag. Before the SDK has a context, debug is off.
     */
    public boolean isDebug() {
        Context context = QuYouSdk.getInstance().getContext();
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public void d(String msg) {
        if (isDebug()) {
            Log.d(TAG, msg);
        }
    }

    public void e(String msg) {
        Log.e(TAG, msg);
    }
}
