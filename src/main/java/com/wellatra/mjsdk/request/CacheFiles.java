/*
 * Stores strings as encrypted files under StorageFiles.BASE_DIR, one file per key named by
 * ImageCacheKey.encode, and reads them back. writeCache encrypts and rewrites the file, which
 * resets its modification time. readFresh treats that time as the start of a 12-hour lifetime,
 * while readCache ignores age. Read failures are printed and yield null.
 */
package com.wellatra.mjsdk.request;

import android.text.TextUtils;

import com.wellatra.mjsdk.utils.EncryptionUtil;
import com.wellatra.mjsdk.utils.Logger;

import java.io.File;
import java.io.IOException;

/**
 * 缓存的存储、读取及过期机制的控制.
 */
public class CacheFiles {
    private static final String tag = CacheFiles.class.getName();
    public static final int ONE_HOUR_MS = 60 * 60 * 1000;
    public static final int FIVE_MINUTES_MS = 5 * 60 * 1000;
    public static final int TWELVE_HOURS_MS = 12 * 60 * 60 * 1000;

    /***
     * 读取本地缓存的数据，超过12小时的缓存视为过期
     */
    public static String readFresh(String url) {
        if (url == null) {
            return null;
        }

        String value = null;
        File file = new File(StorageFiles.BASE_DIR + ImageCacheKey.encode(url));
        if (file.exists() && file.isFile()) {
            // Age comes from the file's last-modified time: a file written 13 hours ago gives
            // 46,800,000 ms, above 43,200,000, so null is returned and the file is left on disk.
            if (System.currentTimeMillis() - file.lastModified() > TWELVE_HOURS_MS) {
                return null;
            }

            try {
                // readFile ends every line with CRLF, so the decryptor receives the stored text
                // with its line endings rewritten and a trailing CRLF.
                value = EncryptionUtil.rtbDecryptData(StorageFiles.readFile(file), true);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * 读取缓存的数据
     */
    public static String readCache(String url) {
        if (url == null) {
            return null;
        }

        String value = null;
        File file = new File(StorageFiles.BASE_DIR + ImageCacheKey.encode(url));
        if (file.exists() && file.isFile()) {
            try {
                value = EncryptionUtil.rtbDecryptData(StorageFiles.readFile(file), true);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    public static void writeCache(String cacheKey, String result) {
        // 确保不会将null和空字符串写入缓存
        if (TextUtils.isEmpty(result)) {
            return;
        }

        // 确保缓存目录存在
        StorageFiles.createSdDir("");

        File file = new File(StorageFiles.BASE_DIR + ImageCacheKey.encode(cacheKey));
        // Removing the old file first means a failed write leaves no cached entry rather than
        // stale data.
        if (file.exists()) {
            file.delete();
        }
        try {
            StorageFiles.writeFile(file, EncryptionUtil.rtbEncryptData(result,true));
        } catch (IOException e) {
            Logger.warn(tag, "write " + file.getAbsolutePath() + " data failed!");
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.warn(tag, "write " + file.getAbsolutePath() + " data failed!");
            e.printStackTrace();
        }
    }

    public static void deleteCache(String url) {
        StorageFiles.deleteFile(StorageFiles.BASE_DIR + ImageCacheKey.encode(url));
    }
}
