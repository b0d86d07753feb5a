/*
 * Robolectric tests of SuspensionTimeActivity, reached by clicking the time entry on the home
 * screen's 设置 tab. For each time source they check the offset text, the choice saved under
 * "suspension_type", the floating clock view that the start button adds to the window manager, and
 * the two banner pages. open() drives the home screen through JumpJobsTest's home(), tab() and
 * next(), so those helpers must leave the last started intent available to next().
 */
package com.dalretia.jdqd;

import static com.dalretia.jdqd.JumpJobsTest.clip;
import static com.dalretia.jdqd.JumpJobsTest.home;
import static com.dalretia.jdqd.JumpJobsTest.install;
import static com.dalretia.jdqd.JumpJobsTest.next;
import static com.dalretia.jdqd.JumpJobsTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalretia.jdqd.a_ui.me.SuspensionTimeActivity;
import com.dalretia.jdqd.a_ui.view.SuspensionTimeView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SuspensionTimeTest extends StandInTest {

    /**
     * Builds the activity from the intent next() returns after the click, so it starts with
     * whatever the settings entry put in that intent.
     */
    private static SuspensionTimeActivity open() {
        tab(home(), "设置").findViewById(R.id.xuanfu_time).performClick();
        return Robolectric.buildActivity(SuspensionTimeActivity.class, next()).setup().get();
    }

    /** Checks the source and waits for its offset text; the stand-ins keep this machine's clock. */
    private static void source(SuspensionTimeActivity a, int id, String name) {
        ((RadioButton) a.findViewById(id)).setChecked(true);
        TextView tips = a.findViewById(R.id.time_tips);
        // The tip names the source, then 快 or 慢, then a millisecond count: "当前设备时间比京东慢了120ms"
        // matches, with group 1 = "120".
        Pattern p = Pattern.compile("当前设备时间比" + name + "[快慢]了(\\d+)ms");
        idleUntil(() -> p.matcher(tips.getText()).matches());
        // Matches the text again once idleUntil has seen it match. An offset of 4999 passes and
        // 5000 fails.
        Matcher m = p.matcher(tips.getText());
        assertTrue(m.matches() && Long.parseLong(m.group(1)) < 5000);
    }

    @Test
    public void eachSourceSetsItsOffsetAndIsRemembered() {
        SuspensionTimeActivity a = open();
        source(a, R.id.taobao_time, "淘宝");
        source(a, R.id.jd_time, "京东");
        source(a, R.id.suning_time, "苏宁");
        source(a, R.id.ping_time, "拼多多");
        // The four sources were checked in turn, so the stored type is the last one's: 4 goes with
        // ping_time.
        assertEquals(4, SPUtil.getInstance().getInt("suspension_type", 0));
        // Built without an intent, so the checked ping_time button can only come from the value
        // saved in SPUtil.
        SuspensionTimeActivity again = Robolectric.buildActivity(SuspensionTimeActivity.class).setup().get();
        assertTrue(((RadioButton) again.findViewById(R.id.ping_time)).isChecked());
        source(again, R.id.ping_time, "拼多多");
        ((RadioButton) again.findViewById(R.id.self)).setChecked(true);
        settle();
        assertEquals("使用本机系统时间", ((TextView) again.findViewById(R.id.time_tips)).getText().toString());
        // The default is -1 rather than 0, so a missing key fails here instead of passing as 0.
        assertEquals(0, SPUtil.getInstance().getInt("suspension_type", -1));
    }

    private static String clock(SuspensionTimeView v) {
        TextView time = v.findViewById(R.id.tv_float2);
        // Draws the text view onto an off-screen 400×100 ARGB_8888 bitmap before reading it, so
        // anything that updates the text while drawing has already run.
        time.draw(new Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)));
        return time.getText().toString();
    }

    @Test
    public void floatingClockShowsTheSourceAndTheMillisecondSwitchChangesIt() {
        // Grants the overlay permission in Robolectric's settings before the start button is
        // clicked.
        ShadowSettings.setCanDrawOverlays(true);
        SuspensionTimeActivity a = open();
        source(a, R.id.jd_time, "京东");
        TextView start = a.findViewById(R.id.start_tv);
        start.performClick();
        ShadowWindowManagerImpl wm = Shadow.extract(a.getSystemService(Context.WINDOW_SERVICE));
        // The window manager may hold other views, so the clock is taken as the last one added.
        SuspensionTimeView clock = (SuspensionTimeView) wm.getViews().get(wm.getViews().size() - 1);
        assertTrue(clock.isShown());
        assertEquals("京东：", clock.type.getText().toString());
        // With the millisecond box checked the clock reads like "12:03:45.678"; unchecking it
        // leaves one decimal digit, "12:03:45.6". The failure message is the clock text itself.
        assertTrue(clock(clock).matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
        ((CheckBox) a.findViewById(R.id.check_box)).setChecked(false);
        assertTrue(clock(clock), clock(clock).matches("\\d\\d:\\d\\d:\\d\\d\\.\\d"));
        // A second click on the same button hides the clock (GONE rather than removing it) and
        // resets the label.
        start.performClick();
        assertEquals(View.GONE, clock.getVisibility());
        assertEquals("开始悬浮", start.getText().toString());
    }

    @Test
    public void bannersOpenTaobaoOrJd() throws Exception {
        SuspensionTimeActivity a = open();
        // The banner's first child is its pager: page 0 is the Taobao banner and page 1 is the JD
        // one.
        ViewGroup pager = (ViewGroup) ((ViewGroup) a.findViewById(R.id.banner)).getChildAt(0);
        pager.getChildAt(0).performClick();
        // No Taobao package is installed, so the tap gives only a toast.
        assertEquals("未安装淘宝", ShadowToast.getTextOfLatestToast());
        install("com.jingdong.app.mall");
        pager.getChildAt(1).performClick();
        // Once the JD package is installed, the tap leaves the clipboard empty and starts an
        // intent aimed at that package.
        assertEquals("", clip());
        assertEquals("com.jingdong.app.mall", next().getComponent().getPackageName());
    }
}
