/*
 * Follows the app's jumps: each test builds HomeActivity, taps a control or link, takes the intent
 * it started with next() and checks its URL, extra or target, sometimes building the started
 * screen to see what it really loads. The static helpers are shared with other test classes:
 * home() and tab() open screens, row() waits for list text, install() registers a package so the
 * installed-app branches run, and clip() reads what was copied. Tests that change VendorApi.data()
 * or the NetUtil.SERVER property put the old value back in finally blocks.
 */
package com.dalretia.jdqd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dalretia.jdqd.a_ui.HomeActivity;
import com.dalretia.jdqd.a_ui.SearchWebActivity;
import com.dalretia.jdqd.a_ui.view.CommonTabHost;
import com.dalretia.jdqd.net.NetUtil;
import com.dalretia.jdqd.util.JumpUtil;
import com.dalretia.jdqd.z.BigImageActivity;
import com.dalretia.jdqd.z.bean.XBBean;
import com.dalretia.jdqd.z.robot.JXZRobotActivity;
import com.dalretia.jdqd.z.second.TQGSecondActivity;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.VendorApi;

/**
 * The tall screen lets each RecyclerView lay out more rows at once, which matters because row()
 * and find() see only laid-out rows.
 */
@Config(qualifiers = "w360dp-h1600dp")
public class JumpJobsTest extends StandInTest {

    static HomeActivity home() {
        HomeActivity h = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // setup() runs create, start and resume; settle() then lets the startup loads finish
        // before the caller looks at lists.
        settle();
        return h;
    }

    static View tab(HomeActivity h, String label) {
        ((CommonTabHost) h.findViewById(android.R.id.tabhost)).setCurrentTabByTag(label);
        settle();
        // The fragment is looked up by the same label used as the tab tag; a label with no such
        // fragment leaves f null and the next line throws.
        Fragment f = h.getSupportFragmentManager().findFragmentByTag(label);
        return f.getView();
    }

