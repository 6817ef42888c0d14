/*
 * Entry point for installing, loading and removing plugins. Install and load first require
 * PluginManager to know the plugin by name and version, throwing ApkPluginNotKnownException
 * otherwise, and then delegate to a new DexPluginLoader. Loaded class loaders are cached per
 * plugin in a static map. Uninstall skips the known check and leaves any cached loader in place.
 */
package com.wellatra.mjsdk.plugin;

import android.content.Context;
import android.support.annotation.NonNull;

import dalvik.system.DexClassLoader;

import java.io.IOException;
import java.util.HashMap;

/**
 * 功能描述：ClassLoader管理类
 *
 */

public class PluginClassLoaderUtil {

    public static final int LOADER_TYPE_DEFAULT = 0;

    private static HashMap<Plugin, ClassLoader> loaderCache = new HashMap<>();

    private PluginClassLoaderUtil() throws Exception {
        throw new Exception(PluginClassLoaderUtil.class.getSimpleName() + " is a static util class and do not instance it!");
    }

    public static DexClassLoader loadDexClassLoader(@NonNull Context context, @NonNull Plugin plugin, ClassLoader parentCacheLoader) throws IOException, PluginManager.ApkPluginNotKnownException, PluginManager.ApkPluginNotInstallException, PluginManager.ApkPluginIllegalException {
        if (!PluginManager.getInstance(context).isPluginKnown(plugin)) {
            throw new PluginManager.ApkPluginNotKnownException(plugin.getName());
        }

        // The cast holds because the only loader branch yields a DexClassLoader or null.
        return (DexClassLoader) getOrCreateClassLoader(context, plugin, LOADER_TYPE_DEFAULT, parentCacheLoader);
    }

    public static void installPlugin(@NonNull Context context, @NonNull Plugin plugin) throws IOException, PluginManager.ApkPluginNotKnownException, PluginManager.ApkPluginNotInstallException, PluginManager.ApkPluginIllegalException {
        if (!PluginManager.getInstance(context).isPluginKnown(plugin)) {
            throw new PluginManager.ApkPluginNotKnownException(plugin.getName());
        }

        (new DexPluginLoader()).installPlugin(context, plugin);
    }

    public static void uninstallPlugin(@NonNull Context context, @NonNull Plugin plugin) {
        (new DexPluginLoader()).uninstallPlugin(context, plugin);
    }

    /**
     * A cache hit ignores cacheLoader, so the first parent used for a plugin stays in effect. A
     * null result is also stored, but a later get returns null for it as for a missing key, so the
     * next call builds the loader again.
     */
    private static ClassLoader getOrCreateClassLoader(@NonNull Context context, @NonNull Plugin plugin, int loaderType, @NonNull  ClassLoader cacheLoader) throws IOException, PluginManager.ApkPluginIllegalException, PluginManager.ApkPluginNotInstallException {
        ClassLoader classLoader = null;
        if (loaderCache != null && !loaderCache.isEmpty()) {
            classLoader = loaderCache.get(plugin);
            if (classLoader != null) {
                return classLoader;
            }
        }

        // Every loaderType, including LOADER_TYPE_DEFAULT, goes to the dex loader.
        switch (loaderType) {
            default:
                classLoader = (new DexPluginLoader()).loadClassLoader(context, plugin, cacheLoader);
                break;
        }
        loaderCache.put(plugin, classLoader);

        return classLoader;
    }
}
