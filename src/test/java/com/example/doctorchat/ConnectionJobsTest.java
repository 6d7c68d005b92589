/*
 * Checks the socket connection's life: guest login and heartbeats, missed replies leading to a new
 * login frame, reconnecting when the network returns, and a failed login that stops retries. The
 * tests read the process-wide LoginServiceManeger instance and the static SocketManager.mNbc
 * connection, and one test swaps mNbc for a local socket that only records frames. Time moves with
 * host.idleFor, so several 15-second rounds run in a few calls.
 */
package com.example.doctorchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import com.example.doctorchat.service.CoreService;
import com.example.doctorchat.socket.LoginEvent;
import com.example.doctorchat.socket.LoginServiceManeger;
import com.example.doctorchat.socket.SocketManager;
import com.example.doctorchat.ui.LoginActivity;
import com.example.doctorchat.ui.chatting.DoctorChatActivity;
import com.example.doctorchat.utils.MD5Utils;
import com.example.doctorchat.utils.SharePreUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.xsocket.connection.INonBlockingConnection;
import org.xsocket.connection.NonBlockingConnection;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;

/** The connection, the reconnect when the network returns, the wake lock offline, and the login states. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionJobsTest {

    private final AppHost host = new AppHost();
    /**
     * The same instance the app updates, so its login state and id can be read directly.
     */
    private final LoginServiceManeger mLogin = LoginServiceManeger.instance();
    /**
     * The app's own connection, kept after silentPeer replaces it so that close() can still close
     * it.
     */
    private INonBlockingConnection mReal;
    /**
     * The listening socket behind silentPeer, closed after the test.
     */
    private ServerSocket mSilent;

    @After
    public void close() throws Exception {
        host.close();
        if (mReal != null) {
            mReal.close();
        }
        if (mSilent != null) {
            mSilent.close();
        }
    }

    @Test
    public void guestLoginHeartbeatsAndReconnectAfterMissedReplies() throws Exception {
        host.chat();
        String guest = mLogin.getLoginId();
        assertFalse(guest.isEmpty());
        assertEquals("", mLogin.getLoginEntity().PHONE_NUMBER);
        // Each 15-second round sends a heartbeat; the missed-reply counter keepCountTimeOut must
        // be back at 0 after every reply.
        for (int i = 0; i < 3; i++) { // each heartbeat's reply resets the count
            host.idleFor(15);
            assertTrue(host.waitFor(() -> (Integer) AccountJobsTest.field(host.service(), "keepCountTimeOut") == 0));
        }
        // the server goes silent: a peer that takes frames and never answers
        List<JSONObject> got = silentPeer();
        for (int i = 0; i < 3; i++) {
            host.idleFor(15);
        }
        // After three silent rounds exactly three frames arrive: the first two carry server_code
        // 10002, the second with the guest's customerId, and the third carries 10001 with
        // isReconnect "0".
        assertTrue(host.waitFor(() -> got.size() == 3));
        assertEquals(10002, got.get(0).getInt("server_code"));
        assertEquals(guest, got.get(1).getString("customerId"));
        assertEquals(10002, got.get(1).getInt("server_code"));
        assertEquals(10001, got.get(2).getInt("server_code"));
        assertEquals("0", got.get(2).getString("isReconnect"));
    }

    @Test
    public void reconnectsWhenNetworkReturnsAfterALoginScreenLoginWithOneHeartbeat() throws Exception {
        // A registered phone with a known password, so the login goes through the login screen
        // rather than as a guest.
        String phone = AppHost.register("abc123");
        host.chat();
        Activity login = host.start(LoginActivity.class, null);
        AppHost.type(login, R.id.number, phone);
        AppHost.type(login, R.id.password, "abc123");
        login.findViewById(R.id.login).performClick();
        assertTrue(host.waitFor(() -> login.isFinishing()));
        // The wifi info is kept so the same network can be restored later.
        NetworkInfo wifi = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        // Removing the active network and closing mNbc together mimic a lost network; the
        // broadcast then tells the app.
        SocketManager.mNbc.close(); // the lost network drops the connection
        host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // While offline the counter reads 3.
        assertTrue(host.waitFor(() -> (Integer) AccountJobsTest.field(host.service(), "keepCountTimeOut") == 3));
        assertFalse(SocketManager.isConnected());
        host.idleFor(16); // the heartbeat round finds the connection gone while offline
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // No wake lock may be held while offline; having none at all also passes.
        assertTrue(lock == null || !lock.isHeld());
        shadowOf(connectivity()).setActiveNetworkInfo(wifi);
        host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // the retry loop tries again every 15 s until the login is back
        assertTrue(host.waitWithClock(() -> SocketManager.isConnected()
                && mLogin.getLoginState() == LoginEvent.Event.LOGIN_OK));
        // The restored login is the phone account, not a guest.
        assertEquals(phone, mLogin.getLoginEntity().PHONE_NUMBER);
        // Logs are cleared so only the heartbeats after the reconnect are counted.
        ShadowLog.clear();
        host.idleFor(16);
        host.idleFor(16);
        // Each 16-second idle spans one 15-second period, so two idles must log exactly two
        // keep-alive requests.
        assertEquals(2, ShadowLog.getLogsForTag(CoreService.TAG).stream()
                .filter(log -> log.msg.contains("发送保持连接请求")).count());
    }

    @Test
    public void failedLoginShowsServerMessageAndStateNoneStopsRetries() {
        // A saved logged-in status with a fresh, unregistered phone and the MD5 of the password
        // makes the service try that account when it starts.
        SharePreUtils.saveUserStatues(true, host.app());
        SharePreUtils.saveAcctorPaswd(host.app(), new String[] {AppHost.newPhone(), MD5Utils.getMD5("abc123")});
        host.startService();
        DoctorChatActivity chat = host.start(DoctorChatActivity.class, null);
        // The server's message is shown in a dialog and the state falls to NONE.
        AccountJobsTest.dialog(host, chat, "该手机号尚未注册");
        assertEquals(LoginEvent.Event.NONE, mLogin.getLoginState());
        // Neither a direct login call nor a connectivity broadcast may move the state off NONE
        // after the failed login.
        CoreService.login(host.app()); // a retry
        host.idle();
        assertEquals(LoginEvent.Event.NONE, mLogin.getLoginState());
        host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // network back
        host.idle();
        assertEquals(LoginEvent.Event.NONE, mLogin.getLoginState());
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Points the app's connection at a local peer that records frames and never answers. */
    private List<JSONObject> silentPeer() throws Exception {
        // A synchronized list, because the reader thread adds to it while the test thread reads
        // its size.
        List<JSONObject> got = Collections.synchronizedList(new ArrayList<JSONObject>());
        // Port 0 lets the system pick a free port; the socket listens on loopback only, with a
        // backlog of 5.
        mSilent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread reader = new Thread(() -> {
            try (Socket s = mSilent.accept()) {
                // Frames are split on the literal delimiter, Pattern.quote keeping its symbols
                // from being read as regex syntax; each piece is parsed as one JSON object.
                Scanner in = new Scanner(s.getInputStream(), "UTF-8").useDelimiter(Pattern.quote("-@#$@#%0___4@$!!$#"));
                while (in.hasNext()) {
                    got.add(new JSONObject(in.next()));
                }
            } catch (Exception ignored) {
                // peer closed
            }
        });
        // A daemon thread, so a reader blocked on accept or read never keeps the JVM running.
        reader.setDaemon(true);
        reader.start();
        mReal = SocketManager.mNbc;
        // Pointing the static connection at the peer makes the app's next writes land there.
        SocketManager.mNbc = new NonBlockingConnection(InetAddress.getByName("127.0.0.1"), mSilent.getLocalPort());
        return got;
    }
}