    /** The laid-out row of the list that shows the text. */
    static View row(RecyclerView rv, String text) {
        idleUntil(() -> {
            // Each try advances the main looper clock by 500 ms, so delayed posts and loads get to
            // run; polling stops once the text is laid out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return find(rv, text) != null;
        });
        return find(rv, text);
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), text);
                // A hit passing up through a RecyclerView is swapped for that list's direct child,
                // so the caller gets the whole row: for list, row layout, TextView, the row layout
                // comes back. With nested lists the outermost one wins, since it swaps last.
                if (hit != null) return v instanceof RecyclerView ? ((ViewGroup) v).getChildAt(i) : hit;
            }
        }
        return null;
    }

    /**
     * Fires the first ClickableSpan directly, skipping touch handling; text that is not Spanned,
     * or has no span, throws.
     */
    static void tapLink(TextView tv) {
        ((Spanned) tv.getText()).getSpans(0, tv.length(), ClickableSpan.class)[0].onClick(tv);
    }

    /** The latest screen started (waiting for one); the ones before it are dropped. */
    static Intent next() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The started-activity queue is application-wide, so starts made from any screen are seen
        // here.
        idleUntil(() -> app.peekNextStartedActivity() != null);
        Intent latest = app.getNextStartedActivity();
        // The empty loop drains the rest of the queue, so the next call sees only starts made
        // after this one.
        while (app.getNextStartedActivity() != null) {
        }
        return latest;
    }

    static String url(Intent i) {
        // Covers both intents that carry the address as data and those that carry it in the "url"
        // extra.
        return i.getData() != null ? i.getData().toString() : i.getStringExtra("url");
    }

    static String clip() {
        ClipboardManager c = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return c.getPrimaryClip().getItemAt(0).getText().toString();
    }

    static void install(String pkg) throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        pm.installPackage(info);
        // A MAIN/LAUNCHER activity is added as well, so the package is not only known but has
        // something to start; the tests then expect a started intent for it.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    static String loaded(Intent web) {
        SearchWebActivity a = Robolectric.buildActivity(SearchWebActivity.class, web).setup().get();
        // Reads the address the web screen's WebView really loads, not just what the intent
        // carried.
        return shadowOf((WebView) a.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    @Test
    public void menuJumpsOpenWebPageSecondPageOrMiniProgram() {
        HomeActivity h = home();
        RecyclerView actions = h.findViewById(R.id.action_recycle_view);
        row(actions, "话费充值").performClick();
        assertEquals("https://h5.appvendor.example/recharge", loaded(next()));

        View xb = tab(h, "线报");
        RecyclerView menu = xb.findViewById(R.id.menu_recycler_view);
        row(menu, "电影票").performClick();
        assertEquals("https://h5.appvendor.example/movie", loaded(next()));
        row(menu, "京东特价").performClick();
        // This entry opens a second-level menu screen, built from its intent so its own list can
        // be tapped.
        TQGSecondActivity second = Robolectric.buildActivity(TQGSecondActivity.class, next()).setup().get();
        row(second.findViewById(R.id.recycle_view), "京东秒杀").performClick();
        assertEquals("https://h5.appvendor.example/jd/seckill", loaded(next()));
        row(second.findViewById(R.id.recycle_view), "京东超市").performClick();
        // This entry goes out as a deep link in the intent data, with no web screen in between.
        assertEquals("weixin://dl/business/?appid=wx5e7a000000000005&path=pages/jd/market", url(next()));
        row(menu, "外卖红包").performClick();
        assertEquals("weixin://dl/business/?appid=wx5e7a000000000001&path=pages/index/index", url(next()));
        xb.findViewById(R.id.search_tv).performClick();
        assertEquals(JXZRobotActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void redPacketButtonsCopyTheCommandAndOpenTheApp() throws Exception {
        HomeActivity h = home();
        row(h.findViewById(R.id.list_view), "伊利纯牛奶");
        // Waiting for a goods row lets the home data arrive first; hongbao_layout is then shown
        // and no_hongbao_layout gone.
        assertEquals(View.VISIBLE, h.findViewById(R.id.hongbao_layout).getVisibility());
        assertEquals(View.GONE, h.findViewById(R.id.no_hongbao_layout).getVisibility());
        h.findViewById(R.id.jd_hongbao).performClick();
        assertEquals("\uffe5Hb2024Jd\uffe5 打开京东领红包", clip());
        // The command is copied even with the app missing; only the launch is replaced by a toast.
        assertEquals("未安装京东", ShadowToast.getTextOfLatestToast());
        install("com.taobao.taobao");
        h.findViewById(R.id.tb_hongbao).performClick();
        assertEquals("\uffe5Hb2024Tb\uffe5 打开手机淘宝领红包", clip());
        // Once install() has registered the package, the same kind of tap copies its command and
        // starts that package.
        assertEquals("com.taobao.taobao", next().getComponent().getPackageName());
    }

    @Test
    public void tipOffLinksFollowTheirLabelAndImagesOpenFullScreen() {
        RecyclerView list = tab(home(), "线报").findViewById(R.id.list_view);
        tapLink(row(list, "话费充值100元").findViewById(R.id.content_tv));
        assertEquals("https://h5.appvendor.example/recharge", loaded(next()));
        View jd = row(list, "伊利金典");
        // Link taps are ignored for about a second after the last one.
        idleUntil(() -> {
            // Each poll taps again; the loop ends once some screen has been started.
            tapLink(jd.findViewById(R.id.content_tv));
            return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
        });
        String promoted = url(next());
        // The link comes back promoted: the same short address plus a query holding pid=.
        assertTrue(promoted, promoted.startsWith("https://u.jd.com/aB3xQ1?") && promoted.contains("pid="));

        ((RecyclerView) jd.findViewById(R.id.item_image_list_view)).getChildAt(1).performClick();
        // The second image, index 1, opens the full-screen viewer with its own address in the
        // "imgUrl" extra.
        Intent big = next();
        assertEquals("https://img.appvendor.example/tip/1b.jpg", big.getStringExtra("imgUrl"));
        BigImageActivity a = Robolectric.buildActivity(BigImageActivity.class, big).setup().get();
        assertTrue(a.findViewById(R.id.big_image).isShown());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        row(list, "蒙牛特仑苏").findViewById(R.id.go_bay).performClick();
        // The buy button copies a code taken from the row, then toasts because the app it needs is
        // not installed.
        assertTrue(clip().contains("\uffe5Mn8kQ2\uffe5"));
        assertEquals("未安装淘宝", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void robotAnswerLinksOpenAsIsAndNoDataOffersSelfSearch() {
        home();
        JXZRobotActivity robot = Robolectric.buildActivity(JXZRobotActivity.class).setup().get();
        EditText edit = robot.findViewById(R.id.search_edit);
        RecyclerView list = robot.findViewById(R.id.list_view);
        edit.setText("伊利");
        robot.findViewById(R.id.send_tv).performClick();
        View answer = row(list, "伊利金典");
        tapLink(answer.findViewById(R.id.content_tv));
        // Unlike the link in the list tab, the robot's link opens without a promotion query.
        assertEquals("https://u.jd.com/aB3xQ1", url(next()));
        ((RecyclerView) answer.findViewById(R.id.item_image_list_view)).getChildAt(0).performClick();
        assertEquals("https://img.appvendor.example/tip/1a.jpg", next().getStringExtra("imgUrl"));

        edit.setText("无此商品");
        robot.findViewById(R.id.send_tv).performClick();
        row(list, "没有查询到").findViewById(R.id.by_self_tv).performClick();
        // With no match the answer row offers by_self_tv, which opens the search web page.
        assertEquals("https://h5.appvendor.example/search", loaded(next()));
    }

    @Test
    public void updatePromptLeadsToDownloadWhoseResultClosesHome() {
        // A served versionCode of 2 makes home show its update dialog on start.
        VendorApi.data().addProperty("versionCode", 2);
        try {
            HomeActivity h = home();
            ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.ok).performClick();
            ShadowActivity.IntentForResult started = shadowOf(h).getNextStartedActivityForResult();
            // The download screen is started for a result so home can react to how it ends.
            assertEquals(10086, started.requestCode);
            DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class, started.intent).setup().get();
            assertEquals("https://wwp.lanzouy.com/s/JDXZ", url(next()));
            assertTrue(download.isFinishing());
            // The result code is handed back by hand, since Robolectric does not deliver results
            // between separately built activities; home then finishes.
            shadowOf(h).receiveResult(started.intent, shadowOf(download).getResultCode(), null);
            assertTrue(h.isFinishing());
        } finally {
            VendorApi.data().addProperty("versionCode", 1);
        }
    }

    @Test
    public void jdLinksGoToTheAppWhenInstalledElseTheBrowser() throws Exception {
        HomeActivity h = home();
        View goods = row(h.findViewById(R.id.list_view), "伊利纯牛奶");
        goods.findViewById(R.id.goods_bay).performClick();
        String promoted = url(next());
        assertTrue(promoted, promoted.startsWith("https://item.jd.com/100001.html?") && promoted.contains("pid="));
        // with the promotion service out of reach the link opens as it is
        String base = System.getProperty(NetUtil.SERVER);
        // Port 1 on loopback has nothing listening, so the promotion request fails and the plain
        // link is opened.
        System.setProperty(NetUtil.SERVER, "http://127.0.0.1:1");
        try {
            goods.findViewById(R.id.goods_bay).performClick();
            assertEquals("https://item.jd.com/100001.html", url(next()));
        } finally {
            // Restored in finally so later requests reach the server again even after a failed
            // assert.
            System.setProperty(NetUtil.SERVER, base);
        }
        install("com.jingdong.app.mall");
        goods.findViewById(R.id.goods_bay).performClick();
        String app = url(next());
        // With the app package installed the link turns into its app scheme, carrying the promoted
        // address, encoded with Uri.encode, inside params.
        assertTrue(app, app.startsWith("openapp.jdmobile://virtual?params=") && app.contains(Uri.encode(promoted)));
    }

    @Test
    public void jumpByTypeTaobaoLabelAndMissingWeChat() throws Exception {
        HomeActivity h = home();
        // labelIds "2" picks the branch exercised here: without the app the link opens as is; once
        // installed it is copied and the app started.
        XBBean tb = new Gson().fromJson("{\"labelIds\":\"2\"}", XBBean.class);
        JumpUtil.jumpByType(h, tb, "https://m.tb.cn/h.x1");
        assertEquals("https://m.tb.cn/h.x1", url(next()));
        install("com.taobao.taobao");
        JumpUtil.jumpByType(h, tb, "https://m.tb.cn/h.x2");
        assertEquals("https://m.tb.cn/h.x2", clip());
        assertEquals("com.taobao.taobao", next().getComponent().getPackageName());

        // From here on Robolectric throws ActivityNotFoundException for intents nothing resolves,
        // so the deep link, whose app is not installed, ends in a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        row(h.findViewById(R.id.action_recycle_view), "外卖红包").performClick();
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());
    }
}
