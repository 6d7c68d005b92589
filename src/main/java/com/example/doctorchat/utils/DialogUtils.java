/*
 * Builds a loading dialog and share popups. getLoadingDialog puts a message into a translucent
 * dialog. Both sharePopOut overloads first initialise ShareSDK with the application context. They
 * then set up a OneClickShare anchored to the given view, with SSO disabled during authorization,
 * a launcher-icon notification, the text, the URL and a fixed image URL, and show it. The second
 * overload also takes the title and a share status listener, where the first uses a fixed title.
 */
package com.example.doctorchat.utils;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.example.doctorchat.R;
import com.example.doctorchat.ui.app.HApplication;

public class DialogUtils {
	/**
	 * 获取加载中弹出框
	 * @param context
	 * @param msg
	 * @return
	 */
	public static Dialog getLoadingDialog(Context context,String msg){
		Dialog dialog = new Dialog(context, R.style.translucent_dialog);
		dialog.setContentView(R.layout.loading_dialog_layout);
		// The layout must contain a loadingTxt view. The returned dialog is not shown yet, so the
		// caller must call show().
		TextView tv = (TextView) dialog.findViewById(R.id.loadingTxt);
		tv.setText(msg);
		return dialog;
	}
	public static void sharePopOut(FragmentActivity activity, View anchor, String text,
			String url) {
		ShareSDK.initSDK(HApplication.getApplication());
		OneClickShare ocs = new OneClickShare(activity, anchor);
		ocs.disableSSOWhenAuthorize();
		ocs.setNotification(R.drawable.launcher_icon, activity.getResources()
				.getString(R.string.app_name));
		ocs.setText(text);
		ocs.setTitle("多美小壹");
		ocs.setUrl(url);
		 ocs.setImageUrl("http://203.0.113.10/dmys/DownLoadfile?path=xylogo/slogo48.png");
		ocs.show();
	}
	public static void sharePopOut(FragmentActivity activity, View anchor, String text,
			String url, String title, OneClickShare.ShareStatueListenter sharelistener) {
		// ShareSDK is initialised again on every call, before OneClickShare is constructed.
		ShareSDK.initSDK(HApplication.getApplication());
		OneClickShare ocs = new OneClickShare(activity, anchor);
		ocs.disableSSOWhenAuthorize();
		ocs.setNotification(R.drawable.launcher_icon, activity.getResources()
				.getString(R.string.app_name));
		ocs.setText(text);
		ocs.setShareStatueListenter(sharelistener);
		ocs.setTitle(title);
		ocs.setUrl(url);
		 ocs.setImageUrl("http://203.0.113.10/dmys/DownLoadfile?path=xylogo/slogo48.png");
		ocs.show();
	}
}
