/*
 * Robolectric tests of the 任务中心 flow. The flow covers the phone login that HomeActivity starts for
 * result, the center's entries, the one-click run in YiJianTaskActivity, and switching tasks off
 * and on in TaskActivity. openTaskCenter sets the shared fields homeController, home and tabs,
 * which returnFromLogin and opened then read, so it has to run first. The login tests go through
 * the real screens. The other tests write a token and a current account straight into SPUtil with
 * useAccount. Results such as today's task list, the bean records and the bean count are read back
 * from SPUtil and from the screens that load them.
 */
package com.dalretia.jdqd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.dalretia.jdqd.a_ui.HomeActivity;
import com.dalretia.jdqd.a_ui.bean.JDAccountBean;
import com.dalretia.jdqd.a_ui.bean.JDRecordBean;
import com.dalretia.jdqd.a_ui.me.PropertyActivity;
import com.dalretia.jdqd.a_ui.me.TaskActivity;
import com.dalretia.jdqd.a_ui.order.GoodsActivity;
import com.dalretia.jdqd.a_ui.order.JDRecordActivity;
import com.dalretia.jdqd.a_ui.order.ShopActivity;
import com.dalretia.jdqd.a_ui.view.CommonTabHost;
import com.dalretia.jdqd.a_ui.view.TaskView;
import com.dalretia.jdqd.z.TQGLoginActivity;
import com.dalretia.jdqd.z.YiJianTaskActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 任务中心: phone login, the center's screens, the one-click run and switching tasks. */
public class TaskCenterTest extends StandInTest {

    /**
     * Set by openTaskCenter, or directly in switchingTasksOffAndOnChangesTheList; the other
     * helpers read them without checking for null.
     */
    private ActivityController<HomeActivity> homeController;
    private HomeActivity home;
    private CommonTabHost tabs;

    /** HomeActivity on 任务中心; returns the login it starts (request code 1), or null. */
    private IntentForResult openTaskCenter() {
        homeController = Robolectric.buildActivity(HomeActivity.class).setup();
        home = homeController.get();
        tabs = home.findViewById(android.R.id.tabhost);
        tabs.setCurrentTabByTag("任务中心");
        // Runs the main looper's pending work from the tab change before asking which activity was
        // started. Before this runs, the login may not have been started yet.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(home).getNextStartedActivityForResult();
    }

