package com.netease.l10;

import android.content.Context;

import java.io.File;
import java.util.UUID;

public class Util {

    /**
     * A new file path for a voice record, inside the app's own storage.
     */
    public static String GenerateFilePath(Context context) {
        File dir = new File(context.getFilesDir(), "voice");
        dir.mkdirs();
        return new File(dir, UUID.randomUUID() + ".m4a").getAbsolutePath();
    }
}
