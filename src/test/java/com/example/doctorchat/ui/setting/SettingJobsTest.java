/*
 * Robolectric tests that drive the personal settings screens end to end through AppHost. Most
 * tests first call login, which registers a fresh account and logs it in. They then type into and
 * click the screen, wait for it to finish, and check the toast. To confirm what the server stored,
 * they call relogin again and read the returned User. The pick and drag helpers work the wheel
 * popups with real touch events, and tearDown closes the host after each test.
 */
package com.example.doctorchat.ui.setting;

import static com.example.doctorchat.AppHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.doctorchat.AppHost;
import com.example.doctorchat.R;
import com.example.doctorchat.entity.User;
import com.example.doctorchat.socket.LoginServiceManeger;
import com.example.doctorchat.ui.FeedBackContentActivity;
import com.example.doctorchat.ui.LoginActivity;
import com.example.doctorchat.ui.chatting.DoctorChatActivity;
import com.example.doctorchat.ui.views.WheelView;
import com.example.doctorchat.utils.MD5Utils;
import com.example.doctorchat.utils.RingPlayer;
import com.example.doctorchat.utils.SharePreUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** The personal settings screens with an account registered and logged in through the server. */
@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {
    /**
     * The password every account made by login gets; SettingRulesTest reads it too, and relogin
     * hashes it with MD5Utils before sending.
     */
    static final String PWD = "abc123";
    /**
     * JUnit builds a new instance for each test method, so every test gets its own host, which
     * tearDown closes.
     */
    final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void j20_soundSwitchIsSavedAndObeyedAndRowsOpenTheirScreens() {
        Uri tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Gives the shadow player a 500 ms entry for the default notification tone, so a player
        // opened on that URI can prepare and play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app(), tone), new ShadowMediaPlayer.MediaInfo(500, 0));
        ((AudioManager) host.app().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Records every MediaPlayer created, so the list size shows whether a call to
        // playPressSound made a player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        Activity a = host.start(PersonSettingMainActivity.class, null);
        CheckBox sound = (CheckBox) a.findViewById(R.id.sounds);
        // A fresh start has sound off, and with sound off playPressSound creates no player at all.
        assertFalse(sound.isChecked());
        RingPlayer.playPressSound(a);
        assertTrue(players.isEmpty());

        sound.performClick();
        assertTrue(SharePreUtils.getSoundsBoolean(a));
        // A second start of the screen reads the stored value back, so the checked state outlives
        // the activity.
        assertTrue(((CheckBox) host.start(PersonSettingMainActivity.class, null).findViewById(R.id.sounds)).isChecked());
        RingPlayer.playPressSound(a);
        // Sound on: exactly one player is made, and it is already playing.
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());

        sound.performClick();
        assertFalse(SharePreUtils.getSoundsBoolean(a));
        RingPlayer.playPressSound(a);
        // Still one player after switching off, so no new sound was started.
        assertEquals(1, players.size());

        int[] rows = {R.id.about_1, R.id.about_2, R.id.about_3};
        // Paired with rows by index: about_1 opens PersonSettingActivity, about_2
        // UpdatePhoneActivity, about_3 UpdatePswdActivity.
        Class<?>[] screens = {PersonSettingActivity.class, UpdatePhoneActivity.class, UpdatePswdActivity.class};
        for (int i = 0; i < rows.length; i++) {
            a.findViewById(rows[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass checks only the
            // screen its own click started.
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void j21_profilePickedOnTheWheelsIsSaved() {
        String phone = login(host);
        Activity a = host.start(PersonSettingActivity.class, null);
        ((TextView) a.findViewById(R.id.name)).setText("张三");
        TextView age = (TextView) a.findViewById(R.id.age), sex = (TextView) a.findViewById(R.id.sex);
        // Age starts at index 0; dragging 34 rows lands on index 34, which shows as "35岁", so the
        // label is index + 1.
        age.performClick();
        pick(34);
        assertEquals("35岁", age.getText().toString());
        sex.performClick();
        // On the sex wheel, index 1 is "女".
        pick(1);
        assertEquals("女", sex.getText().toString());
        age.performClick();
        // Reopening the age popup puts the wheel back on the chosen index 34; the popup is then
        // dismissed so it is not left open.
        assertEquals(34, wheel().getCurrentItem());
        shadowOf(host.app()).getLatestPopupWindow().dismiss();

        // title_right2 is the save button; the screen finishes only after the save succeeds, so
        // waitFor polls for isFinishing.
        a.findViewById(R.id.title_right2).performClick();
        assertTrue(host.waitFor(a::isFinishing));
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // Logging in again returns what the server stored: age as the number "35", and sex as the
        // code "W" for "女".
        User fresh = relogin(host, phone, PWD);
        assertEquals("张三", fresh.CUSTOMER_NAME);
        assertEquals("35", fresh.CUSTOMER_AGE);
        assertEquals("W", fresh.CUSTOMER_SEX);
    }

    @Test
    public void j22_phoneChangedWithCodesToOldAndNewPhone() {
        String phone = login(host);
        Activity a = host.start(UpdatePhoneActivity.class, null);
        assertTrue(sendCode(a, phone));
        // The code sent to the old phone is read back through AppHost.admin and typed into the
        // form.
        type(a, R.id.code, AppHost.admin("sms?phone=" + phone, null).optString("result"));
        a.findViewById(R.id.next).performClick();
        assertTrue(host.waitFor(a::isFinishing));
        // follow returns the screen started by a, which must be the second step for the new phone.
        Activity b = host.follow(a);
        assertTrue(b instanceof UpdatePhoneSecondActivity);

        String newPhone = AppHost.newPhone();
        assertTrue(sendCode(b, newPhone));
        type(b, R.id.code, AppHost.admin("sms?phone=" + newPhone, null).optString("result"));
        b.findViewById(R.id.next).performClick();
        assertTrue(host.waitFor(b::isFinishing));
        assertEquals("手机号修改成功", ShadowToast.getTextOfLatestToast());
        // After success, the logged-in entity already carries the new number.
        assertEquals(newPhone, LoginServiceManeger.instance().getLoginEntity().PHONE_NUMBER);
        // Proves the account now logs in under the new phone.
        nextStartLogsIn(newPhone);
    }

    @Test
    public void j23_passwordChangedAfterTheOldOneIsChecked() {
        String phone = login(host);
        Activity a = host.start(UpdatePswdActivity.class, null);
        type(a, R.id.old_pawd, PWD);
        type(a, R.id.new_pswd, "xyz789");
        type(a, R.id.again_paswd, "xyz789");
        a.findViewById(R.id.sure).performClick();
        assertTrue(host.waitFor(a::isFinishing));
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        // Same phone, and the password is now changed, yet the saved account still logs in on the
        // next start.
        nextStartLogsIn(phone);
    }

    /** A later start of the chat logs in with the saved account. */
    void nextStartLogsIn(String phone) {
        // Starting the chat screen is what triggers the login here; loginBy waits for that login
        // to complete for this phone.
        host.loginBy(phone, () -> host.start(DoctorChatActivity.class, null));
    }

    @Test
    public void j24_feedbackRefusedEmptyThenSentAndScreenCloses() {
        login(host);
        Activity a = host.start(FeedBackContentActivity.class, null);
        a.findViewById(R.id.title_right2).performClick();
        // An empty submit gets a toast and leaves the screen open.
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        type(a, R.id.content, "回答很有帮助");
        a.findViewById(R.id.title_right2).performClick();
        assertTrue(host.waitFor(a::isFinishing));
        assertEquals("感谢您的反馈，我们会尽快处理", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j32_settingsOpenLoginForAGuestElseProfileAndSystemSettings() {
        host.startService();
        // Guest login: as in relogin, the login call runs on its own thread while loginBy waits
        // for it, here with an empty phone.
        host.loginBy("", () -> new Thread(() -> LoginServiceManeger.instance().loginEmpty()).start());
        Activity a = host.start(SettingContentActivity.class, null);
        a.findViewById(R.id.about).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.grade).performClick();
        // As a guest, both rows lead to LoginActivity instead of their screens.
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Same activity a after logging in, yet the rows now open their screens, so the login
        // state is checked on each click.
        login(host);
        a.findViewById(R.id.about).performClick();
        assertTrue(host.follow(a) instanceof PersonSettingActivity);
        a.findViewById(R.id.grade).performClick();
        assertTrue(host.follow(a) instanceof SystemSettingActivity);
    }

    @Test
    public void j33_pushAndLocationFlagsSavedOnTheServer() {
        String phone = login(host);
        User user = LoginServiceManeger.instance().getLoginEntity();
        // The flags are read before the clicks, and each click is expected to flip one.
        int push = user.PUSH_FLAG, location = user.LOCATION_FLAG;
        Activity a = host.start(SystemSettingActivity.class, null);
        a.findViewById(R.id.push).performClick();
        a.findViewById(R.id.location).performClick();
        a.findViewById(R.id.title_right2).performClick();
        assertTrue(host.waitFor(a::isFinishing));
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        User fresh = relogin(host, phone, PWD);
        // Stored as 1 minus the old value, so the flags are 0 or 1; for example, push 0 comes back
        // as 1.
        assertEquals(1 - push, fresh.PUSH_FLAG);
        assertEquals(1 - location, fresh.LOCATION_FLAG);
    }

    /** onSendHttp sends the form with the ID number just typed. */
    @Test
    public void j34_registrationInfoReachesTheServerWithTheTypedIdNumber() {
        String phone = login(host);
        Activity a = host.start(RegisterInfoActivity.class, null);
        type(a, R.id.name, "李四");
        a.findViewById(R.id.age).performClick();
        // Age index 39 is saved as "40" and sex index 0 as "M", matching the index + 1 rule seen
        // in j21.
        pick(39);
        a.findViewById(R.id.sex).performClick();
        pick(0);
        type(a, R.id.phone, phone);
        // An 18-character ID number; SettingRulesTest shows shorter or longer ones refused.
        type(a, R.id.number, "11010119800307123X");
        a.findViewById(R.id.sure).performClick();
        assertTrue(host.waitFor(a::isFinishing));
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        User fresh = relogin(host, phone, PWD);
        assertEquals("11010119800307123X", fresh.CUSTOMER_ID_NUMBER);
        assertEquals("李四", fresh.CUSTOMER_NAME);
        assertEquals("40", fresh.CUSTOMER_AGE);
        assertEquals("M", fresh.CUSTOMER_SEX);
    }

    // ---- helpers

    private boolean sendCode(Activity a, String phone) {
        type(a, R.id.phone_number, phone);
        View button = a.findViewById(R.id.send_code);
        button.performClick();
        // A sent code is recognised by the button becoming disabled; the result is whatever
        // waitFor returns, true once that happens.
        return host.waitFor(() -> !button.isEnabled());
    }

    WheelView wheel() {
        // Reads the wheel from the latest popup, so a wheel popup must have been opened first.
        return (WheelView) shadowOf(host.app()).getLatestPopupWindow().getContentView().findViewById(R.id.wheel_one);
    }

    /** Drags the open popup's wheel up by whole rows (44dp each), slowly as a finger would, then confirms. */
    void pick(int rows) {
        // The popup is captured before the drag, and after the confirm click it must be closed.
        PopupWindow popup = shadowOf(host.app()).getLatestPopupWindow();
        drag(wheel(), rows);
        popup.getContentView().findViewById(R.id.wheel_utils_sure).performClick();
        assertFalse(popup.isShowing());
    }

    static void drag(View w, float rows) {
        // Moves upward by rows × 44 dp in pixels; at density 1 and 2.4 rows, the finger goes from
        // 400 to 294.4. A negative rows value drags downward instead.
        float y = 400, to = y - rows * 44 * w.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        // The move comes a full second after the down, and the up a second later, so the drag is
        // slow and should not fling.
        w.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 50, to, 0));
        w.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 50, to, 0));
    }

    /** Registers a fresh account through the server and logs in with it as LoginActivity does; returns the phone. */
    static String login(AppHost host) {
        // The service is started before registering, and the new account is then logged in with
        // PWD.
        host.startService();
        String phone = AppHost.register(PWD);
        relogin(host, phone, PWD);
        return phone;
    }

    /** Logs in through LoginServiceManeger and returns the user made from the server's fresh server_params. */
    static User relogin(AppHost host, final String phone, String password) {
        final String md5 = MD5Utils.getMD5(password);
        // The MD5 hash is computed on the test thread; the login call itself runs on a new thread,
        // and loginBy returns the resulting User.
        return host.loginBy(phone, () -> new Thread(() -> LoginServiceManeger.instance().login(phone, md5)).start());
    }
}
