/*
 * Drives the chat screen's popup and side menus, the consultation history, the background and
 * avatar pickers and location reporting through real activities. Most tests open the chat with
 * host.chat(), act on one screen, then read the result back from another, so each check spans two
 * activities that share the app's saved state. Started activities are read off the shadow queue
 * with next(), and dialogs and popups from Robolectric's latest-dialog and latest-popup records.
 */
package com.example.doctorchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.example.doctorchat.service.CoreService;
import com.example.doctorchat.ui.HistoryTitleListActivity;
import com.example.doctorchat.ui.LoginActivity;
import com.example.doctorchat.ui.RoleActivity;
import com.example.doctorchat.ui.about.ElseActivity;
import com.example.doctorchat.ui.chatting.ChoiseBgActivity;
import com.example.doctorchat.ui.chatting.DoctorChatActivity;
import com.example.doctorchat.ui.chatting.HistoryChatContentActivity;
import com.example.doctorchat.ui.chatting.SlidingMenuActivity;
import com.example.doctorchat.utils.BaiduLocationManager;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The chat menu, consultation history, background, avatar, side menu and location. */
@RunWith(RobolectricTestRunner.class)
public class ChatMenuJobsTest {
	/**
	 * JUnit builds a new instance for each test, so each test gets its own host.
	 */
	private final AppHost host = new AppHost();

	@After
	public void tearDown() {
		// Runs after every test, passing or failing, so each host is closed.
		host.close();
	}

