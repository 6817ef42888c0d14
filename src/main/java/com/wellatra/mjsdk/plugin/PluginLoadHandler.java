/*
 * Contract for one way of loading a plugin: install its files, build a class loader from them, and
 * remove them again. DexPluginLoader is the implementation used by PluginClassLoaderUtil.
 */
package com.wellatra.mjsdk.plugin;

import android.content.Context;

import java.io.IOException;

/**
 * 功能描述：插件加载器
 *
 */

public interface PluginLoadHandler {
    ClassLoader loadClassLoader(Context context, Plugin plugin, ClassLoader parentClassLoader, Object... params) throws PluginManager.ApkPluginNotInstallException, PluginManager.ApkPluginIllegalException;

    void installPlugin(Context context, Plugin plugin) throws IOException, PluginManager.ApkPluginNotInstallException, PluginManager.ApkPluginIllegalException;

    void uninstallPlugin(Context context, Plugin plugin);
}
