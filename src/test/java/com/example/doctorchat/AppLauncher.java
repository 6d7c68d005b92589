package com.example.doctorchat;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.example.doctorchat.socket.LoginEvent;
import com.example.doctorchat.socket.LoginServiceManeger;
import com.example.doctorchat.ui.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric is the app's host here. Run with `mvn -B test -Dtest=AppLauncher`
 * (not picked up by a plain `mvn test`). It starts the server stand-in, the app and its launcher
 * screen, plays the host's part, and shows each screen reached (console and target/screens/).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() {
        AppHost host = new AppHost();
        Activity splash = host.start(WelcomeActivity.class, null);
        host.show(splash, "1-splash");
        host.idleFor(3);
        Activity guide = host.follow(splash);
        host.show(guide, "2-guide");
        ViewPager pager = (ViewPager) guide.findViewById(R.id.pager);
        pager.setCurrentItem(3);
        host.idle();
        host.show(guide, "3-guide-last");
        guide.findViewById(R.id.btn).performClick();
        Activity chat = host.follow(guide);
        host.waitFor(() -> LoginServiceManeger.instance().getLoginState() == LoginEvent.Event.LOGIN_OK);
        System.out.println("== login " + LoginServiceManeger.instance().getLoginState() + ", guest customer "
                + LoginServiceManeger.instance().getLoginId());
        host.idleFor(1);
        host.show(chat, "4-chat");
    }
}
