/*
 * Locates the folder of unzipped pages and deletes folder trees.
 */
package me.welvelor.hekrweb.utils;

import android.content.Context;

import java.io.File;

public class FileUtil {
    private static final String HTML_SOURCE_DIRECTORY = "html";

    /**
     * The folder under the app's files dir that holds each unzipped H5 page, one folder a page.
     */
    public static File getHtmlSourceDirectory(Context context) {
        return new File(context.getFilesDir(), HTML_SOURCE_DIRECTORY);
    }

    /**
     * Empties dir, which stays.
     */
    public static void deleteChildFiles(File dir) {
        // listFiles returns null for a plain file or an unreadable folder, which ends the
        // recursion between these two methods.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteDir(file);
            }
        }
    }

    /**
     * Removes file, or a folder and all in it.
     */
    public static boolean deleteDir(File file) {
        deleteChildFiles(file);
        // Only this file's delete result is returned; the results of deleting its children are
        // ignored.
        return file.delete();
    }
}
