/*
 * Plays the default notification sound once. It plays only when the context is non-null and
 * SharePreUtils reports sound as on, and plays nothing when no ringtone is available.
 */
package com.example.doctorchat.utils;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;

/**
 * 消息提示音, 只在设置里打开声音时播放
 */
public class RingPlayer {

	public static void playPressSound(Context context) {
		if (context == null || !SharePreUtils.getSoundsBoolean(context)) {
			return;
		}
		Ringtone ringtone = RingtoneManager.getRingtone(context.getApplicationContext(),
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		if (ringtone != null) {
			ringtone.play();
		}
	}
}
