/*
 * Checks list behaviour on the 好价 detail screen, the 好价 tab and the 首页 tab, reading rows, counts
 * and started intents through the JumpJobsTest helpers. The load-more test puts a recording HTTP
 * server on loopback in front of StandInServer, so that it can count how often each page is
 * requested. All waits go through idleUntil and settle from StandInTest.
 */
package com.dalretia.jdqd;

import static com.dalretia.jdqd.JumpJobsTest.home;
import static com.dalretia.jdqd.JumpJobsTest.next;
import static com.dalretia.jdqd.JumpJobsTest.row;
import static com.dalretia.jdqd.JumpJobsTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ajguan.library.EasyRefreshLayout;
import com.dalretia.jdqd.a_ui.HomeActivity;
import com.dalretia.jdqd.z.TQGHotDetailActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** The list rules the app's screens rest on: rows under a header, load-more ending, pull-down. */
public class StubsLibTest extends StandInTest {

    /** 好价 detail: the goods header is row 0, so tapping a similar goods opens that very goods. */
    @Test
    public void tapUnderHeaderOpensThatGoods() {
        TQGHotDetailActivity detail = Robolectric.buildActivity(TQGHotDetailActivity.class,
                new Intent().putExtra("id", 1)).setup().get();
        RecyclerView similar = detail.findViewById(R.id.recycle_view);
        // More than two items means the similar goods have loaded below the header.
        idleUntil(() -> similar.getAdapter().getItemCount() > 2);
        // Scrolling to position 1 brings the first row under the header into view before the tap.
        similar.scrollToPosition(1);

        row(similar, "小米手环8").performClick();

        Intent opened = next();
        assertEquals(TQGHotDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The tap opens TQGHotDetailActivity again, with id 2 for the tapped goods rather than an
        // id shifted by the header row.
        assertEquals(2, opened.getIntExtra("id", -1));
    }

    /** 好价 tab: the list's end asks for the next page once; after the last page it asks no more. */
    @Test
    public void hotTabAsksEachPageOnceAndNoneAfterTheLast() throws Exception {
        HomeActivity home = home();
        // A front on loopback that notes each request and hands it on to the stand-ins.
        List<String> asked = new CopyOnWriteArrayList<>();
        HttpServer front = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request URI is recorded, then fetched unchanged from server.baseUrl(), and its body
        // is returned with status 200.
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
        // The jdqd.server property points at the recording server for this test and is set back to
        // server.baseUrl() in the finally block.
        System.setProperty("jdqd.server", "http://127.0.0.1:" + front.getAddress().getPort());
        try {
            RecyclerView list = tab(home, "好价").findViewById(R.id.list_view);
            row(list, "华为FreeBuds");
            list.scrollToPosition(9);
            // Reaching row 9 triggers page 2, after which twelve items show.
            idleUntil(() -> list.getAdapter().getItemCount() == 12);
            // Three more trips to the top and back to the end must not ask for any further page.
            for (int i = 0; i < 3; i++) {
                list.scrollToPosition(0);
                settle();
                list.scrollToPosition(11);
                settle();
            }

            List<String> pages = asked.stream().filter(p -> p.startsWith("/smc/goods/page"))
                    .collect(Collectors.toList());
            // Page 1 and page 2 must each be asked for exactly once, with size 10.
            assertEquals(List.of("/smc/goods/page?page=1&size=10", "/smc/goods/page?page=2&size=10"), pages);
            assertEquals(12, list.getAdapter().getItemCount());
        } finally {
            front.stop(0);
            System.setProperty("jdqd.server", server.baseUrl());
        }
    }

    /** 首页: a pull-down refresh shows the head view, starts over at page 1, then ends. */
    @Test
    public void refreshOnHomeReloadsFirstPage() throws Exception {
        View tab = tab(home(), "首页");
        RecyclerView list = tab.findViewById(R.id.list_view);
        EasyRefreshLayout swipe = tab.findViewById(R.id.swipe_refresh);
        row(list, "伊利纯牛奶");
        list.scrollToPosition(10);
        // The adapter count runs one above the record count: 13 records show as 14 items, and
        // after the refresh page 1's 10 records show as 11.
        idleUntil(() -> list.getAdapter().getItemCount() == 14);
        list.scrollToPosition(0);
        settle();

        pull(swipe);
        // The tips view shows as soon as the refresh starts, before any reply.
        assertTrue(tab.findViewById(R.id.tips).isShown());

        idleUntil(() -> list.getAdapter().getItemCount() == 11);
        // Once the reload finishes, refreshing stops and the tips view is hidden.
        assertFalse(swipe.isRefreshing());
        assertFalse(tab.findViewById(R.id.tips).isShown());
    }
}
