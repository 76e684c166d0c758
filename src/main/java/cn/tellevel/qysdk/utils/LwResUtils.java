package cn.tellevel.qysdk.utils;

import android.content.Context;

import cn.tellevel.qysdk.QuYouSdk;

/**
 * Looks resources up by name in the app's own package, so the SDK needs no R of the game.
 */
public final class LwResUtils {

    private LwResUtils() {
    }

    public static int getLayoutRes(String name) {
        return getRes(name, "layout");
    }

    public static int getIdRes(String name) {
        return getRes(name, "id");
    }

    private static int getRes(String name, String type) {
        Context context = QuYouSdk.getInstance().getContext();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
