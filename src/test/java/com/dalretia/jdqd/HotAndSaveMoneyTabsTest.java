/*
 * Drives the two paged list tabs of the home screen: each first shows 10 rows, reaching the last
 * row loads a final page of 2 more, and a pull to refresh puts the list back to the first 10.
 * Tapping a row starts a detail screen, which is built from the captured intent to check its
 * similar list, title and outbound link. A third test sets "busy" on the shared VendorApi data so
 * loads are refused, and checks that both a refresh and a refused load-more recover once it is
 * cleared. Screen helpers come from JumpJobsTest, waiting helpers from StandInTest.
 */
package com.dalretia.jdqd;

import static com.dalretia.jdqd.JumpJobsTest.home;
import static com.dalretia.jdqd.JumpJobsTest.next;
import static com.dalretia.jdqd.JumpJobsTest.row;
import static com.dalretia.jdqd.JumpJobsTest.tab;
import static com.dalretia.jdqd.JumpJobsTest.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalretia.jdqd.z.TQGHotDetailActivity;
import com.dalretia.jdqd.z.TQGSaveMoneyDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;


import standin.VendorApi;

public class HotAndSaveMoneyTabsTest extends StandInTest {

    /** Shows page 1, loads page 2 (the last) at the end, then a refresh starts over at page 1. */
    private static RecyclerView pageThrough(String label, String first) throws Exception {
        View tab = tab(home(), label);
        RecyclerView list = tab.findViewById(R.id.list_view);
        row(list, first);
        assertEquals(10, list.getAdapter().getItemCount());
        list.scrollToPosition(9);
        // Scrolling to row 9, the last of page 1, asks for the next page; 12 = 10 rows of page 1 +
        // 2 rows of page 2.
        idleUntil(() -> list.getAdapter().getItemCount() == 12);
        list.scrollToPosition(11);
        settle();
        // Reaching the end again still leaves 12 rows, so nothing is added after the last page.
        assertEquals(12, list.getAdapter().getItemCount());

        list.scrollToPosition(0);
        settle();
        SwipeRefreshLayout swipe = tab.findViewById(R.id.swipe_refresh);
        pull(swipe);
        // Both conditions are needed: 10 rows means the refresh replaced the list instead of
        // appending to it, and the spinner must have stopped.
        idleUntil(() -> list.getAdapter().getItemCount() == 10 && !swipe.isRefreshing());
        return list;
    }

    @Test
    public void hotTabPagesAndOpensDetailWithSimilarGoods() throws Exception {
        RecyclerView list = pageThrough("好价", "华为FreeBuds");
        row(list, "华为FreeBuds").performClick();
        TQGHotDetailActivity detail = Robolectric.buildActivity(TQGHotDetailActivity.class, next()).setup().get();
        RecyclerView similar = detail.findViewById(R.id.recycle_view);
        idleUntil(() -> similar.getAdapter().getItemCount() > 1);
        // Rows are only laid out once on screen, so the second entry is scrolled into view before
        // row() looks for it.
        similar.scrollToPosition(1);
        row(similar, "小米手环8");
        TextView title = detail.findViewById(R.id.titleTv);
        idleUntil(() -> title.getText().toString().equals("华为FreeBuds 5i无线耳机"));
        detail.findViewById(R.id.openJD).performClick();
        // The "?" shows the opened link carries a query added to the plain item address.
        assertTrue(url(next()).startsWith("https://item.jd.com/100020001.html?"));
    }

    @Test
    public void saveMoneyTabPagesAndOpensDetailWithSimilarPosts() throws Exception {
        RecyclerView list = pageThrough("省钱", "618囤货清单");
        row(list, "618囤货清单").performClick();
        TQGSaveMoneyDetailActivity detail = Robolectric.buildActivity(TQGSaveMoneyDetailActivity.class, next()).setup().get();
        RecyclerView similar = detail.findViewById(R.id.recycle_view);
        row(similar, "牛奶什么时候买最便宜");
        TextView title = detail.findViewById(R.id.title);
        idleUntil(() -> title.getText().toString().equals("618囤货清单：纸巾洗衣液最低价"));
    }

    @Test
    public void saveMoneyTabGetsOverRefusedPages() throws Exception {
        // VendorApi.data() is shared across tests, so the flag is removed in the finally block
        // even when an assertion fails.
        VendorApi.data().addProperty("busy", true);
        try {
            View tab = tab(home(), "省钱");
            RecyclerView list = tab.findViewById(R.id.list_view);
            SwipeRefreshLayout swipe = tab.findViewById(R.id.swipe_refresh);
            // The first load is refused; waiting for the spinner to stop shows the refusal ended
            // the refresh.
            idleUntil(() -> !swipe.isRefreshing());
            VendorApi.data().remove("busy");
            pull(swipe);
            idleUntil(() -> list.getAdapter().getItemCount() == 10);
            // a refused load-more is asked for again, for the same page
            VendorApi.data().addProperty("busy", true);
            list.scrollToPosition(9);
            settle();
            VendorApi.data().remove("busy");
            for (int i = 0; i < 10; i++) {
                list.scrollToPosition(i);
                // Scrolling back over the rows with the looper idled gives the list new chances to
                // ask for more; reaching 12 shows page 2 arrived after its refusal.
                shadowOf(Looper.getMainLooper()).idle();
            }
            idleUntil(() -> list.getAdapter().getItemCount() == 12);
        } finally {
            VendorApi.data().remove("busy");
        }
    }
}
