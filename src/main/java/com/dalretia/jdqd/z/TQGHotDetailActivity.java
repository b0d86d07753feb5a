/*
 * Shows one goods item, picked by the "id" extra, as a header of details above a two-column grid
 * of similar items. onCreate builds the adapter and header first, then starts two independent
 * requests keyed by the same id, so either answer may arrive first. The detail answer fills the
 * header (image column, banner, title, prices) and stores goodsBean, which the openJD click later
 * reads. The similar-items answer fills the grid. Tapping a similar item opens a fresh copy of
 * this same screen for that item's id.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gyf.immersionbar.ImmersionBar;
import com.dalretia.jdqd.R;
import com.dalretia.jdqd.a_ui.util.MyLoader;
import com.dalretia.jdqd.net.NetUtil;
import com.dalretia.jdqd.net.OnNetworkCallBack;
import com.dalretia.jdqd.util.FormatUtil;
import com.dalretia.jdqd.util.JumpUtil;
import com.dalretia.jdqd.util.SpannableUtil;
import com.dalretia.jdqd.z.bean.HotBean;
import com.dalretia.jdqd.z.bean.HotDetailBean;
import com.youth.banner.Banner;
import com.youth.banner.Transformer;
import com.youth.banner.listener.OnBannerListener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks only for the openJD view; the grid items and banner have their own listeners.
 */
