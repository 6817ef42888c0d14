/*
 * Static helpers that resolve resource ids and drawables from a plugin through a
 * PluginResourceLoader cached per plugin, and hand out one lazily built default core plugin. The
 * cache key is compared by plugin name and version code only, so any Plugin with the same pair
 * reuses one loader.
 */
package com.wellatra.mjsdk.plugin;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

public class LoadPluginUtil {
    private static final String TAG = LoadPluginUtil.class.getName();

    /**
     * Keyed by plugin copies; guarded by synchronizing on the map itself.
     */
    private static Map<Plugin, PluginResourceLoader> tempLoader = new HashMap<>();
    private static volatile Plugin mDefaultCorePlugin;

    private LoadPluginUtil() throws Exception {
        throw new Exception(LoadPluginUtil.class.getSimpleName() + " is a static util, do not instance it!");
    }

    public static int getIdByName(@NonNull Context context, @NonNull String name, @NonNull Plugin plugin) throws Exception {
        return getPluginLoader(context, plugin).getIdByName(context, name, plugin);

    }

    public static Drawable loadMipMapDrawableByName(@NonNull Context context, @NonNull String name, @NonNull Plugin plugin) throws Exception {
        return getPluginLoader(context, plugin).getDrawableByName(context, name, plugin);
    }

    /**
     * Returns the cached loader or builds one from a copy of the plugin. If building throws, the
     * error is thrown on and nothing is cached, so the next call tries again.
     */
    public static PluginResourceLoader getPluginLoader(@NonNull Context context, @NonNull Plugin plugin) throws Exception {
        if (tempLoader == null) {
            tempLoader = new HashMap<>();
        }
        synchronized (tempLoader) {
            PluginResourceLoader pluginResourceLoader = tempLoader.get(plugin);
            if (pluginResourceLoader != null) {
                return pluginResourceLoader;
            }
            try {
                // The loader is built from, and stored under, a fresh copy that gets the standard
                // path from Plugin's constructor rather than any path set on the caller's object;
                // the copy still equals the original, so later lookups with the original hit this
                // entry.
                Plugin copyPlugin = plugin.copy(context);

                pluginResourceLoader = new PluginResourceLoader(copyPlugin);
                tempLoader.put(copyPlugin, pluginResourceLoader);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
            return pluginResourceLoader;
        }
    }

    /**
     * Double-checked locking on the volatile field builds the plugin once; if construction throws,
     * null is returned and the next call tries again. It has the same name and version as
     * PluginManager's default set, so it counts as known there.
     */
    public static Plugin getDefaultCorePlugin(Context context) {
        if (mDefaultCorePlugin == null) {
            synchronized (LoadPluginUtil.class) {
                if (mDefaultCorePlugin == null) {
                    try {
                        mDefaultCorePlugin = new Plugin(context, "mjsdk_core_plugin.mjp", 0, 162641);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return mDefaultCorePlugin;
    }
}
