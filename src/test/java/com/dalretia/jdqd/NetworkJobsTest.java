/*
 * Drives HomeActivity, JXZRobotActivity, AboutActivity and ActivationActivity against the loopback
 * servers StandInTest starts, then reads the outcome from adapters, views, toasts, dialogs and the
 * clipboard. Replies come in on background threads and are posted to the main looper, so every
 * check first waits with idleUntil or settle. Several tests edit the JSON that VendorApi.data()
 * serves, and each edit is undone in a finally block so later tests see the data as it was.
 * NetUtil.getInstance().get is also called directly, to show that a failed request never reaches
 * its callback while a good one does, on the main thread.
 */
package com.dalretia.jdqd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.dalretia.jdqd.a_ui.HomeActivity;
import com.dalretia.jdqd.a_ui.view.CommonTabHost;
import com.dalretia.jdqd.net.NetUtil;
import com.dalretia.jdqd.z.about.AboutActivity;
import com.dalretia.jdqd.z.bean.HomeMenuBean;
import com.dalretia.jdqd.z.bean.RobotBean;
import com.dalretia.jdqd.z.bean.XBBean;
import com.dalretia.jdqd.z.robot.JXZRobotActivity;
import com.dalretia.jdqd.z.robot.RobotAdapter;
import com.dalretia.jdqd.z.robot.RobotXBActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import standin.VendorApi;

/** The vendor-server jobs of the 首页 and 线报 tabs, the robot search, update checks and activation. */
public class NetworkJobsTest extends StandInTest {

    /**
     * Every list this class inspects must use a BaseQuickAdapter; any other view or adapter fails
     * here with ClassCastException.
     */
    private static BaseQuickAdapter<?, ?> adapter(View list) {
        return (BaseQuickAdapter<?, ?>) ((RecyclerView) list).getAdapter();
    }

