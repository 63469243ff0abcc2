/*
 * Stores and reads single values in one private preferences file, choosing the typed accessor from
 * the runtime type of the value or of the default.
 */
package com.callezo.ikahe.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * @ClassName: SharedPreferencesUtil
 * @Description: 本地数据存储工具类
 *
 */
public class SharedPreferencesUtil {

	private static final String FILE_NAME = "ikahe";

	/**
	 * @Method: setData
	 * @Description: 保存数据，按值的类型存储
	 */
	public static void setData(Context context, String key, Object value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				FILE_NAME, Context.MODE_PRIVATE).edit();
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else {
			// Any other type, including Long, Float and null, is stored as its string form, so
			// null is saved as "null".
			editor.putString(key, String.valueOf(value));
		}
		editor.apply();
	}

	/**
	 * @Method: getData
	 * @Description: 读取数据，返回与默认值同类型的值
	 */
	public static Object getData(Context context, String key, Object defValue) {
		SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
				Context.MODE_PRIVATE);
		// Callers must read with a default of the same type that was written. A default other than
		// Boolean, Integer, String or null fails the cast below.
		if (defValue instanceof Boolean) {
			return sp.getBoolean(key, (Boolean) defValue);
		} else if (defValue instanceof Integer) {
			return sp.getInt(key, (Integer) defValue);
		}
		return sp.getString(key, (String) defValue);
	}
}
