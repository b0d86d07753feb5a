/*
 * Lists the current account's favorited goods and lets the user select rows and delete them in
 * batches, or delete every favorite. Goods are fetched as JSONP pages of 20 from the favorites
 * query endpoint. Every request goes through NetUtil with a request type, and callback dispatches
 * on it: 0 replaces the list with the first page, 1 appends a load-more page, 2 appends the refill
 * asked for by afterFirst, and 234 handles a delete reply. Each reply body is cut out of its JSONP
 * wrapper by substringBetween before parsing, and adapter changes are posted to the main thread.
 * The deleteIds queue, deleteNum and isDeleteAll carry state from one request to the next.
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
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own OnNetworkCallBack, so getFirst, afterFirst and the load-more listener
 * all report into callback below; only delete(String) passes a separate callback.
 */
public class GoodsActivity extends AppCompatActivity implements OnNetworkCallBack {
    private RecyclerView recyclerView;
    private BaseQuickAdapter<GoodsBean, BaseViewHolder> adapter;
    /**
     * pageSize only feeds the page-number calculation; the URLs and the full-page checks use a
     * literal 20, so both must change together.
     */
    int pageSize = 20;

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Replaced at the start of each parse in callback; the Handler posted afterwards reads this
     * field, so it hands the freshly parsed list to the adapter.
     */
    private List<GoodsBean> goodsBeanList = new ArrayList<>();
    /**
     * Set by deleteAll and cleared only by deleteAllTask when it finds no rows; while true, each
     * first-page load and each refill starts another deletion round.
     */
    private boolean isDeleteAll = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods);
        recyclerView = findViewById(R.id.recycle_view);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        (adapter = new BaseQuickAdapter<GoodsBean, BaseViewHolder>(R.layout.item_delete_goods, null) {
            @Override
            protected void convert(BaseViewHolder helper, GoodsBean item) {
                Glide.with(GoodsActivity.this).load(item.getImageUrl()).into((ImageView) helper.getView(R.id.img));
                helper.setText(R.id.title,item.getCommTitle());
                ImageView isSelect = helper.getView(R.id.is_select);
                isSelect.setImageDrawable(item.isSelect() ? getDrawable(R.drawable.selector) : getDrawable(R.drawable.selector_not));
            }
        }).setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter1, View view, int position) {
                // Toggles only the tapped row and redraws that position; delete(View) later reads
                // these flags.
                GoodsBean goodsBean = ((BaseQuickAdapter<GoodsBean, BaseViewHolder>) adapter1).getData().get(position);
                goodsBean.setSelect(!goodsBean.isSelect());
                adapter1.notifyItemChanged(position);
            }
        });
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                // Derives the next page from the rows held: with 40 rows, 40 / 20 + 1 = 3. Integer
                // division rounds down, so with 45 rows after a refill it also asks for page 3.
                int cp = adapter.getData().size() / pageSize + 1;
                String url = "https://wq.jd.com/fav/comm/FavCommQueryFilter?cp=" + cp + "&pageSize=20&category=0&promote=0&cutPrice=0&coupon=0&stock=&_=" + CommonUtil.currentTimeText(1) + "&sceneval=2&g_login_type=1&callback=jsonpCBKA&g_ty=ls";
                // Header names and values are parallel arrays matched by index; the cookie comes
                // from the current account and the Referer is the request URL itself. The reply
                // arrives in callback as type 1.
                NetUtil.getInstance().get(1, url, new String[]{"Cookie","Referer","Connection","Content-Type","Accept","Accept-Language","User-Agent"}, new String[]{SPUtil.getInstance().getCurrentAccount().getCookie(),url,"Keep-Alive","application/x-www-form-urlencoded","*/*","zh-cn","Mozilla/4.0 (compatible; MSIE 9.0; Windows NT 6.1)"},GoodsActivity.this);
            }
        }, recyclerView);
        recyclerView.setAdapter(adapter);
        // Without a stored account the screen only offers a dialog whose button opens the account
        // screen; no list request is made, since every request needs the account's cookie.
        if (SPUtil.getInstance().getCurrentAccount() == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = View.inflate(this, R.layout.dialog_check_account,null);
            builder.setView(view);
            AlertDialog dialog = builder.create();
            dialog.show();
            view.findViewById(R.id.go).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(GoodsActivity.this,JDAccountActivity.class));
                    dialog.dismiss();
                }
            });
        }else {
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
    public void callback(int requestType, String result) {
        Log.i("GoodsActivity",result);
        if (requestType == 0) {
            // Type 0 is the first page; the spinner stops before parsing, so it also stops when
            // the parse fails.
            swipeRefreshLayout.setRefreshing(false);
            JSONArray data;
            try {
                // substringBetween keeps the text between the callback opener and the closing
                // ');}catch(e)', so 'jsonpCBKA({"data":[]});}catch(e)' gives '{"data":[]}'. If
                // either marker is missing it returns an empty string, new JSONObject then throws
                // JSONException, and the catch below handles it.
                JSONObject jsonObject = new JSONObject(substringBetween(result,"jsonpCBKA(",");}catch(e)"));
                data = jsonObject.getJSONArray("data");
                goodsBeanList = new ArrayList<>();
                firstFailures = 0;
                for (int i = 0;i<data.length();i++) {
                    String title = data.getJSONObject(i).getString("commTitle");
                    String img = data.getJSONObject(i).getString("imageUrl");
                    String commId = data.getJSONObject(i).getString("commId");
                    // Image URLs without a scheme, such as '//host/a.jpg', get 'http:' put in
                    // front so Glide can load them.
                    if (!img.startsWith("http")) {
                        img = "http:" + img;
                    }
                    goodsBeanList.add(new GoodsBean(title,img,commId));
                }
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        // setNewData replaces all rows, so selections made on the earlier list are
                        // gone.
                        adapter.setNewData(goodsBeanList);
                        // A full page of 20 means more may follow, so load-more stays on; a
                        // shorter page ends paging and shows a no-more-favorites toast.
                        if (data.length() == 20) {
                            adapter.setEnableLoadMore(true);
                        }else {
                            adapter.setEnableLoadMore(false);
                            Toast.makeText(GoodsActivity.this,"没有发现更多收藏",Toast.LENGTH_SHORT).show();
                        }
                        // During delete-all, each fresh first page feeds the next round straight
                        // away.
                        if (isDeleteAll) {
                            deleteAllTask();
                        }
                    }
                }.sendEmptyMessage(0);
            } catch (JSONException e) {
                e.printStackTrace();
                // A parse failure on the first page requests the first page again, at most 3 times
                // in a row.
                if (++firstFailures <= 3) getFirst();
            }
        } else if (requestType == 234) {
            // Type 234 is a delete reply. iRet "0" counts as success; any other value, or a parse
            // failure, only shows a delete-failed toast and leaves the rows and deleteIds as they
            // were.
            try {
                JSONObject jsonObject = new JSONObject(substringBetween(result,"jsonpCBKO(",");}catch(e)"));
                String iRet = jsonObject.get("iRet").toString();
                if (iRet.equals("0")) {
                    new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            // Removes every row whose commId is in deleteIds, then empties the
                            // queue.
                            List<GoodsBean> data = adapter.getData();
                            for (String delId:deleteIds) {
                                for (int i=0;i<data.size();i++) {
                                    if (data.get(i).getCommId().equals(delId)) {
                                        adapter.remove(i);
                                    }
                                }
                            }
                            deleteIds.clear();
                        }
                    }.sendEmptyMessage(0);
                    // After 1.5 s, afterFirst asks for replacement rows for the ones just removed.
                    new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            afterFirst();
                        }
                    }.sendEmptyMessageDelayed(0,1500);
                }else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(GoodsActivity.this,"删除失败请稍后再试",Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(GoodsActivity.this,"删除失败请稍后再试",Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else if (requestType == 1) {
            JSONArray data;
            try {
                // Type 1 is a load-more page. It is parsed like the first page but appended, and
                // loadMoreComplete releases the adapter for the next request.
                goodsBeanList = new ArrayList<>();
                JSONObject jsonObject = new JSONObject(substringBetween(result,"jsonpCBKA(",");}catch(e)"));
                data = jsonObject.getJSONArray("data");
                for (int i = 0;i<data.length();i++) {
                    String title = data.getJSONObject(i).getString("commTitle");
                    String img = data.getJSONObject(i).getString("imageUrl");
                    String commId = data.getJSONObject(i).getString("commId");
                    if (!img.startsWith("http")) {
                        img = "http:" + img;
                    }
                    goodsBeanList.add(new GoodsBean(title,img,commId));
                }
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        adapter.addData(goodsBeanList);
                        adapter.loadMoreComplete();
                        if (data.length() == 20) {
                            adapter.setEnableLoadMore(true);
                        }else {
                            adapter.setEnableLoadMore(false);
                            Toast.makeText(GoodsActivity.this,"没有发现更多收藏",Toast.LENGTH_SHORT).show();
                        }
                    }
                }.sendEmptyMessage(0);
            } catch (JSONException e) {
                e.printStackTrace();
                // A parse failure marks the load-more as failed on the main thread, so the adapter
                // can offer a retry.
                runOnUiThread(() -> adapter.loadMoreFail());
            }
        } else if (requestType == 2) {
            JSONArray data;
            try {
                // Type 2 answers afterFirst: its rows are appended and the spinner is stopped.
                // There is no full-page check here, so load-more keeps the state the last page
                // gave it.
                goodsBeanList = new ArrayList<>();
                JSONObject jsonObject = new JSONObject(substringBetween(result,"jsonpCBKA(",");}catch(e)"));
                data = jsonObject.getJSONArray("data");
                for (int i = 0;i<data.length();i++) {
                    String title = data.getJSONObject(i).getString("commTitle");
                    String img = data.getJSONObject(i).getString("imageUrl");
                    String commId = data.getJSONObject(i).getString("commId");

                    if (!img.startsWith("http")) {
                        img = "http:" + img;
                    }
                    goodsBeanList.add(new GoodsBean(title,img,commId));
                }
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        swipeRefreshLayout.setRefreshing(false);
                        adapter.addData(goodsBeanList);
                        if (isDeleteAll) {
                            // During delete-all, the next round starts 1.5 s after the refill rows
                            // are shown.
                            new Handler(Looper.getMainLooper()) {
                                @Override
                                public void handleMessage(Message msg) {
                                    super.handleMessage(msg);
                                    deleteAllTask();
                                }
                            }.sendEmptyMessageDelayed(0,1500);
                        }
                    }
                }.sendEmptyMessage(0);
            } catch (JSONException e) {
                // A parse failure here is only logged, and the refresh spinner is left as it is.
                e.printStackTrace();

            }
        }
    }
    /**
     * Requests page 1 with 20 items as type 0; the _ parameter gets the current epoch
     * milliseconds. It reads the current account's cookie directly, so it must only run once an
     * account is stored.
     */
    public void getFirst() {
        String url = "https://wq.jd.com/fav/comm/FavCommQueryFilter?cp=1&pageSize=20&category=0&promote=0&cutPrice=0&coupon=0&stock=&_=" + new Date().getTime() + "&sceneval=2&g_login_type=1&callback=jsonpCBKA&g_ty=ls";
        NetUtil.getInstance().get(0, url, new String[]{"Cookie","Referer","Connection","Content-Type","Accept","Accept-Language","User-Agent"}, new String[]{SPUtil.getInstance().getCurrentAccount().getCookie(),url,"Keep-Alive","application/x-www-form-urlencoded","*/*","zh-cn","Mozilla/4.0 (compatible; MSIE 9.0; Windows NT 6.1)"},this);
    }
    /**
     * Number of rows sent by the last delete(View), at most 20; afterFirst uses it as the refill
     * page size and then resets it to 0.
     */
    private int deleteNum = 0;
    /**
     * Consecutive first-page parse failures; a successful parse resets it to 0.
     */
    private int firstFailures = 0;
    /**
     * Turns the refresh spinner on through the main looper, then asks for page 1 with pageSize
     * equal to deleteNum, as type 2. For example, after removing 5 rows it asks for 5 items, and
     * the reply is appended to the list rather than replacing it.
     */
    public void afterFirst() {
        new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                swipeRefreshLayout.setRefreshing(true);
            }
        }.sendEmptyMessage(1500);
        String url = "https://wq.jd.com/fav/comm/FavCommQueryFilter?cp=1&pageSize=" + deleteNum + "&category=0&promote=0&cutPrice=0&coupon=0&stock=&_=" + CommonUtil.currentTimeText(2) + "&sceneval=2&g_login_type=1&callback=jsonpCBKA&g_ty=ls";
        NetUtil.getInstance().get(2, url, new String[]{"Cookie","Referer","Connection","Content-Type","Accept","Accept-Language","User-Agent"}, new String[]{SPUtil.getInstance().getCurrentAccount().getCookie(),url,"Keep-Alive","application/x-www-form-urlencoded","*/*","zh-cn","Mozilla/4.0 (compatible; MSIE 9.0; Windows NT 6.1)"},this);
        deleteNum = 0;
    }
    /**
     * Wraps String.indexOf but returns -1 for a null target, an empty substring, or a start
     * outside 0..length, so callers only need to test for -1.
     */
    public int indexOfFrom(String target, String substring, int start){
        if (target == null || "".equals(substring)){
            return -1;
        }
        if (start < 0 || start > target.length()){
            return -1;
        }

        return target.indexOf(substring, start);

    }

    /**
     * Finds open from the beginning and close after it, and returns what lies between them; a null
     * input counts as empty. For example, 'a(xy)b' with open 'a(' and close ')b' gives start 2,
     * end 4 and the result 'xy'. A missing marker, or a close directly after the open, gives an
     * empty string.
     */
    public String substringBetween(String str, String open, String close) {
        if (str == null) {
            str = "";
        }
        String result = "";
        int start = indexOfFrom(str, open, 0) + open.length();
        if (indexOfFrom(str, open, 0)  == -1) {
            return "";
        }
        int end = indexOfFrom(str, close, start);
        if (!(indexOfFrom(str, close, start) == -1) && start <= end) {
            result = substringByLength(str, start, end - start);
        }
        return result;
    }
    /**
     * Takes up to length characters from start and clamps the end to the text length: 'abcdef'
     * with start 2 and length 10 gives 'cdef'. An empty text, a negative start, a length of zero
     * or less, or a start past the end each give an empty string.
     */
    public String substringByLength(String text,int start,int length) {
        if (text == null) {
            text = "";
        }
        if ("".equals(text) || start < 0 || length <= 0) {
            return "";
        }
        if (start > text.length()) {
            return "";
        }
        int end = length + start;
        if (end > text.length()) {
            end = text.length();
        }

        return text.substring(start, end);
    }

    public void back(View view) {
        finish();
    }

    public void selectAll(View view) {
        for (GoodsBean goodsBean:adapter.getData()) {
            goodsBean.setSelect(true);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Inverts each row's selection rather than clearing it.
     */
    public void selectAllNot(View view) {
        for (GoodsBean goodsBean:adapter.getData()) {
            goodsBean.setSelect(!goodsBean.isSelect());
        }
        adapter.notifyDataSetChanged();
    }

    private LinkedList<String> deleteIds = new LinkedList<>();
    /**
     * Queues every shown row's commId with addFirst, so the queue runs from the last row back to
     * the first: rows A, B, C give C, B, A, and C goes first. Only the head is sent, one id per
     * request; the callback in delete(String) sends the rest and reloads the first page when the
     * queue empties. With no rows the method clears isDeleteAll, which ends delete-all.
     */
    private void deleteAllTask() {
        List<GoodsBean> data = adapter.getData();
        StringBuilder ids = new StringBuilder();
        deleteIds.clear();
        for (GoodsBean g:data) {
            ids.append(g.getCommId()).append(",");
            deleteIds.addFirst(g.getCommId());
        }
        if (deleteIds.size()>0) {
            delete(deleteIds.poll());
        } else {
            isDeleteAll = false;
        }
    }

    public void deleteAll(View view) {
        // Every first-page load runs deleteAllTask again, until it finds no rows.
        isDeleteAll = true;
        deleteAllTask();
    }

    /**
     * Collects the commIds of selected rows in list order, stops at 20, joins them with commas and
     * strips the trailing comma, so selected rows a and b give 'a,b'. Rows past the twentieth stay
     * selected, and with nothing selected no request goes out.
     */
    public void delete(View view) {
        List<GoodsBean> data = adapter.getData();
        StringBuilder ids = new StringBuilder();
        deleteNum = 0;
        deleteIds.clear();
        for (GoodsBean g:data) {
            if (g.isSelect()) {
                ids.append(g.getCommId()).append(",");
                deleteNum++;
                deleteIds.add(g.getCommId());
                if (deleteNum>=20) break;
            }
        }
        if (ids.length() > 0) {
            delete(ids.toString().substring(0,ids.length()  - 1));
        }
    }

    public void cancel(View view) {
        for (GoodsBean goodsBean:adapter.getData()) {
            goodsBean.setSelect(false);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Sends the comma-separated ids to the batch delete endpoint; the reply goes to the callback
     * built here, not to the activity's callback.
     */
    private void delete(final String ids) {
        String url = "https://wq.jd.com/fav/comm/FavCommBatchDel?commId=" + ids + "&_=" + CommonUtil.currentTimeText(2) + "&sceneval=2&g_login_type=1&callback=jsonpCBKO&g_ty=ls";
        NetUtil.getInstance().get(234, url, new String[]{"Cookie","Referer","Connection","Content-Type","Accept","Accept-Language","User-Agent"}, new String[]{SPUtil.getInstance().getCurrentAccount().getCookie(),url,"Keep-Alive","application/x-www-form-urlencoded","*/*","zh-cn","Mozilla/4.0 (compatible; MSIE 9.0; Windows NT 6.1)"},new OnNetworkCallBack() {
            @Override
            public void callback(int requestType, String result) {
                try {
                    JSONObject jsonObject = new JSONObject(substringBetween(result,"jsonpCBKO(",");}catch(e)"));
                    String iRet = jsonObject.get("iRet").toString();
                    // On iRet "0" it removes the sent rows on the main thread, walking backwards
                    // so each removal leaves the lower indexes valid, then drops the sent ids from
                    // deleteIds.
                    if (iRet.equals("0")) {
                        new Handler(Looper.getMainLooper()) {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                List<GoodsBean> data = adapter.getData();
                                // Removes every row whose commId was in the ids just sent.
                                List<String> sent = Arrays.asList(ids.split(","));
                                for (int i=data.size()-1;i>=0;i--) {
                                    if (sent.contains(data.get(i).getCommId())) {
                                        adapter.remove(i);
                                    }
                                }
                                deleteIds.removeAll(sent);
                                // An empty queue means the work is done and the list is reloaded;
                                // a manual delete queued exactly the ids it sent, so it always
                                // lands here. Otherwise the next queued id is sent, which is how
                                // delete-all moves through its rows one at a time.
                                if (deleteIds.size() == 0) {
                                    getFirst();
                                } else {
                                    delete(deleteIds.poll());
                                }
                            }
                        }.sendEmptyMessage(0);
                    }else {
                        // A non-zero iRet stops the chain: the rest of the queue stays in place
                        // and only a toast is shown.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(GoodsActivity.this,"删除失败请稍后再试",Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(GoodsActivity.this,"删除失败请稍后再试",Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }
}
