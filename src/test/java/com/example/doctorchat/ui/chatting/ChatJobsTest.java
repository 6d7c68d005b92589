/*
 * Drives the chat screen against the running test server: the virtual doctor's questions and
 * buttons, the body picker and info form that hand results back, web replies, handover to an agent
 * and its end through frames 9017 and 10003, offline and earlier messages, and voice input. Each
 * test opens a fresh host, starting the service and then the chat, and waits until the guest is
 * logged in under the chat's user id and a bubble shows. The helpers read the screen through the
 * list adapter, building each row's view to get its text. They also step the main looper so
 * delayed replies come due while polling.
 */
package com.example.doctorchat.ui.chatting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.doctorchat.AppHost;
import com.example.doctorchat.R;
import com.example.doctorchat.comm.CommonWebUIActivity;
import com.example.doctorchat.entity.MessageEntity;
import com.example.doctorchat.socket.LoginEvent;
import com.example.doctorchat.socket.LoginServiceManeger;
import com.example.doctorchat.socket.SocketManager;
import com.example.doctorchat.ui.app.HApplication;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechRecognizer;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.xsocket.connection.INonBlockingConnection;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import doctorserver.StandInServer;

/** The chat screen with the virtual doctor, the agents and the history. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    private AppHost host;
    private DoctorChatActivity chat;
    private String me;
    /**
     * The nanosecond clock modulo 100000 gives a suffix of up to five digits, so this run's texts
     * do not match messages left on the shared server by earlier runs.
     */
    private final String tag = String.valueOf(System.nanoTime() % 100000);

    @Before
    public void up() {
        // Clearing the agent id first makes each test start out talking to the bot, not to an
        // agent left over from an earlier test.
        HApplication.getApplication().setMTalkServiceId("");
        open();
    }

    @After
    public void down() {
        host.close();
    }

    /** Starts the app as the launcher does (service, then the chat) and waits for the guest login. */
    private void open() {
        host = new AppHost();
        host.startService();
        host.idle();
        chat = host.start(DoctorChatActivity.class, null);
        // All three must hold, so me is read only once the chat carries the same id the login
        // reports.
        until(() -> LoginServiceManeger.instance().getLoginState() == LoginEvent.Event.LOGIN_OK
                && chat.mUserId.equals(LoginServiceManeger.instance().getLoginId()) && bubbles().size() > 0);
        me = chat.mUserId;
    }

    /** Waits with the app's clock running (replies show after their delays). */
    private void until(Callable<Boolean> c) {
        // Each poll advances the main looper by 200 ms before checking, so replies posted with a
        // delay come due; on timeout the failure message lists the bubbles the screen held.
        if (!host.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return c.call();
        })) {
            fail(String.valueOf(chat == null ? null : bubbles()));
        }
    }

    private ListAdapter adapter() {
        ListAdapter a = ((PullToRefreshListView) chat.findViewById(R.id.pull_refresh_listview))
                .getRefreshableView().getAdapter();
        // The list may wrap its adapter in a header adapter for the refresh header; unwrapping
        // keeps positions aligned with the chat's own items.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    private View row(int i) {
        // Passing no recycled view builds a fresh row for the index, so it reflects the item even
        // when that row is off screen.
        return adapter().getView(i, null, (ListView) ((PullToRefreshListView) chat
                .findViewById(R.id.pull_refresh_listview)).getRefreshableView());
    }

    /**
     * Collects the chat_content text of every row, in adapter order.
     */
    private List<String> bubbles() {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < adapter().getCount(); i++) {
            out.add(((TextView) row(i).findViewById(R.id.chat_content)).getText().toString());
        }
        return out;
    }

    private String last() {
        List<String> b = bubbles();
        return b.get(b.size() - 1);
    }

    private List<String> buttons(View row) {
        return AppHost.texts(row.findViewById(R.id.chat_btns));
    }

    private void type(String text) {
        ((EditText) chat.findViewById(R.id.content)).setText(text);
        chat.findViewById(R.id.send_msg).performClick();
        host.idle();
    }

    private void push(String frame) {
        // The admin push must answer with code 1.
        assertEquals(1, AppHost.admin("push?customerId=" + me, frame).optInt("code"));
    }

    /** Hands a finished screen's result to the chat, as Android would. */
    private void result(Activity from) {
        // Robolectric does not pass results between activities, so the finished screen's request
        // intent, result code and data are handed over here.
        shadowOf(chat).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        host.idle();
    }

    @Test
    public void askTheVirtualDoctor() {
        type("头痛");
        until(() -> last().equals("头痛持续多久了？"));
        View question = row(adapter().getCount() - 1);
        // The buttons come in order, the second being 一到三天; its click sends that text as the
        // user's turn, the next-to-last bubble.
        assertEquals("[不到一天, 一到三天, 三天以上, 转人工]", buttons(question).toString());
        assertTrue(bubbles().contains("头痛"));
        ((ViewGroup) question.findViewById(R.id.chat_btns)).getChildAt(1).performClick();
        until(() -> last().contains("神经内科"));
        assertEquals("一到三天", bubbles().get(bubbles().size() - 2));
        // An empty send (the agent hands back nothing) answers the open question with the canned text
        type("咳嗽");
        until(() -> last().equals("咳嗽持续多久了？"));
        push("{\"server_code\":9017,\"sms_req_content\":\"\"}");
        until(() -> last().contains("呼吸内科"));
        // The empty content shows as a canned user turn, just before the department reply.
        assertEquals("我没有其他症状了", bubbles().get(bubbles().size() - 2));
    }

    @Test
    public void bodyPickerSendsTheRegion() {
        type("肚子不舒服");
        until(() -> shadowOf(chat).peekNextStartedActivity() != null);
        Activity body = host.follow(chat);
        assertEquals(HumanBodyActivity.class, body.getClass());
        // The picker opens with sex 1 and a non-empty code, which it also shows in its code view.
        assertEquals(1, body.getIntent().getIntExtra("sex", 0));
        String code = body.getIntent().getStringExtra("code");
        assertEquals(code, ((TextView) body.findViewById(R.id.human_body_code)).getText().toString());
        assertTrue(code.length() > 0);
        // After the head tap the head picture shows, so the next point is looked up in the head
        // table; 95,170 there gives region 20, returned as the parame extra.
        tap(body, 130, 120); // the head: the head picture comes
        tap(body, 95, 170); // the left eye
        assertTrue(body.isFinishing());
        assertEquals("20", shadowOf(body).getResultIntent().getStringExtra("parame"));
        result(body);
        until(() -> last().equals("您的眼睛是哪种不舒服？"));
        assertTrue(bubbles().contains("就是这些症状了"));
    }

    /** A tap at a point of the picture (in the region tables' coordinates). */
    private void tap(Activity body, float x, float y) {
        ImageView image = (ImageView) body.findViewById(R.id.human_body_image);
        // Scales table coordinates, drawn for a picture 272 wide, to the drawable's pixels, maps
        // them through the image matrix and adds padding; for a drawable 544 wide s is 2, so
        // 130,120 becomes 260,240 before the matrix.
        float s = image.getDrawable().getIntrinsicWidth() / 272f;
        float[] p = { x * s, y * s };
        new Matrix(image.getImageMatrix()).mapPoints(p);
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
                p[0] + image.getPaddingLeft(), p[1] + image.getPaddingTop(), 0));
        host.idle();
    }

    @Test
    public void infoPageRoundTrip() {
        type("我要挂号");
        until(() -> shadowOf(chat).peekNextStartedActivity() != null);
        Activity info = host.follow(chat);
        assertEquals(DoctorChatMyinformation.class, info.getClass());
        assertEquals("挂号信息", info.getIntent().getStringExtra("titleName"));
        ((EditText) info.findViewById(R.id.name)).setText("");
        info.findViewById(R.id.sure).performClick();
        assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) info.findViewById(R.id.name)).setText("张三" + tag);
        // Opening the age and sex wheels and pressing their confirm button takes each wheel's
        // default value.
        for (int id : new int[] { R.id.age, R.id.sex }) {
            info.findViewById(id).performClick();
            PopupWindow wheel = shadowOf(host.app()).getLatestPopupWindow();
            wheel.getContentView().findViewById(R.id.wheel_utils_sure).performClick();
        }
        ((EditText) info.findViewById(R.id.phone)).setText("13800001234");
        ((EditText) info.findViewById(R.id.number)).setText("110101199001011234");
        info.findViewById(R.id.sure).performClick();
        assertTrue(info.isFinishing());
        // The result carries the form as JSON under json, including the name.
        assertTrue(shadowOf(info).getResultIntent().getStringExtra("json").contains("张三" + tag));
        result(info);
        until(() -> last().contains("张三" + tag));
        assertEquals("您看填的对不对?", bubbles().get(bubbles().size() - 2));
    }

    @Test
    public void webReplyOpensThePage() {
        type("科普文章");
        until(() -> shadowOf(chat).peekNextStartedActivity() != null);
        Intent web = shadowOf(chat).getNextStartedActivity();
        assertEquals(CommonWebUIActivity.class.getName(), web.getComponent().getClassName());
        // The page is the server's article page with a query, titled 健康知识.
        assertTrue(web.getStringExtra(CommonWebUIActivity.URL).startsWith(StandInServer.BASE + "page/article?q="));
        assertEquals("健康知识", web.getStringExtra(CommonWebUIActivity.TITLE_NAME));
    }

    @Test
    public void agentChat() throws Exception {
        type("转人工客服");
        until(() -> last().startsWith("正在为您转接人工客服"));
        // The handover sets the agent id to 20001, so later typing goes to that agent's inbox on
        // the server.
        assertEquals("20001", HApplication.getApplication().getmTalkServiceId());
        type("我的问题" + tag);
        until(() -> inbox("20001").contains("我的问题" + tag));
        // The row's progress view hides once the write goes through; rows are found by text, and
        // the tag keeps that index unique.
        until(() -> row(bubbles().indexOf("我的问题" + tag)).findViewById(R.id.chat_progress).getVisibility() == View.GONE); // sent
        // the connection breaks under a write: that message shows as not sent
        INonBlockingConnection real = SocketManager.mNbc;
        SocketManager.mNbc = (INonBlockingConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {INonBlockingConnection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("isOpen")) {
                        return true;
                    }
                    throw new IOException("connection reset");
                });
        try {
            type("断了" + tag);
            until(() -> row(bubbles().indexOf("断了" + tag)).findViewById(R.id.chat_state).getVisibility() == View.VISIBLE);
        } finally {
            SocketManager.mNbc = real;
        }
        // Frame 9019 carries the agent's words, which show as a bubble.
        push("{\"server_code\":9019,\"sms_req_content\":\"客服来了" + tag + "\"}");
        until(() -> last().equals("客服来了" + tag));
        // 9017: the agent hands the words back to the bot
        push("{\"server_code\":9017,\"sms_req_content\":\"发烧\"}");
        until(() -> last().equals("发烧持续多久了？"));
        // After 9017 the agent id is empty, so the handover has ended.
        assertEquals("", HApplication.getApplication().getmTalkServiceId());
        // 10003: the agent session times out; what follows goes to the bot again
        type("找客服");
        until(() -> last().startsWith("正在为您转接人工客服"));
        push("{\"server_code\":10003}");
        until(() -> "".equals(HApplication.getApplication().getmTalkServiceId()));
        type("再见" + tag);
        until(() -> last().contains("再见" + tag) && bubbles().get(bubbles().size() - 2).equals("再见" + tag));
        // After the timeout, the goodbye reached the bot, whose reply holds the text, and not the
        // agent's inbox.
        assertTrue(!inbox("20001").contains("再见" + tag));
    }

    /**
     * Joins, one per line, the contents of the agent's inbox entries from this customer, skipping
     * other customers' entries on the shared server.
     */
    private String inbox(String agent) {
        StringBuilder b = new StringBuilder();
        JSONArray a = AppHost.admin("inbox?agentId=" + agent, null).optJSONArray("result");
        for (int i = 0; i < a.length(); i++) {
            if (me.equals(a.optJSONObject(i).optString("customerId"))) {
                b.append(a.optJSONObject(i).optString("sms_req_content")).append('\n');
            }
        }
        return b.toString();
    }

    @Test
    public void offlineMessagesShowAfterLogin() throws Exception {
        host.close();
        JSONObject r;
        // Pushes repeat every 50 ms for up to five seconds until the server reports the customer
        // offline; sleep always returns true, so it only serves as the pause in the loop
        // condition.
        long end = System.currentTimeMillis() + 5000;
        do { // until the server sees the customer gone
            r = AppHost.admin("push?customerId=" + me, "{\"server_code\":9019,\"sms_req_content\":\"离线" + tag + "\"}");
        } while (!r.optBoolean("offline") && System.currentTimeMillis() < end && sleep());
        assertTrue(r.optBoolean("offline"));
        open();
        until(() -> bubbles().contains("离线" + tag));
        // The server's offline list for this customer must then empty, so the login consumed the
        // stored messages.
        until(() -> offline(me).length() == 0);
    }

    private static boolean sleep() throws InterruptedException {
        Thread.sleep(50);
        return true;
    }

    /** The server's offline messages of a customer. */
    private static JSONArray offline(String customer) throws Exception {
        // Posts a form to the offline-message endpoint, reads the whole body (the \A delimiter
        // makes next return all of it) and returns its result array.
        HttpURLConnection c = (HttpURLConnection) new URL(StandInServer.BASE + "LOADEDOFFLINEMESSAGE").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("Type=queryLixianxiaoxi&serverid=&CUSTOMER_ID=" + customer).getBytes("UTF-8"));
        }
        return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getJSONArray("result");
    }

    @Test
    public void earlierMessagesAndHistoryButtons() throws Exception {
        type("失眠" + tag);
        until(() -> last().equals("失眠持续多久了？"));
        host.close();
        open();
        // The reopened chat shows only recent bubbles; pulling down loads earlier ones.
        int before = bubbles().size();
        AppHost.pullDown(chat.findViewById(R.id.pull_refresh_listview));
        until(() -> bubbles().size() > before);
        List<String> b = bubbles();
        int asked = b.lastIndexOf("失眠" + tag);
        // The question must lie among the rows the pull added, with the bot's question right after
        // it.
        assertTrue(asked >= 0 && asked < b.size() - before);
        assertEquals("失眠持续多久了？", b.get(asked + 1));
        // the history rewrite: the bot row's "转人工" button (type 3) is stored as type 4
        MessageEntity bot = (MessageEntity) adapter().getItem(asked + 1);
        JSONArray btns = bot.getContentJsonArray().getJSONObject(0).getJSONObject("smsTEXT").getJSONArray("btns");
        assertEquals("转人工", btns.getJSONObject(3).getString("cont"));
        assertEquals(4, btns.getJSONObject(3).getInt("type"));
        // The first button keeps type 1; only the transfer button changes.
        assertEquals(1, btns.getJSONObject(0).getInt("type"));
    }

    @Test
    public void voiceQuestionIsSentAndReadAloud() {
        // speak_btn switches the input to the hold-to-talk view.
        chat.findViewById(R.id.speak_btn).performClick();
        View talk = chat.findViewById(R.id.start_read);
        int before = bubbles().size();
        // a drag up cancels
        touch(talk, MotionEvent.ACTION_DOWN, 10);
        SpeechRecognizer.hear("不要了");
        // A move from y 10 to -250 in the view's own coordinates is a drag upward, which turns the
        // hint into the cancel text.
        touch(talk, MotionEvent.ACTION_MOVE, -250);
        assertEquals("手指松开,取消发送", ((TextView) chat.findViewById(R.id.rip_text)).getText().toString());
        touch(talk, MotionEvent.ACTION_UP, -250);
        // Two idle seconds let any delayed stop run before the count shows that nothing was added.
        host.idleFor(2);
        assertEquals("已取消语音发送", ShadowToast.getTextOfLatestToast());
        assertEquals(before, bubbles().size());
        // pressed, spoken and released: sent, and the reply is read aloud
        touch(talk, MotionEvent.ACTION_DOWN, 10);
        SpeechRecognizer.hear("咳嗽");
        touch(talk, MotionEvent.ACTION_UP, 10);
        until(() -> last().equals("咳嗽持续多久了？"));
        assertEquals("咳嗽", bubbles().get(bubbles().size() - 2));
        // The reply is also spoken, and the shadow records the last text it spoke.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("咳嗽持续多久了？", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void talkButtonCancelRepressAndLastPiece() {
        chat.findViewById(R.id.speak_btn).performClick();
        View talk = chat.findViewById(R.id.start_read);
        int before = bubbles().size();
        // a gesture the system takes drops the recording and its ripple
        touch(talk, MotionEvent.ACTION_DOWN, 10);
        SpeechRecognizer.hear("算了");
        // ACTION_CANCEL hides the talk layout at once, and nothing is sent.
        touch(talk, MotionEvent.ACTION_CANCEL, 10);
        assertEquals(View.GONE, chat.findViewById(R.id.talk_layout).getVisibility());
        host.idleFor(2);
        assertEquals(before, bubbles().size());
        // released and pressed again within the second: the new recording lasts until its own release
        touch(talk, MotionEvent.ACTION_DOWN, 10);
        touch(talk, MotionEvent.ACTION_UP, 10);
        touch(talk, MotionEvent.ACTION_DOWN, 10);
        SpeechRecognizer.hear("头晕");
        host.idleFor(2);
        assertEquals(before, bubbles().size());
        touch(talk, MotionEvent.ACTION_UP, 10);
        until(() -> bubbles().contains("头晕"));
        // a short utterance that comes as the last piece alone is sent
        chat.mChatInputFragment.mRecognizerListener.onResult(new RecognizerResult(
                "{\"sn\":1,\"ls\":true,\"ws\":[{\"cw\":[{\"w\":\"乏力\"}]}]}"), true);
        until(() -> bubbles().contains("乏力"));
        // released, then the chat closes within the second: its delayed stop is dropped
        touch(talk, MotionEvent.ACTION_DOWN, 10);
        touch(talk, MotionEvent.ACTION_UP, 10);
        // The test ends without an assertion: the two idle seconds after finish run the chat's
        // pending work, which must not throw.
        chat.finish();
        host.idle();
        host.idleFor(2);
    }

    /**
     * Each event goes at x 10 and the given y in the view's own coordinates, and the looper is
     * drained after each one.
     */
    private void touch(View v, int action, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
        host.idle();
    }
}
