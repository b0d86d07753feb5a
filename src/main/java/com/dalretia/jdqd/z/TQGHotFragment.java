/*
 * Shows a paged, two-column grid of goods, ten per request, with pull-to-refresh and load-more.
 * The page field is shared state: refresh resets it to 1, onLoadMore raises it before asking, and
 * failed() lowers it again when a load-more fails. getList's response handler reads page and the
 * server's "pages" count to choose between replacing rows, appending them and marking the list as
 * finished. Tapping a row opens TQGHotDetailActivity with that item's id.
 */
package com.dalretia.jdqd.z;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gyf.immersionbar.ImmersionBar;
import com.gyf.immersionbar.components.ImmersionFragment;
import com.dalretia.jdqd.R;
import com.dalretia.jdqd.net.NetUtil;
import com.dalretia.jdqd.net.OnNetworkCallBack;
import com.dalretia.jdqd.util.FormatUtil;
import com.dalretia.jdqd.util.SpannableUtil;
import com.dalretia.jdqd.z.bean.HotBean;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TQGHotFragment extends ImmersionFragment {
    private BaseQuickAdapter<HotBean,BaseViewHolder> adapter;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View layout;
    /**
     * 1-based page number of the most recent request, read again when its answer is handled.
     */
    private int page = 1;

    @Override
    public void initImmersionBar() {
        //设置共同沉浸式样式
        ImmersionBar.with(this)
                .statusBarView(layout)
                .statusBarDarkFont(false)
                .statusBarColor(R.color.statusBarColor)
                .init();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_save_money_tqg,container,false);
        layout = view.findViewById(R.id.layout);
        mRecyclerView = view.findViewById(R.id.list_view);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Going back to page 1 makes the response handler replace the rows rather than
                // append.
                page = 1;
                getList();
            }
        });
        // The spinner is cleared by the response handler, or by failed() for a non-200 code or a
        // malformed body.
        swipeRefreshLayout.setRefreshing(true);
        adapter = new BaseQuickAdapter<HotBean, BaseViewHolder>(R.layout.item_haojia_layout,null) {
            @Override
            protected void convert(BaseViewHolder helper, HotBean item) {
                Glide.with(TQGHotFragment.this.getActivity()).load(item.getImgUrl())
                        .into((ImageView) helper.getView(R.id.item_image));
                helper.setText(R.id.item_title, item.getGoodsName())
                        .setText(R.id.item_count, "销量 " + item.getSalesVolume() +  "件")
                        .setText(R.id.item_money, SpannableUtil.changeTextSize(FormatUtil.formatNumber(item.getLowestPrice())))
                        .setText(R.id.item_original_price, SpannableUtil.changeTextSize(FormatUtil.formatNumber(item.getPrice())))
                        .setText(R.id.item_offset_money, FormatUtil.formatNumber(item.getPrice() - item.getLowestPrice()) + "元");
            }
        };
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                HotBean bean = (HotBean) adapter.getData().get(position);
                Intent intent = new Intent(TQGHotFragment.this.getActivity(),TQGHotDetailActivity.class);
                intent.putExtra("id",bean.getId());
                startActivity(intent);
            }
        });
        // Bound to the recycler view so the adapter fires the load-more request as the list nears
        // its end.
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                onLoadMore();
            }
        }, mRecyclerView);

        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        mRecyclerView.setAdapter(adapter);
        // The first load runs with page still 1, so its answer goes through setNewData.
        getList();
    }

    private void getList(){
        // For example page 3 gives "page=3&size=10".
        String url = "https://api.example/smc/goods/page?page="+page+"&size="+10;
        NetUtil.getInstance().get(1,url, new OnNetworkCallBack() {
            @Override
            public void callback(int what, final String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    if(object.getInt("code")==200){
                        JSONObject jsonObject = object.getJSONObject("value");
                        String recordsJson = jsonObject.getJSONArray("records").toString();
                        Type listType = new TypeToken<List<HotBean>>(){}.getType();
                        final List<HotBean> list = (new Gson()).fromJson(recordsJson,listType);
                        // Total number of pages reported by the server, used to tell whether more
                        // can be loaded.
                        final int pages = jsonObject.getInt("pages");
                        @SuppressLint("HandlerLeak")
                                Handler handler = new Handler(Looper.getMainLooper()){
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                swipeRefreshLayout.setRefreshing(false);
                                // Uses page as it stands when the answer is handled, not a copy
                                // taken when the request was sent.
                                if(page==1)
                                    adapter.setNewData(list);
                                else{
                                    // With pages = 3, page 2 appends and completes, leaving
                                    // load-more open; page 3 appends, completes and then ends
                                    // load-more.
                                    if(page<pages){
                                        adapter.addData(list);
                                        adapter.loadMoreComplete();
                                    }else{
                                        adapter.addData(list);
                                        adapter.loadMoreComplete();
                                        adapter.loadMoreEnd();
                                    }
                                }

                                // When the server reports exactly one page, the first load also
                                // ends load-more so no second request is triggered.
                                if(pages==1){
                                    adapter.loadMoreEnd();
                                    adapter.loadMoreComplete();
                                }
                            }
                        };
                        handler.sendEmptyMessage(0);
                    } else {
                        failed();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    failed();
                }

            }
        });
    }

    /**
     * A refused or unreadable answer stops the spinner; a failed load-more steps page back so the
     * next one asks for the same page again.
     */
    private void failed() {
        swipeRefreshLayout.setRefreshing(false);
        if (page > 1) {
            page--;
            adapter.loadMoreFail();
        }
    }

    private void onLoadMore(){
        // Advanced before the request; failed() steps it back if this page cannot be loaded.
        page++;
        getList();
    }
}
