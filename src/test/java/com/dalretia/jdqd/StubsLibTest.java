package com.dalretia.jdqd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.dalretia.jdqd.a_ui.HomeActivity;
import com.dalretia.jdqd.a_ui.view.CommonTabHost;
import com.dalretia.jdqd.z.TQGHotDetailActivity;
import com.dalretia.jdqd.z.bean.HotBean;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** The list rules the app's screens rest on: header rows and load-more. */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StubsLibTest extends StandInTest {

    private static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** 好价 detail: the goods header is row 0, so tapping the first similar goods opens that one. */
    @Test
    public void tapUnderHeaderOpensThatGoods() {
        TQGHotDetailActivity detail = Robolectric.buildActivity(TQGHotDetailActivity.class,
                new Intent().putExtra("id", 1)).setup().get();
        RecyclerView list = detail.findViewById(R.id.recycle_view);
        idleUntil(() -> list.getAdapter().getItemCount() > 2);
        list.scrollToPosition(1);
        frames();
        HotBean first = (HotBean) ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData().get(0);

        list.findViewHolderForAdapterPosition(1).itemView.performClick();

        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(TQGHotDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(first.getId(), next.getIntExtra("id", -1));
    }

    /** 好价 tab: the list's end asks for the next page once; after the last page it asks no more. */
    @Test
    public void hotTabAsksEachPageOnceAndStopsAfterLast() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        // A front on loopback that notes each request and hands it on to the stand-ins.
        List<String> asked = new CopyOnWriteArrayList<>();
        HttpServer front = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        front.createContext("/", ex -> {
            asked.add(ex.getRequestURI().toString());
            byte[] body;
            try (InputStream in = new URL(server.baseUrl() + ex.getRequestURI()).openStream()) {
                body = in.readAllBytes();
            }
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        front.start();
        System.setProperty("jdqd.server", "http://127.0.0.1:" + front.getAddress().getPort());
        try {
            CommonTabHost tabs = home.findViewById(android.R.id.tabhost);
            tabs.setCurrentTab(3);
            frames();
            RecyclerView list = home.getSupportFragmentManager().findFragmentByTag(tabs.getCurrentTabTag())
                    .requireView().findViewById(R.id.list_view);
            idleUntil(() -> list.getAdapter().getItemCount() == 10);
            list.scrollToPosition(9);
            frames();
            idleUntil(() -> list.getAdapter().getItemCount() == 12);
            for (int i = 0; i < 3; i++) {
                list.scrollToPosition(0);
                frames();
                list.scrollToPosition(11);
                frames();
                settle();
            }

            List<String> pages = asked.stream().filter(p -> p.startsWith("/smc/goods/page"))
                    .collect(Collectors.toList());
            assertEquals(List.of("/smc/goods/page?page=1&size=10", "/smc/goods/page?page=2&size=10"), pages);
            assertEquals(12, list.getAdapter().getItemCount());
        } finally {
            front.stop(0);
            System.setProperty("jdqd.server", server.baseUrl());
        }
    }
}
