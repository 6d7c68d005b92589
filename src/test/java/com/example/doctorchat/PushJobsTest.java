/*
 * Drives the chat screen end to end through pushes and order changes sent to the test server's
 * admin endpoint, then checks what the screen shows or starts. Each test starts the service and
 * the chat, waits for a successful login and uses the login id as the customer id for every push.
 * The first test covers the form card, order cards with status changes, the order's payment page
 * and toast frames. The second covers the title button driven by 10009 frames, and the third an
 * order card that arrives while the chat is stopped and counts as unread until it resumes.
 */
package com.example.doctorchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.example.doctorchat.comm.CommonWebUIActivity;
import com.example.doctorchat.pay.demo.PayWebUtil;
import com.example.doctorchat.socket.LoginEvent;
import com.example.doctorchat.socket.LoginServiceManeger;
import com.example.doctorchat.ui.app.HApplication;
import com.example.doctorchat.ui.chatting.DoctorChatActivity;
import com.example.doctorchat.ui.chatting.DoctorChatMyinformation;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Pushes to the chat, the 10009 activity button and an order card kept while away. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
	private final AppHost host = new AppHost();
	/**
	 * Set only by the third test, which builds its own controller so it can pause, stop and
	 * restart the chat; the other tests leave it null.
	 */
	private ActivityController<DoctorChatActivity> mOwn;

	@After
	public void tearDown() {
		// The null check skips the lifecycle teardown for tests that started the chat through the
		// host; the controller is torn down before the host closes.
		if (mOwn != null) {
			mOwn.pause().stop().destroy();
		}
		host.close();
	}

	/**
	 * Fails the test unless the login state reaches LOGIN_OK, then returns the id the server knows
	 * this customer by; pushes to any other id would not reach this chat.
	 */
	private String waitLogin() {
		assertTrue(host.waitFor(() -> LoginServiceManeger.instance().getLoginState() == LoginEvent.Event.LOGIN_OK));
		return LoginServiceManeger.instance().getLoginId();
	}

	/**
	 * Query values with Chinese text pass through this so the admin endpoint gets them intact as
	 * percent-encoded UTF-8 bytes.
	 */
	static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	private static void push(String id, String frame) {
		// A false delivered flag fails at once, instead of the test timing out later on a screen
		// check.
		assertTrue(AppHost.admin("push?customerId=" + id, frame).optBoolean("delivered"));
	}

	@Test
	public void pushesShowFormAndOrderCardsAndToasts() throws Exception {
		host.startService();
		DoctorChatActivity chat = host.start(DoctorChatActivity.class, null);
		String id = waitLogin();

		// Frame 10004 carries the name in server_params, and the info page opened from the card's
		// button must show that name.
		push(id, "{\"server_code\":10004,\"server_params\":{\"REGISTER_NAME\":\"张小明\"}}");
		assertTrue(host.shows(chat, "我需要您的个人信息来帮助您挂号"));
		AppHost.byText(chat.getWindow().getDecorView(), "去填写").performClick();
		Activity info = host.follow(chat);
		assertTrue(info instanceof DoctorChatMyinformation);
		assertTrue(AppHost.texts(info.getWindow().getDecorView()).contains("张小明"));

		// The order comes back under result; its ORDER_ID drives the later status changes.
		JSONObject order = AppHost.admin("order?customerId=" + id + "&name=" + enc("陪诊服务") + "&price=88", null)
				.getJSONObject("result");
		// The card text is matched whole with its line breaks: name, name plus 服务, price and a
		// starting status of 待支付.
		assertTrue(host.shows(chat, "陪诊服务\n陪诊服务服务\n价格：88\n状态：待支付"));
		String orderId = order.getString("ORDER_ID");
		AppHost.admin("order?orderId=" + orderId + "&status=" + enc("已支付"), null);
		assertTrue(host.shows(chat, "价格：88\n状态：已支付"));
		// The status sent here is the plain word cancel, yet the card must show 已取消, so the
		// mapping from server value to shown text is checked too.
		AppHost.admin("order?orderId=" + orderId + "&status=cancel", null);
		assertTrue(host.shows(chat, "价格：88\n状态：已取消"));
		// The card is found by its first line; clicking it starts the payment page, whose URL must
		// end with the order query for this ORDER_ID.
		AppHost.byText(chat.getWindow().getDecorView(), "陪诊服务\n").performClick();
		Intent page = shadowOf(chat).getNextStartedActivity();
		assertEquals(PayWebUtil.class.getName(), page.getComponent().getClassName());
		assertTrue(page.getStringExtra(PayWebUtil.URL_PARAME).endsWith("Type=returnOrderMesg&ORDER_ID=" + orderId));

		// Frames 10005 and 10011 carry only a message, which shows as a toast; waiting on the
		// latest toast proves each one in turn.
		push(id, "{\"server_code\":10005,\"message\":\"医生已接单\"}");
		assertTrue(host.waitFor(() -> "医生已接单".equals(ShadowToast.getTextOfLatestToast())));
		push(id, "{\"server_code\":10011,\"message\":\"客服马上就到\"}");
		assertTrue(host.waitFor(() -> "客服马上就到".equals(ShadowToast.getTextOfLatestToast())));
	}

	/** The 10009 frame's server_params reach the title button; type 0 hides it. */
	@Test
	public void activityPushShowsTitleButtonAndType0HidesIt() throws Exception {
		host.startService();
		DoctorChatActivity chat = host.start(DoctorChatActivity.class, null);
		String id = waitLogin();
		TextView button = (TextView) chat.findViewById(R.id.title_right2);
		assertEquals(View.GONE, button.getVisibility());

		// The reply echoes the frame as sent, including a url in server_params that the test did
		// not supply, so the expected URL is read from it.
		JSONObject sent = AppHost.admin("push?customerId=" + id,
				"{\"server_code\":10009,\"server_params\":{\"ACTIVITIES_NAME\":\"春季义诊\"}}");
		String url = sent.getJSONObject("frame").getJSONObject("server_params").getString("url");
		assertTrue(host.waitFor(() -> button.getVisibility() == View.VISIBLE));
		assertEquals("春季义诊", button.getText().toString());
		button.performClick();
		Intent page = shadowOf(chat).getNextStartedActivity();
		assertEquals(CommonWebUIActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(url, page.getStringExtra(CommonWebUIActivity.URL));
		assertEquals("春季义诊", page.getStringExtra(CommonWebUIActivity.TITLE_NAME));

		// A frame with type 0 hides the button again, and a click on the hidden button then starts
		// nothing.
		push(id, "{\"server_code\":10009,\"server_params\":{\"type\":0}}");
		assertTrue(host.waitFor(() -> button.getVisibility() == View.GONE));
		button.performClick();
		assertEquals(null, shadowOf(chat).getNextStartedActivity());
	}

	/** An order pushed while the chat is in the background waits as unread and shows when it returns. */
	@Test
	public void orderPushedWhileAwayShowsOnReturn() throws Exception {
		host.startService();
		// Built directly rather than through the host so the lifecycle can be driven step by step;
		// setup runs create, start and resume.
		mOwn = Robolectric.buildActivity(DoctorChatActivity.class).setup();
		host.idle();
		String id = waitLogin();
		// The chat goes to the background before the order is created.
		mOwn.pause().stop();

		assertTrue(AppHost.admin("order?customerId=" + id + "&name=" + enc("送药上门") + "&price=20", null).optBoolean("delivered"));
		// While stopped, the unread count must reach exactly 1 and the card must stay off the
		// screen.
		assertTrue(host.waitFor(() -> HApplication.getAppData().getNoReadMesgSize() == 1));
		assertFalse(AppHost.texts(mOwn.get().getWindow().getDecorView()).toString().contains("送药上门"));
		// Restart and resume bring the card onto the screen and the unread count back to 0.
		mOwn.restart().resume();
		assertTrue(host.shows(mOwn.get(), "送药上门\n送药上门服务\n价格：20"));
		assertEquals(0, HApplication.getAppData().getNoReadMesgSize());
	}
}