	/**
	 * Types into the chat's input field and presses send, so the text goes out through the
	 * screen's own send handler.
	 */
	private void say(DoctorChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.content)).setText(text);
		chat.findViewById(R.id.send_msg).performClick();
	}

	/** Binds a cell made for the second position to the chosen first one, as a scrolled grid recycles cells; nothing may be picked by it. */
	private static void recycleForTheChosenCell(ViewGroup grid) {
		ListAdapter cells = ((GridView) grid).getAdapter();
		// The view returned for position 1 is passed as the convertView for position 0, so the
		// adapter must rebind a recycled cell instead of inflating a new one.
		cells.getView(0, cells.getView(1, null, grid), grid);
	}

	private static String next(Activity a) {
		// getNextStartedActivity removes the intent it returns, so each call sees only activities
		// started since the previous call; null means none was started.
		Intent next = shadowOf(a).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	/**
	 * Each of the five rows is tried on a freshly opened popup, because a click closes it.
	 */
	@Test
	public void menuRowsAskAGuestToLogIn() {
		DoctorChatActivity chat = host.chat();
		for (int row : new int[] { R.id.line1, R.id.line2, R.id.line3, R.id.line4, R.id.line5 }) {
			chat.findViewById(R.id.title_back).performClick();
			PopupWindow popup = shadowOf(host.app()).getLatestPopupWindow();
			assertTrue(popup.isShowing());
			View menu = popup.getContentView();
			// The tapped row is INVISIBLE when the popup first shows; the texts are read only
			// after a one-second idle.
			assertEquals(View.INVISIBLE, menu.findViewById(row).getVisibility());
			host.idleFor(1);
			// A guest sees the login entry, and the logout row stays GONE.
			assertEquals("[历史提问, 个人设置, 意见反馈, 订单, 其他, 登录]", AppHost.texts(menu).toString());
			assertEquals(View.GONE, menu.findViewById(R.id.login_out).getVisibility());
			menu.findViewById(row).performClick();
			assertTrue(!popup.isShowing());
			// The fifth row needs no login and opens the other-pages screen directly; every other
			// row shows a login prompt instead.
			if (row == R.id.line5) {
				assertEquals(ElseActivity.class.getName(), next(chat));
				continue;
			}
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(AppHost.texts(dialog.getWindow().getDecorView()).contains("请登录后使用该功能"));
			// The prompt alone starts nothing; only its positive button leads to LoginActivity.
			assertEquals(null, next(chat));
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			host.idle();
			assertEquals(LoginActivity.class.getName(), next(chat));
		}
	}

	@Test
	public void historyListsTheConsultationAndOpensItReadOnly() {
		DoctorChatActivity chat = host.chat();
		HistoryTitleListActivity list = host.start(HistoryTitleListActivity.class, null);
		// A random suffix makes the question unique, so the list can first be checked not to hold
		// it.
		String question = "我想问问" + new Random().nextInt(100000);
		assertTrue(!AppHost.texts(list.getWindow().getDecorView()).toString().contains(question));
		say(chat, question);
		// The bot's reply quotes the question, which shows the message reached the server.
		assertTrue(host.shows(chat, "小壹还不太明白“" + question));

		// onRefresh is called directly instead of by a swipe; the refresh indicator must be off
		// once the new row shows.
		list.onRefresh();
		assertTrue(host.shows(list, question));
		assertTrue(!((SwipeRefreshLayout) list.findViewById(R.id.reshlayout)).isRefreshing());
		ListView rows = (ListView) list.findViewById(R.id.pull_refresh_listview);
		View row = AppHost.byText(rows, question);
		int at = rows.getPositionForView(row);
		// The row's position is passed as both position and id.
		rows.performItemClick(row, at, at);
		Activity content = host.follow(list);
		assertTrue(content instanceof HistoryChatContentActivity);
		assertTrue(host.shows(content, "小壹还不太明白“" + question));
		assertTrue(AppHost.texts(content.getWindow().getDecorView()).contains(question));
		// The history screen hides the input bar, so the consultation is read-only.
		assertEquals(View.GONE, content.findViewById(R.id.input_control).getVisibility());
	}

	@Test
	public void pickedBackgroundShowsInTheChat() {
		Activity pick = host.start(ChoiseBgActivity.class, null);
		ViewGroup grid = (ViewGroup) pick.findViewById(R.id.view);
		// Six background cells; cell 0 is the current choice and its check mark is disabled.
		assertEquals(6, grid.getChildCount());
		assertTrue(!grid.getChildAt(0).findViewById(R.id.ischeck).isEnabled());
		recycleForTheChosenCell(grid);
		assertTrue(!pick.isFinishing());
		// Cell 2 is the third background, so the chat's window background must come from
		// chat_bg_3.
		grid.getChildAt(2).findViewById(R.id.ischeck).performClick();
		assertTrue(pick.isFinishing());
		DoctorChatActivity chat = host.chat();
		BitmapDrawable bg = (BitmapDrawable) chat.getWindow().getDecorView().getBackground();
		assertEquals(R.drawable.chat_bg_3, shadowOf(bg.getBitmap()).getCreatedFromResId());
	}

	@Test
	public void pickedAvatarShowsOnTheUsersRows() {
		Activity pick = host.start(RoleActivity.class, null);
		ViewGroup grid = (ViewGroup) pick.findViewById(R.id.view);
		// Three avatar cells; tapping cell 1 picks icon_header_man_selector, which the chat then
		// shows beside the user's own message.
		assertEquals(3, grid.getChildCount());
		recycleForTheChosenCell(grid);
		assertTrue(!pick.isFinishing());
		grid.getChildAt(1).findViewById(R.id.default_header).performClick();
		assertTrue(pick.isFinishing());
		DoctorChatActivity chat = host.chat();
		say(chat, "小壹你好");
		assertTrue(host.shows(chat, "小壹你好"));
		View row = AppHost.byText(chat.getWindow().getDecorView(), "小壹你好");
		// The header image sits two levels above the message text, inside the row's container.
		ImageView header = (ImageView) ((View) row.getParent().getParent()).findViewById(R.id.chat_header);
		assertEquals(R.drawable.icon_header_man_selector, shadowOf(header.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void sideMenuEntriesOpenRoleBackgroundAndOther() {
		// entries and opens are parallel arrays; colse opens nothing, so its expected next
		// activity is null.
		int[] entries = { R.id.role, R.id.bg, R.id.more, R.id.colse };
		Class<?>[] opens = { RoleActivity.class, ChoiseBgActivity.class, ElseActivity.class, null };
		for (int i = 0; i < entries.length; i++) {
			// Every entry finishes the menu, so a new one is started for each entry.
			Activity menu = host.start(SlidingMenuActivity.class, null);
			menu.findViewById(entries[i]).performClick();
			assertTrue(menu.isFinishing());
			assertEquals(opens[i] == null ? null : opens[i].getName(), next(menu));
		}
	}

	/** The place found by CoreService goes to the server, whose texts the chat sends to the bot. */
	@Test
	public void locationIsSentToTheBotAsTheUsersMessage() throws Exception {
		// BaiduLocationManager keeps a static instance; clearing it makes the next use build one
		// for this test's application.
		Field single = BaiduLocationManager.class.getDeclaredField("mInstance");
		single.setAccessible(true);
		single.set(null, null); // an earlier test's application is gone
		// Permissions and a last known network location are set before the chat starts, so the
		// place is there when CoreService looks for it.
		shadowOf(host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLongitude(116.4);
		here.setLatitude(39.9);
		shadowOf((LocationManager) host.app().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		DoctorChatActivity chat = host.chat();
		// The coordinates come out with two decimals, 116.4 as 116.40 and 39.9 as 39.90; the first
		// line is sent as the user's message and the second is the bot's reply quoting it.
		assertTrue(host.shows(chat, "我现在的位置是东经116.40度，北纬39.90度"));
		assertTrue(host.shows(chat, "小壹记下了您的位置（我现在的位置是东经116.40度"));
	}
}