    /** Home comes back to the front after the login screen answered resultCode. */
    private void returnFromLogin(IntentForResult login, int resultCode) {
        // Replays Android's return order: the activity stops and restarts, receives
        // onActivityResult, and only then resumes.
        homeController.pause().stop().restart();
        shadowOf(home).receiveResult(login.intent, resultCode, null);
        homeController.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstVisitOpensLoginAndBackReturnsHome() {
        IntentForResult login = openTaskCenter();
        assertEquals(TQGLoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(1, login.requestCode);
        TQGLoginActivity loginActivity = Robolectric.buildActivity(TQGLoginActivity.class, login.intent).setup().get();

        // The arrow's handler is called with a null view and sets result code 1.
        loginActivity.back(null);
        assertEquals(1, shadowOf(loginActivity).getResultCode());
        returnFromLogin(login, 1);

        // Result 1 sends home back to 首页 and starts no second login.
        assertEquals("首页", tabs.getCurrentTabTag());
        assertNull(shadowOf(home).getNextStartedActivityForResult());
    }

    @Test
    public void backKeyOnLoginReturnsHomeLikeTheArrow() {
        IntentForResult login = openTaskCenter();
        TQGLoginActivity loginActivity = Robolectric.buildActivity(TQGLoginActivity.class, login.intent).setup().get();
        // The back key finishes the screen. Whatever result code it set is passed on, and the test
        // expects the same outcome as the arrow.
        loginActivity.onBackPressed();
        assertTrue(loginActivity.isFinishing());
        returnFromLogin(login, shadowOf(loginActivity).getResultCode());
        assertEquals("首页", tabs.getCurrentTabTag());
    }

    @Test
    public void phoneLoginRefusesBadInputThenShowsCenter() throws Exception {
        IntentForResult login = openTaskCenter();
        TQGLoginActivity activity = Robolectric.buildActivity(TQGLoginActivity.class, login.intent).setup().get();
        TextView phone = activity.findViewById(R.id.phone_number);
        TextView code = activity.findViewById(R.id.captcha_edt);
        View loginBtn = activity.findViewById(R.id.login_btn);

        // An empty phone field and then a missing code are each refused with a toast, before any
        // code is sent.
        loginBtn.performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        phone.setText("13800000001");
        loginBtn.performClick();
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());

        String sms = receiveSms(() -> activity.findViewById(R.id.captcha_btn).performClick());
        // The wrong code only has to differ from the real one: if the sent code is "482913",
        // "000000" is entered.
        code.setText(sms.equals("000000") ? "000001" : "000000");
        loginBtn.performClick();
        idleUntil(() -> "验证码错误或已失效".equals(ShadowToast.getTextOfLatestToast()));
        // A rejected code stores no token and leaves the login screen open.
        assertNull(SPUtil.getInstance().getToken());
        assertFalse(activity.isFinishing());

        code.setText(sms);
        loginBtn.performClick();
        idleUntil(activity::isFinishing);
        assertFalse(SPUtil.getInstance().getToken().isEmpty());
        // Result 0 keeps home on 任务中心 with the center layout shown.
        returnFromLogin(login, 0);

        assertEquals("任务中心", tabs.getCurrentTabTag());
        assertEquals(View.VISIBLE, home.findViewById(R.id.center_layout).getVisibility());
        useAccount("jd_lihua", "AAJlH0002");
        assertEquals(YiJianTaskActivity.class, opened(R.id.yijian_task_tv));
        assertEquals(GoodsActivity.class, opened(R.id.goods_tv));
        assertEquals(ShopActivity.class, opened(R.id.shop_tv));
    }

    /** Taps a center entry and starts the screen it asks for; returns that screen's class. */
    private Class<?> opened(int id) throws Exception {
        home.findViewById(id).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        // Turns the started component name into a class. asSubclass throws ClassCastException if
        // it is not an Activity, and a missing class throws through the method's throws clause.
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        // Starts the screen with the tapped intent, so any failure in its setup or its first loads
        // fails the test.
        Robolectric.buildActivity(type, next).setup();
        settle();
        return type;
    }

    /** Runs the action with stdout watched and returns the 6-digit code the SMS stand-in prints. */
    private static String receiveSms(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // A tee: every byte goes to the real stdout and into the buffer. It autoflushes, and write
        // is synchronized so bytes printed from other threads reach both copies in the same order.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public synchronized void write(int b) {
                out.write(b);
                seen.write(b);
            }
        }, true));
        // The phone number, then lazily the first run of six digits after it: "13800000001 code
        // 482913" gives "482913".
        Pattern sms = Pattern.compile("13800000001.*?(\\d{6})");
        try {
            action.run();
            idleUntil(() -> sms.matcher(seen.toString()).find());
        } finally {
            System.setOut(out);
        }
        // Searches the whole buffer again after the restore, because the lambda's match is not
        // kept.
        Matcher m = sms.matcher(seen.toString());
        assertTrue(m.find());
        return m.group(1);
    }

    /** A phone login and a current JD account (one of the JD stand-in's). */
    private static void useAccount(String pin, String key) {
        // Skips both login screens by writing a token and the current account into SPUtil. For
        // "jd_lihua" the cookie becomes "pt_pin=jd_lihua; pt_key=AAJlH0002;".
        SPUtil.getInstance().setToken("t");
        JDAccountBean account = new JDAccountBean();
        account.setPid(pin);
        account.setName(pin);
        account.setAccount(pin);
        account.setGoldBean("0");
        account.setRedBalance("0");
        account.setCookie("pt_pin=" + pin + "; pt_key=" + key + ";");
        SPUtil.getInstance().setCurrentAccount(account);
    }

    private static TaskView row(YiJianTaskActivity a, int i) {
        // Rows are the TaskView children of content_view in display order, so row i is the i-th
        // task on screen.
        return (TaskView) ((LinearLayout) a.findViewById(R.id.content_view)).getChildAt(i);
    }

    private static int rows(YiJianTaskActivity a) {
        return ((LinearLayout) a.findViewById(R.id.content_view)).getChildCount();
    }

    private static int shown(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    @Test
    public void oneClickRunsEachTaskInTurnAndAccountShowsResults() {
        // The only test that signs this account in (sign-ins count once a day).
        useAccount("jd_xiaoming", "AAJmXm0001");
        YiJianTaskActivity a = Robolectric.buildActivity(YiJianTaskActivity.class).setup().get();
        TextView start = a.findViewById(R.id.start);
        // With every task switched on, the list shows three rows.
        assertEquals(3, rows(a));

        start.performClick();
        // Straight after the click, the label changes, the first row shows progress and the third
        // waits its turn.
        assertEquals("结束任务", start.getText().toString());
        assertEquals(View.VISIBLE, shown(row(a, 0), R.id.progress_bar));
        assertEquals("等待...", ((TextView) row(a, 2).findViewById(R.id.state)).getText().toString());

        // The label returning to 开始执行 marks the end of the run.
        idleUntil(() -> "开始执行".equals(start.getText().toString()));
        for (int i = 0; i < 3; i++) {
            assertEquals(View.VISIBLE, shown(row(a, i), R.id.is_done_tv));
            assertEquals(View.GONE, shown(row(a, i), R.id.progress_bar));
        }
        assertEquals("账号1：签到成功，获得5京豆", ((TextView) row(a, 0).findViewById(R.id.state)).getText().toString());
        // Today's list holds the ids of the tasks run, in order.
        assertEquals(Arrays.asList("1", "2", "3"), SPUtil.getInstance().getTodayTask().getTaskList());

        JDRecordActivity records = Robolectric.buildActivity(JDRecordActivity.class).setup().get();
        RecyclerView list = records.findViewById(R.id.recycle_view);
        // The records load after the screen is built, so the test waits for them; the newest
        // record is at index 0.
        idleUntil(() -> list.getAdapter().getItemCount() > 0);
        JDRecordBean newest = (JDRecordBean) ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData().get(0);
        assertEquals("签到领京豆", newest.getEventMassage());
        assertEquals("5", newest.getAmount());

        PropertyActivity property = Robolectric.buildActivity(PropertyActivity.class).setup().get();
        TextView beans = property.findViewById(R.id.jd_jd);
        // Waits until the property screen has loaded the account's bean count.
        idleUntil(() -> "1273".equals(beans.getText().toString()));
    }

    @Test
    public void rowStartIconRunsTheListFromThatRow() {
        useAccount("jd_lihua", "AAJlH0002");
        YiJianTaskActivity a = Robolectric.buildActivity(YiJianTaskActivity.class).setup().get();
        TextView start = a.findViewById(R.id.start);
        // Starting from row 1 runs rows 1 and 2 only. Row 0 is never marked done, and today's list
        // is ["2", "3"].
        row(a, 1).findViewById(R.id.start_self_tv).performClick();
        assertEquals("结束任务", start.getText().toString());
        assertEquals(View.VISIBLE, shown(row(a, 1), R.id.progress_bar));
        assertEquals("等待...", ((TextView) row(a, 2).findViewById(R.id.state)).getText().toString());

        idleUntil(() -> "开始执行".equals(start.getText().toString()));
        assertEquals(Arrays.asList("2", "3"), SPUtil.getInstance().getTodayTask().getTaskList());
        assertEquals(View.GONE, shown(row(a, 0), R.id.is_done_tv));
    }

    @Test
    public void stopEndsTheRunAndBlocksStartForThreeSeconds() {
        useAccount("jd_lihua", "AAJlH0002");
        ActivityController<YiJianTaskActivity> screen = Robolectric.buildActivity(YiJianTaskActivity.class).setup();
        YiJianTaskActivity a = screen.get();
        TextView start = a.findViewById(R.id.start);
        // Two clicks: the first starts the run and the second stops it before the looper has run
        // anything.
        start.performClick();
        start.performClick();
        assertEquals("开始执行", start.getText().toString());
        settle();
        // The stopped script reports nothing: no row is done or moves on.
        for (int i = 0; i < 3; i++) {
            assertEquals(View.GONE, shown(row(a, i), R.id.progress_bar));
            assertEquals(View.VISIBLE, shown(row(a, i), R.id.start_self_tv));
            assertEquals(View.GONE, shown(row(a, i), R.id.is_done_tv));
        }

        start.performClick();
        // A start within three seconds of a stop is refused with a toast and the label stays 开始执行.
        assertEquals("操作太频繁，稍后再试！", ShadowToast.getTextOfLatestToast());
        assertEquals("开始执行", start.getText().toString());
        // Moves Robolectric's main-looper clock forward three seconds, after which start is
        // accepted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        start.performClick();
        assertEquals("结束任务", start.getText().toString());
        // Leaving the screen stops the run too.
        screen.pause().stop().destroy();
        settle();
        assertEquals(View.GONE, shown(row(a, 0), R.id.is_done_tv));
    }

    @Test
    public void switchingTasksOffAndOnChangesTheList() {
        useAccount("jd_lihua", "AAJlH0002");
        homeController = Robolectric.buildActivity(HomeActivity.class).setup();
        tabs = homeController.get().findViewById(android.R.id.tabhost);
        tabs.setCurrentTabByTag("设置");
        shadowOf(Looper.getMainLooper()).idle();
        // The 设置 tab's one-click entry opens TaskActivity.
        homeController.get().findViewById(R.id.yijian_task).performClick();
        assertEquals(TaskActivity.class.getName(),
                shadowOf(homeController.get()).getNextStartedActivity().getComponent().getClassName());

        YiJianTaskActivity a = Robolectric.buildActivity(YiJianTaskActivity.class).setup().get();
        // Switching off the second task leaves two rows, and the third task moves up to index 1.
        switchTask(a, 1, false);
        assertEquals(2, rows(a));
        assertEquals("京东赚赚签到领金币", ((TextView) row(a, 1).findViewById(R.id.task_name)).getText().toString());

        a.findViewById(R.id.start).performClick();
        idleUntil(() -> "开始执行".equals(((TextView) a.findViewById(R.id.start)).getText().toString()));
        // The run then records only the tasks still switched on, ["1", "3"].
        assertEquals(Arrays.asList("1", "3"), SPUtil.getInstance().getTodayTask().getTaskList());

        switchTask(a, 1, true);
        assertEquals(3, rows(a));
    }

    /** Opens TaskActivity from the set button, sets switch i and backs out to the list. */
    private static void switchTask(YiJianTaskActivity a, int i, boolean on) {
        a.findViewById(R.id.set_task).performClick();
        // The set button starts TaskActivity for result. The list screen reloads its rows when
        // that result comes back.
        IntentForResult set = shadowOf(a).getNextStartedActivityForResult();
        TaskActivity t = Robolectric.buildActivity(TaskActivity.class, set.intent).setup().get();
        View row = ((LinearLayout) t.findViewById(R.id.content_view)).getChildAt(i);
        ((SwitchCompat) row.findViewById(R.id.switch_view)).setChecked(on);
        t.back(null);
        // A back key that follows (or repeats) saves again, with the same list.
        t.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Delivers the result straight to the list screen without replaying its lifecycle.
        shadowOf(a).receiveResult(set.intent, shadowOf(t).getResultCode(), null);
    }
}
