/*
 * Keeps the set of plugins the SDK may install and load, read once from the sp_apk_plugin_file
 * shared preferences as a JSON array of Plugin.toJson objects. getInstance builds the single
 * instance and loads the list into a static set. isPluginKnown then answers membership by plugin
 * name and version code for PluginClassLoaderUtil. When no list is stored, or the stored text is
 * not a valid JSON array, the set holds only the default core plugin. The nested exceptions report
 * plugins that are unknown, missing on disk or failing checks.
 */
package com.wellatra.mjsdk.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述：插件管理器
 *
 */

public class PluginManager {
    public static final String SP_FILE_NAME = "sp_apk_plugin_file";
    public static final String SP_KEY_PLUGIN_LIST = "sp_key_apk_plugin_list";

    private static volatile PluginManager instance;

    /**
     * Static and shared by every instance; filled by loadPluginList and only read afterwards in
     * this class.
     */
    private static Set<Plugin> plugins = new HashSet<>();

    private PluginManager() throws Exception {
        // Fails if an instance has already been published.
        if (instance != null) {
            throw new Exception(PluginManager.class.getSimpleName() + " object has exists and do not break the single instance!");
        }
    }

    /**
     * The instance is assigned after the list loads. If loading throws, the instance stays null
     * and the next call tries again.
     */
    public static PluginManager getInstance(@NonNull Context context) {
        if (instance == null) {
            synchronized (PluginManager.class) {
                if (instance == null) {
                    try {
                        PluginManager manager = new PluginManager();
                        manager.loadPluginList(context);
                        instance = manager;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return instance;
    }

    /**
     * A stored non-empty list is used on its own. The default core plugin is added only when
     * nothing is stored or the stored list is malformed.
     */
    private boolean loadPluginList(@NonNull Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            String jsonString = sharedPreferences.getString(SP_KEY_PLUGIN_LIST, null);
            if (!TextUtils.isEmpty(jsonString)) {
                Set<Plugin> pluginSet = parsePluginList(context, jsonString);
                // A valid but empty array yields an empty set, so no plugin, not even the default,
                // is known in that case.
                plugins.addAll(pluginSet != null ? pluginSet : createDefaultPluginSet(context));
            } else {
                plugins.addAll(createDefaultPluginSet(context));
            }

            // Returns true whenever preferences were available, whichever branch ran; getInstance
            // does not use the value.
            return true;
        }
        return false;
    }

    private Set<Plugin> createDefaultPluginSet(@NonNull Context context) {
        Set<Plugin> defaultPluginSet = new HashSet<>();
        defaultPluginSet.add(new Plugin(context, "mjsdk_core_plugin.mjp", 0, 162641));

        return defaultPluginSet;
    }

    private Set<Plugin> parsePluginList(@NonNull Context context, @NonNull String jsonString) {
        Set<Plugin> result = null;
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            result = new HashSet<>();
            // Entries that are null or that fromJson rejects are skipped, so one bad item does not
            // drop the rest.
            for (int i = 0; i < jsonArray.length() ; i++) {
                JSONObject item = jsonArray.getJSONObject(i);
                if (item == null) {
                    continue;
                }
                Plugin plugin = Plugin.fromJson(context, item);
                if (plugin != null) {
                    result.add(plugin);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();

            // On a malformed array the stored list is cleared (putting a null string removes the
            // key), so a later load falls back to the default, and null is returned so that
            // loadPluginList uses the default now.
            SharedPreferences sharedPreferences = context.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                sharedPreferences.edit().putString(SP_KEY_PLUGIN_LIST, null).apply();
            }
        }

        return result;
    }

    public boolean isPluginKnown(Plugin apkPlugin) {
        if (apkPlugin == null) {
            return false;
        }

        // Lookup uses Plugin's hashCode and equals, so the path and size of the argument do not
        // matter.
        if (plugins.contains(apkPlugin)) {
            return true;
        }

        return false;
    }

    /**
     * Thrown by PluginClassLoaderUtil when the plugin is not in the known set.
     */
    public static class ApkPluginNotKnownException extends Exception {

        public ApkPluginNotKnownException() {
        }

        public ApkPluginNotKnownException(String message) {
            super(message);
        }

        public ApkPluginNotKnownException(String message, Throwable cause) {
            super(message, cause);
        }

        public ApkPluginNotKnownException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Thrown by DexPluginLoader when the copied file has the wrong size or when reading, writing
     * or decrypting fails.
     */
    public static class ApkPluginIllegalException extends Exception {

        public ApkPluginIllegalException() {
        }

        public ApkPluginIllegalException(String message) {
            super(message);
        }

        public ApkPluginIllegalException(String message, Throwable cause) {
            super(message, cause);
        }

        public ApkPluginIllegalException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Thrown by DexPluginLoader when the copied plugin file is absent or cannot be opened.
     */
    public static class ApkPluginNotInstallException extends Exception {
        public ApkPluginNotInstallException() {
        }

        public ApkPluginNotInstallException(String message) {
            super(message);
        }

        public ApkPluginNotInstallException(String message, Throwable cause) {
            super(message, cause);
        }

        public ApkPluginNotInstallException(Throwable cause) {
            super(cause);
        }
    }
}
