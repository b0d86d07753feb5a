/*
 * Shows the tip-off items as a paged list of 10 per request, with pull-to-refresh and load-more.
 * The page field is the shared cursor: a refresh resets it to 1, load-more raises it before
 * calling getList, and failed lowers it again when a later page fails. getList fetches the current
 * page and reads its records and the total page count. On the main thread it then either replaces
 * the data (page 1) or appends it and tells the adapter whether more pages remain. Tapping a row
 * opens TQGSaveMoneyDetailActivity with that row's id.
 */
package com.dalretia.jdqd.z;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gyf.immersionbar.ImmersionBar;
import com.gyf.immersionbar.components.ImmersionFragment;
import com.dalretia.jdqd.R;
import com.dalretia.jdqd.net.NetUtil;
import com.dalretia.jdqd.net.OnNetworkCallBack;
import com.dalretia.jdqd.z.bean.SaveMoneyBean;
import com.dalretia.jdqd.z.view.GlideRoundTransform;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TQGSaveMoneyFragment extends ImmersionFragment {

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private BaseQuickAdapter<SaveMoneyBean, BaseViewHolder> adapter;

    /**
     * 1-based page number sent to the server. The response handler reads it again when it runs, so
     * its value then decides between replacing and appending.
     */
    private int page = 1;

    /**
     * Passed to ImmersionBar as the status-bar view; it is found in onCreateView.
     */
    private View layout;

    @Override
    public void initImmersionBar() {
        ImmersionBar.with(this)
                .statusBarView(layout)
                .statusBarDarkFont(false)
                .statusBarColor(R.color.statusBarColor)
                .init();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_save_money_tqg, container, false);
        layout = root.findViewById(R.id.layout);
        mRecyclerView = root.findViewById(R.id.list_view);
        swipeRefreshLayout = root.findViewById(R.id.swipe_refresh);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Going back to page 1 makes the handler replace the list instead of appending to
                // it.
                page = 1;
                getList();
            }
        });
        // Shows the spinner for the initial load. Any answer clears it.
        swipeRefreshLayout.setRefreshing(true);
        adapter = new BaseQuickAdapter<SaveMoneyBean, BaseViewHolder>(R.layout.item_save_money,null) {
            @Override
            protected void convert(BaseViewHolder holder, SaveMoneyBean item) {
                ImageView imageView = holder.getView(R.id.item_image);

                RequestOptions options = new RequestOptions()
                        .centerCrop()
                        .placeholder(R.drawable.test_3_icon)
                        .error(R.drawable.test_3_icon)
                        .priority(Priority.HIGH)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .transform(new GlideRoundTransform(6));
                // Glide requests are tied to the host activity rather than to this fragment.
                Glide.with(getActivity())
                        .load("https://service.example/images" + item.getCover())
                        .apply(options)
                        .into(imageView);
                holder.setText(R.id.item_title,item.getName())
                        .setText(R.id.item_time,item.getCreateTime())
                        .setText(R.id.item_up,item.getPraiseCount()+"")
                        .setText(R.id.item_like,item.getSubscriptionCount()+"");
            }
        };
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                SaveMoneyBean bean = (SaveMoneyBean) adapter.getData().get(position);
                Intent intent = new Intent(getActivity(),TQGSaveMoneyDetailActivity.class);
                intent.putExtra("id",bean.getId());
                startActivity(intent);
            }
        });
        // The listener is bound to mRecyclerView; every time the adapter asks for more, the page
        // number goes up by one before the request.
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                onLoadMore();
            }
        },mRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(adapter);
        getList();
    }

    private void getList(){
        // Only the page number changes between calls; the size stays at 10, so page 3 asks the
        // server for its third block of 10.
        String url = "https://service.example/smc/tipOff/page?page="+ page +"&size=10";
        NetUtil.getInstance().get(1, url, new OnNetworkCallBack() {
            @Override
            public void callback(int what, String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("code") == 200){
                        JSONObject value = jsonObject.getJSONObject("value");
                        String array = value.getJSONArray("records").toString();
                        List<SaveMoneyBean> list = new Gson().fromJson(array,new TypeToken<List<SaveMoneyBean>>(){}.getType());
                        // Total number of pages as the server reports it, compared below with the
                        // page just loaded.
                        int pages = value.getInt("pages");
                        Handler handler = new Handler(Looper.getMainLooper()){
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                // Any accepted answer stops the spinner, whether it came from the
                                // first load, a refresh or load-more.
                                swipeRefreshLayout.setRefreshing(false);
                                if (page == 1){
                                    adapter.setNewData(list);
                                }else {

                                    // With pages = 5, pages 2 to 4 append and stay ready for more,
                                    // while page 5 appends and then ends load-more so no page 6 is
                                    // requested.
                                    if (page < pages){
                                        adapter.addData(list);
                                        adapter.loadMoreComplete();
                                    }else {
                                        adapter.addData(list);
                                        adapter.loadMoreComplete();
                                        adapter.loadMoreEnd();
                                    }
                                }
                                // When there is only one page, load-more is ended and then turned
                                // off, so the adapter never asks for page 2.
                                if (pages == 1){
                                    adapter.loadMoreEnd();
                                    adapter.loadMoreComplete();
                                    adapter.setEnableLoadMore(false);
                                }
                            }
                        };
                        handler.sendEmptyMessage(0);
                    } else {
                        // A code other than 200 is treated like a failed load: the spinner stops,
                        // and the page number is rolled back if it was above 1.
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
        // The page goes up before the request, and failed() lowers it again if the answer is
        // refused or unreadable.
        page++;
        getList();
    }
}
