/*
 * Drives the JD account screens end to end under Robolectric, against the JdApi and VendorApi data
 * that StandInServer serves. It covers login, switching and deleting accounts, assets, bean
 * records, favourite clean-up, price protection and the task scripts. Each test builds real
 * activities, clicks their views and waits with idleUntil or settle. It then checks the screen
 * together with the shared state: SPUtil, sticky EventBus events, the local database and the
 * server data. Tests that edit server config or a system property restore it in a finally block.
 * The bus is reset before each test, and any running script is stopped after it.
 */
package com.dalretia.jdqd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.dalretia.jdqd.a_ui.HomeActivity;
import com.dalretia.jdqd.a_ui.WebActivity;
import com.dalretia.jdqd.a_ui.bean.GoodsBean;
import com.dalretia.jdqd.a_ui.bean.HomeTaskBean;
import com.dalretia.jdqd.a_ui.bean.JDAccountBean;
import com.dalretia.jdqd.a_ui.jd_login.JDAccountActivity;
import com.dalretia.jdqd.a_ui.jd_login.JDLoginActivity;
import com.dalretia.jdqd.a_ui.jd_login.TestActivity;
import com.dalretia.jdqd.a_ui.me.PropertyActivity;
import com.dalretia.jdqd.a_ui.order.GoodsActivity;
import com.dalretia.jdqd.a_ui.order.JDRecordActivity;
import com.dalretia.jdqd.a_ui.order.ShopActivity;
import com.dalretia.jdqd.auto.ScriptFile;
import com.dalretia.jdqd.auto.Scripts;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.stardust.OnMessageCallback;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileWriter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.JdApi;
import standin.StandInServer;
import standin.VendorApi;

/** The JD account jobs of the 设置 tab, against JD's stand-in. */
public class AccountJobsTest extends StandInTest {
    /**
     * Cookies the JdApi data accepts; their pt_pin is what becomes the account's pid after a
     * login.
     */
    static final String XM = "pt_key=AAJmXm0001; pt_pin=jd_xiaoming";
    static final String LH = "pt_key=AAJlH0002; pt_pin=jd_lihua";

    @Before
    public void freshEventBus() throws Exception {
        // Screens of earlier tests never unregister: each test gets its own bus.
        Field f = EventBus.class.getDeclaredField("defaultInstance");
        // With the static defaultInstance cleared, EventBus.getDefault() builds a new bus,
        // dropping earlier subscribers and sticky events.
        f.setAccessible(true);
        f.set(null, null);
    }

    @After
    public void stopScript() {
        // Scripts.INSTANCE is shared by all tests, so a script left running would report into the
        // next one.
        Scripts.INSTANCE.stop();
    }

    /**
     * An account shaped as SPUtil stores it, with zero balances given as strings.
     */
    static JDAccountBean account(String pid, String name, String cookie) {
        JDAccountBean bean = new JDAccountBean();
        bean.setPid(pid);
        bean.setName(name);
        bean.setCookie(cookie);
        bean.setGoldBean("0");
        bean.setRedBalance("0");
        return bean;
    }

    static String text(Activity a, View root, int id) {
        // With a root, the id is looked up inside that view. This matters because ids such as
        // jd_name occur both in list rows and in the 设置 tab.
        return ((TextView) (root == null ? a.findViewById(id) : root.findViewById(id))).getText().toString();
    }

    /** HomeActivity with its config, on the 设置 tab; returns the tab's view. */
    static View meTab(HomeActivity home) {
        // The config arrives asynchronously. Waiting for it matters because it decides which
        // screen not_login opens, as reviewLoginWhenConfigSays30101 shows.
        idleUntil(() -> SPUtil.getInstance().getAppInit() != null);
        home.<android.widget.TabHost>findViewById(android.R.id.tabhost).setCurrentTabByTag("设置");
        // Lets the tab's fragment be created and attached before its view is read.
        settle();
        // The fragment is found by the same tag as its tab.
        return home.getSupportFragmentManager().findFragmentByTag("设置").getView();
    }

