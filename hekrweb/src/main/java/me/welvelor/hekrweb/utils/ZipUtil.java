/*
 * Unpacks zip archives from a file or an Android raw resource into a directory, packs a file or
 * directory tree into a zip, opens one entry as a stream, and lists entry paths. Both unpack entry
 * points open a ZipInputStream and hand it to the shared private unZip loop, which resolves every
 * entry through entryFile so nothing is written outside the target directory. Zip walks the source
 * tree through the recursive ZipFiles. The class holds no state beyond its log tag.
 */
package me.welvelor.hekrweb.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import me.welvelor.sdk.utils.LogUtil;

class ZipUtil {
    private static final String TAG = ZipUtil.class.getSimpleName();

    /**
     * unzip
     *
     * @param zip zip file
     * @param dir zip dir
     * @return boolean
     * @throws IOException
     */
    public static boolean UnZip(File zip, File dir) throws IOException {
        // Returns false without touching dir when the source is missing, a directory, or zero
        // bytes long.
        if (!zip.isFile() || zip.length() == 0) {
            //not a file or empty
            return false;
        }

        // dir's contents are cleared before the archive is even opened, so if opening or
        // extraction fails afterward, dir is left empty or partly filled.
        FileUtil.deleteChildFiles(dir);

        ZipInputStream inZip = null;

        // IOExceptions from opening or extracting reach the caller, unlike the raw-resource
        // overload; the finally block only closes the stream.
        try {
            inZip = new ZipInputStream(new FileInputStream(zip));

            if (!dir.exists() && !dir.mkdirs())
                return false;

            unZip(inZip, dir);

            return true;
        } finally {
            if (inZip != null) {
                try {
                    inZip.close();
                    inZip = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static boolean UnZip(Context context, int raw, File dir) {
        return UnZip(context, raw, dir.getPath());
    }

    /**
     * unzip
     *
     * @param src android raw id
     * @param dir zip dir
     * @return boolean
     */
    public static boolean UnZip(Context context, int src, String dir) {
        ZipInputStream inZip = null;
        try {
            // Failures here are caught and reported as false. Unlike the File overload, dir is not
            // cleared first, so existing files the archive does not name are kept, while entries
            // it does name replace what is there.
            inZip = new ZipInputStream(context.getResources().openRawResource(src));
            File file = new File(dir);

            if (!file.exists() && !file.mkdirs())
                return false;

            unZip(inZip, file);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (inZip != null) {
                try {
                    inZip.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Consumes entries in archive order. Directory entries delete any existing directory of that
     * name with its contents and recreate it; file entries delete any existing file, make missing
     * parents, and copy the entry's bytes. The caller owns the input stream and closes it.
     */
    private static void unZip(ZipInputStream zipInputStream, File file) throws IOException {
        FileOutputStream out = null;

        try {
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String fileName = zipEntry.getName();
                if (zipEntry.isDirectory()) {
                    // Directory entry names end in "/", so the last character is dropped; for
                    // example "www/css/" becomes "www/css".
                    fileName = fileName.substring(0, fileName.length() - 1);
                    File newData = entryFile(file, fileName);
                    LogUtil.d(TAG, "Create Directory: " + newData.toString());
                    if (newData.exists()) {
                        FileUtil.deleteDir(newData);
                        LogUtil.d(TAG, "Directory exists, then delete: " + newData.getAbsolutePath());
                    }
                    if (newData.mkdirs()) LogUtil.d(TAG, "Directory created: " + newData.getAbsolutePath());
                } else {
                    File newFile = entryFile(file, fileName);
                    LogUtil.d(TAG, "Create file: " + newFile.toString());
                    if (newFile.exists() && newFile.delete()) {
                        LogUtil.d(TAG, "File exists, then delete: " + newFile.getAbsolutePath());
                    }
                    if (!newFile.getParentFile().exists() && newFile.getParentFile().mkdirs()) {
                        LogUtil.d(TAG, "File's parent directory create: " + newFile.getParentFile().toString());
                    }
                    if (newFile.getParentFile().exists() && newFile.createNewFile()) {
                        LogUtil.d(TAG, "File created: " + newFile.getName());
                    }

                    out = new FileOutputStream(newFile);
                    byte[] buffer = new byte[1024];
                    int count;

                    // read returns -1 at the end of the current entry rather than the whole
                    // archive, so this loop copies exactly one entry.
                    while ((count = zipInputStream.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        out.flush();
                    }

                    // The stream is closed per entry; out still points to it afterwards, and the
                    // finally block closes it again, which has no further effect.
                    out.close();
                }
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static File entryFile(File dir, String name) throws IOException {
        File target = new File(dir, name);
        String base = dir.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        String path = target.getCanonicalPath();
        if (!path.equals(base) && !path.startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the target directory: " + name);
        }
        return target;
    }

    /**
     * Zip
     *
     * @param src source file
     * @param zip zip file
     */
    public static void Zip(String src, String zip) {
        // Entries are named relative to src's parent, so zipping /a/www yields names starting with
        // "www". Errors are only printed, and the caller cannot tell whether the archive is
        // complete. finish writes the central directory before the stream is closed.
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(zip));
            File srcFile = new File(src);
            ZipFiles(srcFile.getParent(), srcFile.getName(), out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.finish();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * path stays fixed at the root's parent across the recursion while fileName grows by one
     * segment per level, so every entry name is relative to that parent.
     */
    private static void ZipFiles(String path, String fileName, ZipOutputStream zipOutputStream) throws IOException {
        if (zipOutputStream == null)
            return;
        FileInputStream in = null;
        try {
            File file = new File(path, fileName);
            if (file.isFile()) {
                ZipEntry zipEntry = new ZipEntry(fileName);
                in = new FileInputStream(file);
                zipOutputStream.putNextEntry(zipEntry);
                int len;
                byte[] buffer = new byte[4096];
                while ((len = in.read(buffer)) != -1) {
                    zipOutputStream.write(buffer, 0, len);
                }
                zipOutputStream.closeEntry();
            } else {
                // list gives null when the path is not a readable directory, including when src
                // does not exist.
                String fileList[] = file.list();
                if (fileList == null) {
                    throw new IOException("Cannot list " + file);
                }
                //if no sub file or directory
                if (fileList.length <= 0) {
                    // An empty directory gets its own entry ending in a separator, so it still
                    // appears after extraction; directories with children get no entry of their
                    // own.
                    ZipEntry zipEntry = new ZipEntry(fileName + File.separator);
                    zipOutputStream.putNextEntry(zipEntry);
                    zipOutputStream.closeEntry();
                }
                //if has sub file or directory
                for (String aFileList : fileList) {
                    ZipFiles(path, fileName + File.separator + aFileList, zipOutputStream);
                }
            }

        } finally {
            //close input stream
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Returns null when the archive cannot be opened or holds no such entry. Closing the stream
     * closes the archive.
     */
    public static InputStream getUpZip(File file, String filePath){
        try {
            final ZipFile zipFile = new ZipFile(file);
            ZipEntry entry = zipFile.getEntry(filePath);
            if (entry == null) {
                zipFile.close();
                return null;
            }
            // The wrapper ties the ZipFile's lifetime to the returned stream, so the archive stays
            // open until the caller closes that stream.
            return new FilterInputStream(zipFile.getInputStream(entry)) {
                @Override
                public void close() throws IOException {
                    super.close();
                    zipFile.close();
                }
            };
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     *
     * @param file zip 文件
     * @param isFolder 是否获取 zip 中文件夹
     * @param isFile 是否获取 zip 中文件
     * @return zip 中的条目列表（相对路径）
     */
    public static List<File> getFiles(File file, boolean isFolder, boolean isFile) {
        // Reads entry headers only and never writes to disk. The returned Files hold entry names
        // relative to nothing, with directory names stripped of their trailing "/". Any
        // IOException discards entries already collected and returns an empty list.
        ZipInputStream zipInput = null;
        try {
            List<File> files = new ArrayList<File>();
            zipInput = new ZipInputStream(new FileInputStream(file));
            ZipEntry zipEntry;
            while ((zipEntry = zipInput.getNextEntry()) != null) {
                String fileName = zipEntry.getName();
                if (zipEntry.isDirectory()) {
                    fileName = fileName.substring(0, fileName.length() - 1);
                    File newData = new File(fileName);
                    if (isFolder) {
                        files.add(newData);
                    }
                } else {
                    File newFile = new File(fileName);
                    if (isFile) {
                        files.add(newFile);
                    }
                }
            }
            return files;
        } catch (IOException e) {
            e.printStackTrace();
            return new ArrayList<>();
        } finally {
            if (zipInput != null) {
                try {
                    zipInput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
