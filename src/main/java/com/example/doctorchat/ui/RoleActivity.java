/*
 * Lets the user pick one of three header images in a grid and remembers the choice. The stored
 * index is read from SharePreUtils into the adapter when the screen opens. Clicking a grid item
 * only moves the highlight. Checking an unchecked box saves its position and leaves the screen.
 * The adapter's selecterPosition is the single state that both paths write and that getView reads.
 */
package com.example.doctorchat.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;

import com.example.doctorchat.R;
import com.example.doctorchat.comm.BaseFragmentActivity;
import com.example.doctorchat.utils.SharePreUtils;
import com.example.doctorchat.utils.ViewFinder;

public class RoleActivity extends BaseFragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener {



    private MyAdapter myAdapter;

    /**
     * Drawables in grid order; an index into this array is what gets saved, so reordering it
     * changes which image a saved value means.
     */
    private int[] ids = {
            R.drawable.icon_header_default_selector,
            R.drawable.icon_header_man_selector,
            R.drawable.icon_header_wuman_selector,
    };


    private ViewFinder viewFinder;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_role_layout);
        initView();
        setNeedBackGesture();
    }


    private void initView() {
        initTitle();
        titleLeftBtn.setOnClickListener(this);
        titleTextV.setText("角色");
        viewFinder = new ViewFinder(this);
        GridView mGridView = (GridView) viewFinder.find(R.id.view);
        myAdapter = new MyAdapter();
        mGridView.setAdapter(myAdapter);
        mGridView.setOnItemClickListener(this);
        // If the stored value is outside 0 to 2, no position matches it and every box is drawn
        // unchecked.
        myAdapter.selecterPosition = SharePreUtils.getChatHeaderType(getApplicationContext());
        myAdapter.notifyDataSetChanged();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                this.onBackPressed();
                break;
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Moves the highlight without saving and without closing the screen.
        myAdapter.selecterPosition = position;
        myAdapter.notifyDataSetChanged();
    }


    class MyAdapter extends BaseAdapter {
        /**
         * Index of the checked cell; getView compares each position with it.
         */
        public int selecterPosition;

        @Override
        public int getCount() {
            return ids.length;
        }

        @Override
        public Object getItem(int position) {
            // The grid uses only positions, so items and ids are never looked up.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getApplicationContext(), R.layout.adapter_rolea_item_layout, null);
            }
            final CheckBox mBox = (CheckBox) convertView.findViewById(R.id.default_header);
            mBox.setBackgroundResource(ids[position]);
            // A recycled cell still holds the listener of its former position.
            mBox.setOnCheckedChangeListener(null);
            // The listener is cleared at this point, so drawing a checked row neither saves nor
            // closes the screen.
            mBox.setChecked(selecterPosition == position);
            // A checked box is disabled, so tapping the current choice cannot uncheck it; only
            // unchecked boxes can fire the listener below.
            mBox.setEnabled(mBox.isChecked() ? false : true);
            mBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {

                    if (isChecked) {
                        selecterPosition = position;
                        notifyDataSetChanged();

                        // Saves the position as the header type, for example 2 for the third
                        // image, and then closes the screen.
                        SharePreUtils.saveChatHeaderTpe(getApplicationContext(), position);
                        onBackPressed();
                    }


                }
            });
            return convertView;
        }

    }

}
