package com.example.doctorchat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.doctorchat.entity.User;
import com.example.doctorchat.service.CoreService;
import com.example.doctorchat.socket.LoginEvent;
import com.example.doctorchat.socket.LoginServiceManeger;
import com.example.doctorchat.socket.SocketManager;
import com.example.doctorchat.ui.chatting.DoctorChatActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import doctorserver.StandInServer;

/**
 * The host's part that Android would play, shared by the tests and the launcher: the server
 * stand-in started once per JVM, every intent started for CoreService delivered to one service
 * controller, the main looper idled, the next started screen brought up, and a screen's texts
 * printed and its picture saved under target/screens/.
 */
public class AppHost {

    private ServiceController<CoreService> mService;
    private int mStartId;
    private final List<ActivityController<?>> mScreens = new ArrayList<ActivityController<?>>();

    public AppHost() {
        ShadowLog.stream = System.out;
        StandInServer.start();
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs what is due on the main looper, ends screens that finished and hands recorded service starts to CoreService. */
    public void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ActivityController<?> controller : mScreens) {
                if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                    end(controller);
                }
            }
            Intent intent;
            boolean delivered = false;
            while ((intent = shadowOf(app()).getNextStartedService()) != null) {
                if (!CoreService.class.getName().equals(intent.getComponent().getClassName())) {
                    continue;
                }
                if (mService == null) {
                    mService = Robolectric.buildService(CoreService.class, intent).create();
                }
                mService.withIntent(intent).startCommand(0, ++mStartId);
                delivered = true;
            }
            if (!delivered) {
                return;
            }
        }
    }

    public void idleFor(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
        idle();
    }

    /** Idles and waits (10 s at most) for replies from other threads until the condition holds. */
    public boolean waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            do {
                idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return true;
                }
                Thread.sleep(30);
            } while (System.currentTimeMillis() < end);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return false;
    }

    /** Starts CoreService as the splash does. */
    public void startService() {
        app().startService(new Intent(app(), CoreService.class));
        idle();
    }

    /** As after the splash: CoreService, then the chat, which logs in (a guest or the saved account). */
    public DoctorChatActivity chat() {
        startService();
        DoctorChatActivity chat = start(DoctorChatActivity.class, null);
        if (!waitFor(() -> LoginServiceManeger.instance().getLoginState() == LoginEvent.Event.LOGIN_OK)) {
            throw new AssertionError("the chat did not log in");
        }
        return chat;
    }

    /** Runs a start of a login and waits for the fresh user it brings (server_params); it has that phone ("" a guest). */
    public User loginBy(String phone, Runnable start) {
        User before = LoginServiceManeger.instance().getLoginEntity();
        start.run();
        if (!waitFor(() -> LoginServiceManeger.instance().getLoginEntity() != before
                && LoginServiceManeger.instance().getLoginState() == LoginEvent.Event.LOGIN_OK)) {
            throw new AssertionError("no new login");
        }
        assertEquals(phone, LoginServiceManeger.instance().getLoginEntity().PHONE_NUMBER);
        return LoginServiceManeger.instance().getLoginEntity();
    }

    /** Waits until the screen shows the text, letting the app's own clock run meanwhile. */
    public boolean shows(Activity activity, String text) {
        return waitWithClock(() -> texts(activity.getWindow().getDecorView()).toString().contains(text));
    }

    /** As waitFor, with the app's clock running 100 ms a round, so its timers and retries come due. */
    public boolean waitWithClock(Callable<Boolean> condition) {
        return waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            return condition.call();
        });
    }

    /** A finger pulling the view down from near its top, past its refresh point, and letting go. */
    public static void pullDown(View view) {
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60},
                {MotionEvent.ACTION_MOVE, 70}, {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}}) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 50, e[1], 0));
        }
    }

    /** The first shown view whose text starts with the given one, or null. */
    public static View byText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = byText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The message of the alert dialog shown last, while it shows; otherwise null. */
    public static String dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    public CoreService service() {
        return mService == null ? null : mService.get();
    }

    public <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        mScreens.add(controller);
        T activity = controller.setup().get();
        idle();
        return activity;
    }

    /** Brings up the screen the given one started last, as Android would. */
    @SuppressWarnings("unchecked")
    public Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(app()).getNextStartedActivity();
        }
        if (next == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
                    next.getComponent().getClassName());
            return start(type, next);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Ends what a test started: its screens (unregistering them from EventBus) and CoreService. */
    public void close() {
        for (ActivityController<?> controller : mScreens) {
            if (!controller.get().isDestroyed()) {
                end(controller);
            }
        }
        if (mService != null) {
            mService.destroy();
        }
        long end = System.currentTimeMillis() + 5000;
        while (SocketManager.isConnected() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void end(ActivityController<?> controller) {
        try {
            controller.pause().stop().destroy();
        } catch (RuntimeException ignored) {
            // a screen not yet resumed or already stopped
        }
    }

    /** Puts the text into the screen's field, as typing would. */
    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** A phone number that no account holds yet. */
    public static String newPhone() {
        return "13" + String.format("%09d", new Random().nextInt(1000000000));
    }

    /** A new account made on the server as the register screen does (code from the SMS inbox); its phone. */
    public static String register(String password) {
        String phone = newPhone();
        assertEquals(1, call("SENDCODE", "phone=" + phone).optInt("code"));
        String code = admin("sms?phone=" + phone, null).optString("result");
        assertEquals(1, call("REGIST", "phone=" + phone + "&TERMINALID=t&customerPassword=" + password
                + "&code=" + code).optInt("code"));
        return phone;
    }

    /** Calls an admin path of the server stand-in (the SMS inbox and the agents' desk). */
    public static JSONObject admin(String pathAndQuery, String body) {
        return call("admin/" + pathAndQuery, body);
    }

    /** A request to the server stand-in (a POST when there is a body); its JSON reply. */
    private static JSONObject call(String path, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(StandInServer.BASE + path).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            if (body != null) {
                connection.setDoOutput(true);
                connection.getOutputStream().write(body.getBytes("UTF-8"));
            }
            Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            return new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The texts of the shown views of a screen, in view order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Prints the screen's name and texts and saves its picture as target/screens/NAME.png. */
    public void show(Activity activity, String name) {
        View decor = activity.getWindow().getDecorView();
        System.out.println("== screen " + activity.getClass().getSimpleName() + " \"" + activity.getTitle()
                + "\": " + texts(decor));
        int width = decor.getWidth() > 0 ? decor.getWidth() : 480;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 800;
        if (decor.getWidth() == 0) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
