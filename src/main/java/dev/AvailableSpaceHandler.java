package dev;

import android.os.Environment;

public class AvailableSpaceHandler {
    /** Free space on external storage usable by the app, in MB. */
    public static long getExternalAvailableSpaceInMB() {
        return Environment.getExternalStorageDirectory().getUsableSpace() / (1024 * 1024);
    }
}
