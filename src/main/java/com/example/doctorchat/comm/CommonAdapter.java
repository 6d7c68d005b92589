/*
 * Generic list adapter that keeps its own copy of the rows. Subclasses supply the row layout and
 * bind each item through CommonViewHolder, which reuses rows found by their tag.
 */
package com.example.doctorchat.comm;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * 通用列表适配器: 子类给出行布局 viewLayout() 并在 onBoundView 里填数据
 */
public abstract class CommonAdapter<T> extends BaseAdapter {
	protected final Context mContext;
	protected final List<T> mDatas = new ArrayList<T>();

	public CommonAdapter(Context context) {
		mContext = context;
	}

	public abstract void onBoundView(CommonViewHolder helper, T item);

	public abstract int viewLayout();

	/** 换成这些行并刷新 */
	public void onBoundData(List<T> datas) {
		mDatas.clear();
		// A null list clears the adapter instead of failing; the caller's list is copied, so later
		// changes to it reach the adapter only on the next onBoundData.
		if (datas != null) {
			mDatas.addAll(datas);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public T getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// viewLayout() matters only when no recycled holder exists; a recycled row keeps the
		// layout it was first inflated with.
		CommonViewHolder holder = CommonViewHolder.get(mContext, convertView, parent, viewLayout());
		onBoundView(holder, getItem(position));
		return holder.getConvertView();
	}
}
