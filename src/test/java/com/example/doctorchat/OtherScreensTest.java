/*
 * Covers the smaller screens: the other-pages menu and its web pages, the wisdom records and their
 * wave, the lottery wheel, the contact and test screens, WeChat app registration and the share
 * popup. Data a screen loads is first put on the server, by ask through the virtual-doctor
 * endpoint or by AppHost.admin, and then read back through the screen under test. Each network
 * reply is caught in a one-element array and awaited with host.waitFor.
 */
package com.example.doctorchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.example.doctorchat.comm.CommonAdapter;
import com.example.doctorchat.comm.CommonWebUIActivity;
import com.example.doctorchat.net.http.HttpRestClient;
import com.example.doctorchat.net.http.JsonHttpResponseHandler;
import com.example.doctorchat.net.http.RequestParams;
import com.example.doctorchat.simcpux.Constants;
import com.example.doctorchat.socket.LoginServiceManeger;
import com.example.doctorchat.ui.LotteryAcvity;
import com.example.doctorchat.ui.TestActivity;
import com.example.doctorchat.ui.WisdomActivity;
import com.example.doctorchat.ui.about.ConnectionActivity;
import com.example.doctorchat.ui.about.ElseActivity;
import com.example.doctorchat.ui.views.WaveView;
import com.example.doctorchat.utils.DialogUtils;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Collections;
import java.util.List;

