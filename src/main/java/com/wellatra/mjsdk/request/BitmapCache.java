/*
 * Loads bitmaps through three tiers: an in-memory LRU cache, files on local storage through
 * ImageCache, and an HTTP download on a background executor. loadBitmap derives a key from the URL
 * and checks memory, then storage. Only on a miss does it download, deliver the result as a
 * ResponseHandler message, and then write the bitmap to storage and memory under that key. The
 * single shared instance owns the memory cache, so every caller sees the same entries.
 */
package com.wellatra.mjsdk.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.text.TextUtils;
import android.util.LruCache;

import com.wellatra.mjsdk.request.callback.ResponseHandler;
import com.wellatra.mjsdk.request.dispatch.RequestConfig;
import com.wellatra.mjsdk.request.callback2.ResultCallback;
import com.wellatra.mjsdk.utils.ImageCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class BitmapCache {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile BitmapCache instance;
    private LruCache<String, Bitmap> cache = null;

    private BitmapCache() {
        // The budget is one eighth of the heap limit in bytes; with a 256 MiB limit that is 32 MiB
        // of pixel data before least-recently-used entries are evicted.
        int maxSize = (int) Runtime.getRuntime().maxMemory() / 8;
        cache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return bitmapSize(key, value);
            }

            protected int bitmapSize(String key, Bitmap bitmap) {
                // Entries are weighed in bytes to match the budget: a 100x50 ARGB_8888 bitmap has
                // 400 row bytes, so it counts as 20,000.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    public static BitmapCache getInstance() {
        if (null == instance) {
            synchronized (BitmapCache.class) {
                if (null == instance) {
                    instance = new BitmapCache();
                }
            }
        }
        return instance;
    }

    /**
     * Keeps the first bitmap stored under a key; a later put for the same key and a null bitmap
     * are both ignored.
     */
    public void cacheBitmap(String url, Bitmap bitmap) {
        if (getCachedBitmap(url) == null && bitmap != null) {
            cache.put(url, bitmap);
        }
    }

    public Bitmap getCachedBitmap(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        return cache.get(url);
    }

    public void loadBitmap(final Context context, final String url, final ResultCallback callback) {
        loadBitmap(context, url, callback, false);
    }

    /**
     * isFilesDir chooses which storage area is checked and written. On a hit the success message
     * is posted at once from the calling thread; on a miss a start message is followed by either
     * success or error from the executor thread.
     */
    public void loadBitmap(final Context context, final String url, final ResultCallback callback, final boolean isFilesDir) {
        final String key = ImageCacheKey.keyFor(url);

        Bitmap bitmap = getLocalBitmap(context, key, isFilesDir);

        final ResponseHandler handler = new ResponseHandler(callback);
        final Message message = handler.obtainMessage();
        // Result slots sent as message.obj: index 0 is the original URL, 1 the bitmap or the error
        // text, 2 the exception on error.
        final Object[] results = new Object[3];
        if (bitmap != null) {
            results[0] = url;
            results[1] = bitmap;
            message.obj = results;
            message.what = ResponseHandler.MSG_SUCCESS;
            handler.sendMessage(message);
            return;
        }

        RequestConfig dispatch = RequestConfig.create();
        dispatch.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(ResponseHandler.MSG_START);

                Bitmap bitmap = downloadBitmap(url);
                if (bitmap != null) {
                    results[0] = url;
                    results[1] = bitmap;
                    message.obj = results;
                    message.what = ResponseHandler.MSG_SUCCESS;
                    handler.sendMessage(message);

                    try {
                        // The success message goes out before saving, so the callback does not
                        // wait on storage; a save failure is only logged and the bitmap is still
                        // put in memory.
                        ImageCache.getInstance(context).saveBitmap(context, key, bitmap, isFilesDir);
                    } catch (IOException io) {
                        io.printStackTrace();
                    }
                    cacheBitmap(key, bitmap);
                } else {
                    message.what = ResponseHandler.MSG_ERROR;
                    results[0] = url;
                    results[1] = "bitmap is null";
                    results[2] = new NullPointerException((String) results[1]);
                    message.obj = results;
                    handler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Passes the string unchanged as the lookup key, unlike loadBitmap, which first derives a key
     * from the URL.
     */
    public Bitmap getBitmap(Context context, String url) {
        return getLocalBitmap(context, url, false);
    }

    public Bitmap getLocalBitmap(Context context, String url, boolean isFilesDir) {
        // Memory is checked first; on a storage hit the decoded bitmap is also put in memory so
        // the next lookup skips storage.
        if (getCachedBitmap(url) != null) {
            return getCachedBitmap(url);
        }
        if (isFilesDir) {
            if (StorageFiles.isFilesFile(context, url)) {
                Bitmap bitmap = ImageCache.getInstance(context).decodeBitmap(context, url, true);
                cacheBitmap(url, bitmap);
                return bitmap;
            }
        } else {
            if (StorageFiles.isCacheFile(context, url)) {
                Bitmap bitmap = ImageCache.getInstance(context).getBitmap(context, url);
                cacheBitmap(url, bitmap);
                return bitmap;
            }
        }
        return null;
    }


    public boolean hasBitmap(Context context, String url) {
        String key = ImageCacheKey.keyFor(url);
        // Uses StorageFiles.isFilesFile only, never the cache-area test that getLocalBitmap uses
        // when isFilesDir is false.
        return StorageFiles.isFilesFile(context, key);
    }

    public void deleteBitmap(Context context, String url, boolean isFilesDir) {
        String key = ImageCacheKey.keyFor(url);
        ImageCache.getInstance(context).deleteBitmap(context, key, isFilesDir);
    }

    private Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        URL imageUrl;
        InputStream is = null;
        HttpURLConnection con = null;
        try {
            imageUrl = new URL(url);

            // HTTPS connections get allHostsVerifier; plain HTTP connections are used as opened.
            if (imageUrl.getProtocol().toLowerCase().equals("https")) {
                HttpsURLConnection https = (HttpsURLConnection) imageUrl.openConnection();
                https.setHostnameVerifier(allHostsVerifier);
                con = https;
            } else {
                con = (HttpURLConnection) imageUrl.openConnection();
            }
            // 3000 * 10 gives 30,000 ms for both the connect and the read timeout.
            con.setConnectTimeout(3000 * 10);
            con.setReadTimeout(3000 * 10);
            con.setDoInput(true);
            con.setUseCaches(false);
            con.setRequestMethod("GET");
            con.connect();
            int code = con.getResponseCode();
            // Any status other than 200 leaves bitmap null, as does any exception, which is only
            // logged; loadBitmap treats null as a failed download and sends the error message.
            if (code == 200) {
                is = con.getInputStream();
                bitmap = BitmapFactory.decodeStream(is);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (con != null) {
                con.disconnect();
            }
        }
        return bitmap;
    }

    // Checks the host name with the platform's default verifier
    final static HostnameVerifier allHostsVerifier = new HostnameVerifier() {
        private final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

        public boolean verify(String s, SSLSession sslSession) {
            return defaultVerifier.verify(s, sslSession);
        }
    };

    /**
     * Synchronized on this instance; it releases a RequestConfig from create(), the same factory
     * loadBitmap uses for its executor.
     */
    public synchronized void cancelAll() {
        RequestConfig dispatch = RequestConfig.create();
        dispatch.release();
    }
}
