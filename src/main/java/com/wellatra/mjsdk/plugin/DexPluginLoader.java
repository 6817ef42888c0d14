/*
 * Turns an encrypted plugin bundled in the app's assets into a class loader. installPlugin first
 * requires at least 1 MB free on external storage. copyAssetToFile then copies the asset to the
 * plugin's path, and decryptToApk writes the decrypted bytes to a sibling .apk file; each step is
 * skipped when the file it would write already has the expected length. createDexClassLoader runs
 * that install itself before pointing a DexClassLoader at the .apk, so callers need not install
 * first. uninstallPlugin deletes only the copied asset file.
 */
package com.wellatra.mjsdk.plugin;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.support.annotation.NonNull;

import com.wellatra.mjsdk.utils.EncryptionUtil;
import com.wellatra.mjsdk.utils.Logger;

import dalvik.system.DexClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 功能描述：dex加载器
 *
 */

public class DexPluginLoader implements PluginLoadHandler {
    /**
     * Returns null for a null plugin, or when install or loader creation throws an IOException or
     * RuntimeException; the plugin exceptions declared on the method still reach the caller. The
     * extra params are not used.
     */
    @Override
    public ClassLoader loadClassLoader(Context context, Plugin plugin, ClassLoader parentClassLoader, Object... params) throws PluginManager.ApkPluginNotInstallException, PluginManager.ApkPluginIllegalException {
        if (plugin == null) {
            return null;
        }

        DexClassLoader dexClassLoader = null;
        try {
            dexClassLoader = createDexClassLoader(context, plugin, parentClassLoader);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }

        return dexClassLoader;
    }

    @Override
    public void installPlugin(Context context, Plugin plugin) throws IOException, PluginManager.ApkPluginNotInstallException, PluginManager.ApkPluginIllegalException, RuntimeException {
        //检查可用空间是否有1M,有的话才去执行下面的复制
        if (getAvailableSdCardBytes() < 1024 * 1024) {
            throw new RuntimeException("The capacity of SDCard is lower than 1M!");
        }
        // Copy must come before decrypt: decryptToApk compares the copied file's length with
        // plugin.getSize(), so a missing or short copy surfaces there as
        // ApkPluginNotInstallException or ApkPluginIllegalException.
        copyAssetToFile(context, plugin.getName(), plugin.getPath(), plugin.getSize());
        decryptToApk(plugin);
    }

    @Override
    public void uninstallPlugin(Context context, Plugin plugin) {
        if (context == null || plugin == null) {
            return;
        }

        // Only the copied file at plugin.getPath() is removed; the decrypted .apk and the dex_
        // directory stay on disk.
        String pluginPath = plugin.getPath();
        File pluginFile = new File(pluginPath);
        if (pluginFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            pluginFile.delete();
        }
    }

