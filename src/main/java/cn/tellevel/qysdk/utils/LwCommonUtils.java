package cn.tellevel.qysdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class LwCommonUtils {

    private LwCommonUtils() {
    }

    /**
     * Reads the application's meta-data as text. A number in the manifest comes back from the
     * bundle as an Integer, so every value is turned into its string form. A missing key, or one
     * that can't be read, gives null.
     */
    public static String getMetaData(Context context, String key) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = metaData == null ? null : metaData.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (Exception e) {
            FLogUtils.getInstance().e("读取meta-data失败: " + key);
            return null;
        }
    }
}
