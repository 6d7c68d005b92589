/*
 * Wraps one inflated row view, tagged with its holder so get can reuse it, and caches child views
 * by id so findViewById runs once per id per row.
 */
package com.example.doctorchat.comm;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * CommonAdapter 的行: 缓存查找过的子 View
 */
public class CommonViewHolder {
	private final SparseArray<View> mViews = new SparseArray<View>();
	private final View mConvertView;

	private CommonViewHolder(Context context, ViewGroup parent, int layoutId) {
		mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		mConvertView.setTag(this);
	}

	public static CommonViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
		// A convertView tagged with anything else is ignored and a fresh row is inflated; layoutId
		// is used only in that case.
		if (convertView != null && convertView.getTag() instanceof CommonViewHolder) {
			return (CommonViewHolder) convertView.getTag();
		}
		return new CommonViewHolder(context, parent, layoutId);
	}

	public View getConvertView() {
		return mConvertView;
	}

	/**
	 * The cast is unchecked: asking for the wrong view type fails with ClassCastException where
	 * the result is assigned, which setText does for a non-TextView id.
	 */
	@SuppressWarnings("unchecked")
	public <V extends View> V getView(int viewId) {
		View view = mViews.get(viewId);
		if (view == null) {
			view = mConvertView.findViewById(viewId);
			mViews.put(viewId, view);
		}
		return (V) view;
	}

	public CommonViewHolder setText(int viewId, String text) {
		TextView view = getView(viewId);
		view.setText(text);
		return this;
	}
}
