/*
 * Shows the current account's bean detail records in a paged list. onCreate wires the adapter,
 * swipe refresh and load-more listener, then getFirst posts for page 1 and onLoadMore posts for
 * the next page. Both replies come back through callback, told apart by flag 0 (first page,
 * replaces the list) and flag 1 (next page, appends). Each reply's jingDetailList array is parsed
 * into JDRecordBean rows, and adapter changes are posted to a Handler on the main looper. A page
 * of 20 or more rows keeps load-more on; a shorter page turns it off.
 */
package com.dalretia.jdqd.a_ui.order;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalretia.jdqd.CommonUtil;
import com.dalretia.jdqd.R;
import com.dalretia.jdqd.SPUtil;
import com.dalretia.jdqd.a_ui.bean.JDRecordBean;
import com.dalretia.jdqd.net.NetUtil;
import com.dalretia.jdqd.net.OnNetworkCallBack;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JDRecordActivity extends AppCompatActivity implements OnNetworkCallBack {
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Holds only the rows parsed from the latest reply; callback replaces it on each reply, while
     * the adapter keeps the shown, accumulated list.
     */
    private List<JDRecordBean> recordBeans;
    private BaseQuickAdapter<JDRecordBean, BaseViewHolder> adapter;

    /**
     * The View parameter gives this the signature a layout onClick handler needs.
     */
    public void back(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jd_record);
        recyclerView = findViewById(R.id.recycle_view);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with no data; rows arrive only through setNewData and addData in
        // callback.
        adapter = new BaseQuickAdapter<JDRecordBean, BaseViewHolder>(R.layout.item_jd_record, null) {
            @Override
            protected void convert(BaseViewHolder helper, JDRecordBean item) {
                // Newlines in the date become <br/> and are rendered with Html.fromHtml, so a
                // multi-line date keeps its line breaks.
                helper.setText(R.id.message, item.getEventMassage())
                        .setText(R.id.date, Html.fromHtml(CommonUtil.replaceLineBreaks(item.getDate(), "\n", "<br/>")));
                // An amount without a minus sign gets a leading plus, so "5" shows as "+5" while
                // "-3" stays "-3".
                if (item.getAmount().contains("-")) {
                    helper.setText(R.id.amount, item.getAmount());
                } else {
                    helper.setText(R.id.amount, "+" + item.getAmount());
                }
            }
        };
        // onLoadMore runs when the list scrolls to its end while callback has load-more enabled.
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                onLoadMore();
            }
        }, recyclerView);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getFirst();
            }
        });
        recyclerView.setAdapter(adapter);
        // Loads page 1 once at start; swipe refresh repeats the same request.
        getFirst();
    }

    /**
     * Posts page=1 with the current account's cookie under flag 0, so callback replaces the list
     * rather than appending.
     */
    private void getFirst() {
        NetUtil.getInstance().post(0, "https://bean.m.jd.com/beanDetail/detail.json", "page=1".getBytes(), new String[]{"Cookie", "User-Agent", "Referer"}, new String[]{SPUtil.getInstance().getCurrentAccount().getCookie(),"Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.132 Safari/537.36", "http://datawallet.jd.com"}, this);
    }

    @Override
    public void callback(int flag, String response) {
        // Flag 0 is the page 1 reply from getFirst or a swipe refresh.
        if (flag == 0) {
            try {
                // The spinner is stopped before parsing, so a reply that fails to parse still ends
                // the refresh.
                swipeRefreshLayout.setRefreshing(false);
                JSONObject jsonObject = new JSONObject(response);
                JSONArray jsonArray = jsonObject.getJSONArray("jingDetailList");
                recordBeans = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    String date = object.getString("date");
                    String amount = object.getString("amount");
                    String eventMassage = object.getString("eventMassage");
                    recordBeans.add(new JDRecordBean(date, amount, eventMassage));
                }
                final List<JDRecordBean> rows = recordBeans;
                // Adapter changes go through a Handler on the main looper because they must run on
                // the UI thread.
                new Handler(Looper.getMainLooper()){
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        adapter.setNewData(rows);
                        // A page of 20 or more rows means more may follow, so load-more is
                        // enabled; fewer rows means the last page was reached.
                        if (jsonArray.length() >= 20) {
                            adapter.setEnableLoadMore(true);
                        } else {
                            adapter.setEnableLoadMore(false);
                        }
                    }
                }.sendEmptyMessage(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (flag == 1) {
            // Flag 1 is a next-page reply from onLoadMore; its rows are appended and
            // loadMoreComplete lets the footer accept another request.
            try {
                swipeRefreshLayout.setRefreshing(false);
                JSONObject jsonObject = new JSONObject(response);
                JSONArray jsonArray = jsonObject.getJSONArray("jingDetailList");
                recordBeans = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    String date = object.getString("date");
                    String amount = object.getString("amount");
                    String eventMassage = object.getString("eventMassage");
                    recordBeans.add(new JDRecordBean(date, amount, eventMassage));
                }
                final List<JDRecordBean> rows = recordBeans;
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        adapter.addData(rows);
                        adapter.loadMoreComplete();
                        if (jsonArray.length() < 20) {
                            adapter.setEnableLoadMore(false);
                        }
                    }
                }.sendEmptyMessage(0);
            } catch (JSONException e) {
                e.printStackTrace();
                // A parse failure marks the load-more footer as failed, on the UI thread.
                runOnUiThread(() -> adapter.loadMoreFail());
            }
        }
    }

    private void onLoadMore() {
        // The page number comes from the rows already shown: with 40 rows, 40 / 20 + 1 asks for
        // page 3. This counts on each earlier page having held 20 rows.
        NetUtil.getInstance().post(1, "https://bean.m.jd.com/beanDetail/detail.json", ("page=" + (adapter.getData().size() / 20 + 1)).getBytes(), new String[]{"Cookie", "User-Agent", "Referer"}, new String[]{SPUtil.getInstance().getCurrentAccount().getCookie(), "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.132 Safari/537.36", "http://datawallet.jd.com"}, this);
    }

}