    /**
     * 解密成apk文件
     *
     * @param plugin 插件信息
     */
    public void decryptToApk(@NonNull Plugin plugin) throws PluginManager.ApkPluginIllegalException, PluginManager.ApkPluginNotInstallException {
        File pluginFile = new File(plugin.getPath());
        if (!pluginFile.exists()) {
            throw new PluginManager.ApkPluginNotInstallException("Plugin file not install");
        }
        // A length mismatch means the copy is incomplete or stale, so decrypting is refused.
        if (pluginFile.length() != plugin.getSize()) {
            throw new PluginManager.ApkPluginIllegalException("The size of plugin file is error");
        }
        String apkPluginStr = plugin.getName();
        // The plugin name must contain a dot, since substring(0, -1) would throw otherwise; for
        // example "mjsdk_core_plugin.mjp" gives the stem "mjsdk_core_plugin" and the output file
        // "mjsdk_core_plugin.apk" beside the copied file.
        String apkPluginName = apkPluginStr.substring(0, apkPluginStr.lastIndexOf("."));

        File apkPluginFile = new File(pluginFile.getParent(), apkPluginName + ".apk");
        // An existing .apk whose length is exactly the plugin size minus 20 counts as already
        // decrypted, so nothing is read or written; with the default size 162641 that is 162621
        // bytes.
        if (apkPluginFile.exists() && apkPluginFile.isFile() && apkPluginFile.length() == plugin.getSize() - 20) {
            return;
        }

        // Any other existing apk file is left from an interrupted decrypt or an older plugin, so it
        // is deleted and the plugin is decrypted again.
        if (apkPluginFile.exists() && apkPluginFile.isFile()) {
            //noinspection ResultOfMethodCallIgnored
            apkPluginFile.delete();
        }

        InputStream in = null;
        ByteArrayOutputStream bop = null;
        FileOutputStream fop = null;
        try {
            in = new FileInputStream(pluginFile);
            // The whole encrypted file is read into memory in 200 KB chunks and decrypted in one
            // call, so memory use grows with the plugin size.
            bop = new ByteArrayOutputStream();
            int len = -1;
            byte[] buffer = new byte[200 * 1024];
            while ((len = in.read(buffer)) > -1) {
                bop.write(buffer, 0, len);
            }

            byte[] encrypted = bop.toByteArray();
            byte[] decodeBuffer = EncryptionUtil.rtbDecryptData(encrypted, true);

            if (!apkPluginFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                apkPluginFile.createNewFile();
            }

            fop = new FileOutputStream(apkPluginFile);
            fop.write(decodeBuffer);
        } catch (FileNotFoundException e) {
            //文件不存在
            e.printStackTrace();
            // A missing source file or an output that cannot be opened is reported as not
            // installed; other I/O failures and any exception from decryption become
            // ApkPluginIllegalException with differing messages.
            throw new PluginManager.ApkPluginNotInstallException("plugin not found");
        } catch (IOException e) {
            e.printStackTrace();
            throw new PluginManager.ApkPluginIllegalException("plugin read error or write error");
        } catch (Exception e) {
            e.printStackTrace();
            throw new PluginManager.ApkPluginIllegalException("plugin decrypt error");
        } finally {
            // Each stream is closed in its own try so that one failing close does not leave the
            // others open.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (fop != null) {
                try {
                    fop.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (bop != null) {
                try {
                    bop.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public DexClassLoader createDexClassLoader(@NonNull Context context, @NonNull Plugin plugin, ClassLoader cacheLoader) throws RuntimeException, IOException, PluginManager.ApkPluginNotInstallException, PluginManager.ApkPluginIllegalException {

        DexClassLoader result;
        // installPlugin runs on every call, but its copy and decrypt steps return early when the
        // files already have the expected lengths.
        installPlugin(context, plugin);
        // Optimized dex output goes to a per-plugin folder in the app's files directory, e.g.
        // files/dex_mjsdk_core_plugin for the default plugin.
        String oDexPath = context.getFilesDir().getAbsolutePath() + File.separator + "dex_" + plugin.getName().substring(0, plugin.getName().lastIndexOf("."));
        File dexDir = new File(oDexPath);
        if (dexDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dexDir.delete();
        }
        //noinspection ResultOfMethodCallIgnored
        dexDir.mkdirs();
        String apkPluginPath = plugin.getPath();
        // This rebuilds the same .apk path that decryptToApk wrote, as long as the file name in
        // plugin.getPath() is the plugin name, which is how Plugin sets it.
        String apkName = apkPluginPath.substring(0, apkPluginPath.lastIndexOf(".")) + ".apk";
        result = createDexClassLoaderFromApk(context, apkName, oDexPath, cacheLoader);

        return result;
    }

    /**
     * Reads the stream to its end into one array and returns null if reading throws; the stream is
     * left open for the caller to close.
     */
    public byte[] readStream(InputStream in) {
        byte[] buffer = null;
        try {
            byte[] bytes = new byte[1024 * 512];
            int len;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while ((len = in.read(bytes)) > 0) {
                baos.write(bytes, 0, len);
            }
            buffer = baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return buffer;
    }

    public void copyAssetToFile(@NonNull Context context, @NonNull String assetFileName, @NonNull String copyPath, long fileSize) throws IOException, PluginManager.ApkPluginIllegalException {
        //先进行判断是否已经拷贝, 拷贝了的文件大小 需要与asset中文件进行对比
        File apkPlugin = new File(copyPath);
        // A regular file already at copyPath with exactly fileSize bytes is taken as copied; any
        // other file there is deleted and recreated below.
        if (apkPlugin.exists() && !apkPlugin.isDirectory()) {
            if (apkPlugin.length() == fileSize) {
                return;
            }
        }

        if (!apkPlugin.getParentFile().exists()) {
            //noinspection ResultOfMethodCallIgnored
            apkPlugin.getParentFile().mkdirs();
        }
        if (apkPlugin.exists()) {
            apkPlugin.delete();
        }
        //noinspection ResultOfMethodCallIgnored
        apkPlugin.createNewFile();

        InputStream in = null;
        FileOutputStream baos = null;
        try {
            in = context.getResources().getAssets().open(assetFileName);
            byte[] buffer = readStream(in);

            baos = new FileOutputStream(apkPlugin);
            baos.write(buffer);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Rethrown with a message asking for the plugin file in the assets dir; other
            // IOExceptions are only printed, leaving the length check in decryptToApk to catch an
            // incomplete copy.
            throw new FileNotFoundException("Please put apk file in the sdk to your project's assets dir first!");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 根据apk路径和优化目录创建DexClassLoader，父ClassLoader为空时使用context的ClassLoader
     */
    private DexClassLoader createDexClassLoaderFromApk(@NonNull Context context, @NonNull String apkPath, @NonNull String oDexPath, ClassLoader cacheLoader) {
        if (cacheLoader == null) {
            cacheLoader = context.getClassLoader();
        }
        if (cacheLoader == null) {
            return null;
        }

        // The third argument, the native library search path, is null, so no plugin-specific
        // library folder is searched.
        DexClassLoader result = new DexClassLoader(apkPath,
                oDexPath,
                null,
                cacheLoader);

        Logger.logWithTag("",apkPath + " dex " + oDexPath);
        return result;
    }

    /**
     * Free space is block size times available blocks; for example 4096-byte blocks with 256
     * available give 1048576 bytes, which exactly meets the 1 MB check in installPlugin. The
     * int-returning StatFs values are widened to long before multiplying.
     */
    @SuppressWarnings("deprecation")
    private long getAvailableSdCardBytes() {
        // 取得sdcard文件路径
        File pathFile = Environment.getExternalStorageDirectory();
        StatFs statfs = new StatFs(pathFile.getPath());
        // 获取SDCard上每个block的SIZE
        long nBlockSize = statfs.getBlockSize();
        // 获取可供程序使用的Block的数量
        long nAvailableBlocks = statfs.getAvailableBlocks();

        Logger.logMessage("sd card size :" + nBlockSize * nAvailableBlocks);
        // 计算 SDCard 剩余大小(字节)
        return (nBlockSize * nAvailableBlocks);
    }
}
