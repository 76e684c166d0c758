/*
 * Application subclass that hands its base context and then itself to the QuYouSdk singleton,
 * registering DeviceIdentifier before the SDK's initApplication runs.
 */
package com.tellevel.qysdkh5;

import android.content.Context;

import cn.tellevel.oaid.oaid.DeviceIdentifier;
import cn.tellevel.qysdk.QuYouSdk;
import cn.tellevel.qysdk.QuYouSdkApplication;

public class YQApplication extends QuYouSdkApplication {

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        QuYouSdk.getInstance().attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DeviceIdentifier.register(this);
        QuYouSdk.getInstance().initApplication(this);
    }
}
