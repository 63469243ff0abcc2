/*
 * Gives key-press feedback: a click sound and a short vibration, each played only when its own
 * global flag in Variable is on.
 */
package com.callezo.ikahe.util;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;

/**
 * @ClassName: SystemUtil
 * @Description: 系统工具类
 * 
 */
public class SystemUtil {

	/**
	 * @param context
	 * @describe 开启声音和震动
	 */
	public static void StartVV(Context context) {
		if (Variable.voiceFlag) {
			AudioManager mAudioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			// A null service skips the sound and does not fail.
			if (mAudioManager != null) {
				mAudioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, 1.0f);
			}
		}

		if (Variable.vibrationFlag) {
			Vibrator vd = (Vibrator) context
					.getSystemService(Context.VIBRATOR_SERVICE);
			if (vd != null) {
				// Durations in milliseconds that alternate off and on: wait 0, vibrate 10, pause
				// 20, vibrate 30.
				long[] pattern = { 0, 10, 20, 30 }; // OFF/ON/OFF/ON...
				vd.vibrate(pattern, -1); // 不重复
			}
		}
	}

}
