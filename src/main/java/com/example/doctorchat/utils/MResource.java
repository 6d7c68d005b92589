/*
 * Looks up a resource id at runtime by type and name in this app's package; getIdentifier returns
 * 0 when nothing matches.
 */
package com.example.doctorchat.utils;

import android.content.Context;

/**
 * 按名字取资源id, className 为资源类型 (id, layout, drawable...)
 */
public class MResource {

	public static int getIdByName(Context context, String className, String name) {
		return context.getResources().getIdentifier(name, className, context.getPackageName());
	}
}
