package com.dalretia.jdqd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalretia.jdqd.a_ui.bean.JDAccountBean;
import com.dalretia.jdqd.a_ui.jd_login.JDLoginActivity;
import com.dalretia.jdqd.a_ui.me.PropertyActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import android.os.Looper;
import androidx.recyclerview.widget.RecyclerView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.dalretia.jdqd.a_ui.bean.GoodsBean;
import com.dalretia.jdqd.a_ui.order.GoodsActivity;
import com.dalretia.jdqd.a_ui.order.ShopActivity;
import java.time.Duration;
import org.robolectric.shadows.ShadowToast;
import standin.JdApi;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AccountJobsTest extends StandInTest {
    static final String XM = "pt_key=AAJmXm0001; pt_pin=jd_xiaoming";

    @Before
    public void clean() {
        EventBus.getDefault().removeAllStickyEvents();
    }

    static JDAccountBean account(String pid, String name, String cookie) {
        JDAccountBean bean = new JDAccountBean();
        bean.setPid(pid);
        bean.setName(name);
        bean.setCookie(cookie);
        bean.setGoldBean("0");
        bean.setRedBalance("0");
        return bean;
    }

    @Test
    public void goods() {
        SPUtil.getInstance().setCurrentAccount(account("jd_xiaoming", "小明", XM));
        GoodsActivity g = Robolectric.buildActivity(GoodsActivity.class).setup().get();
        RecyclerView list = g.findViewById(R.id.recycle_view);
        idleUntil(() -> list.getAdapter().getItemCount() > 0);
        settle();
        System.out.println("rows " + list.getAdapter().getItemCount());
        BaseQuickAdapter<GoodsBean, ?> adapter = (BaseQuickAdapter<GoodsBean, ?>) list.getAdapter();
        adapter.getData().get(0).setSelect(true);
        adapter.getData().get(1).setSelect(true);
        g.delete(null);
        for (int i = 0; i < 5; i++) { settle(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600)); }
        System.out.println("rows " + adapter.getData().size() + " toast " + ShadowToast.getTextOfLatestToast());
        for (GoodsBean b : adapter.getData()) System.out.print(b.getCommId() + " ");
        System.out.println();
        System.out.println("server " + JdApi.data().getAsJsonArray("accounts").get(0).getAsJsonObject().getAsJsonArray("goods").size());
        g.deleteAll(null);
        for (int i = 0; i < 30; i++) { settle(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600)); }
        System.out.println("rows " + adapter.getData().size() + " toast " + ShadowToast.getTextOfLatestToast());
        System.out.println("server " + JdApi.data().getAsJsonArray("accounts").get(0).getAsJsonObject().getAsJsonArray("goods").size());
    }

    @Test
    public void shops() {
        SPUtil.getInstance().setCurrentAccount(account("jd_xiaoming", "小明", XM));
        ShopActivity g = Robolectric.buildActivity(ShopActivity.class).setup().get();
        RecyclerView list = g.findViewById(R.id.recycle_view);
        idleUntil(() -> list.getAdapter().getItemCount() > 0);
        settle();
        System.out.println("rows " + list.getAdapter().getItemCount());
        BaseQuickAdapter<GoodsBean, ?> adapter = (BaseQuickAdapter<GoodsBean, ?>) list.getAdapter();
        adapter.getData().get(0).setSelect(true);
        adapter.getData().get(1).setSelect(true);
        g.delete(null);
        for (int i = 0; i < 5; i++) { settle(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600)); }
        System.out.println("rows " + adapter.getData().size() + " toast " + ShadowToast.getTextOfLatestToast());
        for (GoodsBean b : adapter.getData()) System.out.print(b.getCommId() + " ");
        System.out.println();
        System.out.println("server " + JdApi.data().getAsJsonArray("accounts").get(0).getAsJsonObject().getAsJsonArray("shops").size());
        g.deleteAll(null);
        for (int i = 0; i < 30; i++) { settle(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600)); }
        System.out.println("rows " + adapter.getData().size() + " toast " + ShadowToast.getTextOfLatestToast());
        System.out.println("server " + JdApi.data().getAsJsonArray("accounts").get(0).getAsJsonObject().getAsJsonArray("shops").size());
    }

    @Test
    public void loginFromWebView() {
        JDLoginActivity login = Robolectric.buildActivity(JDLoginActivity.class).setup().get();
        CookieManager.getInstance().setCookie("https://m.jd.com/", "pt_key=AAJmXm0001");
        CookieManager.getInstance().setCookie("https://m.jd.com/", "pt_pin=jd_xiaoming");
        WebView web = login.findViewById(R.id.web_view);
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://m.jd.com/");
        idleUntil(login::isFinishing);
        JDAccountBean now = SPUtil.getInstance().getCurrentAccount();
        System.out.println(now + " " + now.getRedBalance());
    }

    @Test
    public void property() {
        SPUtil.getInstance().setCurrentAccount(account("jd_xiaoming", "小明", XM));
        PropertyActivity p = Robolectric.buildActivity(PropertyActivity.class).setup().get();
        idleUntil(() -> p.findViewById(R.id.load_Layout).getVisibility() == View.GONE
                && p.findViewById(R.id.guoqi).getVisibility() == View.VISIBLE);
        settle();
        for (int id : new int[]{R.id.jd_jd, R.id.jd_hongbao, R.id.guoqi, R.id.balance_zz, R.id.hongbao_zz, R.id.jd_gq_hongbao, R.id.jd_gq_time, R.id.balance_farm, R.id.balance_jt}) {
            System.out.println(((TextView) p.findViewById(id)).getText());
        }
    }
}
