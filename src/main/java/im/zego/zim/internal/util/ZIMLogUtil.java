package im.zego.zim.internal.util;

import android.content.Context;

/**
 * Keeps the application context that createZIM hands over before the native engine is created.
 */
public final class ZIMLogUtil {

    /**
     * This is static, so the last setContext call applies to the whole process.
     */
    private static Context context;

    public static void setContext(Context context) {
        ZIMLogUtil.context = context;
    }
}
