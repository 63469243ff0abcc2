/*
 * App-wide mutable state kept in public static fields. The sound and vibration flags control
 * SystemUtil.StartVV. Fields without an initializer stay null until they are set.
 */
package com.callezo.ikahe.util;

import com.callezo.ikahe.bean.UpdatePJ;

import java.util.List;

public class Variable {
	// 是否开关声音
	public static Boolean voiceFlag = false;
	// 是否开启震动
	public static Boolean vibrationFlag = false;
	// 是否开启app
	public static Boolean isActive = false;
	//软件版本
	public static String softVersion;
	//语言标记
	public static String LanguageFlag = "ch";
	//手册引导页序号
	public static List<Integer> manualList;
	//首页图片
	public static List<String> imgList;
	//文件
	public static List<String> pjList;
	//蓝牙mac
	public static String btMac;
	//解析升级文件版本及md5
	public static UpdatePJ updatePJ;
}
