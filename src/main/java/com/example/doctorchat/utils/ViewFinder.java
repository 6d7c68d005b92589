/*
 * Wraps an activity's findViewById and binds one click listener to many views by id, quietly
 * skipping ids that find no view.
 */
package com.example.doctorchat.utils;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;

public class ViewFinder {
	private final Activity mActivity;

	public ViewFinder(Activity activity) {
		mActivity = activity;
	}

	public View find(int id) {
		return mActivity.findViewById(id);
	}

	public void onClick(OnClickListener listener, int... ids) {
		for (int id : ids) {
			onClick(id, listener);
		}
	}

	/**
	 * The found view is returned so callers can keep it; null means the id was not found and no
	 * listener was set.
	 */
	public View onClick(int id, OnClickListener listener) {
		View view = find(id);
		if (view != null) {
			view.setOnClickListener(listener);
		}
		return view;
	}
}
