/*
 * Tests ArrayWheelAdapter and WheelView directly, then checks the refusal toasts of the profile,
 * phone and password forms. Form checks use toastOn, which clears old toasts, clicks, lets the
 * host idle and returns the newest toast. The rows helper builds the list-of-maps input the
 * adapter reads by its "name" key, and login comes from SettingJobsTest.
 */
package com.example.doctorchat.ui.setting;

import static com.example.doctorchat.ui.setting.SettingJobsTest.drag;
import static com.example.doctorchat.ui.setting.SettingJobsTest.login;
import static com.example.doctorchat.AppHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.example.doctorchat.AppHost;
import com.example.doctorchat.R;
import com.example.doctorchat.adapter.ArrayWheelAdapter;
import com.example.doctorchat.ui.views.OnWheelScrollListener;
import com.example.doctorchat.ui.views.WheelView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The wheel rules the profile screens rest on, and the mistakes their forms refuse. */
@RunWith(RobolectricTestRunner.class)
public class SettingRulesTest {
    /**
     * A new host for each test, closed in tearDown.
     */
    final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void arrayWheelAdapterWrapsIndexesAndCutsLongNames() {
        ArrayWheelAdapter a = new ArrayWheelAdapter(rows("头痛", "腹部持续性疼痛感", "发热"), 7);
        // The count passed in (7) is reported, not the list size (3).
        assertEquals(7, a.getItemsCount());
        // Index 3 wraps to 3 mod 3 = 0, giving "头痛"; index 4 wraps to 1, and that eight-character
        // name is cut to its first five characters plus "...".
        assertEquals("头痛", a.getItem(3));
        assertEquals("腹部持续性...", a.getItem(4));
        // A name of exactly five characters is not cut.
        assertEquals("12345", new ArrayWheelAdapter(rows("12345"), 1).getItem(0));
        // The String[] constructor also wraps: index 3 mod 2 = 1 gives "女". An empty list gives ""
        // rather than failing.
        assertEquals("女", new ArrayWheelAdapter(new String[]{"男", "女"}, 2).getItem(3));
        assertEquals("", new ArrayWheelAdapter(new ArrayList<Map<String, String>>(), 0).getItem(0));
    }

    @Test
    public void wheelViewKeepsItsItemInRangeAndADragSettlesOnTheNearestRow() {
        WheelView w = new WheelView(host.app());
        w.setAdapter(new ArrayWheelAdapter(rows("1", "2", "3", "4", "5", "6", "7", "8", "9", "10"), 10));
        // Collects change and scroll events in the order they arrive, as one log.
        final List<String> told = new ArrayList<String>();
        w.addChangingListener((wheel, from, to) -> told.add(from + ">" + to));
        w.addScrollingListener(new OnWheelScrollListener() {
            public void onScrollingStarted(WheelView wheel) {
                told.add("scroll");
            }

            public void onScrollingFinished(WheelView wheel) {
                told.add("stop");
            }
        });
        w.setCurrentItem(3);
        w.setCurrentItem(99);
        // setCurrentItem clamps: 99 becomes 9, the last of ten rows, and -1 becomes 0. Each call
        // still reports its from>to change.
        assertEquals(9, w.getCurrentItem());
        w.setCurrentItem(-1);
        assertEquals(0, w.getCurrentItem());
        drag(w, 2.4f);
        // A 2.4-row drag settles on the nearest row, 2. A 30-row drag stops at the last row, 9,
        // and dragging back one row gives 8.
        assertEquals(2, w.getCurrentItem());
        drag(w, 30);
        assertEquals(9, w.getCurrentItem());
        drag(w, -1);
        assertEquals(8, w.getCurrentItem());
        // The first two drags show up as one scrolling session, with a single scroll and a single
        // stop, while the third drag gets its own.
        assertEquals("[0>3, 3>9, 9>0, scroll, 0>2, 2>9, stop, scroll, 9>8, stop]", told.toString());
    }

    @Test
    public void profileFormsRefuseMistakes() {
        login(host);
        Activity a = host.start(PersonSettingActivity.class, null);
        View save = a.findViewById(R.id.title_right2);
        type(a, R.id.name, "");
        // An empty name is refused first; once a name is given, a missing age is refused next.
        assertEquals("姓名不能为空", toastOn(save));
        type(a, R.id.name, "张三");
        assertEquals("请选择年龄", toastOn(save));
        assertFalse(a.isFinishing());

        Activity b = host.start(RegisterInfoActivity.class, null);
        View sure = b.findViewById(R.id.sure);
        type(b, R.id.name, "李四");
        assertEquals("请选择性别", toastOn(sure));
        b.findViewById(R.id.sex).performClick();
        // Opening the sex popup and confirming without dragging still counts as choosing its first
        // row.
        shadowOf(host.app()).getLatestPopupWindow().getContentView().findViewById(R.id.wheel_utils_sure).performClick();
        type(b, R.id.phone, "1380013800");
        // Ten digits are refused, while the eleven digits typed next pass this check.
        assertEquals("请输入正确的手机号码", toastOn(sure));
        type(b, R.id.phone, "13800138000");
        // An empty, a 14-character and a 19-character ID number are each refused.
        for (String number : new String[]{"", "11010119800307", "11010119800307123X1"}) {
            type(b, R.id.number, number);
            assertEquals("请输入正确的身份号码", toastOn(sure));
        }
        assertFalse(b.isFinishing());
    }

    @Test
    public void phoneAndPasswordFormsRefuseMistakes() {
        String phone = login(host);
        Activity a = host.start(UpdatePhoneActivity.class, null);
        type(a, R.id.phone_number, "23800138000");
        // Eleven digits starting with 2 are refused, so the check is about more than length.
        assertEquals("请输入正确的手机号码", toastOn(a.findViewById(R.id.send_code)));
        type(a, R.id.phone_number, phone);
        assertEquals("请输入正确的验证码", toastOn(a.findViewById(R.id.next)));
        type(a, R.id.code, "000000");
        // This toast is ignored because the server answers later; waitFor then polls until "验证码错误"
        // appears, and no next screen opens.
        toastOn(a.findViewById(R.id.next));
        assertTrue(host.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());

        Activity b = host.start(UpdatePhoneSecondActivity.class, null);
        // The second step refuses an empty phone.
        assertEquals("请输入正确的手机号码", toastOn(b.findViewById(R.id.next)));

        Activity c = host.start(UpdatePswdActivity.class, null);
        View sure = c.findViewById(R.id.sure);
        assertEquals("请输入旧密码", toastOn(sure));
        // A wrong old password is refused before any length check on the new one.
        type(c, R.id.old_pawd, "abc999");
        assertEquals("旧密码输入错误", toastOn(sure));
        type(c, R.id.old_pawd, SettingJobsTest.PWD);
        type(c, R.id.new_pswd, "12345");
        // Five characters are refused; the allowed length is 6 to 12.
        assertEquals("密码长度必须是6到12位", toastOn(sure));
        type(c, R.id.new_pswd, "xyz789");
        // A confirmation that differs by one character is refused, and the screen stays open.
        type(c, R.id.again_paswd, "xyz788");
        assertEquals("两次密码输入不一致", toastOn(sure));
        assertFalse(c.isFinishing());
    }

    private String toastOn(View button) {
        // Clears earlier toasts, so a stale one is never returned; the result is null if the click
        // shows none.
        ShadowToast.reset();
        button.performClick();
        host.idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static ArrayList<Map<String, String>> rows(String... names) {
        ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (String name : names) {
            Map<String, String> row = new HashMap<String, String>();
            row.put("name", name);
            list.add(row);
        }
        return list;
    }
}
