/*
 * Stand-in for the device-identifier (OAID) library, which is not served here. It answers as a
 * device without an OAID service does: there is nothing to register with, and the OAID is empty.
 */
package cn.tellevel.oaid.oaid;

import android.app.Application;
import android.content.Context;

public final class DeviceIdentifier {

    private DeviceIdentifier() {
    }

    public static void register(Application application) {
    }

    public static String getOAID(Context context) {
        return "";
    }
}
