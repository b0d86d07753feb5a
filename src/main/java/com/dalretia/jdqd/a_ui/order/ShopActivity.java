/*
 * Lists the current account's followed shops in pages of 20 and lets the user select and unfollow
 * them. getFirst (flag 0) and the load-more listener (flag 1) fetch pages; every reply goes
 * through callback, which cuts the JSON out of a JSONP wrapper with substringBetween, builds
 * GoodsBean rows and updates the adapter through a main-looper Handler. delete and deleteAll send
 * up to 20 shop ids under flag 234; on success the matching rows leave the adapter and afterFirst
 * refetches under flag 2 to refill the list. While isDeleteAll is set, each flag 2 refill starts
 * the next batch until no rows remain.
 */
package com.dalretia.jdqd.a_ui.order;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalretia.jdqd.CommonUtil;
import com.dalretia.jdqd.R;
import com.dalretia.jdqd.SPUtil;
import com.dalretia.jdqd.a_ui.bean.GoodsBean;
import com.dalretia.jdqd.a_ui.jd_login.JDAccountActivity;
import com.dalretia.jdqd.net.NetUtil;
import com.dalretia.jdqd.net.OnNetworkCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopActivity extends AppCompatActivity implements OnNetworkCallBack {
    private BaseQuickAdapter<GoodsBean, BaseViewHolder> adapter;
    private RecyclerView recyclerView;
    /**
     * Holds only the rows from the latest reply; each parsing branch of callback replaces it,
     * while the adapter owns the shown list.
     */
    private List<GoodsBean> goodsBeanList = new ArrayList<>();
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Asks for page 1 with pageSize=20 under flag 0. The callback name jsonpCBKA in the query is
     * the wrapper that callback later cuts off the reply, and the Referer header is the request
     * URL itself.
     */
    public void getFirst() {
        String suff = "?cp=1&pageSize=20&lastlogintime=" + CommonUtil.currentTimeText(2) + "&_=" + CommonUtil.currentTimeText(1) + "&sceneval=2&g_login_type=1&callback=jsonpCBKA&g_ty=ls";
        String url = "https://wq.jd.com/fav/shop/QueryShopFavList" + suff;
        NetUtil.getInstance().get(0, url, new String[]{"Cookie", "Referer", "Connection", "Content-Type", "Accept", "Accept-Language", "User-Agent"}, new String[]{SPUtil.getInstance().getCurrentAccount().getCookie(), url, "Keep-Alive", "application/x-www-form-urlencoded", "*/*", "zh-cn", "Mozilla/4.0 (compatible; MSIE 9.0; Windows NT 6.1)"}, ShopActivity.this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods);
        ((TextView) findViewById(R.id.title)).setText("商店收藏");
        recyclerView = findViewById(R.id.recycle_view);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BaseQuickAdapter<GoodsBean, BaseViewHolder>(R.layout.item_delete_goods, null) {
            @Override
            protected void convert(BaseViewHolder helper, GoodsBean item) {
                Glide.with(ShopActivity.this)
                        .load(item.getImageUrl())
                        .into((ImageView) helper.getView(R.id.img));
                helper.setText(R.id.title, item.getCommTitle());
                ImageView imageView = helper.getView(R.id.is_select);
                if (item.isSelect())
                    imageView.setImageDrawable(getDrawable(R.drawable.selector));
                else
                    imageView.setImageDrawable(getDrawable(R.drawable.selector_not));
            }
        };
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // A tap toggles that row's selection and redraws only that row.
                GoodsBean bean = (GoodsBean) adapter.getData().get(position);
                bean.setSelect(!bean.isSelect());
                adapter.notifyItemChanged(position);
            }
        });
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                // The next page number comes from the rows shown: 20 rows gives cp=2, 40 gives
                // cp=3. The reply returns under flag 1.
                String suff = "?cp=" + (adapter.getData().size() / 20 + 1) + "&pageSize=20&lastlogintime=" + CommonUtil.currentTimeText(2) + "&_=" + CommonUtil.currentTimeText(1) + "&sceneval=2&g_login_type=1&callback=jsonpCBKA&g_ty=ls";
                String url = "https://wq.jd.com/fav/shop/QueryShopFavList" + suff;
                NetUtil.getInstance().get(1, url, new String[]{"Cookie", "Referer", "Connection", "Content-Type", "Accept", "Accept-Language", "User-Agent"}, new String[]{SPUtil.getInstance().getCurrentAccount().getCookie(), url, "Keep-Alive", "application/x-www-form-urlencoded", "*/*", "zh-cn", "Mozilla/4.0 (compatible; MSIE 9.0; Windows NT 6.1)"}, ShopActivity.this);
            }
        }, recyclerView);
        recyclerView.setAdapter(adapter);
        // Without a current account there is no cookie to send, so a dialog offers the account
        // screen instead of loading; otherwise page 1 loads now.
        if (SPUtil.getInstance().getCurrentAccount() == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = View.inflate(this, R.layout.dialog_check_account, null);
            builder.setView(view);
            AlertDialog dialog = builder.create();
            dialog.show();
            view.findViewById(R.id.go).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(ShopActivity.this, JDAccountActivity.class));
                    // The dialog closes as the account screen opens; on return nothing reloads
                    // here until the user swipes to refresh.
                    dialog.dismiss();
                }
            });
        } else {
            getFirst();
        }
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without an account there is no cookie to ask with, so the spinner just stops.
                if (SPUtil.getInstance().getCurrentAccount() == null) swipeRefreshLayout.setRefreshing(false);
                else getFirst();
            }
        });
    }

    @Override
    public void callback(int flag, String response) {
        Log.i("GoodsActivity", response);
        // Flag 0 is the page 1 reply. If either JSONP marker is missing, substringBetween returns
        // an empty string, and new JSONObject throws JSONException for it.
        if (flag == 0) {
            swipeRefreshLayout.setRefreshing(false);
            String json = substringBetween(response, "jsonpCBKA(", ");}catch(e)");
            try {
                JSONObject jsonObject = new JSONObject(json);
                final JSONArray jsonArray = jsonObject.getJSONArray("data");
                // shopMaps is rebuilt along with the rows; only this branch fills it, so it
                // reflects page 1 alone.
                shopMaps = new ArrayList<>();
                goodsBeanList = new ArrayList<>();
                // The counter is reset once the data array is found, so the retry limit below
                // counts only failures in a row.
                firstFailures = 0;
                for (int i = 0; i < jsonArray.length(); i++) {
                    String shopName = jsonArray.getJSONObject(i).getString("shopName");
                    String shopUrl = jsonArray.getJSONObject(i).getString("shopUrl");
                    String shopId = jsonArray.getJSONObject(i).getString("shopId");
                    // A URL that starts with // gets an http: prefix so it can be loaded.
                    if (!shopUrl.startsWith("http")) {
                        shopUrl = "http:" + shopUrl;
                    }
                    goodsBeanList.add(new GoodsBean(shopName, shopUrl, shopId));
                    shopMaps.add(buildShopMap(shopName, shopUrl, shopId));
                }

                final List<GoodsBean> rows = goodsBeanList;
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        adapter.setNewData(rows);
                        // Exactly 20 rows means another page may exist; any other count turns
                        // load-more off and shows a toast.
                        if (jsonArray.length() == 20) {
                            adapter.setEnableLoadMore(true);
                        } else {
                            adapter.setEnableLoadMore(false);
                            Toast.makeText(ShopActivity.this, "没有发现更多收藏", Toast.LENGTH_SHORT).show();
                        }
                    }
                }.sendEmptyMessage(0);
            } catch (JSONException e) {
                e.printStackTrace();
                // A parse failure sends another first-page request, at most 3 times in a row.
                if (++firstFailures <= 3) getFirst();
            }
        } else if (flag == 234) {
            try {
                String json = substringBetween(response, "jsonpCBKO(", ");}catch(e)");
                JSONObject jsonObject = new JSONObject(json);
                Object o = jsonObject.get("iRet");
                if (o.toString().equals("0")) {//成功
                    new Handler(Looper.getMainLooper()){
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            // Every row whose getCommId matches an id sent in this batch is
                            // removed from the adapter.
                            List<GoodsBean> data = adapter.getData();
                            for (String s : deleteIds) {
                                for (int i = 0; i < data.size(); i++) {
                                    if (data.get(i).getCommId().equals(s)) {
                                        adapter.remove(i);
                                    }
                                }
                            }
                            // The ids are cleared before afterFirst, which reads deleteNum, not
                            // deleteIds, to size the refill.
                            deleteIds.clear();
                            afterFirst();
                        }
                    }.sendEmptyMessage(0);
                } else {
                    // A non-zero iRet leaves the list and deleteIds as they were and only shows a
                    // toast on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ShopActivity.this, "删除失败请稍后再试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ShopActivity.this, "删除失败请稍后再试", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else if (flag == 1) {
            // Flag 1 is a load-more reply; its rows are appended and the footer is told the load
            // finished.
            try {
                goodsBeanList = new ArrayList<>();
                String json = substringBetween(response, "jsonpCBKA(", ");}catch(e)");
                JSONObject jsonObject = new JSONObject(json);
                final JSONArray jsonArray = jsonObject.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    String shopName = jsonArray.getJSONObject(i).getString("shopName");
                    String shopUrl = jsonArray.getJSONObject(i).getString("shopUrl");
                    String shopId = jsonArray.getJSONObject(i).getString("shopId");
                    if (!shopUrl.startsWith("http")) {
                        shopUrl = "http:" + shopUrl;
                    }
                    goodsBeanList.add(new GoodsBean(shopName, shopUrl, shopId));
                }
                final List<GoodsBean> rows = goodsBeanList;
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        adapter.addData(rows);
                        adapter.loadMoreComplete();
                        // Same page-size rule as the first page: only a full page of 20 keeps
                        // load-more on.
                        if (jsonArray.length() == 20) {
                            adapter.setEnableLoadMore(true);
                        } else {
                            adapter.setEnableLoadMore(false);
                            Toast.makeText(ShopActivity.this, "没有发现更多收藏", Toast.LENGTH_SHORT).show();
                        }
                    }
                }.sendEmptyMessage(0);
            } catch (JSONException e) {
                e.printStackTrace();
                // A parse failure marks the load-more footer as failed, on the UI thread.
                runOnUiThread(() -> adapter.loadMoreFail());
            }
        } else if (flag == 2) {
            // Flag 2 answers afterFirst. Its row count is not compared with a page size, so the
            // load-more state stays as it was.
            try {
                goodsBeanList = new ArrayList<>();
                String json = substringBetween(response, "jsonpCBKA(", ");}catch(e)");
                JSONObject jsonObject = new JSONObject(json);
                final JSONArray jsonArray = jsonObject.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    String shopName = jsonArray.getJSONObject(i).getString("shopName");
                    String shopUrl = jsonArray.getJSONObject(i).getString("shopUrl");
                    String shopId = jsonArray.getJSONObject(i).getString("shopId");
                    if (!shopUrl.startsWith("http")) {
                        shopUrl = "http:" + shopUrl;
                    }
                    goodsBeanList.add(new GoodsBean(shopName, shopUrl, shopId));
                }
                final List<GoodsBean> rows = goodsBeanList;
                new Handler(Looper.getMainLooper()){
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        // The refill ends any refresh spinner and replaces the list.
                        swipeRefreshLayout.setRefreshing(false);
                        adapter.setNewData(rows);
                        // During delete-all the refilled list feeds the next batch, so the steps
                        // chain: unfollow, remove rows, refill, unfollow again.
                        if (isDeleteAll) deleteAllTask();
                    }
                }.sendEmptyMessage(0);
            } catch (JSONException e) {
                e.printStackTrace();
                // A parse failure still stops the spinner that afterFirst turned on.
                runOnUiThread(() -> swipeRefreshLayout.setRefreshing(false));
            }
        }
    }

    /**
     * Asks for page 1 with pageSize equal to the rows left plus the count just deleted (18 left and
     * 2 deleted gives pageSize=20), so the reply refills the list. The reply comes back under flag 2.
     */
    public void afterFirst() {
        new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The spinner shows while the refill request is in flight; the flag 2 branch of
                // callback stops it.
                swipeRefreshLayout.setRefreshing(true);
            }
        }.sendEmptyMessage(0);
        String suff = "?cp=1&pageSize=" + (adapter.getData().size() + deleteNum) + "&lastlogintime=" + CommonUtil.currentTimeText(2) + "&_=" + CommonUtil.currentTimeText(1) + "&sceneval=2&g_login_type=1&callback=jsonpCBKA&g_ty=ls";
        String url = "https://wq.jd.com/fav/shop/QueryShopFavList" + suff;
        NetUtil.getInstance().get(2, url, new String[]{"Cookie", "Referer", "Connection", "Content-Type", "Accept", "Accept-Language", "User-Agent"}, new String[]{SPUtil.getInstance().getCurrentAccount().getCookie(), url, "Keep-Alive", "application/x-www-form-urlencoded", "*/*", "zh-cn", "Mozilla/4.0 (compatible; MSIE 9.0; Windows NT 6.1)"}, this);
        // deleteNum is reset only after the URL is built, since the page size above needs it.
        deleteNum = 0;
    }


    /**
     * Returns -1 instead of throwing for a null or empty source, an empty target, or a fromIndex
     * outside 0 to the source length.
     */
    public int safeIndexOf(String source, String target, int fromIndex) {
        if (source == null || fromIndex < 0 || fromIndex > source.length()
                || "".equals(source) || "".equals(target)) {
            return -1;
        }
        return source.indexOf(target, fromIndex);
    }

    /**
     * Returns the text after the first start marker up to the next end marker after it, or an
     * empty string if either marker is missing. For "jsonpCBKA({...});}catch(e)" with those two
     * markers it returns "{...}"; markers that touch give an empty string because
     * substringByLength rejects a length of 0.
     */
    public String substringBetween(String source, String start, String end) {
        String result = "";
        if (source == null) {
            source = "";
        }
        int startLen = start.length();
        int startAt = safeIndexOf(source, start, 0) + startLen;
        if (safeIndexOf(source, start, 0) == -1) {
            return result;
        }

        int endAt = safeIndexOf(source, end, startAt);
        if (safeIndexOf(source, end, startAt) != -1 && startAt <= endAt) {
            result = substringByLength(source, startAt, endAt - startAt);
        }
        return result;
    }

    /**
     * Clamps the end to the string length, so start 3 and len 10 on a 5-character string return
     * its last 2 characters; a negative start, a start past the end, or a len of 0 or less gives
     * an empty string.
     */
    public String substringByLength(String string, int start, int len) {
        if (string == null) {
            string = "";
        }
        if ("".equals(string) || start < 0 || len <= 0 || start > string.length()) {
            return "";
        }
        int limit = start + len;
        return string.substring(start, limit > string.length() ? string.length() : limit);
    }

    /**
     * Filled only by the flag 0 branch of callback, with one map per shop from buildShopMap.
     */
    public List<Map<String, String>> shopMaps;

    /**
     * Puts the three values under the keys "tu", "bt" and "id", in that order of parameters.
     */
    public Map<String, String> buildShopMap(String tu, String bt, String id) {
        Map<String, String> maps = new HashMap<>();
        maps.put("tu", tu);
        maps.put("bt", bt);
        maps.put("id", id);
        return maps;
    }


    /**
     * Marks every loaded row selected and redraws the whole list.
     */
    public void selectAll(View view) {
        List<GoodsBean> data = adapter.getData();
        for (GoodsBean datum : data) {
            datum.setSelect(true);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Inverts each row's selection rather than clearing it, so selected rows become unselected and
     * the rest become selected.
     */
    public void selectAllNot(View view) {
        List<GoodsBean> data = adapter.getData();
        for (GoodsBean datum : data) {
            datum.setSelect(!datum.isSelect());
        }
        adapter.notifyDataSetChanged();
    }

    private int deleteNum = 0;//待删除,记录个数，每20个删除一次
    /**
     * Counts first-page parse failures in a row; callback resets it when the data array is found.
     */
    private int firstFailures = 0;
    /**
     * True while a delete-all run is chaining batches; deleteAllTask sets it back to false once
     * the list is empty.
     */
    private boolean isDeleteAll = false;
    private List<String> deleteIds = new ArrayList<>();//待删除id集合

    /**
     * Takes up to 20 rows from the top of the list, selected or not. With no rows left, delete-all
     * ends.
     */
    private void deleteAllTask() {
        List<GoodsBean> data = adapter.getData();
        StringBuilder sb = new StringBuilder();
        deleteNum = 0;
        deleteIds.clear();
        for (GoodsBean datum : data) {
            sb.append(datum.getCommId()).append(",");
            deleteNum++;
            deleteIds.add(datum.getCommId());
            if (deleteNum >= 20) break;
        }
        // The trailing comma is cut off, so "a,b," is sent as "a,b".
        if (sb.length() > 0)
            delete(sb.toString().substring(0, sb.length() - 1));
        else
            isDeleteAll = false;
    }


    public void deleteAll(View view) {//删除全部
        // Setting this flag makes every refill after a successful deletion start the next batch,
        // until deleteAllTask finds no rows.
        isDeleteAll = true;
        deleteAllTask();
    }

    /**
     * Collects the first 20 selected rows, in list order, into a comma-joined id list; with
     * nothing selected no request is sent. Selected rows past the 20th wait for another tap, and
     * isDeleteAll is left unchanged.
     */
    public void delete(View view) {
        List<GoodsBean> data = adapter.getData();
        StringBuilder sb = new StringBuilder();
        deleteNum = 0;
        deleteIds.clear();
        for (GoodsBean datum : data) {
            if (datum.isSelect()) {
                sb.append(datum.getCommId()).append(",");
                deleteNum++;
                deleteIds.add(datum.getCommId());
                if (deleteNum >= 20) break;
            }
        }
        if (sb.length() > 0)
            delete(sb.toString().substring(0, sb.length() - 1));
    }

    public void cancel(View view) {
        List<GoodsBean> data = adapter.getData();
        // Clears every row's selection.
        for (GoodsBean datum : data) {
            datum.setSelect(false);
        }
        adapter.notifyDataSetChanged();
    }

    private void delete(String params) {
        // Sends the comma-joined ids as shopId under flag 234; the jsonpCBKO name here is the
        // marker callback cuts the reply at.
        String suff = "?shopId=" + params + "&_=" + CommonUtil.currentTimeText(2) + "&sceneval=2&g_login_type=1&callback=jsonpCBKO&g_ty=ls";
        String url = "https://wq.jd.com/fav/shop/batchunfollow" + suff;
        NetUtil.getInstance().get(234, url, new String[]{"Cookie", "Referer", "Connection", "Content-Type", "Accept", "Accept-Language", "User-Agent"}, new String[]{SPUtil.getInstance().getCurrentAccount().getCookie(), url, "Keep-Alive", "application/x-www-form-urlencoded", "*/*", "zh-cn", "Mozilla/4.0 (compatible; MSIE 9.0; Windows NT 6.1)"}, this);
    }


    /**
     * The View parameter gives this the signature a layout onClick handler needs.
     */
    public void back(View view) {
        finish();
    }
}
