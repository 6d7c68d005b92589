/*
 * Checks the start: the welcome screen opens the guide while the first-start flag is unset and
 * opens the chat once it is set. The guide's last page shows the button that saves that flag and
 * opens the chat. Each test uses a fresh host, closed afterwards.
 */
package com.example.doctorchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.example.doctorchat.ui.GuiActivity;
import com.example.doctorchat.ui.WelcomeActivity;
import com.example.doctorchat.ui.chatting.DoctorChatActivity;
import com.example.doctorchat.utils.SharePreUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start and the guide. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    private final AppHost host = new AppHost();

    @After
    public void close() {
        host.close();
    }

    @Test
    public void splashOpensGuideOnFirstStartThenChat() {
        Activity splash = host.start(WelcomeActivity.class, null);
        // Starting the welcome screen also starts the service, which the host exposes.
        assertTrue(host.service() != null);
        // At two seconds nothing has started; one more second and the guide starts and the welcome
        // screen finishes, so the delay lies between two and three seconds.
        host.idleFor(2);
        assertNull(shadowOf(splash).getNextStartedActivity());
        host.idleFor(1);
        assertEquals(GuiActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // With the flag saved, the same screen leads to the chat with isLogin false; the default
        // of true makes a missing extra fail.
        SharePreUtils.saveIsFrist(host.app());
        Activity again = host.start(WelcomeActivity.class, null);
        host.idleFor(3);
        Intent chat = shadowOf(again).getNextStartedActivity();
        assertEquals(DoctorChatActivity.class.getName(), chat.getComponent().getClassName());
        assertFalse(chat.getBooleanExtra("isLogin", true));
    }

    @Test
    public void guideLastPageButtonSavesFlagAndOpensChat() {
        Activity guide = host.start(GuiActivity.class, null);
        ViewPager pager = (ViewPager) guide.findViewById(R.id.pager);
        View button = guide.findViewById(R.id.btn);
        // Four pages; the button shows only on index 3, the last, and hides again when the pager
        // leaves it.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(View.GONE, button.getVisibility());
        pager.setCurrentItem(3);
        host.idle();
        assertEquals(View.VISIBLE, button.getVisibility());
        pager.setCurrentItem(2);
        host.idle();
        assertEquals(View.GONE, button.getVisibility());
        pager.setCurrentItem(3);
        host.idle();
        // Reaching the last page does not save the flag; only the click does.
        assertFalse(SharePreUtils.getIsFrist(host.app()));
        button.performClick();
        assertTrue(SharePreUtils.getIsFrist(host.app()));
        assertTrue(guide.isFinishing());
        assertTrue(host.follow(guide) instanceof DoctorChatActivity);
    }
}
