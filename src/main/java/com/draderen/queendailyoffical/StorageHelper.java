package com.draderen.queendailyoffical;

import android.os.Environment;

public final class StorageHelper {

    private StorageHelper() {
    }

    /**
     * The cache directory lies on external storage, so downloads need it mounted.
     */
    public static boolean isStorageAvailable() {
        // Any other state, read-only mounts included, counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
