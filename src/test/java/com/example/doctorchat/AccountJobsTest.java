/*
 * Robolectric tests that drive the account screens against StandInServer: logging in from the chat
 * menu, registering with an SMS code and its countdown, resetting a forgotten password, logging
 * out, being pushed out by a login from another device, and the phone and password checks of the
 * forms. Each test builds screens through AppHost, which idles the main looper and forwards
 * service starts, and reads SMS codes through its admin calls. State is shared through the
 * LoginServiceManeger singleton and saved preferences, so each test uses a new phone number and
 * close tears down screens and CoreService afterwards.
 */
package com.example.doctorchat;

import static com.example.doctorchat.AppHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.example.doctorchat.socket.LoginEvent;
import com.example.doctorchat.socket.LoginServiceManeger;
import com.example.doctorchat.ui.LoginActivity;
import com.example.doctorchat.ui.chatting.DoctorChatActivity;
import com.example.doctorchat.ui.setting.ForgetPswdActivity;
import com.example.doctorchat.utils.LoginOutDialogActivity;
import com.example.doctorchat.utils.MD5Utils;
import com.example.doctorchat.utils.SharePreUtils;
import com.example.doctorchat.utils.ValidatorUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;

import doctorserver.StandInServer;

/** Login, register, forgot password, logout, logged in elsewhere, and the form checks. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private final AppHost host = new AppHost();
    /**
     * The app's one login manager, shared across tests in the JVM; assertions read its login
     * entity and state after each flow.
     */
    private final LoginServiceManeger mLogin = LoginServiceManeger.instance();

    @After
    public void close() {
        // Ends every screen and CoreService after each test and waits for the socket to
        // disconnect, so listeners and connections of one test do not reach the next.
        host.close();
    }

    @Test
    public void loginFromMenuWrongPasswordThenSuccess() throws Exception {
        // The account is registered straight through the server, and the chat starts as a guest,
        // so menu row 6 offers login.
        String phone = AppHost.register("abc123");
        DoctorChatActivity chat = chat(null, null);
        View row = menuRow6(chat);
        assertEquals(View.VISIBLE, row.findViewById(R.id.login_text).getVisibility());
        row.performClick();
        Activity login = host.follow(chat);
        type(login, R.id.number, phone);
        // abc124 differs from the registered abc123 in its last character, so the server refuses
        // it and the login screen shows the wrong-password dialog.
        type(login, R.id.password, "abc124");
        login.findViewById(R.id.login).performClick();
        dialog(host, login, "密码错误，请重新输入");
        type(login, R.id.password, "abc123");
        login.findViewById(R.id.login).performClick();
        // Success closes the login screen; the chat's mUserId, read by reflection, must then equal
        // the id the login manager reports.
        assertTrue(host.waitFor(() -> login.isFinishing()));
        assertEquals(phone, mLogin.getLoginEntity().PHONE_NUMBER);
        assertEquals(mLogin.getLoginId(), field(chat, "mUserId"));
    }

    @Test
    public void registerWithCodeCountdownThenLoggedIn() throws Exception {
        String phone = AppHost.newPhone();
        Activity login = loginScreen();
        // The register tab shows regist_view on the same screen, reusing the number and password
        // fields of the login tab.
        login.findViewById(R.id.login_check_regist).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.regist_view).getVisibility());
        type(login, R.id.number, phone);
        type(login, R.id.password, "pass12");
        Button getCode = (Button) login.findViewById(R.id.get_code);
        getCode.performClick();
        toast(host, "验证码已发送");
        // After two seconds of looper time the button reads 58秒, and after 58 more it is enabled
        // again, so the countdown runs 60 seconds at one step per second.
        host.idleFor(2);
        assertFalse(getCode.isEnabled());
        assertEquals("58秒", getCode.getText().toString());
        host.idleFor(58);
        assertTrue(getCode.isEnabled());
        assertEquals("发送验证码", getCode.getText().toString());
        // a second code, then the login tab and back mid-countdown: the button is free again
        ShadowToast.reset();
        getCode.performClick();
        toast(host, "验证码已发送");
        assertFalse(getCode.isEnabled());
        login.findViewById(R.id.login_check_login).performClick();
        login.findViewById(R.id.login_check_regist).performClick();
        assertTrue(getCode.isEnabled());
        assertEquals("发送验证码", getCode.getText().toString());
        type(login, R.id.number, phone);
        type(login, R.id.password, "pass12");
        // The code is read back from the server's admin SMS inbox for this phone, as a user would
        // read it from the text message.
        type(login, R.id.code, AppHost.admin("sms?phone=" + phone, null).getString("result"));
        login.findViewById(R.id.regist).performClick();
        toast(host, "注册成功");
        // Registering also logs the new account in: the login screen closes and the manager's
        // entity carries the new phone.
        assertTrue(host.waitFor(() -> login.isFinishing()));
        assertEquals(phone, mLogin.getLoginEntity().PHONE_NUMBER);
    }

    @Test
    public void forgotPasswordThenLoginWithTheNewOne() throws Exception {
        String phone = AppHost.register("old123");
        Activity login = loginScreen();
        login.findViewById(R.id.foegetpswd).performClick();
        // The forgot-password link starts ForgetPswdActivity, and follow brings it up as the next
        // started screen.
        Activity forget = host.follow(login);
        assertTrue(forget instanceof ForgetPswdActivity);
        type(forget, R.id.phone_number, phone);
        forget.findViewById(R.id.send_code).performClick();
        toast(host, "验证码已发送");
        assertFalse(forget.findViewById(R.id.send_code).isEnabled());
        type(forget, R.id.code, AppHost.admin("sms?phone=" + phone, null).getString("result"));
        type(forget, R.id.paswd, "new456");
        forget.findViewById(R.id.next).performClick();
        toast(host, "密码已重置，请用新密码登录");
        // No extra wait is needed: by the time the success toast has shown, the reset screen has
        // already finished.
        assertTrue(forget.isFinishing());
        // The first login screen is still open underneath and now logs in with the new password.
        type(login, R.id.number, phone);
        type(login, R.id.password, "new456");
        login.findViewById(R.id.login).performClick();
        assertTrue(host.waitFor(() -> login.isFinishing()));
        assertEquals(phone, mLogin.getLoginEntity().PHONE_NUMBER);
    }

    @Test
    public void logoutFromMenuClearsAccount() throws Exception {
        String phone = AppHost.register("abc123");
        // With the logged-in flag and the account saved, the chat logs in as that phone, so row 6
        // shows the logout entry.
        DoctorChatActivity chat = chat(phone, "abc123");
        View row = menuRow6(chat);
        assertEquals(View.VISIBLE, row.findViewById(R.id.login_out).getVisibility());
        row.performClick();
        // The id is taken before confirming, so the wait can tell when the chat has switched to a
        // different, guest id.
        String account = mLogin.getLoginId();
        dialog(host, chat, "您确定要登出吗?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the chat goes on as a guest, and a later start stays one
        assertTrue(host.waitFor(() -> !account.equals(field(chat, "mUserId")) && mLogin.getLoginState() == LoginEvent.Event.LOGIN_OK));
        assertFalse(LoginServiceManeger.isLogined());
        // Logging out erases the saved phone and password pair.
        assertEquals(null, SharePreUtils.getAcctorPaswd(host.app()));
        // A new chat start with nothing saved logs in as a guest, whose phone is the empty string.
        host.loginBy("", () -> host.start(DoctorChatActivity.class, null));
        assertFalse(LoginServiceManeger.isLogined());
        // The first chat's menu is opened again; its last row now offers only login, and tapping
        // it opens LoginActivity.
        row = menuRow6(chat);
        assertEquals(View.VISIBLE, row.findViewById(R.id.login_text).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.login_out).getVisibility());
        row.performClick();
        assertTrue(host.follow(chat) instanceof LoginActivity);
    }

    @Test
    public void secondLoginElsewhereShowsLoginOutDialog() throws Exception {
        String phone = AppHost.register("abc123");
        chat(phone, "abc123");
        // A second raw socket to the server sends a login frame for the same phone and password
        // under another terminal id.
        try (Socket other = new Socket(StandInServer.HOST, StandInServer.SOCKET_PORT)) {
            JSONObject frame = new JSONObject().put("server_code", 10001).put("phone", phone)
                    .put("customerPassword", MD5Utils.getMD5("abc123")).put("TERMINALID", "other-device");
            other.getOutputStream().write((frame + "-@#$@#%0___4@$!!$#").getBytes("UTF-8"));
            Intent[] next = new Intent[1];
            // The app reacts by starting LoginOutDialogActivity on the application; the one-slot
            // array lets the lambda hand that intent out.
            assertTrue(host.waitFor(() -> (next[0] = shadowOf(host.app()).getNextStartedActivity()) != null));
            assertEquals(LoginOutDialogActivity.class.getName(), next[0].getComponent().getClassName());
            Activity notice = host.start(LoginOutDialogActivity.class, next[0]);
            assertTrue(AppHost.texts(notice.getWindow().getDecorView()).contains("您的账号已在其他设备登录, 如非本人操作请及时修改密码"));
            assertEquals(LoginEvent.Event.NONE, mLogin.getLoginState());
            // The button is found by position, the second child of the layout root, and checked by
            // its label 重新登录 before the click.
            ViewGroup root = (ViewGroup) ((ViewGroup) notice.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals("重新登录", ((Button) root.getChildAt(1)).getText().toString());
            root.getChildAt(1).performClick();
            Activity login = host.follow(notice);
            assertTrue(login instanceof LoginActivity);
            login.findViewById(R.id.login).performClick(); // the saved account, pre-filled
            assertTrue(host.waitFor(() -> login.isFinishing()));
            assertEquals(phone, mLogin.getLoginEntity().PHONE_NUMBER);
        }
    }

    @Test
    public void phoneAndPasswordChecksOfTheForms() {
        // Accepted: 13800138000; refused: null, empty, 10 digits, 12 digits and an 11-digit number
        // starting with 2.
        assertTrue(ValidatorUtil.checkMobile("13800138000"));
        for (String bad : new String[] {null, "", "1380013800", "138001380001", "23800138000"}) {
            assertFalse(bad, ValidatorUtil.checkMobile(bad));
        }
        Activity login = loginScreen();
        // A 10-digit number with a valid password gets only the phone toast.
        type(login, R.id.number, "1380013800");
        type(login, R.id.password, "abc123");
        login.findViewById(R.id.login).performClick();
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        type(login, R.id.number, "13800138000");
        // Empty, 5 and 13 characters all lie outside 6 to 12, each getting the length toast.
        for (String bad : new String[] {"", "abc12", "abcdefghi1234"}) {
            type(login, R.id.password, bad);
            login.findViewById(R.id.login).performClick();
            assertEquals("密码长度必须是6到12位", ShadowToast.getTextOfLatestToast());
        }
        // None of the refused attempts shows the login status view.
        assertEquals(View.GONE, login.findViewById(R.id.login_status).getVisibility());
        login.findViewById(R.id.login_check_regist).performClick();
        type(login, R.id.number, "13800138000");
        type(login, R.id.password, "abc123");
        // Valid phone and password but no code: registering asks for the code.
        login.findViewById(R.id.regist).performClick();
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        // Requesting a code checks the password too, so the 5-character abc12 gets the length
        // toast.
        type(login, R.id.password, "abc12");
        login.findViewById(R.id.get_code).performClick();
        assertEquals("密码长度必须是6到12位", ShadowToast.getTextOfLatestToast());

        Activity forget = host.start(ForgetPswdActivity.class, null);
        // An empty phone field on the reset screen fails the phone check.
        forget.findViewById(R.id.send_code).performClick();
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        type(forget, R.id.phone_number, "13800138000");
        // With neither code nor password typed, the code message is the one shown.
        forget.findViewById(R.id.next).performClick();
        assertEquals("请输入正确的验证码", ShadowToast.getTextOfLatestToast());
        type(forget, R.id.code, "123456");
        // A six-digit code passes, leaving the 13-character password to fail the length rule.
        type(forget, R.id.paswd, "abcdefghi1234");
        forget.findViewById(R.id.next).performClick();
        assertEquals("密码长度必须是6到12位", ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers

    private Activity loginScreen() {
        // CoreService is started first, as the splash would, before LoginActivity is created.
        host.startService();
        return host.start(LoginActivity.class, null);
    }

    /** The chat, logged in as a guest (phone null) or with the saved account, as on a later start. */
    private DoctorChatActivity chat(String phone, String password) {
        // A null phone leaves preferences untouched so the chat logs in as a guest; otherwise the
        // logged-in flag and the phone with the MD5 of the password are saved first.
        if (phone != null) {
            SharePreUtils.saveUserStatues(true, host.app());
            SharePreUtils.saveAcctorPaswd(host.app(), new String[] {phone, MD5Utils.getMD5(password)});
        }
        return host.chat();
    }

    /** Opens the chat menu (title button) and gives its last row. */
    private View menuRow6(Activity chat) {
        // title_back opens the menu popup; one second of looper time lets it show before the
        // latest popup is fetched.
        chat.findViewById(R.id.title_back).performClick();
        host.idleFor(1);
        PopupWindow popup = shadowOf(host.app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // line6 holds both the login_text and login_out entries, one of which is visible depending
        // on the login.
        return popup.getContentView().findViewById(R.id.line6);
    }

    static void toast(AppHost host, String text) {
        // Passes once the latest toast has this text, within AppHost's ten-second wait; the text
        // doubles as the failure message.
        assertTrue(text, host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast())));
    }

    /** Waits for a shown dialog of that screen with that message. */
    static AlertDialog dialog(AppHost host, Activity owner, String message) {
        // The one-element array carries the match out of the lambda; dialogs of another screen,
        // hidden ones or ones with other text are passed over.
        AlertDialog[] found = new AlertDialog[1];
        assertTrue(message, host.waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing() && d.getOwnerActivity() == owner
                        && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                    found[0] = (AlertDialog) d;
                    return true;
                }
            }
            return false;
        }));
        return found[0];
    }

    static Object field(Object owner, String name) throws Exception {
        // Only fields declared on the object's own class are found; an inherited field throws
        // NoSuchFieldException.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
