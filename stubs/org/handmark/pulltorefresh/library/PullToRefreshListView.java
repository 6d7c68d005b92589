// A small stand-in for the Android-PullToRefresh library, written from this app's callers: a
// ListView whose first row (a list header, position 0) holds the pull indicator.
package org.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs, TextView indicator) {
        ListView list = new ListView(context);
        list.setId(android.R.id.list);
        FrameLayout header = new FrameLayout(context);
        header.addView(indicator);
        list.addHeaderView(header, null, false);
        return list;
    }

    @Override
    protected boolean isReadyForPullDown() {
        ListView l = getRefreshableView();
        return l.getFirstVisiblePosition() == 0
                && (l.getChildCount() == 0 || l.getChildAt(0).getTop() >= l.getPaddingTop());
    }

    @Override
    protected boolean isReadyForPullUp() {
        ListView l = getRefreshableView();
        int n = l.getChildCount();
        return n == 0 || (l.getLastVisiblePosition() == l.getCount() - 1
                && l.getChildAt(n - 1).getBottom() <= l.getHeight() - l.getPaddingBottom());
    }
}
