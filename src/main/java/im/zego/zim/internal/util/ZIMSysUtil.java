package im.zego.zim.internal.util;

import android.content.Context;

public final class ZIMSysUtil {

    /**
     * Loads the native library from the given file path instead of the bundled one. The context is
     * the one ZIM was given alongside that path.
     */
    public static void loadSpecialLibrary(String path, Context context) {
        // System.load needs an absolute path; a missing file throws UnsatisfiedLinkError.
        System.load(path);
    }
}
