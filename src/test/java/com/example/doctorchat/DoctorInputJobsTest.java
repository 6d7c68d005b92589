/*
 * Tests the two doctor input fragments, each hosted in a bare PanelHost activity that records what
 * they send, and RecordMediaUtil's speech callbacks. Speech is driven by SpeechRecognizer.hear
 * between main-looper idles, so each step's posted callbacks have run before the assertions read
 * the field, the toasts or the recorded list.
 */
package com.example.doctorchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.example.doctorchat.ui.RecordMediaUtil;
import com.iflytek.cloud.SpeechRecognizer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The doctor-side input panels in a host screen, RecordMediaUtil. */
@RunWith(RobolectricTestRunner.class)
public class DoctorInputJobsTest {

	/** The host screen the panels need: it takes what they send. */
	public static class PanelHost extends FragmentActivity implements
			com.example.doctorchat.comm.DoctorChatInputFragment.DoctorInputControlListerner,
			com.example.doctorchat.ui.chatting.DoctorChatInputFragment.DoctorInputControlListerner {
		/**
		 * Every message a panel sends, in order; tests read the last entry or a fixed index.
		 */
		final List<String> sent = new ArrayList<String>();

		@Override
		public void onMessageSend(String message) {
			sent.add(message);
		}
	}

	private static void idle() {
		// Runs all tasks queued on the main looper, which is how posted speech callbacks get
		// delivered.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private PanelHost host(Fragment panel) {
		// setup() takes the activity through create, start and resume; commitNow adds the panel at
		// once, so its views can be found straight after.
		PanelHost host = Robolectric.buildActivity(PanelHost.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, panel).commitNow();
		return host;
	}

	/** Typed text goes to the host and the field empties; edit mode swaps the input and delete panels. */
	private void sendsAndSwitchesPanels(PanelHost host, EditText edit, Runnable editMode, Runnable inputMode) {
		edit.setText("请稍等，我看一下化验单");
		host.findViewById(R.id.chat_send_btn).performClick();
		// The sent text must arrive unchanged and the field must be empty afterwards.
		assertEquals("请稍等，我看一下化验单", host.sent.get(host.sent.size() - 1));
		assertEquals("", edit.getText().toString());
		editMode.run();
		assertEquals(View.VISIBLE, host.findViewById(R.id.delete_panel).getVisibility());
		assertEquals(View.GONE, host.findViewById(R.id.input_layout).getVisibility());
		inputMode.run();
		assertEquals(View.GONE, host.findViewById(R.id.delete_panel).getVisibility());
		assertEquals(View.VISIBLE, host.findViewById(R.id.input_layout).getVisibility());
	}

	@Test
	public void commPanelSendsTextSwitchesPanelsAndTakesSpeech() {
		com.example.doctorchat.comm.DoctorChatInputFragment panel = new com.example.doctorchat.comm.DoctorChatInputFragment();
		PanelHost host = host(panel);
		sendsAndSwitchesPanels(host, panel.mEditText, () -> panel.onChangeEditorMode(true),
				() -> panel.onChangeEditorMode(false));

		// Text already in the field is cleared as soon as the speech dialog opens.
		panel.mEditText.setText("旧的文字");
		host.findViewById(R.id.chat_switch).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("", panel.mEditText.getText().toString());
		idle();
		SpeechRecognizer.hear("血压一百四");
		idle();
		// button1 confirms the dialog; the heard phrase then fills the field and is sent like
		// typed text.
		dialog.findViewById(android.R.id.button1).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertEquals("血压一百四", panel.mEditText.getText().toString());
		host.findViewById(R.id.chat_send_btn).performClick();
		assertEquals("血压一百四", host.sent.get(host.sent.size() - 1));

		// nothing said: the recogniser's error is shown and the field stays empty
		host.findViewById(R.id.chat_switch).performClick();
		idle();
		// A second round with nothing heard ends in the recogniser's error toast with code 10118
		// and leaves the field empty.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		idle();
		assertEquals("您好像没有说话哦(错误码:10118)", ShadowToast.getTextOfLatestToast());
		assertEquals("", panel.mEditText.getText().toString());
	}

	@Test
	public void chattingPanelSendsTextAndEmptyTextToo() {
		com.example.doctorchat.ui.chatting.DoctorChatInputFragment panel = new com.example.doctorchat.ui.chatting.DoctorChatInputFragment();
		PanelHost host = host(panel);
		sendsAndSwitchesPanels(host, panel.mEditText, () -> panel.onChangeEditorMode(true),
				() -> panel.onChangeEditorMode(false));
		host.findViewById(R.id.chat_send_btn).performClick();
		// Index 1 follows the message the helper sent; this panel passes the empty field on as an
		// empty string.
		assertEquals("", host.sent.get(1));
	}

	@Test
	public void recordUtilGivesWordsVolumeAndAnErrorWhenNothingWasHeard() {
		final List<String> got = new ArrayList<String>();
		RecordMediaUtil util = new RecordMediaUtil(RuntimeEnvironment.getApplication());
		// The listener turns each callback into one entry, so the order of calls can be compared
		// as a single string.
		util.setRecordLister(new RecordMediaUtil.RecordLister() {
			public void onResult(String str) {
				got.add("result " + str);
			}

			public void onError() {
				got.add("error");
			}

			public void onVolumeChanged(int volume) {
				got.add("volume " + volume);
			}
		});
		util.start();
		idle();
		SpeechRecognizer.hear("咳嗽三天");
		idle();
		util.stop();
		idle();
		// One spoken phrase gives one volume callback of 12 and the result twice.
		assertEquals("[volume 12, result 咳嗽三天, result 咳嗽三天]", got.toString());

		got.clear();
		util.start();
		SpeechRecognizer.hear("不用了");
		// Cancle before stop drops what was heard, so nothing at all is reported.
		util.Cancle();
		util.stop();
		idle();
		assertEquals("[]", got.toString());

		// got is still empty from the cancelled round; a start and stop with nothing heard gives
		// exactly one error and a toast.
		util.start();
		util.stop();
		idle();
		assertEquals("[error]", got.toString());
		assertEquals("请手动打开录音权限", ShadowToast.getTextOfLatestToast());
	}
}