    /** The screen the given one started, created. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T started(Activity from, Class<T> type) {
        // Takes the intent off Robolectric's queue, so each call returns the next started screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built from that intent so the new screen sees its extras.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static RecyclerView list(Activity a) {
        RecyclerView list = a.findViewById(R.id.recycle_view);
        // Measuring and laying out into a fixed 720×600 box binds the rows that fit. Each call
        // does this again, so a scroll made since the last call takes effect.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 600);
        return list;
    }

    static View row(Activity a, int position) {
        // Only rows that fit in the box have a holder; any other position fails here.
        return list(a).findViewHolderForAdapterPosition(position).itemView;
    }

    static List<?> data(Activity a) {
        // The adapter's own list, so checks see what the screen holds at that moment.
        return ((BaseQuickAdapter<?, ?>) list(a).getAdapter()).getData();
    }

    /** The ids of the favourites listed. */
    static List<String> ids(Activity a) {
        List<String> ids = new ArrayList<>();
        // On the shops screen getCommId carries the shopId, as
        // shopsDeleteSelectedRefillsAndDeleteAll compares.
        for (Object b : data(a)) ids.add(((GoodsBean) b).getCommId());
        return ids;
    }

    @Test
    public void loginFromSettingsMakesAccountCurrentListedAndShown() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View me = meTab(home);
        // With the default config, not_login opens the account list.
        me.findViewById(R.id.not_login).performClick();
        JDAccountActivity accounts = started(home, JDAccountActivity.class);
        // Called directly, as the add button would.
        accounts.addAccount(null);
        // Peeking leaves the intent queued for started() and keeps it for receiveResult below.
        Intent loginIntent = shadowOf(accounts).peekNextStartedActivityForResult().intent;
        JDLoginActivity login = started(accounts, JDLoginActivity.class);
        // The two cookies a finished JD login leaves behind; the onPageFinished call below makes
        // the login screen read them.
        CookieManager.getInstance().setCookie("https://m.jd.com/", "pt_key=AAJmXm0001");
        CookieManager.getInstance().setCookie("https://m.jd.com/", "pt_pin=jd_xiaoming");
        WebView web = login.findViewById(R.id.web_view);
        // The WebView loads nothing here, so the page-finished callback is called by hand.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://m.jd.com/");
        idleUntil(login::isFinishing);
        // The login screen finishes with result 201 once it has read the cookies.
        assertEquals(201, shadowOf(login).getResultCode());
        // Robolectric does not pass results back by itself, so this feeds the login's result to
        // the account list.
        shadowOf(accounts).receiveResult(loginIntent, 201, null);
        settle();

