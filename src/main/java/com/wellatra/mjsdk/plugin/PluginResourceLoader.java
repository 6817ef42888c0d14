/*
 * Loads resources, classes and resource ids out of one plugin archive, always reading the ".apk"
 * file beside the plugin path. loadResources installs the plugin and builds a Resources over a
 * fresh AssetManager. loadClassLoader uses reflection to swap a plugin DexClassLoader into the
 * host's package record. Name lookups need both, then read the archive's package name and scan its
 * generated R$mipmap or R$id class. Each result is cached after its first success, and a failed
 * attempt leaves its field null so the next call tries again.
 */
package com.wellatra.mjsdk.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public class PluginResourceLoader {

    private Plugin plugin;
    /**
     * Filled by loadResources on its first success and returned as-is afterwards, whatever plugin
     * argument later calls pass.
     */
    private Resources cachedResources;
    /**
     * Filled once the host's loader field has been replaced, so later calls skip the reflection.
     */
    private DexClassLoader cachedClassLoader;

    public PluginResourceLoader(Plugin plugin) throws Exception {
        // A null plugin, an empty name or path, a size of 0 or less, or a version code below 0 all
        // end in the generic exception, so no instance holds such a plugin.
        if (plugin != null && !TextUtils.isEmpty(plugin.getName()) &&
                !TextUtils.isEmpty(plugin.getPath()) && plugin.getSize() > 0 && plugin.getVersionCode() > -1) {
            this.plugin = plugin;
        }else
            throw new Exception("error plugin cannot instance loader!");
    }

    /**
     * Requires a non-empty path and delegates removal to PluginClassLoaderUtil; neither cached
     * field is touched.
     */
    public void clearPlugin(@NonNull Context context) {
        if (plugin != null && !TextUtils.isEmpty(plugin.getPath()))
            PluginClassLoaderUtil.uninstallPlugin(context,plugin);
    }

    /**
     * Returns null when the path is empty or when any step of loadResources fails, so callers must
     * check.
     */
    public Resources getResources(@NonNull Context context) {
        Resources resources = null;
        if (plugin != null && !TextUtils.isEmpty(plugin.getPath())) {
            resources = loadResources(context,plugin.getPath(), plugin);
        }
        return resources;
    }

    private Resources loadResources(@NonNull Context context,@NonNull String filePath,@NonNull Plugin plugin) {
        if (cachedResources != null) {
            return cachedResources;
        }
        try {
            // Installing runs before the archive check below; each of the four install failures is
            // printed and turned into a null result instead of being thrown.
            PluginClassLoaderUtil.installPlugin(context,plugin);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (PluginManager.ApkPluginNotInstallException e) {
            e.printStackTrace();
            return null;
        } catch (PluginManager.ApkPluginIllegalException e) {
            e.printStackTrace();
            return null;
        } catch (PluginManager.ApkPluginNotKnownException e) {
            e.printStackTrace();
            return null;
        }
        // Replaces the last extension with ".apk", so "/sd/core.zip" becomes "/sd/core.apk". A dot
        // in a directory name is matched too, so "/a.b/core" becomes "/a.apk". A path with no dot
        // makes substring throw.
        File apkFile = new File(filePath.substring(0,filePath.lastIndexOf("."))+".apk");
        // 文件不存在，或是与插件大小相同的文件时，返回空
        if (!apkFile.exists() || (apkFile.isFile() && plugin.getSize() == apkFile.length()))
            return null;
        AssetManager assetManager = createAssetManager(apkFile.getAbsolutePath()); //加载插件，获取 AssetManger
        if (assetManager == null)
            return null;
        // The plugin Resources takes the host's display metrics and configuration, so density and
        // locale follow the context passed in.
        Resources superRes = context.getResources();
        Resources resources = new Resources(assetManager, superRes.getDisplayMetrics(), superRes.getConfiguration());
        this.cachedResources = resources;
        return resources;
    }

    /**
     * Returns an AssetManager even when the reflective addAssetPath call fails, because that
     * failure is swallowed; null comes only if the AssetManager itself cannot be created.
     */
    private AssetManager createAssetManager(@NonNull String apkPath) {

        try {
            AssetManager assetManager = AssetManager.class.newInstance(); //实例化一个 AssetManager
            try {

                // addAssetPath 是 AssetManager 的一个 hide 函数，需要使用 java 的反射来调用
                Method addAssetPath = AssetManager.class.getDeclaredMethod("addAssetPath", String.class);
                addAssetPath.invoke(assetManager, apkPath); //添加插件apk中的资源
            } catch (Exception e) {

            }
            return assetManager;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Finds the package record for the context, passes its current class loader to
     * PluginClassLoaderUtil, and writes the returned loader back into the record's mClassLoader
     * field. Reflection failures give null; the three plugin exceptions and IOException reach the
     * caller.
     */
    private DexClassLoader loadClassLoader(@NonNull Context context, @NonNull Plugin plugin) throws IOException,
            PluginManager.ApkPluginNotKnownException, PluginManager.ApkPluginNotInstallException,
            PluginManager.ApkPluginIllegalException {
        if (cachedClassLoader != null)
            return cachedClassLoader;
        try {
            Context targetContext = context;
            // A theme wrapper that is not an Activity is unwrapped once, so a wrapped Activity or
            // Application is still recognised; any other context leaves mObject null.
            if (!(targetContext instanceof Activity) && targetContext instanceof ContextThemeWrapper)
                targetContext = ((ContextThemeWrapper) targetContext).getBaseContext();
            Object mObject = null;
            if (targetContext instanceof Activity) {
                // 如果是 activity 获取 ActivityThread
                Field mMainThreadField = Activity.class.getDeclaredField("mMainThread");
                mMainThreadField.setAccessible(true);

                // 取出 ActivityThread
                Object mActivityThreadObject = mMainThreadField.get(targetContext);
                // ActivityThread 有个属性是 mPackages 是个弱引用集合
                Field mPackagesField = mActivityThreadObject.getClass().getDeclaredField("mPackages");
                mPackagesField.setAccessible(true);
                // 获取到这个集合
                Map mPackagesObject = (Map) mPackagesField.get(mActivityThreadObject);
                //获取当前包名对应的弱引用
                WeakReference mWeakReference = (WeakReference) mPackagesObject.get(targetContext.getPackageName());
                //获取 LoadedApk
                mObject = mWeakReference.get();
            } else if (targetContext instanceof Application) {
                // An Application holds the record directly, so no ActivityThread lookup is needed.
                Field mLoadedApkField = Application.class.getDeclaredField("mLoadedApk");
                mObject = mLoadedApkField.get(targetContext);
            }
            if (mObject == null)
                return null;
            Field mClassLoaderField = mObject.getClass().getDeclaredField("mClassLoader"); //ClassLoader的field
            mClassLoaderField.setAccessible(true);
            // The field's current loader is read and handed over before the write below replaces
            // it.
            DexClassLoader classLoader = PluginClassLoaderUtil.loadDexClassLoader(targetContext, plugin,
                    (ClassLoader) mClassLoaderField.get(mObject)); //目的就是得到插件的classloader
            mClassLoaderField.set(mObject, classLoader); //把原来的ClassLoader替换为我们自己定义的 ClassLoader
            this.cachedClassLoader = classLoader;
            return classLoader;
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return null;
        } catch (PluginManager.ApkPluginNotKnownException e) {
           throw e;
        } catch (PluginManager.ApkPluginNotInstallException e) {
            throw e;
        } catch (PluginManager.ApkPluginIllegalException e) {
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Steps run in a fixed order: plugin resources (which also install the plugin), class loader,
     * archive package name, then the R$mipmap scan; any failed step returns null. Only IOException
     * is caught here, and the three plugin exceptions reach the caller.
     */
    public Drawable getDrawableByName(@NonNull Context context,@NonNull String drawableName,@NonNull Plugin plugin)
            throws PluginManager.ApkPluginNotInstallException, PluginManager.ApkPluginNotKnownException, PluginManager.ApkPluginIllegalException {
        Drawable drawable = null;
        if (!TextUtils.isEmpty(plugin.getPath())) {
            Resources resources = loadResources(context, plugin.getPath(), plugin);
            if (resources == null)
                return null;
            DexClassLoader mDexClassLoader = null;
            try {
                mDexClassLoader = loadClassLoader(context, plugin);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            if (mDexClassLoader == null)
                return null;
            String pkgName = getPackageNameFromApk(context, plugin.getPath().substring(0, plugin.getPath().lastIndexOf("."))+".apk");
            if (pkgName == null)
                return null;
            // An unmatched name yields -1, which gives null.
            int resId = findMipmapId(mDexClassLoader, pkgName, drawableName); // 反射加载资源
            drawable = resId == -1 ? null : resources.getDrawable(resId);
        }
        return drawable;
    }

    /**
     * Needs no class loader, because the id goes straight to the plugin Resources; an id absent
     * from the archive makes getDrawable throw Resources.NotFoundException.
     */
    public Drawable getDrawableById(@NonNull Context context,int drawableId,@NonNull Plugin plugin) {
        Drawable drawable = null;
        if (!TextUtils.isEmpty(plugin.getPath())) {
            Resources resources = loadResources(context, plugin.getPath(), plugin);
            if (resources == null)
                return null;
            drawable = resources.getDrawable(drawableId);
        }
        return drawable;
    }

    /**
     * Returns the value of the first static field of R$mipmap whose name equals mipmapName; a
     * missing class or no match leaves -1.
     */
    private int findMipmapId(@NonNull DexClassLoader mDexClassLoader,@NonNull String pkgName,@NonNull String mipmapName) {
        int resId = -1;
        try {
            // 通过插件的类加载器加载 R$mipmap 类
            Class<?> mipMapClass = mDexClassLoader.loadClass(pkgName + ".R$mipmap");
            // 从R.java中按名称反射获取资源id
            Field[] fields = mipMapClass.getDeclaredFields();
            for (Field field : fields) {
                if (field != null && field.getName().equals(mipmapName)) {
                    resId = field.getInt(mipMapClass);
                    break;
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return resId;
    }

    /**
     * Never calls loadResources and relies on the class loader alone; every failure, including an
     * unknown name, comes back as -1.
     */
    public int getIdByName(@NonNull Context context,@NonNull String idName,@NonNull Plugin plugin) throws
            PluginManager.ApkPluginNotInstallException, PluginManager.ApkPluginNotKnownException,
            PluginManager.ApkPluginIllegalException {
        DexClassLoader mDexClassLoader = null;
        try {
            mDexClassLoader = loadClassLoader(context, plugin);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        if (mDexClassLoader == null)
            return -1;
        String pkgName = getPackageNameFromApk(context, plugin.getPath().substring(0, plugin.getPath().lastIndexOf("."))+".apk");
        if (pkgName == null)
            return -1;
        int resId = findIdValue(mDexClassLoader, pkgName, idName); // 反射加载资源
        return resId;
    }

    private int findIdValue(@NonNull DexClassLoader mDexClassLoader, @NonNull String pkgName,@NonNull String idName) {
        int resId = -1;
        try {
            Class<?> idClass = mDexClassLoader.loadClass(pkgName + ".R$id");
            Field[] fields = idClass.getDeclaredFields();
            for (Field field : fields) {
                if (field != null && field.getName().equals(idName)) {
                    resId = field.getInt(idClass);
                    break;
                }
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return resId;
    }

    /**
     * Parses the archive without installing it; an unreadable or missing file yields null, which
     * callers turn into null or -1.
     */
    private String getPackageNameFromApk(@NonNull Context context, @NonNull String mApkPath) {
        String pkgName = null;
        PackageManager mPackageManager = context.getPackageManager();
        PackageInfo mPackageInfo = mPackageManager.getPackageArchiveInfo(mApkPath, PackageManager.GET_ACTIVITIES);
        if (mPackageInfo != null) {
            pkgName = mPackageInfo.packageName;
        }
        return pkgName;
    }

}
