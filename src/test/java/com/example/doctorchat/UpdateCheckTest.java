/*
 * Checks the version check made each time the chat starts, against a version the test sets on the
 * server through the admin endpoint. A current version gives a notice. A newer optional version
 * asks first, then reports low storage or queues a download in the system download manager. A
 * forced version downloads inside the app behind a progress dialog and then starts the package
 * installer.
 */
package com.example.doctorchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.example.doctorchat.ui.chatting.DoctorChatActivity;

import java.io.File;

import doctorserver.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The update check on chat start, with its three answers: latest, optional, forced. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        // An empty name with must=0 resets the server, so the next test again sees the latest
        // version.
        AppHost.admin("version?name=&must=0", null);
        host.close();
    }

    /** Opens the chat and waits for the update dialog whose message holds the text; clicks "现在更新". */
    private DoctorChatActivity chatUpdating(String text) {
        DoctorChatActivity chat = host.start(DoctorChatActivity.class, null);
        // String.valueOf turns a missing dialog into the text null, so the wait keeps polling
        // instead of throwing.
        assertTrue(host.waitFor(() -> String.valueOf(AppHost.dialog()).contains(text)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("现在更新", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        return chat;
    }

    @Test
    public void updateCheckOnChatStart() throws Exception {
        host.start(DoctorChatActivity.class, null);
        assertTrue(host.waitFor(() -> "您当前为最新版本".equals(AppHost.dialog())));

        AppHost.admin("version?name=99.0&must=0", null);
        DoctorChatActivity chat = chatUpdating("发现新版本 99.0（当前 1.0），是否现在更新？");
        // Without mounted external storage that has free space, accepting the update reports low
        // memory and downloads nothing.
        assertEquals("您的内存空间不足", AppHost.dialog());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A large block count registered for the storage directory lets the next attempt pass the
        // space check.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        chatUpdating("是否现在更新");
        DownloadManager dm = (DownloadManager) chat.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        // The single request points at the app package under the test server's base URL.
        assertEquals(StandInServer.BASE + "download/app.apk", shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
        assertEquals("正在后台下载新版本", ShadowToast.getTextOfLatestToast());

        AppHost.admin("version?name=99.0&must=1", null);
        DoctorChatActivity forced = chatUpdating("需要更新后才能使用");
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("正在下载新版本", shadowOf(progress).getTitle());
        // A one-element array lets the lambda keep the intent it polled, since a captured local
        // must stay effectively final.
        Intent[] install = {null};
        // The install intent comes only after the download ends, so it is polled rather than read
        // once.
        assertTrue(host.waitFor(() -> (install[0] = shadowOf(forced).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // A non-empty file behind the intent's path proves the download wrote bytes.
        assertTrue(new File(install[0].getData().getPath()).length() > 0);
        // At the end the progress stands at 100 and the dialog is no longer showing.
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
    }
}
