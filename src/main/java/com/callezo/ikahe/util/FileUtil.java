/*
 * Writes bitmaps as PNG files into one directory on external storage, and checks whether a name
 * already exists there, so images can be cached by file name.
 */
package com.callezo.ikahe.util;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * @ClassName: FileUtil
 * @Description: 图片缓存文件工具类
 *
 */
public class FileUtil {

	// 图片缓存目录
	public static final String DIR = Environment.getExternalStorageDirectory()
			+ "/ikahe";

	public static boolean fileIsExists(String name) {
		return new File(DIR, name).exists();
	}

	/**
	 * @Method: saveBitmap2SD
	 * @Description: 将图片保存到缓存目录，图片为空时不保存
	 */
	public static void saveBitmap2SD(String name, Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		File dir = new File(DIR);
		// Creates the directory if it is missing; an existing one is left as it is.
		dir.mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(new File(dir, name));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
