/*
 * Builds a share sheet in code. show() fills a bottom PopupWindow with a header, one row per
 * platform from ShareSDK.getPlatformList() and a cancel row. The setters called before show() fill
 * one ShareParams object that every platform shares. Picking a row dismisses the popup and shares
 * those params. ShareSDK's completion or error callback then shows a toast and informs the
 * optional status listener.
 */
package com.example.doctorchat.utils;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

/**
 * 一键分享: 在 anchor 所在窗口底部弹出平台列表, 点选的平台通过 ShareSDK 分享, 结果告诉 ShareStatueListenter
 */
public class OneClickShare {

	/** 分享结果 */
	public interface ShareStatueListenter {
		void onShareStatue(boolean success, String platform);
	}

	private final FragmentActivity mActivity;
	private final View mAnchor;
	/**
	 * A single params object is sent to whichever platform is picked.
	 */
	private final Platform.ShareParams mParams = new Platform.ShareParams();
	private ShareStatueListenter mListener;
	/**
	 * 0 means the header has no icon.
	 */
	private int mNotifyIcon;
	private String mNotifyTitle;

	public OneClickShare(FragmentActivity activity, View anchor) {
		this.mActivity = activity;
		this.mAnchor = anchor;
	}

	/** 系统分享面板不需要授权, 无 SSO 可关 */
	public void disableSSOWhenAuthorize() {
	}

	/** 弹框标题的图标, 分享结果提示的标题 */
	public void setNotification(int icon, String title) {
		mNotifyIcon = icon;
		mNotifyTitle = title;
	}

	public void setText(String text) {
		mParams.setText(text);
	}

	public void setTitle(String title) {
		mParams.setTitle(title);
	}

	public void setUrl(String url) {
		mParams.setUrl(url);
	}

	public void setImageUrl(String url) {
		mParams.setImageUrl(url);
	}

	public void setShareStatueListenter(ShareStatueListenter listener) {
		mListener = listener;
	}

	public void show() {
		LinearLayout root = new LinearLayout(mActivity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		// The last argument makes the popup focusable.
		final PopupWindow pop = new PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		TextView head = row(root, "分享到", Color.GRAY);
		if (mNotifyIcon != 0) {
			head.setCompoundDrawablesWithIntrinsicBounds(mNotifyIcon, 0, 0, 0);
		}
		// Rows follow ShareSDK's platform order, and each row is tagged with the platform name.
		for (final Platform p : ShareSDK.getPlatformList()) {
			TextView tv = row(root, label(p.getName()), Color.BLACK);
			tv.setTag(p.getName());
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The sheet is dismissed before the share starts.
					pop.dismiss();
					share(p);
				}
			});
		}
		row(root, "取消", Color.GRAY).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		// Gives the popup a background; together with setOutsideTouchable, a tap outside it
		// dismisses it.
		pop.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		pop.setOutsideTouchable(true);
		// Anchored to the bottom centre of the window that holds mAnchor.
		pop.showAtLocation(mAnchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	private void share(Platform p) {
		// The listener is set on each share and replaces any earlier one on the same Platform.
		p.setPlatformActionListener(new PlatformActionListener() {
			@Override
			public void onComplete(Platform platform, int action) {
				done(platform, true);
			}

			@Override
			public void onError(Platform platform, int action, Throwable t) {
				done(platform, false);
			}
		});
		p.share(mParams);
	}

	private void done(Platform p, boolean success) {
		// A title such as "Doctor" becomes the prefix "Doctor: " before the result text; a null or
		// empty title adds no prefix.
		String title = HStringUtil.isEmpty(mNotifyTitle) ? "" : mNotifyTitle + ": ";
		ToastUtil.showShort(mActivity, title + (success ? "分享成功" : "分享失败"));
		if (mListener != null) {
			// The listener receives the platform's raw name, not its display label.
			mListener.onShareStatue(success, p.getName());
		}
	}

	private TextView row(LinearLayout root, String text, int color) {
		TextView tv = new TextView(mActivity);
		tv.setText(text);
		tv.setTextColor(color);
		tv.setTextSize(16);
		tv.setGravity(Gravity.CENTER);
		// The vertical padding is in raw pixels, not dp.
		tv.setPadding(0, 24, 0, 24);
		root.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return tv;
	}

	/**
	 * Known platform names map to Chinese labels; any other name is shown as it is.
	 */
	private static String label(String name) {
		if ("Wechat".equals(name)) return "微信好友";
		if ("WechatMoments".equals(name)) return "微信朋友圈";
		if ("SinaWeibo".equals(name)) return "新浪微博";
		if ("ShortMessage".equals(name)) return "短信";
		return name;
	}
}
