/*
 * Copies the app's assets tree into the external files directory, one level per recursive call.
 * copyAssetsToApplicationDir treats a path with no listed children as a file and hands it to
 * copyFileFromAssets; otherwise it creates the matching directory and recurses into each child.
 * Paths starting with images, sounds or webkit are neither created nor descended into.
 */
package com.netease.insightar.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
    /**
     * copy assets下的原始文件到应用的外部文件目录下
     * 但是有些文件是不用copy的，比如images目录下的文件，sounds目录下的文件，webkit目录下的文件，这些都不需要
     */
    public static boolean copyAssetsToApplicationDir(Context context, String subFolder) {
        AssetManager assets = context.getAssets();
        try {
            // An empty listing is read as a file, so an empty asset folder also goes to
            // copyFileFromAssets.
            String[] paths = assets.list(subFolder);
            if (paths.length == 0) {
                //不是文件夹，那就是文件了，直接copy
                copyFileFromAssets(context, subFolder);
            } else {
                //文件夹
                String dir = context.getExternalFilesDir(null).getAbsolutePath() + "/" + subFolder;
                File file = new File(dir);
                // Only a missing directory is created, so repeated calls reuse existing folders; a
                // failed mkdirs is logged and the copy goes on.
                if (!file.exists() && !subFolder.startsWith("images") && !subFolder.startsWith("sounds") && !subFolder.startsWith("webkit")) {
                    if (!file.mkdirs()) {
                        Log.i("tag", "could not create dir " + dir);
                    }
                }

                for (int i = 0; i < paths.length; i++) {
                    String p ;
                    // The root call passes an empty folder, and this keeps its children from
                    // gaining a leading slash.
                    if (subFolder.equals(""))
                        p = "";
                    else
                        p = subFolder + "/";


                    // The prefix test is on the folder path, so for example images/a.png and
                    // anything else under images is skipped entirely.
                    if (subFolder.startsWith("images") || subFolder.startsWith("sounds") || subFolder.startsWith("webkit")) {
                        continue;
                    }
                    copyAssetsToApplicationDir(context, p + paths[i]);
                }
            }
            return true;
        } catch (IOException e) {
            Log.e("tag", "I/O Exception", e);
            return false;
        }
    }

    private static void copyFileFromAssets(Context context, String subFolder) {
        AssetManager assets = context.getAssets();
        String newFileName = null;
        try {
            // Opened before the try-with-resources, which then takes over closing it.
            InputStream in = assets.open(subFolder);
            // For example photos/cat.jpg is written as photos/cat, with the last four characters
            // removed.
            if (subFolder.endsWith(".jpg")) {
                //目的文件是.jpg类型时，去掉".jpg"后缀
                newFileName = context.getExternalFilesDir(null).getAbsolutePath() + "/" + subFolder.substring(0, subFolder.length() - 4);
            } else {
                newFileName = context.getExternalFilesDir(null).getAbsolutePath() + "/" + subFolder;
            }
            // Both streams are closed also when opening the output or copying fails.
            try (in; OutputStream out = new FileOutputStream(newFileName)) {
                // Copies in 1024-byte chunks until read returns -1, writing only the bytes
                // actually read.
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.flush();
            }
        } catch (Exception e) {
            Log.e("tag", "Exception in copyFileFromAssets() of " + newFileName);
            Log.e("tag", "Exception in copyFileFromAssets() " + e.toString());
        }
    }

}