import doctorserver.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The other pages, wisdom, lottery, contact, test screen, WeChat registration and share. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    private JSONObject ask(String text, String serial, String consult) {
        // A one-element array, because the handler can only capture effectively final locals.
        JSONObject[] reply = {null};
        try {
            HttpRestClient.doHttpVirtualDoctor(new JSONObject().put("smsTEXT", text).put("smsserial", serial)
                    .put("zjbb_jump", consult), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    reply[0] = response;
                }
            });
        } catch (Exception e) {
            // Rethrown unchecked, so ask can be called without a throws clause.
            throw new RuntimeException(e);
        }
        // Waits until onSuccess has run; a reply that never reaches onSuccess leaves the array
        // null and fails this assert.
        assertTrue(host.waitFor(() -> reply[0] != null));
        return reply[0];
    }

    @Test
    public void otherRowsOpenMarketAndPages() {
        ElseActivity screen = host.start(ElseActivity.class, null);
        screen.findViewById(R.id.grade).performClick();
        // The rate row opens the market page for the app's package.
        assertEquals("market://details?id=com.example.doctorchat", shadowOf(screen).getNextStartedActivity().getDataString());
        // Row titles and page paths line up with ids by index; each page opens in
        // CommonWebUIActivity and loads its path under StandInServer.BASE.
        String[][] rows = {{"关于多美小壹", "page/about"}, {"用户协议与隐私条款", "page/terms"}, {"联系我们", "page/contact"}};
        int[] ids = {R.id.about, R.id.clause, R.id.connection};
        for (int i = 0; i < ids.length; i++) {
            screen.findViewById(ids[i]).performClick();
            Activity page = host.follow(screen);
            assertTrue(page instanceof CommonWebUIActivity);
            assertTrue(AppHost.texts(page.getWindow().getDecorView()).contains(rows[i][0]));
            assertEquals(StandInServer.BASE + rows[i][1],
                    shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        }
        // With checkActivities on, starting an intent nothing can handle throws
        // ActivityNotFoundException, so the same row now ends in the no-market toast.
        shadowOf(host.app()).checkActivities(true);
        screen.findViewById(R.id.grade).performClick();
        assertEquals("未找到应用市场", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void wisdomListsRecordsAndWaveRises() throws Exception {
        // The first question returns a serial and a consult flag; the follow-up is prefixed with
        // that serial and passes both back, so the two answers make one record.
        JSONObject question = ask("头痛", "", "");
        String serial = question.optString("retserial");
        ask(serial + " 不到一天", serial, question.optString("zjbb_jump"));
        WisdomActivity screen = host.start(WisdomActivity.class, null);
        ListView list = (ListView) screen.findViewById(R.id.list);
        assertTrue(host.waitFor(() -> list.getCount() > 0));
        List<String> first = AppHost.texts(list.getAdapter().getView(0, null, list));
        // Text 1 of the first row joins both answers into one sentence.
        assertTrue(first.toString(), first.get(1).contains("头痛，持续不到一天"));
        // Six seconds let the wave rise to its final value of 85.
        host.idleFor(6);
        assertEquals(85, ((WaveView) screen.findViewById(R.id.wave_view)).getProgress());

        // RECORD_DATE is a 24-hour time
        ((CommonAdapter<JSONObject>) list.getAdapter()).onBoundData(Collections.singletonList(
                new JSONObject("{\"RECORD_DATE\":\"20240105123000\",\"RECORD_DESC\":\"午间\"}")));
        // The stamp's digits are regrouped into date, hour and minute, with hour 12 kept as 12.
        assertEquals("2024-01-05 12:30", AppHost.texts(list.getAdapter().getView(0, null, list)).get(0));
    }

    @Test
    public void lotteryShowsPicturesAndTextsAndSpins() throws Exception {
        host.chat();
        // A push with code 10009 to the logged-in customer carries the lottery activity's id and
        // name in frame.server_params.
        JSONObject push = AppHost.admin("push?customerId=" + LoginServiceManeger.instance().getLoginId(),
                "{\"server_code\":10009}");
        JSONObject activity = push.optJSONObject("frame").optJSONObject("server_params");
        RequestParams params = new RequestParams();
        params.put("ACTIVITIES_ID", activity.optString("ACTIVITIES_ID"));
        JSONObject[] data = {null};
        // The activity's data is fetched first and handed to the screen as the DATA extra, which
        // the screen reads from its intent.
        HttpRestClient.doHttpINICHOUJIANG(params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                data[0] = response;
            }
        });
        assertTrue(host.waitFor(() -> data[0] != null));
        LotteryAcvity screen = host.start(LotteryAcvity.class, new Intent()
                .putExtra("ACTIVITIES_NAME", activity.optString("ACTIVITIES_NAME"))
                .putExtra("ACTIVITIES_ID", activity.optString("ACTIVITIES_ID")).putExtra("DATA", data[0].toString()));
        List<String> texts = AppHost.texts(screen.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("幸运大转盘",
                "活动名称：幸运大转盘", "点击转盘即可参与抽奖，每人每天一次")));
        ImageView wheel = (ImageView) screen.findViewById(R.id.rotate);
        // The wheel and pointer images load asynchronously, so the test waits for both before
        // tapping.
        assertTrue(host.waitFor(() -> wheel.getDrawable() != null
                && ((ImageView) screen.findViewById(R.id.index)).getDrawable() != null));
        screen.findViewById(R.id.index).performClick();
        assertTrue(wheel.getAnimation() instanceof RotateAnimation);
        // A tap on the pointer spins the wheel with a 5000 ms rotation.
        assertEquals(5000, wheel.getAnimation().getDuration());

        // unreadable activity data: the screen closes
        assertTrue(host.start(LotteryAcvity.class, new Intent().putExtra("DATA", "")).isFinishing());
    }

    @Test
    public void contactAndTestScreens() {
        ConnectionActivity contact = host.start(ConnectionActivity.class, null);
        assertTrue(AppHost.texts(contact.getWindow().getDecorView()).contains("联系我们"));
        contact.findViewById(R.id.title_back).performClick();
        // The back button finishes the contact screen.
        assertTrue(contact.isFinishing());

        TestActivity test = host.start(TestActivity.class, null);
        assertFalse(test.isFinishing());
        // The test screen starts, stays open and puts nothing in its content view.
        assertEquals(0, ((ViewGroup) test.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void wechatRefreshBroadcastRegistersAppId() {
        // Registering a different id first makes the change caused by the broadcast visible.
        WXAPIFactory.createWXAPI(host.app(), null).registerApp("none");
        host.app().sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        host.idle();
        // After the refresh broadcast, the app's own APP_ID is the registered one.
        assertEquals(Constants.APP_ID, WXAPIFactory.getRegisteredAppId());
    }

    @Test
    public void sharePopupSharesTextAndUrl() {
        ElseActivity screen = host.start(ElseActivity.class, null);
        DialogUtils.sharePopOut(screen, screen.findViewById(R.id.grade), "小壹很好用", "http://127.0.0.1/x");
        PopupWindow popup = shadowOf(host.app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertTrue(AppHost.texts(popup.getContentView()).containsAll(java.util.Arrays.asList("分享到", "微信好友", "取消")));
        // The WeChat entry is found by its tag; tapping it closes the popup and starts a chooser.
        popup.getContentView().findViewWithTag("Wechat").performClick();
        assertFalse(popup.isShowing());
        Intent chooser = shadowOf(host.app()).getNextStartedActivity();
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the message, a space, then the link.
        assertEquals("小壹很好用 http://127.0.0.1/x", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("多美小壹", send.getStringExtra(Intent.EXTRA_SUBJECT));
        host.idle();
        // After idling, the app reports success in a toast prefixed with its own name.
        assertEquals("多美小壹: 分享成功", ShadowToast.getTextOfLatestToast());
    }
}
