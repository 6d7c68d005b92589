/*
 * Lists the logged-in customer's orders in a pull-to-refresh list. initData runs on creation and
 * on every pull-down. It posts Type=queryCusOrderList with the login id. A reply with code 1 has
 * its "result" parsed into JSON rows for the adapter; any other reply shows its message as a
 * toast. The handler's finish hook then clears the refresh indicator. Tapping a row opens a web
 * page with that order's details. Pulling up has no paging and just ends the indicator.
 */
package com.example.doctorchat.ui.order;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.example.doctorchat.R;
import com.example.doctorchat.comm.BaseFragmentActivity;
import com.example.doctorchat.comm.CommonAdapter;
import com.example.doctorchat.comm.CommonViewHolder;
import com.example.doctorchat.net.http.HttpRestClient;
import com.example.doctorchat.net.http.JsonHttpResponseHandler;
import com.example.doctorchat.net.http.RequestParams;
import com.example.doctorchat.pay.demo.PayWebUtil;
import com.example.doctorchat.socket.LoginServiceManeger;
import com.example.doctorchat.utils.JsonUtil;
import com.example.doctorchat.utils.ToastUtil;
import com.example.doctorchat.utils.TyJsonObject;

import java.util.List;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import org.json.JSONObject;

public class OrderListActivity extends BaseFragmentActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2 {
    private PullToRefreshListView mRefreshListView;
    private ListView mListView;
    private CommonAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_list_layout);
        initView();
    }

    private void initView() {
        initTitle();
        setTitle("订单");
        // The title back button routes into onClick, which maps title_back to onBackPressed.
        titleLeftBtn.setOnClickListener(this);
        mRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_listview);
        mListView = mRefreshListView.getRefreshableView();
        // Each row binds five fields of its JSON object (name, description, creation time, status
        // title, paid price) to the views in order_list_item.
        mAdapter = new CommonAdapter<TyJsonObject>(this) {

            @Override
            public void onBoundView(CommonViewHolder helper, TyJsonObject item) {
                helper.setText(R.id.name, item.optString("ORDER_NAME"));
                helper.setText(R.id.desc, item.optString("ORDER_DESC"));
                helper.setText(R.id.time, item.optString("CREATE_TIME"));
                helper.setText(R.id.stutes, item.optString("STATUS_TITLE"));
                helper.setText(R.id.number, item.optString("PAY_PRICE"));

            }

            @Override
            public int viewLayout() {
                return R.layout.order_list_item;
            }
        };
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mRefreshListView.setOnRefreshListener(this);
        // The indicator is shown before the first load so the list appears busy; onFinish in the
        // request handler hides it again.
        mRefreshListView.setRefreshing();
        initData();
    }

    private void initData() {
        RequestParams params = new RequestParams();
        params.put("Type", "queryCusOrderList");
        params.put("CUSTOMER_ID", LoginServiceManeger.instance().getLoginId());
        HttpRestClient.doHttpcreateOrder(params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                // A missing "code" reads as 0 through optInt, so it is treated as an error like
                // any other value but 1. In that case the list keeps its current rows.
                if (response.optInt("code") != 1) {

                    ToastUtil.showShort(response.optString("message"));

                } else {
                    List<TyJsonObject> lists = JsonUtil.parseToList(response
                            .optString("result"));
                    // The rows come from the "result" string, which is parsed as a JSON array into
                    // TyJsonObject items.
                    mAdapter.onBoundData(lists);

                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // This runs in the finish hook, not in onSuccess, so the spinner also stops when
                // the server returns an error code.
                mRefreshListView.onRefreshComplete();
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                onBackPressed();
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The detail page URL is CREATEORDER plus "?Type=returnOrderMesg&ORDER_ID=" and the tapped
        // order's id. For example, the first order row arrives as position 1 and reads adapter
        // item 0.
        Intent mIntent = new Intent(this, PayWebUtil.class);
        mIntent.putExtra("title_name", "订单详情");
        // position 减 1 跳过下拉刷新的头部
        mIntent.putExtra("url_parame", HttpRestClient.getmHttpUrls().CREATEORDER
                + "?Type=returnOrderMesg&ORDER_ID="
                + ((TyJsonObject) mAdapter.getItem(position - 1))
                .optString("ORDER_ID"));
        startActivity(mIntent);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // A pull-down reruns the same query with the same customer id.
        initData();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // There is no paging, so a pull-up only dismisses the indicator it just showed.
        refreshView.onRefreshComplete();
    }
}
