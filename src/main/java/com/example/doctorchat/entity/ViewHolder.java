/*
 * Groups one row's text, image, progress and checkbox widgets with the message and user it shows;
 * all fields are public and start null.
 */
package com.example.doctorchat.entity;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ViewHolder {
	public TextView timeTextV ;
	public ImageView headerImageV;
	public TextView voiceLenthTextV;
	public ProgressBar playPbV;
	public ImageView contentImageV;
	public TextView contentTextV;
	public CheckBox stateCheckbV;
	public MessageEntity entity;
	public User infoEntity;
	public CheckBox chooseBox;
}
