/*
 * Describes one custom share entry: its label, icon bitmap and click handler.
 */
package com.example.doctorchat.onekeyshare;

import android.graphics.Bitmap;
import android.view.View;

/**
 * 自定义图标实体类
 *
 */
public class CustomerLogo {

	public String label;
	public Bitmap logo;
	public View.OnClickListener listener;
	
}
