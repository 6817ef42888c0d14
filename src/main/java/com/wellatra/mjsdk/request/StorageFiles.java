/*
 * Collects static file helpers for the SDK: reading and writing text, copying files and folders,
 * creating directories and files, building storage paths and testing for existence. Paths are
 * built by plain string concatenation from one of three roots. These are the fixed BASE_DIR on
 * external storage, getStorageRoot (which falls back to the app cache directory when external
 * storage is not mounted) and the app files directory. Text is converted with the platform default
 * charset in both directions.
 */
package com.wellatra.mjsdk.request;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.wellatra.mjsdk.utils.ImageCache;
import com.wellatra.mjsdk.utils.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StorageFiles {

    /**
     * 缓冲区大小
     */
    private static final int BUFFER_SIZE = 8 * 1024;
    /**
     * SD卡上的缓存目录
     */
    public static String BASE_DIR = Environment.getExternalStorageDirectory() + "/MJSDK/";

    /**
     * 读取文件内容
     */
    public static String readFile(File file) throws IOException {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            return readStream(inputStream);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * 读取输入流
     */
    public static String readStream(InputStream inputStream) throws IOException {
        // readLine drops every line terminator, and the loop appends CRLF after each line,
        // including the last. The text a, newline, b comes back as a, CRLF, b, CRLF, and an empty
        // stream gives an empty string. Closing the reader also closes the caller's stream.
        StringBuffer buffer = new StringBuffer();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = null;
            while ((line = reader.readLine()) != null) {
                buffer.append(line).append("\r\n");
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return buffer.toString();
    }

    public static void writeFile(File file, String text) throws IOException {
        DataOutputStream dos = null;
        try {
            // FileOutputStream truncates any existing content, so the file ends up holding exactly
            // text's bytes; a null text throws NullPointerException.
            dos = new DataOutputStream(new FileOutputStream(file));
            dos.write(text.getBytes());
        } finally {
            if (dos != null) {
                dos.close();
            }
        }
    }

    /**
     * 拷贝文件夹
     */
    public static void copyDirectory(File srcDir, File distDir) throws IOException {
        // Copies srcDir as a whole into distDir, recursing into subfolders: copying /x/img into /y
        // produces /y/img with the same tree. Nothing happens unless both arguments are existing
        // directories, and files already at the target are overwritten.
        if (srcDir.isDirectory() && distDir.isDirectory()) {
            File newDir = new File(distDir, srcDir.getName());
            if (!newDir.exists()) {
                newDir.mkdirs();
            }

            File[] files = srcDir.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (file != null && file.exists()) {
                        if (file.isDirectory()) {
                            copyDirectory(file, newDir);
                        } else {
                            File newFile = new File(newDir, file.getName());
                            if (!newFile.exists()) {
                                newFile.createNewFile();
                            }
                            copyFile(file, newFile);
                        }
                    }
                }
            }
        }
    }

    /**
     * 拷贝文件
     */
    public static void copyFile(File srcFile, File disFile) throws IOException {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(srcFile));
            bos = new BufferedOutputStream(new FileOutputStream(disFile));
            // Copies in 8 KB chunks, writing only the i bytes each read returned, so the last
            // partial chunk is not padded.
            byte[] buffer = new byte[BUFFER_SIZE];
            int i = -1;
            while ((i = bis.read(buffer)) != -1) {
                bos.write(buffer, 0, i);
            }
            bos.flush();
        } finally {
            if (bis != null) {
                bis.close();
            }
            if (bos != null) {
                bos.close();
            }
        }
    }

    /**
     * 当存放的目录不存在是，创建该目录
     */
    public static void ensureDir(String dir) {
        File directory = new File(dir);
        if (!directory.exists()) {
            directory.mkdirs();
        }
    }

    public static File ensureFile(Context context, String dir, String name) {
        File dirFile = new File(dir);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        File file = new File(dirFile, name);

        // Returns null only when createNewFile throws IOException, for example when the directory
        // could not be created.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                return null;
            }
        }
        return file;
    }

    /**
     * 获得文件
     */
    public static File getOrCreateFile(Context context, String dirName,
                                       String subDirName, String fileName) {
        // 确保父目录存在
        if (!hasDir(context, dirName)) {
            new File(getCachePath(context, dirName)).mkdirs();
        }
        // Resolves to root, dirName, separator, subDirName, separator, fileName. With root
        // /sdcard/, dirName MJ, subDirName img and fileName a.png the file is
        // /sdcard/MJ/img/a.png.
        String destDirPath = buildSubDirPath(context, dirName, subDirName);
        if (!new File(destDirPath).exists()) {
            new File(destDirPath).mkdirs();
        }
        String destFilePath = destDirPath + fileName;
        File file = new File(destFilePath);
        // 判断文件是否存在，不存在则创建
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                return null;
            }

        }

        return file;
    }

    /**
     * 获取相对于根目录的路径，也就是传入的参数在哪个目录下建立
     */
    public static String getCachePath(Context context, String dirName) {
        // No separator is inserted here: getStorageRoot already ends with one, and dirName is
        // appended directly after it.
        return getStorageRoot(context) + dirName;
    }

    /**
     * 构建子目录路径
     */
    public static String buildSubDirPath(Context context, String fatherdir,
                                         String subDirName) {
        String path = getStorageRoot(context);
        if (!"".equals(path)) {
            path = getStorageRoot(context) + fatherdir + File.separator
                    + subDirName + File.separator;
        }
        return path;
    }

    /**
     * 获取存储根路径
     */
    public static String getStorageRoot(Context context) {
        // 根据SDCard的状态选择根目录
        File storageRoot = null;
        String storageState = Environment.getExternalStorageState();
        // Any state other than MEDIA_MOUNTED, read-only included, falls back to the app's private
        // cache directory.
        if (storageState.equals(Environment.MEDIA_MOUNTED)) {
            storageRoot = Environment.getExternalStorageDirectory();
            return storageRoot.toString() + File.separator;
        } else {
            // 使用应用的cache目录
            return context.getCacheDir().getPath() + File.separator;
        }
    }

    /**
     * 获取内部存储的路径
     */
    public static String getFilesDirPath(Context context) {
        return context.getFilesDir().getPath() + File.separator;
    }

    /**
     * 删除文件
     */
    public static void deleteFile(String path) {
        // Null or empty paths are ignored, and a failed delete is not reported.
        if (TextUtils.isEmpty(path)) {
            return;
        }

        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * 检测目录是否存在
     */
    public static boolean hasDir(Context context, String dirName) {
        File dir = new File(getCachePath(context, dirName));
        return dir.isDirectory() && dir.exists();
    }

    /**
     * 在SD卡上创建文件夹
     */
    public static File createSdDir(String dirName) {
        // mkdir creates only the last level, so the parent of BASE_DIR plus dirName must already
        // exist. The mkdir call sits inside the second log statement, so removing that log line
        // would also stop the directory from being created. The File is returned whether or not it
        // exists.
        File dir = new File(BASE_DIR + dirName);
        if (!dir.exists() && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {// 判断文件目录是否存在
            Logger.warn("createSDDir:" + dir.getAbsolutePath());
            Logger.warn("createSDDir:" + dir.mkdir());
        }
        return dir;
    }

    /**
     * 检测存储根目录下MJSDK目录中是否存在文件
     */
    public static boolean isCacheFile(Context context, String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }
        // Resolved against the MJSDK folder where ImageCache saves, on external storage or in the
        // cache directory depending on mount state.
        File file = new File(ImageCache.getDir(context, false) + File.separator + fileName);
        return file.isFile() && file.exists();
    }

    /**
     * 检测内部files目录下MJSDK目录中是否存在文件
     */
    public static boolean isFilesFile(Context context, String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }
        File file = new File(ImageCache.getDir(context, true) + File.separator + fileName);
        return file.isFile() && file.exists();
    }

    /**
     * 检测指定路径的文件是否存在
     */
    public static boolean isExistingFile(String pathAndNameOfFile) {
        // Empty or null paths report false without touching the file system; isFile already
        // implies the path exists.
        if (TextUtils.isEmpty(pathAndNameOfFile)) {
            return false;
        }
        File file = new File(pathAndNameOfFile);
        return file.isFile() && file.exists();
    }

    public static String readAsset(Context context, String fileName) {

        String content = null;
        InputStream is = null;
        try {
            is = context.getAssets().open(fileName);
            if (is != null) {
                // Reads the asset in 1 KB chunks into memory and decodes it with the default
                // charset. A missing asset (FileNotFoundException, caught before the general
                // IOException) and any other read error both end with null returned.
                byte[] buffer = new byte[1024];
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                while (true) {
                    int length = is.read(buffer);
                    if (length == -1)
                        break;
                    bo.write(buffer, 0, length);
                }

                is.close();
                bo.close();
                byte[] result = bo.toByteArray();
                content = new String(result);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return content;
    }
}