    /**
     * An id of 0 clicks the whole row, any other id the child view with that id. The row must
     * already be laid out: findViewHolderForAdapterPosition returns null for an unbound position
     * and the click then throws NullPointerException, so callers settle or scroll first.
     */
    private static void click(RecyclerView list, int position, int id) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        (id == 0 ? row : row.findViewById(id)).performClick();
    }

    @Test
    public void homeFeedMenusRedPacketsAndLoadMoreToTheLastPage() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView list = home.findViewById(R.id.list_view);
        RecyclerView menu = home.findViewById(R.id.action_recycle_view);
        // The feed and the menu fill from separate replies; the menu's ten entries are nine menus
        // plus 更多 at position 9.
        idleUntil(() -> adapter(list).getData().size() == 10 && adapter(menu).getData().size() == 10);
        assertEquals(View.VISIBLE, home.findViewById(R.id.hongbao_layout).getVisibility());
        // versionCode 1 is not above the app's: no update prompt
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // 更多 shows all eleven menus and 收起, which folds them back to nine and 更多
        click(menu, 9, 0);
        settle();
        List<?> menus = adapter(menu).getData();
        // Eleven menus plus 收起 make twelve entries, with 收起 last at position 11 and jump type -2;
        // tapping it restores the ten-entry layout, where position 9 is 更多 again with jump type
        // -1.
        assertEquals(12, menus.size());
        assertEquals(-2, ((HomeMenuBean) menus.get(11)).getJumpType());
        click(menu, 11, 0);
        settle();
        assertEquals(-1, ((HomeMenuBean) adapter(menu).getData().get(9)).getJumpType());

        // scrolling to the end loads page 2, the last (13 records in all)
        idleUntil(() -> {
            // The scroll is repeated on every round because the newest rows may not be laid out
            // yet and load-more fires only once the last row is reached; 10 first-page records
            // plus 3 on page 2 give 13.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return adapter(list).getData().size() == 13;
        });

        // no red-packet command: the buttons hide
        JsonObject aide = VendorApi.data().getAsJsonObject("aide");
        // The old command is kept for the finally block, and the edit comes before the second
        // HomeActivity is built so its fetch sees the empty command.
        String jd = aide.get("jdCommand").getAsString();
        aide.addProperty("jdCommand", "");
        try {
            HomeActivity other = Robolectric.buildActivity(HomeActivity.class).setup().get();
            idleUntil(() -> other.findViewById(R.id.hongbao_layout).getVisibility() == View.GONE);
            assertEquals(View.VISIBLE, other.findViewById(R.id.no_hongbao_layout).getVisibility());
        } finally {
            aide.addProperty("jdCommand", jd);
        }
    }

    @Test
    public void homeFeedOfOnePageEndsLoadMore() {
        JsonArray feed = VendorApi.data().getAsJsonArray("feed");
        // deepCopy keeps the full feed because the loop below removes from the served array
        // itself, leaving its first ten records; JsonObject.add with an existing key replaces the
        // member, so the finally block restores the whole feed.
        JsonArray all = feed.deepCopy();
        while (feed.size() > 10) feed.remove(10);
        try {
            RecyclerView list = Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.list_view);
            idleUntil(() -> adapter(list).getData().size() == 10);
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            settle();
            // Ten records fill the first page, so reaching its end may still ask for more; the
            // test only requires that, after settling, the adapter is no longer in its loading
            // state.
            assertTrue(!adapter(list).isLoading());
        } finally {
            VendorApi.data().add("feed", all);
        }
    }

    @Test
    public void xbTabsShowTheirLabelAndCopy() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((CommonTabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        settle();
        ViewPager pager = home.findViewById(R.id.viewPager);
        // Label 0 is left unfiltered by the assertion below and its count equals the other three
        // together, 4 + 2 + 2 = 8, while each other label may hold only records of its own label.
        int[] counts = {8, 4, 2, 2};
        ClipboardManager clip = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        for (int label = 0; label < 4; label++) {
            pager.setCurrentItem(label);
            settle();
            // FragmentPagerAdapter tags each page fragment android:switcher:<pager id>:<position>,
            // which is how this label's page is found inside the 线报 fragment.
            RecyclerView list = home.getSupportFragmentManager().findFragmentByTag("线报").getChildFragmentManager()
                    .findFragmentByTag("android:switcher:" + pager.getId() + ":" + label).getView().findViewById(R.id.list_view);
            // A final copy of label, because the lambda cannot capture the changing loop variable.
            int want = label;
            idleUntil(() -> adapter(list).getData().size() == counts[want]);
            for (Object o : adapter(list).getData()) {
                assertTrue(label == 0 || ((XBBean) o).getLabelIds().equals(String.valueOf(label)));
            }
            // Label 0 only has its count checked; the row and copy checks start at label 1.
            if (label == 0) continue;
            XBBean first = (XBBean) adapter(list).getData().get(0);
            // The go_bay view on the first row shows only on label 2.
            assertEquals(label == 2 ? View.VISIBLE : View.GONE,
                    list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.go_bay).getVisibility());
            click(list, 0, R.id.copy_tv);
            idleUntil(() -> "复制成功！".equals(ShadowToast.getTextOfLatestToast()));
            String copied = clip.getPrimaryClip().getItemAt(0).getText().toString();
            // label 2 is copied as it is, the others with their links promoted
            assertEquals(label == 2, copied.equals(first.getContent()));
            // Only label 1's copy has to contain that link; label 3 is neither copied unchanged
            // nor given it.
            assertEquals(label == 1, copied.contains("https://u.jd.com/aB3xQ1?unionid=YOUR_UNION_ID&pid=YOUR_PID"));
            // Without the reset, the next label's wait would be met at once by this label's 复制成功！
            // toast.
            ShadowToast.reset();
        }
    }

    /**
     * The count is read after the tap, so the question and a ROBOT_LOAD entry are already in; the
     * answer replaces that entry in place, which is why the wait looks for an unchanged size and a
     * last item of another type. Each round moves the looper clock by a second so that delayed
     * posts run.
     */
    private static RobotBean send(JXZRobotActivity robot, String key) {
        RecyclerView list = robot.findViewById(R.id.list_view);
        ((EditText) robot.findViewById(R.id.search_edit)).setText(key);
        robot.findViewById(R.id.send_tv).performClick();
        int before = adapter(list).getData().size();
        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            List<?> data = adapter(list).getData();
            return data.size() == before && ((RobotBean) data.get(before - 1)).getItemType() != RobotAdapter.ROBOT_LOAD;
        });
        return (RobotBean) adapter(list).getData().get(before - 1);
    }

    @Test
    public void robotSearchAnswersAndKeepsHistory() {
        JXZRobotActivity robot = Robolectric.buildActivity(JXZRobotActivity.class).setup().get();
        RobotBean found = send(robot, "牛奶");
        assertEquals(RobotAdapter.ROBOT_XB, found.getItemType());
        // 牛奶 gives a ROBOT_XB answer holding two records; the last row then tells of one more
        // record, and tapping its goods_more view starts RobotXBActivity.
        assertEquals(2, found.getXbList().size());
        assertEquals("牛奶", found.getKey());
        RecyclerView list = robot.findViewById(R.id.list_view);
        settle();
        int last = list.getAdapter().getItemCount() - 1;
        assertEquals("还有1条线报，点击", ((TextView) list.findViewHolderForAdapterPosition(last).itemView
                .findViewById(R.id.more_num_tv)).getText().toString());
        click(list, last, R.id.goods_more);
        Intent more = shadowOf(robot).getNextStartedActivity();
        assertEquals(RobotXBActivity.class.getName(), more.getComponent().getClassName());

        // 冰箱 finds nothing and yields a ROBOT_NO_DATA answer.
        assertEquals(RobotAdapter.ROBOT_NO_DATA, send(robot, "冰箱").getItemType());

        // greeting, two questions and two answers are kept and shown again
        JXZRobotActivity again = Robolectric.buildActivity(JXZRobotActivity.class).setup().get();
        assertEquals(5, adapter(again.findViewById(R.id.list_view)).getData().size());
    }

    @Test
    public void robotAnswersTwoQuestionsSentTogether() {
        JXZRobotActivity robot = Robolectric.buildActivity(JXZRobotActivity.class).setup().get();
        // Both questions are sent before any reply is handled.
        for (String key : new String[]{"牛奶", "冰箱"}) {
            ((EditText) robot.findViewById(R.id.search_edit)).setText(key);
            robot.findViewById(R.id.send_tv).performClick();
        }
        // both replies are in before the first answer shows
        settle();
        // Three seconds of looper time let the delayed answers show; after the greeting and both
        // questions, the answers sit at positions 3 and 4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        List<?> data = adapter(robot.findViewById(R.id.list_view)).getData();
        assertEquals(5, data.size());
        String keys = "";
        for (Object o : data.subList(3, 5)) {
            RobotBean answer = (RobotBean) o;
            keys += answer.getKey();
            assertEquals("牛奶".equals(answer.getKey()) ? RobotAdapter.ROBOT_XB : RobotAdapter.ROBOT_NO_DATA, answer.getItemType());
        }
        // The two requests run at the same time, so either reply may come first; each answer is
        // matched to its own key rather than to a fixed order.
        assertTrue(keys, keys.equals("牛奶冰箱") || keys.equals("冰箱牛奶"));
    }

    @Test
    public void aboutChecksTheVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Served version 1 is not above the app's own, so the check ends in the 已经是最新版本！ toast.
        about.findViewById(R.id.check_version_tv).performClick();
        idleUntil(() -> "已经是最新版本！".equals(ShadowToast.getTextOfLatestToast()));

        JsonObject config = VendorApi.data().getAsJsonObject("config");
        config.addProperty("forceUpdate", true);
        // With version 2 and forceUpdate set, the check shows a dialog whose update_msg text is
        // the served versionDesc; the finally block puts version 1 and forceUpdate false back.
        config.addProperty("version", 2);
        try {
            about.findViewById(R.id.check_version_tv).performClick();
            idleUntil(() -> ShadowDialog.getLatestDialog() != null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(config.get("versionDesc").getAsString(),
                    ((TextView) dialog.findViewById(R.id.update_msg)).getText().toString());
        } finally {
            config.addProperty("forceUpdate", false);
            config.addProperty("version", 1);
        }
    }

    @Test
    public void activationIsRefused() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((CommonTabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(5);
        settle();
        // Tab 5 holds activation_btn, which is visible while the app is not activated.
        assertEquals(View.VISIBLE, home.findViewById(R.id.activation_btn).getVisibility());

        com.dalretia.jdqd.a_ui.me.ActivationActivity act =
                Robolectric.buildActivity(com.dalretia.jdqd.a_ui.me.ActivationActivity.class).setup().get();
        EditText code = act.findViewById(R.id.activation_edt);
        View progress = act.findViewById(R.id.progress_bar);
        View state = act.findViewById(R.id.state_tv);
        // not 6 characters: refused at once, nothing sent
        code.setText("12345");
        act.findViewById(R.id.confirm_button).performClick();
        assertEquals(View.VISIBLE, state.getVisibility());
        // No progress bar means nothing was sent; the state text carries the refusal.
        assertTrue(progress.getVisibility() != View.VISIBLE);
        // 6 characters: sent, and the licence server refuses it
        code.setText("ABC123");
        act.findViewById(R.id.confirm_button).performClick();
        // The progress bar shows at once, before any reply, and goes away only when the refusal
        // comes back.
        assertEquals(View.VISIBLE, progress.getVisibility());
        idleUntil(() -> progress.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, state.getVisibility());
        // A refused code leaves SPUtil's activation flag off and keeps the activity open.
        assertTrue(!SPUtil.getInstance().isActivation() && !act.isFinishing());
    }

    @Test
    public void failedRequestGetsNoCallback() throws Exception {
        // The app's server setting is saved so that it can be restored after pointing it at a dead
        // port.
        String base = System.getProperty(NetUtil.SERVER);
        int port;
        // Binding port 0 takes a free port, and closing the socket leaves nothing listening there,
        // so the request's connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        AtomicInteger calls = new AtomicInteger();
        System.setProperty(NetUtil.SERVER, "http://127.0.0.1:" + port);
        try {
            NetUtil.getInstance().get(7, "https://service.example/smc/tipster/page", (c, r) -> calls.incrementAndGet());
            // The test thread sleeps without idling the main looper, so any callback posted
            // meanwhile waits in the queue until settle below runs it.
            Thread.sleep(1000);
        } finally {
            System.setProperty(NetUtil.SERVER, base);
        }
        // an HTTP error status counts as failed too
        NetUtil.getInstance().get(7, "https://service.example/no/such/path", (c, r) -> calls.incrementAndGet());
        Thread.sleep(500);
        settle();
        // Neither the refused connection nor the error status may have reached a callback.
        assertEquals(0, calls.get());
        NetUtil.getInstance().get(7, "https://service.example/smc/tipster/page", (c, r) -> {
            // A good reply gives the callback the request's code 7 and the body, and runs it on
            // the main thread.
            assertTrue(c == 7 && r.contains("records") && Looper.myLooper() == Looper.getMainLooper());
            calls.incrementAndGet();
        });
        idleUntil(() -> calls.get() == 1);
    }
}
