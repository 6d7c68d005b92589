/*
 * Builds and shows a bottom-anchored popup around one scroll wheel inflated from a layout; the
 * caller gets the popup back and reads the confirmed row from the confirm button's tag.
 */
package com.example.doctorchat.utils;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.doctorchat.R;
import com.example.doctorchat.adapter.ArrayWheelAdapter;
import com.example.doctorchat.ui.views.WheelView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 底部弹出的滚轮选择框
 */
public class WheelUtils {

	/**
	 * 弹出单列滚轮，行文字取每个 map 的 "name"。点“确定”时把当前行号（Integer）以 R.id.wheel_one 为 key
	 * 设为被点击 view 的 tag，再回调 listener 并关闭弹框。
	 * @return 已显示的弹框，其内容中的 WheelView 的 id 为 R.id.wheel_one
	 */
	public static PopupWindow showSingleWheel(Activity activity, List<Map<String, String>> list, TextView anchor,
			final View.OnClickListener listener) {
		View view = LayoutInflater.from(activity).inflate(R.layout.wheel_utils_single_layout, null);
		final WheelView wheel = (WheelView) view.findViewById(R.id.wheel_one);
		// Any List that is not an ArrayList is copied into a new one first; a null list fails
		// here, and the row count passed is list.size().
		wheel.setAdapter(new ArrayWheelAdapter(list instanceof ArrayList ? list : new ArrayList<Map<String, String>>(list), list.size()));
		// Focusable, full-width popup as tall as its content; the transparent background together
		// with setOutsideTouchable lets a touch outside close it.
		final PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(0));
		popup.setOutsideTouchable(true);
		popup.setAnimationStyle(R.style.poPPreview);
		view.findViewById(R.id.wheel_utils_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		view.findViewById(R.id.wheel_utils_sure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The index goes on the confirm button itself, the same view the listener
				// receives, and is set before the listener runs.
				v.setTag(R.id.wheel_one, wheel.getCurrentItem());
				if (listener != null) listener.onClick(v);
				popup.dismiss();
			}
		});
		popup.showAtLocation(anchor.getRootView(), Gravity.BOTTOM, 0, 0);
		return popup;
	}
}
