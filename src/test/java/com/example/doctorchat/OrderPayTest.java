/*
 * Follows an order from its creation on the server through the order list, the detail web page and
 * its pay link to the pay screen, then checks how payment results come back. Orders are made with
 * AppHost.admin for the guest the chat logs in as, so each test first calls host.chat() through
 * guest(). One test shadows PayTask with ScriptedAlipay and feeds PayUtil scripted answers to pin
 * down how each resultStatus reaches the callback.
 */
package com.example.doctorchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.example.doctorchat.net.http.HttpRestClient;
import com.example.doctorchat.pay.demo.PayUtil;
import com.example.doctorchat.pay.demo.PayWebUtil;
import com.example.doctorchat.socket.LoginServiceManeger;
import com.example.doctorchat.ui.order.OrderListActivity;
import com.example.doctorchat.ui.pay.PayChoiseActivity;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Orders, pay, and the rules under them: Alipay's result parsing, the order rows' JSON. */
@RunWith(RobolectricTestRunner.class)
public class OrderPayTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    /** As after the splash: the chat logged in as a guest; the customer id. */
    private String guest() {
        host.chat();
        return LoginServiceManeger.instance().getLoginId();
    }

    /**
     * Creates an order priced 9.9 for the customer and returns its ORDER_ID, or an empty string
     * when the reply has none.
     */
    private static String order(String customerId, String name) {
        return AppHost.admin("order?customerId=" + customerId + "&name=" + URLEncoder.encode(name) + "&price=9.9", null)
                .optJSONObject("result").optString("ORDER_ID");
    }

    private PayChoiseActivity payScreen(String orderId) {
        // The order id goes to the pay screen as an extra; a null id is passed as is.
        return host.start(PayChoiseActivity.class, new Intent().putExtra(PayChoiseActivity.ORDER_ID, orderId));
    }

    @Test
    public void ordersListRefreshAndPageLeadToPay() throws Exception {
        String customer = guest();
        order(customer, "体检套餐");
        OrderListActivity screen = host.start(OrderListActivity.class, null);
        PullToRefreshListView pull = (PullToRefreshListView) screen.findViewById(R.id.pull_refresh_listview);
        ListView list = pull.getRefreshableView();
        // Row 1 must show the order name, its service text, the unpaid status and the price.
        assertTrue(host.waitFor(() -> AppHost.texts(list.getAdapter().getView(1, null, list)).containsAll(
                java.util.Arrays.asList("体检套餐", "体检套餐服务", "待支付", "9.9"))));

        String newer = order(customer, "复诊");
        AppHost.pullDown(pull);
        // After a second order and a pull-down, row 1 holds the newer order, and the refresh
        // indicator has stopped.
        assertTrue(host.waitWithClock(() -> AppHost.texts(list.getAdapter().getView(1, null, list)).contains("复诊")));
        assertFalse(pull.isRefreshing());

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Activity page = host.follow(screen);
        // The detail page's address is the order endpoint with the newer order's id.
        String url = HttpRestClient.getmHttpUrls().CREATEORDER + "?Type=returnOrderMesg&ORDER_ID=" + newer;
        assertEquals(url, page.getIntent().getStringExtra(PayWebUtil.URL_PARAME));
        assertTrue(AppHost.texts(page.getWindow().getDecorView()).contains("订单详情"));
        WebView web = (WebView) page.findViewById(R.id.webview);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        Matcher link = Pattern.compile("href=\"(pay://[^\"]+)\"").matcher(
                new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next());
        assertTrue(link.find());
        // The page's WebViewClient must claim the pay link and open PayChoiseActivity for that
        // order.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1)));
        Activity pay = host.follow(page);
        assertTrue(pay instanceof PayChoiseActivity);
        assertEquals(newer, pay.getIntent().getStringExtra(PayChoiseActivity.ORDER_ID));
    }

    @Test
    public void payByAlipayOrWechatStaysUnpaid() {
        PayChoiseActivity pay = payScreen(order(guest(), "问诊"));
        pay.findViewById(R.id.btn1).performClick();
        // The first button ends in a cancel dialog, the second in a toast, and the pay screen
        // stays open either way.
        assertTrue(host.waitFor(() -> "用户取消".equals(AppHost.dialog())));
        pay.findViewById(R.id.btn2).performClick();
        assertTrue(host.waitFor(() -> "未安装微信，无法使用微信支付".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(pay.isFinishing());
    }

    @Test
    public void payWithoutOrderOrUnknownOrder() {
        payScreen(null).findViewById(R.id.btn1).performClick();
        // A missing id is caught on the device with a toast and no dialog; an unknown id reaches
        // the server, which answers with a dialog.
        assertEquals("订单ID不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(null, AppHost.dialog());
        payScreen("no-such-order").findViewById(R.id.btn2).performClick();
        assertTrue(host.waitFor(() -> "订单不存在".equals(AppHost.dialog())));
    }

    /** A test's own Alipay answer (the stand-in answers unpaid); null throws. */
    @Implements(PayTask.class)
    public static class ScriptedAlipay {
        /**
         * Static, so a test sets answer before a payment starts and reads orderInfo after it; both
         * keep their values until changed.
         */
        static String answer, orderInfo;

        @Implementation
        protected String pay(String info, boolean showLoading) {
            orderInfo = info;
            // A null answer throws, and the message is what the caller reports as the
            // network-error result.
            if (answer == null) {
                throw new IllegalStateException("网络异常");
            }
            return answer;
        }
    }

    @Test
    @Config(shadows = ScriptedAlipay.class, instrumentedPackages = "com.alipay.sdk.app")
    public void alipayResultParsing() {
        String orderId = order(guest(), "药品");
        PayChoiseActivity pay = payScreen(orderId);
        // 9000 is the status here that leads to the success dialog.
        ScriptedAlipay.answer = "resultStatus={9000};memo={};result={success=\"true\"}";
        pay.findViewById(R.id.btn1).performClick();
        assertTrue(host.waitFor(() -> "支付成功".equals(AppHost.dialog())));
        // The signed order info must name the order as out_trade_no and end with a 32-character
        // lowercase hex sign and sign_type RSA.
        assertTrue(ScriptedAlipay.orderInfo, ScriptedAlipay.orderInfo.contains("out_trade_no=\"" + orderId + "\"")
                && ScriptedAlipay.orderInfo.matches(".*&sign=\"[0-9a-f]{32}\"&sign_type=\"RSA\""));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        assertTrue(pay.isFinishing());

        // Each case pairs an answer with the callback's code and content joined; all give code 0.
        // 4000 shows the memo when one is given and a general failure text when not; null gives
        // the thrown message.
        String[][] cases = {{"resultStatus={8000};memo={}", "0支付结果确认中"}, {"resultStatus={6001};memo={}", "0支付已取消"},
                {"resultStatus={4000};memo={余额不足};result={}", "0余额不足"}, {"resultStatus={4000}", "0支付失败"}, {null, "0网络异常"}};
        for (String[] c : cases) {
            ScriptedAlipay.answer = c[0];
            // A one-element array lets the lambda store the result for the wait below.
            String[] got = {null};
            // PayUtil is built directly with minimal order text, so each case runs without a click
            // on the screen.
            PayUtil util = new PayUtil("s", "partner=\"1\"", pay);
            util.setOnPayCallBackListener((code, content) -> got[0] = code + content);
            util.pay();
            assertTrue(host.waitFor(() -> got[0] != null));
            assertEquals(c[1], got[0]);
        }
    }
}