        // The new login becomes the current account and the first one listed. The user info
        // fetched for it fills both the list row and the 设置 tab.
        JDAccountBean now = SPUtil.getInstance().getCurrentAccount();
        assertEquals("jd_xiaoming", now.getPid());
        assertTrue(now.getCookie().contains("pt_key=AAJmXm0001"));
        assertEquals("jd_xiaoming", SPUtil.getInstance().getAccountList().get(0).getPid());
        assertEquals("小明爱购物", text(accounts, row(accounts, 0), R.id.jd_name));
        assertEquals(View.VISIBLE, me.findViewById(R.id.login_layout).getVisibility());
        assertEquals("小明爱购物", text(home, me, R.id.jd_name));
        assertEquals("138****0001", text(home, me, R.id.jd_phone));
        assertEquals("1268", text(home, me, R.id.jd_jd));
        assertEquals("12.50", text(home, me, R.id.jd_hongbao));
    }

    @Test
    public void accountListDropsRefusedCookiesSwitchesAndDeletes() {
        // Three saved accounts; the third has a cookie the server refuses.
        SPUtil.getInstance().setAccountList(new ArrayList<>(Arrays.asList(account("jd_xiaoming", "小明爱购物", XM),
                account("jd_lihua", "李华", LH), account("jd_gone", "过期", "pt_key=old; pt_pin=jd_gone"))));
        SPUtil.getInstance().setCurrentAccount(account("jd_xiaoming", "小明爱购物", XM));
        JDAccountActivity accounts = Robolectric.buildActivity(JDAccountActivity.class).setup().get();
        // After the checks, the refused account is gone from both the screen and SPUtil.
        idleUntil(() -> data(accounts).size() == 2);
        assertEquals(2, SPUtil.getInstance().getAccountList().size());
        // The current account's row is marked selected.
        assertTrue(((JDAccountBean) data(accounts).get(0)).isSelect());

        // Switch: 李华 becomes current and userInfo.js refreshes its entry.
        row(accounts, 1).performClick();
        // Clicking the second row made it current.
        assertEquals("jd_lihua", SPUtil.getInstance().getCurrentAccount().getPid());
        // The load layout hides once the switched account's info has been refreshed.
        idleUntil(() -> accounts.findViewById(R.id.load_Layout).getVisibility() == View.GONE);
        assertEquals("139****0002", SPUtil.getInstance().getAccountList().get(1).getAccount());
        // The switch is also posted as a sticky event for the other screens.
        assertEquals("jd_lihua", EventBus.getDefault().getStickyEvent(JDAccountBean.class).getPid());

        // Deleting the current account promotes the next; deleting the last leaves none.
        row(accounts, 1).findViewById(R.id.relogin).performClick();
        // Confirming the dialog opened by the second row's relogin button deletes that account,
        // here the current one.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ok).performClick();
        assertEquals("jd_xiaoming", SPUtil.getInstance().getCurrentAccount().getPid());
        assertEquals(1, SPUtil.getInstance().getAccountList().size());
        row(accounts, 0).findViewById(R.id.relogin).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ok).performClick();
        assertNull(SPUtil.getInstance().getCurrentAccount());
        assertEquals(0, data(accounts).size());
        // After the last delete a sticky event still exists: an empty bean with a null pid.
        assertNull(EventBus.getDefault().getStickyEvent(JDAccountBean.class).getPid());
    }

    @Test
    public void reviewLoginWhenConfigSays30101() {
        // VendorApi.data() is the live config the vendor server returns; the finally block puts
        // newVersion back.
        JsonObject config = VendorApi.data().getAsJsonObject("config");
        config.addProperty("newVersion", "30101");
        try {
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            View me = meTab(home);
            me.findViewById(R.id.not_login).performClick();
            // With this newVersion, not_login opens TestActivity instead of the account list.
            TestActivity review = started(home, TestActivity.class);
            EditText name = review.findViewById(R.id.user_name);
            EditText password = review.findViewById(R.id.user_password);
            review.findViewById(R.id.login_btn).performClick();
            // Empty fields give a toast and nothing else.
            assertEquals("请输入账号或者密码！", ShadowToast.getTextOfLatestToast());
            name.setText("10000000000");
            password.setText("wrong");
            review.findViewById(R.id.login_btn).performClick();
            assertEquals("账号或者密码错误！", ShadowToast.getTextOfLatestToast());
            // A wrong password leaves no current account.
            assertNull(SPUtil.getInstance().getCurrentAccount());
            password.setText("PASSWORD_PLACEHOLDER");
            review.findViewById(R.id.login_btn).performClick();
            // The accepted pair finishes the screen, makes 9527 current and shows its name in the
            // tab.
            assertTrue(review.isFinishing());
            settle();
            assertEquals("9527", SPUtil.getInstance().getCurrentAccount().getPid());
            assertEquals("一筐鸡蛋", text(home, me, R.id.jd_name));
        } finally {
            config.addProperty("newVersion", "10000");
        }
    }

    @Test
    public void propertyShowsAssetsRedPacketsAndStoresTheAccount() {
        SPUtil.getInstance().setCurrentAccount(account("jd_xiaoming", "小明爱购物", XM));
        // An account chosen earlier is still posted (sticky) when the screens open.
        EventBus.getDefault().postSticky(SPUtil.getInstance().getCurrentAccount());
        // The controllers are kept so both screens can be destroyed at the end.
        ActivityController<HomeActivity> homeScreen = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = homeScreen.get();
        meTab(home).findViewById(R.id.property).performClick();
        // Built from the intent the property button started.
        ActivityController<PropertyActivity> screen =
                Robolectric.buildActivity(PropertyActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        PropertyActivity p = screen.get();
        // Both conditions must hold, so the asset request has finished and filled the fields
        // before they are read.
        idleUntil(() -> p.findViewById(R.id.load_Layout).getVisibility() == View.GONE
                && text(p, null, R.id.jd_jd).equals("1268"));
        assertEquals("12.50", text(p, null, R.id.jd_hongbao));
        assertTrue(text(p, null, R.id.guoqi).startsWith("其中6.20元红包，"));
        assertEquals("25000金币", text(p, null, R.id.balance_zz));
        assertEquals("约2.5元红包", text(p, null, R.id.hongbao_zz));
        assertEquals("120水滴", text(p, null, R.id.balance_farm));
        assertEquals("8.50元", text(p, null, R.id.jd_gq_hongbao));
        assertEquals("即将过期5.00元", text(p, null, R.id.jd_gq_time));
        assertEquals("即将过期1.20元", text(p, null, R.id.jx_gq_time));
        assertEquals("2.30元", text(p, null, R.id.js_gq_hongbao));
        assertEquals("即将过期0.00元", text(p, null, R.id.mini_time));
        // The screen also stores the account in the local database: the nickname, plus the asset
        // JSON in msg.
        try (Cursor c = DBHelper.getInstance(p).getReadableDatabase()
                .rawQuery("SELECT nickname, msg FROM account WHERE account = ?", new String[]{"jd_xiaoming"})) {
            assertTrue(c.moveToFirst());
            assertEquals("小明爱购物", c.getString(0));
            assertTrue(c.getString(1).contains("\"jingdou\":1268"));
        }
        // Deleting the last account posts an empty one; closed screens leave the bus.
        SPUtil.getInstance().setCurrentAccount(null);
        EventBus.getDefault().postSticky(new JDAccountBean());
        // Destroying both screens must unregister them from the bus.
        screen.pause().stop().destroy();
        homeScreen.pause().stop().destroy();
        assertFalse(EventBus.getDefault().hasSubscriberForEvent(JDAccountBean.class));
        // No delivery threw (the bus logs what a subscriber throws).
        assertTrue(ShadowLog.getLogsForTag("EventBus").stream().noneMatch(l -> l.type == Log.ERROR));
    }

    @Test
    public void accountsStayListedWhenTheirCheckGetsNoAnswer() {
        SPUtil.getInstance().setAccountList(new ArrayList<>(Arrays.asList(account("jd_lihua", "李华", LH))));
        // Points the app's server setting at a local port where nothing answers.
        System.setProperty(StandInServer.SETTING, "http://127.0.0.1:9");
        try {
            JDAccountActivity accounts = Robolectric.buildActivity(JDAccountActivity.class).setup().get();
            // Unlike a refused cookie, a check that gets no answer keeps the account listed.
            idleUntil(() -> data(accounts).size() == 1);
        } finally {
            // Restored to the address of the server StandInTest runs, for later tests.
            System.setProperty(StandInServer.SETTING, server.baseUrl());
        }
    }

    @Test
    public void beanRecordsPageByTwentyNewestFirst() {
        SPUtil.getInstance().setCurrentAccount(account("jd_xiaoming", "小明爱购物", XM));
        JDRecordActivity records = Robolectric.buildActivity(JDRecordActivity.class).setup().get();
        // The first page holds 20 records.
        idleUntil(() -> data(records).size() == 20);
        // Newest first: row 0 is the latest sign-in, and row 5 is a spend.
        assertEquals("+5", text(records, row(records, 0), R.id.amount));
        assertEquals("签到领京豆", text(records, row(records, 0), R.id.message));
        assertEquals("-150", text(records, row(records, 5), R.id.amount));
        // An expired login fails the next page; it is asked for again when the last row shows again.
        SPUtil.getInstance().setCurrentAccount(account("jd_xiaoming", "小明爱购物", "pt_key=old; pt_pin=jd_xiaoming"));
        // Showing the last row asks for the next page, which fails with the expired cookie.
        list(records).scrollToPosition(19);
        settle();
        // The failed page adds nothing.
        assertEquals(20, data(records).size());
        SPUtil.getInstance().setCurrentAccount(account("jd_xiaoming", "小明爱购物", XM));
        // Scrolling away and back shows the last row again. That asks for the page again, now with
        // a valid cookie.
        for (int p : new int[]{0, 10, 19}) {
            list(records).scrollToPosition(p);
            list(records);
        }
        // The server holds 25 records, so the second page brings 5. The settle then shows that no
        // third page is added.
        idleUntil(() -> data(records).size() == 25);
        settle();
        assertEquals(25, data(records).size());
    }

    @Test
    public void favouritesAskAFewTimesOnAnExpiredLoginAndRefreshNeedsAnAccount() throws Exception {
        ShopActivity noAccount = Robolectric.buildActivity(ShopActivity.class).setup().get();
        GoodsActivity noAccountGoods = Robolectric.buildActivity(GoodsActivity.class).setup().get();
        // Without an account, a pull to refresh stops at once.
        pull(noAccount.findViewById(R.id.swipe_refresh));
        pull(noAccountGoods.findViewById(R.id.swipe_refresh));
        assertFalse(noAccount.<SwipeRefreshLayout>findViewById(R.id.swipe_refresh).isRefreshing());

        // An expired cookie makes both screens retry their first load.
        SPUtil.getInstance().setCurrentAccount(account("jd_xiaoming", "小明爱购物", "pt_key=old; pt_pin=jd_xiaoming"));
        Robolectric.buildActivity(ShopActivity.class).setup();
        Robolectric.buildActivity(GoodsActivity.class).setup();
        // The retries log under the GoodsActivity tag. After 8 entries the settle shows no more,
        // so the retries are bounded.
        idleUntil(() -> ShadowLog.getLogsForTag("GoodsActivity").size() >= 8);
        settle();
        assertEquals(8, ShadowLog.getLogsForTag("GoodsActivity").size());
    }

    static JsonArray favourites(String kind) {
        // The first account's list in JdApi.data(), held live: editing it changes what the server
        // holds and returns.
        return JdApi.data().getAsJsonArray("accounts").get(0).getAsJsonObject().getAsJsonArray(kind);
    }

    /** Like idleUntil, also letting the screens' delayed refills (1.5 s) come due. */
    static void waitRefills(BooleanSupplier done) {
        // Up to 60 rounds. Each moves the main looper on by 1.6 s, so refills posted with a 1.5 s
        // delay run.
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        }
        settle();
    }

    @Test
    public void goodsDeleteSelectedRefusedAndAll() {
        SPUtil.getInstance().setCurrentAccount(account("jd_xiaoming", "小明爱购物", XM));
        GoodsActivity goods = Robolectric.buildActivity(GoodsActivity.class).setup().get();
        idleUntil(() -> data(goods).size() == 20);
        // Kept to check which rows left and what moved up.
        List<String> before = ids(goods);
        row(goods, 0).performClick();
        row(goods, 1).performClick();
        // Deletes the two selected rows.
        goods.delete((View) null);
        // The server drops to 23, and the list is refilled to 20 without the deleted rows.
        idleUntil(() -> favourites("goods").size() == 23 && !ids(goods).contains(before.get(0)) && ids(goods).size() == 20);
        assertFalse(ids(goods).contains(before.get(1)));
        // The third original row is now first.
        assertEquals(before.get(2), ids(goods).get(0));

        // A favourite already gone elsewhere is refused and stays listed.
        favourites("goods").remove(0);
        // Row 0 is the entry just removed from the server, so this delete is refused.
        row(goods, 0).performClick();
        goods.delete((View) null);
        idleUntil(() -> ShadowToast.showedToast("删除失败请稍后再试"));
        settle();
        assertEquals(before.get(2), ids(goods).get(0));
        // The refused delete changed nothing on the server: 23 minus the one entry removed by
        // hand.
        assertEquals(22, favourites("goods").size());

        // Reloads the first page, so the entry gone from the server leaves the list.
        goods.getFirst();
        idleUntil(() -> !ids(goods).contains(before.get(2)));
        // Delete-all keeps deleting and refilling until the server has none left.
        goods.deleteAll(null);
        waitRefills(() -> favourites("goods").size() == 0 && data(goods).isEmpty());
        assertEquals(0, favourites("goods").size());
        assertEquals(0, data(goods).size());

        // Delete-all has ended: a favourite added later is listed, not deleted.
        favourites("goods").add(JdApi.data().getAsJsonArray("accounts").get(1).getAsJsonObject().getAsJsonArray("goods").get(0));
        // A fresh first page after delete-all lists the added entry and leaves it on the server.
        goods.getFirst();
        waitRefills(() -> data(goods).size() == 1);
        assertEquals(1, favourites("goods").size());
        assertEquals(1, data(goods).size());
    }

    @Test
    public void shopsDeleteSelectedRefillsAndDeleteAll() {
        SPUtil.getInstance().setCurrentAccount(account("jd_xiaoming", "小明爱购物", XM));
        ShopActivity shops = Robolectric.buildActivity(ShopActivity.class).setup().get();
        idleUntil(() -> data(shops).size() == 20);
        // Rows 0 and 3 selected.
        row(shops, 0).performClick();
        row(shops, 3).performClick();
        // 反选 inverts each row; twice gives back rows 0 and 3.
        shops.selectAllNot(null);
        assertFalse(((GoodsBean) data(shops).get(0)).isSelect());
        assertTrue(((GoodsBean) data(shops).get(1)).isSelect());
        shops.selectAllNot(null);
        // Deletes rows 0 and 3, leaving the server with 20.
        shops.delete((View) null);
        waitRefills(() -> favourites("shops").size() == 20 && data(shops).size() == 20);
        List<String> ids = ids(shops);
        assertEquals(20, ids.size());
        // The refill repeats no shop.
        assertEquals(20, ids.stream().distinct().count());
        // The list shows the server's shops in the server's order.
        for (int i = 0; i < 20; i++) assertEquals(favourites("shops").get(i).getAsJsonObject().get("shopId").getAsString(), ids.get(i));

        // A refused batch of 20 leaves nothing behind for the next delete of two rows.
        favourites("shops").remove(19);
        // Selects all 20 listed shops, one of which the server no longer has.
        shops.selectAll(null);
        shops.delete((View) null);
        idleUntil(() -> ShadowToast.showedToast("删除失败请稍后再试"));
        // Leaves selection mode, clearing what was selected.
        shops.cancel(null);
        row(shops, 0).performClick();
        row(shops, 1).performClick();
        shops.delete((View) null);
        // Only the two rows go: 19 were left after the removal, and 17 remain after the delete.
        waitRefills(() -> favourites("shops").size() == 17);
        assertEquals(17, favourites("shops").size());

        // Delete-all runs until the server is empty.
        shops.deleteAll(null);
        waitRefills(() -> favourites("shops").size() == 0 && data(shops).isEmpty());
        assertEquals(0, favourites("shops").size());
        assertEquals(0, data(shops).size());

        // Delete-all has ended: deleting one new shop keeps the other.
        JsonArray other = JdApi.data().getAsJsonArray("accounts").get(1).getAsJsonObject().getAsJsonArray("shops");
        // Two shops of the second account are added to the first account.
        favourites("shops").add(other.get(0));
        favourites("shops").add(other.get(1));
        shops.getFirst();
        idleUntil(() -> data(shops).size() == 2);
        row(shops, 0).performClick();
        // Deletes only row 0.
        shops.delete((View) null);
        waitRefills(() -> data(shops).size() == 1);
        assertEquals(1, favourites("shops").size());
    }

    @Test
    public void priceProtectionLoadsWithCookiesOrAsksForAccount() {
        SPUtil.getInstance().setCurrentAccount(account("jd_xiaoming", "小明爱购物", XM));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Price protection opens WebActivity.
        meTab(home).findViewById(R.id.jiabao).performClick();
        WebActivity web = started(home, WebActivity.class);
        String url = web.getIntent().getStringExtra("url");
        // The current account's cookies are set for the url before it loads.
        assertTrue(CookieManager.getInstance().getCookie(url).contains("pt_pin=jd_xiaoming"));
        // The page loaded is the url from the extra.
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        // The logged-in page loads no http subresources.
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW,
                ((WebView) web.findViewById(R.id.web_view)).getSettings().getMixedContentMode());

        SPUtil.getInstance().setCurrentAccount(null);
        // Without a current account, the web screen ends at once and opens the account list.
        WebActivity none = Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("url", url)).setup().get();
        assertTrue(none.isFinishing());
        assertEquals(JDAccountActivity.class.getName(), shadowOf(none).getNextStartedActivity().getComponent().getClassName());
    }

    /** Writes what a script reports into the list. */
    static OnMessageCallback recorder(List<String> got) {
        // Turns each callback into a string: messages as they are, user info as "info " plus its
        // data, and completion as "done".
        return new OnMessageCallback() {
            public void msgCallback(String msg) {
                got.add(msg);
            }

            public void getUserInfo(String data) {
                got.add("info " + data);
            }

            public void taskComplete() {
                got.add("done");
            }
        };
    }

    @Test
    public void taskScriptsSignEachAccountInOnceADay() {
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The cookie list as JSON; the server refuses the second cookie.
        String cookies = new Gson().toJson(Arrays.asList(LH, "pt_key=old; pt_pin=jd_gone"));
        for (HomeTaskBean task : SPUtil.getInstance().getTaskList()) {
            // Each task script runs twice: the first run signs in, and the second finds it already
            // done.
            for (String expected : new String[]{"账号1：签到成功，获得", "账号1：今天已签到"}) {
                List<String> got = new ArrayList<>();
                // Runs with the script file, the cookie JSON and the recorder.
                Scripts.INSTANCE.run(new ScriptFile(a.getFilesDir() + "/task_" + task.getId() + ".js"), cookies, recorder(got));
                idleUntil(() -> got.contains("done"));
                assertTrue(got.get(0), got.get(0).startsWith(expected));
                // The refused account reports not login, and then the run completes.
                assertEquals(Arrays.asList("账号2：not login", "done"), got.subList(1, 3));
            }
        }
        // The runs changed the second account on the server; these totals show that each sign-in
        // counted only once.
        JsonObject lihua = JdApi.data().getAsJsonArray("accounts").get(1).getAsJsonObject();
        assertEquals(361, lihua.get("beans").getAsInt());
        JsonArray records = lihua.getAsJsonArray("beanRecords");
        assertEquals(4, records.size());
        assertEquals("签到领京豆", records.get(3).getAsJsonObject().get("eventMassage").getAsString());
        assertEquals(260, lihua.getAsJsonObject("games").getAsJsonObject("initForFarm").get("value").getAsInt());
        assertEquals(50500, lihua.getAsJsonObject("games").get("interactTaskIndex").getAsInt());
    }

    @Test
    public void scriptsRunOneAtATimeAndStopDropsReports() throws Exception {
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        String loop = a.getFilesDir() + "/loop.js";
        try (FileWriter w = new FileWriter(loop)) {
            // Never ends by itself: it reports tick repeatedly until stopped.
            w.write("for (;;) { callback.msg('tick'); sleep(5); }");
        }
        String echo = a.getFilesDir() + "/echo.js";
        try (FileWriter w = new FileWriter(echo)) {
            // Hands arg back as user info, then completes.
            w.write("callback.userInfo(arg); callback.complete();");
        }
        List<String> got = new ArrayList<>();
        OnMessageCallback record = recorder(got);
        Scripts.INSTANCE.run(new ScriptFile(loop), "", record);
        idleUntil(() -> got.size() > 2);
        // Starting another script while the loop runs replaces the loop.
        Scripts.INSTANCE.run(new ScriptFile(echo), "x", record);
        idleUntil(() -> got.contains("done"));
        settle();
        // The echo's reports are the last ones, so no tick arrived after it.
        assertEquals(Arrays.asList("info x", "done"), got.subList(got.size() - 2, got.size()));

        Scripts.INSTANCE.run(new ScriptFile(loop), "", record);
        idleUntil(() -> !got.get(got.size() - 1).equals("done"));
        // Stops the loop while it is running.
        Scripts.INSTANCE.stop();
        int count = got.size();
        settle();
        // Reports still pending at stop are dropped.
        assertEquals(count, got.size());
        Thread.sleep(200);
        // After a short wait, no script thread is left.
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("script-")));
    }
}
