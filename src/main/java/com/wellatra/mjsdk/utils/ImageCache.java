/*
 * Reads, writes and deletes bitmap files in an SDK subfolder, either in the app's files directory
 * or in a shared folder chosen by storage state. The bitmap methods resolve the folder through
 * getDir and then append the file name. getInstance must run once before getSdkDir can fall back
 * to internal storage, because only the constructor fills the static cacheDir.
 */
package com.wellatra.mjsdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 描  述：图片缓存
 */
public class ImageCache {

	/**
	 * 外部存储目录路径
	 */
	private static String externalDir = Environment.getExternalStorageDirectory().getPath();

	/**
	 * 默认内部缓存目录路径
	 */
	private static String cacheDir = null;

	private static final String SDK_DIR_NAME = "/MJSDK";

	/**
	 * 初始化图片缓存
	 */
	private ImageCache(Context context){
		cacheDir = context.getCacheDir().getPath();
	}

	private static volatile ImageCache instance;

	public static ImageCache getInstance(Context context) {
		if(null == instance){
			synchronized (ImageCache.class) {
				if(null == instance){
					instance = new ImageCache(context.getApplicationContext());
				}
			}
		}

		return instance;
	}

	/**
	 * 获取MJSDK缓存路径
	 */
	public static String getSdkDir(){
		String dir = null;

		// External storage is used whenever it is mounted; otherwise the path is cacheDir followed
		// by "/MJSDK".
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			dir = externalDir + SDK_DIR_NAME;
		}else{
			dir = cacheDir+ SDK_DIR_NAME;
		}

		return dir;
	}

	/**
	 * 获取文件缓存目录
	 */
	public static String getDir(Context context, boolean isFilesDir){
		// When isFilesDir is true, the path is in the app-private files directory; when false, it
		// is the shared SDK directory.
		if(isFilesDir){
			return context.getFilesDir() + SDK_DIR_NAME;
		}else{
			return getSdkDir();
		}
	}

	public Bitmap getBitmap(Context context, String name) {
		return decodeBitmap(context, name, false);
	}

	public Bitmap decodeBitmap(Context context, String name, boolean isFilesDir) {
		return BitmapFactory.decodeFile(getDir(context, isFilesDir) + File.separator + name);
	}

	public void saveBitmap(Context context, String name, Bitmap bitmap, boolean isFilesDir) throws IOException {
		if (bitmap == null) {
			return;
		}
		String dir = getDir(context, isFilesDir);
		File dirFile = new File(dir);
		// mkdir creates only the last path level; if the folder still cannot be made, the
		// FileOutputStream below throws an IOException.
		if (!dirFile.exists()) {
			dirFile.mkdir();
		}

		File myCaptureFile = new File(dir + File.separator + name);
		myCaptureFile.createNewFile();

		FileOutputStream fileOutputStream = new FileOutputStream(myCaptureFile);
		// The format depends only on the name's ending: a name ending in "png" is written as PNG,
		// anything else as JPEG, both at quality 100.
		if (name.endsWith("png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
		} else {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
		}
		// The stream is closed even if flush throws.
		try {
			fileOutputStream.flush();
		} finally {
			fileOutputStream.close();
		}
	}

	public void deleteBitmap(Context context, String name, boolean isFilesDir) {
		String dir = getDir(context, isFilesDir);
		// A missing file is ignored, since File.delete just returns false.
		new File(dir + File.separator + name).delete();
	}
}
