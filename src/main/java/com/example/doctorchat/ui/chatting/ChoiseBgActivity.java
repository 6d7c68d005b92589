/*
 * Chooses the chat background from a grid of six selector drawables. The cell at the stored index
 * from SharePreUtils starts checked and disabled. Checking any other cell saves its index and
 * leaves the screen.
 */
package com.example.doctorchat.ui.chatting;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;

import com.example.doctorchat.R;
import com.example.doctorchat.comm.BaseFragmentActivity;
import com.example.doctorchat.utils.SharePreUtils;

public class ChoiseBgActivity extends BaseFragmentActivity {
	/**
	 * A cell's index in this array is the value saved by saveBgTpe and read back by getBgType.
	 */
	private int[] ids = new int[] {

			R.drawable.bg_0_selector,

			R.drawable.bg_1_selector,

			R.drawable.bg_2_selector,

			R.drawable.bg_3_selector,

			R.drawable.bg_4_selector,

			R.drawable.bg_5_selector

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choise_bg_layout);
		initView();
		setNeedBackGesture();
	}

	private void initView() {
		initTitle();
		titleLeftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		titleTextV.setText("背景");
		GridView mView = (GridView) findViewById(R.id.view);
		mView.setAdapter(new MyAdapter(SharePreUtils
				.getBgType(getApplicationContext())));
	}

	class MyAdapter extends BaseAdapter {
		/**
		 * Index of the checked cell, first taken from the stored background type.
		 */
		private int selecterPosition = 0;

		public MyAdapter(int selectedPosition) {
			this.selecterPosition = selectedPosition;
		}

		@Override
		public int getCount() {
			return ids.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(getApplicationContext(),
						R.layout.adapter_choise_bg_item, null);
			}
			CheckBox mBox = (CheckBox) convertView.findViewById(R.id.ischeck);
			mBox.setBackgroundResource(ids[position]);
			// A recycled cell still holds the listener of its former position.
			mBox.setOnCheckedChangeListener(null);
			mBox.setChecked(selecterPosition == position);
			// The current cell is disabled, so it cannot be unchecked; only the other cells
			// respond.
			mBox.setEnabled(mBox.isChecked() ? false : true);
			mBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Only a check acts. The setChecked call during binding runs while the
					// listener is cleared.
					if (isChecked) {
						selecterPosition = position;
						notifyDataSetChanged();
						SharePreUtils.saveBgTpe(getApplicationContext(),
								position);
						// The choice is saved before the screen closes, so the stored index is
						// already updated when it closes.
						onBackPressed();
					}
				}
			});
			return convertView;
		}
	}
}
