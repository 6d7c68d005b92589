/*
 * First-run guide that pages through four full-screen images with a depth transition and a dot
 * indicator. The adapter builds all four ImageViews up front and reuses them as pages are added
 * and removed. When the last page is selected, the enter button animates in. Tapping it calls
 * SharePreUtils.saveIsFrist, opens the chat screen and finishes this activity, so pressing back
 * does not return here. Any other selected page hides the button.
 */
package com.example.doctorchat.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import com.example.doctorchat.R;
import com.example.doctorchat.comm.BaseFragmentActivity;
import com.example.doctorchat.ui.chatting.DoctorChatActivity;
import com.example.doctorchat.ui.views.CirclePageIndicator;
import com.example.doctorchat.ui.views.DepthPageTransformer;
import com.example.doctorchat.utils.SharePreUtils;

import java.util.ArrayList;
import java.util.List;

public class GuiActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener{

	private ViewPager mViewPager;
		
		private Button button;
		
		private Animation animation;
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.gui_activity_layout);
			
			
			mViewPager =(ViewPager) findViewById(R.id.pager);
			
			mViewPager.setPageTransformer(true, new DepthPageTransformer());
			
			CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
			mViewPager.setAdapter(new MyAdapter());
			indicator.setViewPager(mViewPager);
			
			mViewPager.addOnPageChangeListener(this);
			
			button = (Button) findViewById(R.id.btn);
		}
		
		class MyAdapter extends PagerAdapter{

			/**
			 * The page count and order come from this array. Its four entries match the position
			 * == 3 check in onPageSelected, so adding or removing an image means changing that
			 * check as well.
			 */
			int[] drawables =new int[]{R.drawable.begin_a, R.drawable.begin_b, R.drawable.begin_c, R.drawable.begin_d};
			List<ImageView> views =new ArrayList<ImageView>();
			
			MyAdapter(){
				for (int i = 0; i < drawables.length; i++) {
					ImageView imageView =new ImageView(GuiActivity.this);
					imageView.setBackgroundResource(drawables[i]);
					views.add(imageView);
				}
			}
			
			@Override
			public int getCount() {
				return drawables.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
			
			/**
			 * Each position returns the same prebuilt view, and isViewFromObject compares by
			 * identity, so the pager matches pages to views directly. destroyItem removes that
			 * same view so it can be added again when the page returns.
			 */
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(views.get(position));
				return views.get(position);
			}
			
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView(views.get(position));
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}

		@Override
		public void onPageSelected(int position) {
			// last guide page shows the enter button
			if (position == 3) {
				// Each visit to the last page loads a new animation and attaches a new click
				// listener, which replaces the previous one.
				animation = AnimationUtils.loadAnimation(this, R.anim.begin_enter_anim);
				button.startAnimation(animation);
				
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						SharePreUtils.saveIsFrist(getApplicationContext());
						
						Intent intent =new Intent(GuiActivity.this, DoctorChatActivity.class);
						startActivity(intent);
						
						GuiActivity.this.finish();
					}
				});
			}else {
				// Leaving the last page hides the button again, so it can only be tapped on that
				// page.
				button.setVisibility(View.GONE);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}
}