public class TQGHotDetailActivity extends AppCompatActivity implements View.OnClickListener{
    private BaseQuickAdapter<HotBean,BaseViewHolder> adapter;
    private RecyclerView mRecyclerView;
    private LinearLayout imgContentLayout;
    private TextView promotedCopywritingTv,titleTv;
    private Banner myBanner;
    private TextView priceTv,originalPriceTv,offsetPriceTv,countTv;
    private TextView openJD;
    /**
     * Stays null until the detail answer is parsed, so onClick checks it before using it.
     */
    private HotDetailBean goodsBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this).init();
        setContentView(R.layout.activity_hot_detail);
        mRecyclerView = findViewById(R.id.recycle_view);

        openJD = findViewById(R.id.openJD);
        openJD.setOnClickListener(this);

        // Falls back to -1 when the extra is absent, and that value is still sent in both request
        // URLs.
        int goodsId = getIntent().getIntExtra("id",-1);

        // Starts with no rows; the grid stays empty below the header until getListSimilar delivers
        // data.
        adapter = new BaseQuickAdapter<HotBean, BaseViewHolder>(R.layout.item_haojia_layout,null) {
            @Override
            protected void convert(BaseViewHolder helper, HotBean item) {
                Glide.with(TQGHotDetailActivity.this).load(item.getImgUrl())
                        .into((ImageView) helper.getView(R.id.item_image));
                // The saving is price minus lowestPrice, for example 59.9 - 39.9 = 20, passed to
                // formatNumber with "元" appended.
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
                // Starts another instance of this activity on top of the current one, so each tap
                // deepens the back stack.
                Intent intent = new Intent(TQGHotDetailActivity.this,TQGHotDetailActivity.class);
                intent.putExtra("id",bean.getId());
                startActivity(intent);
            }
        });
        // Must run before the requests start, because getHeaderView assigns the header view fields
        // that setData writes to.
        adapter.setHeaderView(getHeaderView());

        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        mRecyclerView.setAdapter(adapter);
        // Both requests start only after the adapter and header are in place, so a fast response
        // always finds its views.
        getDetail(goodsId);
        getListSimilar(goodsId);
    }

    /**
     * Inflated with no parent and handed to the adapter as its header; it also caches the views
     * that setData fills.
     */
    private View getHeaderView(){
        View header = LayoutInflater.from(this).inflate(R.layout.header_hot_detail,null);
        imgContentLayout = header.findViewById(R.id.imgContentLayout);
        promotedCopywritingTv = header.findViewById(R.id.promotedCopywritingTv);
        titleTv = header.findViewById(R.id.titleTv);

        myBanner = header.findViewById(R.id.banner);

        priceTv = header.findViewById(R.id.item_money);
        originalPriceTv = header.findViewById(R.id.item_original_price);
        offsetPriceTv = header.findViewById(R.id.item_offset_money);

        countTv = header.findViewById(R.id.item_count);
        return header;
    }

    private void setData(HotDetailBean bean){
        // detailImages is a comma-separated URL list, for example "a.jpg,b.jpg" gives two
        // full-width images stacked in that order.
        String[] imgs = bean.getDetailImages().split(",");
        for (String url : imgs) {
            ImageView imageView = new ImageView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            imageView.setLayoutParams(lp);
            Glide.with(this).load(url).into(imageView);
            // Images are appended, so the column grows with each call; setData is reached once per
            // detail answer.
            imgContentLayout.addView(imageView);
        }

        promotedCopywritingTv.setText(bean.getPromotedCopywriting());
        titleTv.setText(bean.getGoodsName());

        // imgUrls uses the same comma-separated form and feeds the banner instead of the stacked
        // column.
        String[] imgArr = bean.getImgUrls().split(",");
        List<String> list = new ArrayList<>();
        Collections.addAll(list, imgArr);
        initBanner(list);

        countTv.setText("销量 "+ bean.getSalesVolume() + "件");

        priceTv.setText(SpannableUtil.changeTextSize(FormatUtil.formatNumber(bean.getLowestPrice())));
        originalPriceTv.setText(FormatUtil.formatNumber(bean.getPrice()));
        // Saving is worked out the same way as in the grid rows: price minus lowestPrice, plus
        // "元".
        offsetPriceTv.setText(FormatUtil.formatNumber(bean.getPrice() - bean.getLowestPrice()) + "元");
    }

    private void getDetail(int goodsId){
        String url = "https://api.example/"+"smc/goods/_id";
        // The "_id" placeholder becomes the goods id, for example 42 gives ".../smc/goods/42".
        url = url.replace("_id",String.valueOf(goodsId));
        NetUtil.getInstance().get(1,url, new OnNetworkCallBack() {
            @Override
            public void callback(int what, final String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    // Any other code, or a body that fails to parse, leaves the header empty and
                    // goodsBean null, so openJD does nothing.
                    if(object.getInt("code")==200){
                        String json = object.getJSONObject("value").toString();
                        goodsBean = (new Gson()).fromJson(json,HotDetailBean.class);
                        // Posts the update to the main looper so setData touches views there; the
                        // message carries nothing and setData reads the goodsBean field.
                        @SuppressLint("HandlerLeak") Handler handler = new Handler(Looper.getMainLooper()){
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                setData(goodsBean);
                            }
                        };
                        handler.sendEmptyMessage(0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    private void getListSimilar(int goodsId){
        String url = "https://api.example/"+"smc/goods/similar/_id";
        // Same "_id" substitution as getDetail, but under the similar path.
        url = url.replace("_id",String.valueOf(goodsId));
        NetUtil.getInstance().get(1,url, new OnNetworkCallBack() {
            @Override
            public void callback(int what, final String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    if(object.getInt("code")==200){
                        // Here "value" is a JSON array of items, unlike the single object in the
                        // detail answer.
                        String recordsJson = object.getJSONArray("value").toString();
                        Type listType = new TypeToken<List<HotBean>>(){}.getType();
                        final List<HotBean> list = (new Gson()).fromJson(recordsJson,listType);
                        @SuppressLint("HandlerLeak") Handler handler = new Handler(Looper.getMainLooper()){
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                // Replaces whatever rows the grid held with the parsed list.
                                adapter.setNewData(list);
                            }
                        };
                        handler.sendEmptyMessage(0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void initBanner(List<String> list){
        myBanner.setBannerStyle(5);
        //设置图片加载器
        myBanner.setImageLoader(new MyLoader());
        //设置图片集合
        myBanner.setImages(list);
        //设置banner动画效果
        myBanner.updateBannerStyle(1);
        myBanner.setBannerAnimation(Transformer.Default);
        myBanner.setClickable(true);
        // Banner taps are accepted but the listener does nothing.
        myBanner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(int position) {
            }
        });
        //设置轮播时间
        myBanner.setDelayTime(4000);
        // With auto play on, each page shows for 4000 ms, that is 4 seconds, before the banner
        // advances.
        myBanner.isAutoPlay(true);
        myBanner.setIndicatorGravity(6);
        //banner设置方法全部调用完毕时最后调用
        myBanner.start();
    }

    public void back(View view) {
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.openJD:
                // A tap before the detail answer arrives, or after it failed, is ignored.
                if(goodsBean!=null){
                    JumpUtil.openJD(this,goodsBean.getSkuId());
                }
                break;
        }
    }
}
