package cn.tellevel.qysdk;

import android.app.Application;

/**
 * Base Application of games built on the SDK. The game's subclass hands its context to QuYouSdk
 * in attachBaseContext and starts it in onCreate.
 */
public class QuYouSdkApplication extends Application {
}
