/*
 * Describes one plugin file: its asset name, version code, expected size and the on-disk path it
 * is copied to. The constructor sets that path to apk_plugin/<name> under the app's files
 * directory and creates that folder if needed. Equality and hashing use only name and version
 * code, so plugins with different paths or sizes still match in sets and maps keyed by Plugin.
 * toJson and fromJson carry name, path, size and version code between instances; type is not
 * stored and comes back as LOADER_TYPE_DEFAULT.
 */
package com.wellatra.mjsdk.plugin;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述：插件类
 *
 */

public class Plugin {
    private static final String DIR_APK_PLUGIN = "apk_plugin";
    private String name;
    private String path;
    private long size;
    private int versionCode;

    private int type = PluginClassLoaderUtil.LOADER_TYPE_DEFAULT;

    public Plugin(@NonNull Context context, @NonNull String name, int versionCode, long size) {
        this.name = name;
        this.versionCode = versionCode;
        this.size = size;

        init(context);
    }

    /**
     * Mixes the same two fields that equals compares; for version code 0 the result is 35131 + 43
     * * name.hashCode(), with int overflow wrapping.
     */
    @Override
    public int hashCode() {
        int h = 19;
        h = h * 43 + name.hashCode();
        h = h * 43 + versionCode;

        return h;
    }

    /**
     * The copy gets a new path from init, not this object's path, and keeps the default type.
     */
    public Plugin copy(@NonNull Context context) {
        return new Plugin(context, name, versionCode, size);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Plugin)) {
            return false;
        }

        Plugin target = (Plugin) o;
        return !TextUtils.isEmpty(name) && name.equals(target.getName()) && versionCode == target.getVersionCode();
    }

    private void init(@NonNull Context context) {
        File apkPluginDir = new File(context.getFilesDir().getAbsolutePath() + File.separator + DIR_APK_PLUGIN);
        if (!apkPluginDir.exists()) {
            apkPluginDir.mkdirs();
        }
        File apkPluginFile = new File(apkPluginDir, name);
        this.path = apkPluginFile.getAbsolutePath();
    }

    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", name);
            jsonObject.put("path", path);
            jsonObject.put("size", size);
            jsonObject.put("versionCode", versionCode);

            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Returns null when a required field is missing or cannot be read as the requested type.
     */
    public static Plugin fromJson(@NonNull Context context, @NonNull JSONObject jsonObject) {
        try {
            String _n = jsonObject.getString("name");
            int _vc = jsonObject.getInt("versionCode");
            int _size = jsonObject.getInt("size");
            Plugin plugin = new Plugin(context, _n, _vc, _size);
            // The stored path replaces the one the constructor derived.
            String _path = jsonObject.getString("path");
            plugin.setPath(_path);

            return plugin;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
