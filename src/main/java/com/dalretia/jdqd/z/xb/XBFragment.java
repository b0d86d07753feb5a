/*
 * Shows one label's posts as a pull-to-refresh list that getList fills from the paged tipster
 * endpoint, which requests page 1 with up to 300 records. The rows are parsed from value.records
 * with Gson. Each row makes its URLs clickable, shows its images in a three-column grid that opens
 * BigImageActivity, and offers a copy button. The copy button copies the content directly for
 * label "2", or first converts it through PromotionSendUtil while a full-screen popup is up. URL
 * taps share one canClick flag that countDown re-enables about one second later. onCreate reads
 * labelId from the arguments, and onViewCreated builds the adapter and starts the first load.
 */
package com.dalretia.jdqd.z.xb;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalretia.jdqd.R;
import com.dalretia.jdqd.net.NetUtil;
import com.dalretia.jdqd.net.OnNetworkCallBack;
import com.dalretia.jdqd.util.JumpUtil;
import com.dalretia.jdqd.z.BigImageActivity;
import com.dalretia.jdqd.z.bean.XBBean;
import com.dalretia.jdqd.z.util.PromotionSendUtil;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link XBFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class XBFragment extends Fragment {
    /**
     * Bundle key used by newInstance to write the label id and by onCreate to read it.
     */
    private static final String ARG_LABEL_ID = "param1";

    /**
     * The label id. "0" loads every label, "2" copies content as is, and any other value
     * converts it first. getList and the copy handler call equals on it, so create the fragment
     * through newInstance.
     */
    private String labelId;

    private RecyclerView listView;
    /**
     * Row adapter; it starts with null data, and getList replaces its whole list on each
     * successful response.
     */
    private BaseQuickAdapter<XBBean, BaseViewHolder> hotAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    public XBFragment() {
        // Required empty public constructor
    }

    /**
     * Putting the label in the arguments bundle lets the framework restore it when it recreates
     * the fragment.
     */
    public static XBFragment newInstance(String labelId) {
        XBFragment fragment = new XBFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LABEL_ID, labelId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            labelId = getArguments().getString(ARG_LABEL_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_x_b, container, false);
        listView = view.findViewById(R.id.list_view);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
        return view;
    }

    /**
     * One flag shared by every link span in every row, so one tap anywhere blocks the others until
     * countDown resets it.
     */
    private boolean canClick = true;

    /**
     * intervalRange emits 0 at once and 1 after one second, and the map turns these into 2 and 1.
     * onNext therefore sets canClick to false at first and back to true after one second.
     */
    private void countDown() {
        Observable.intervalRange(0, 2, 0, 1, TimeUnit.SECONDS)
                // 总秒数减去轮训次数，得到的是需要展示的时间
                .map(l -> 2 - l)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Long aLong) {
                        // A value of 2 gives false and a value of 1 gives true; the observer runs
                        // on the main thread.
                        canClick = aLong == 1;
                        Log.i("TAG", "还剩" + aLong + "s");
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }

                });
    }


    /**
     * Last popup opened by showPopup; the conversion callback dismisses it.
     */
    PopupWindow popupWindow;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = view.findViewById(R.id.list_view);
        // 设置布局管理器
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        listView.setLayoutManager(layoutManager);

        // Passing null data leaves the list empty until getList calls setNewData.
        hotAdapter = new BaseQuickAdapter<XBBean, BaseViewHolder>(R.layout.item_xianbao_layout, null) {

            @Override
            protected void convert(BaseViewHolder helper, XBBean item) {
                TextView goBuyTv = helper.getView(R.id.go_bay);

                // Uses the row's own labelIds, not the fragment's labelId, so the buy button can
                // appear under the "0" tab too.
                if (item.getLabelIds().equals("2")) {
                    goBuyTv.setVisibility(View.VISIBLE);
                } else {
                    goBuyTv.setVisibility(View.GONE);
                }

                // Registering both views routes their taps to the setOnItemChildClickListener
                // handler below.
                helper
                        .addOnClickListener(R.id.copy_tv)
                        .addOnClickListener(R.id.go_bay);

                helper.setText(R.id.time_tv, item.getCreateTime());

                TextView contentTv = helper.getView(R.id.content_tv);
                String oldText = item.getContent();
                SpannableString spanText = new SpannableString(oldText);

                // Each WEB_URL match gets its own ClickableSpan over its start and end offsets.
                // The span captures that match's url and the row's item.
                Matcher m = Patterns.WEB_URL.matcher(oldText);

                while (m.find()) {
                    // 获取到原始链接
                    String url = m.group();

                    spanText.setSpan(new ClickableSpan() {
                        // 重写点击事件
                        @Override
                        public void onClick(@NonNull View view) {


                            // Clears the flag right away; the timer's first tick keeps it false,
                            // and its second tick one second later sets it true.
                            if (canClick) {
                                countDown();
                                canClick = false;
                                // 处理点击事件
                                JumpUtil.jumpByType(getActivity(), item, url);
                            }
                        }
                    }, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // Without LinkMovementMethod the ClickableSpans would not receive taps.
                contentTv.setMovementMethod(LinkMovementMethod.getInstance());
                contentTv.setText(spanText);

                RecyclerView itemListView = helper.getView(R.id.item_image_list_view);

                // Images arrive as one comma-separated string, so "a,b" gives two grid cells; a
                // null or empty value hides the grid.
                if (item.getImages() == null || item.getImages().isEmpty()) {
                    itemListView.setVisibility(View.GONE);
                } else {
                    itemListView.setVisibility(View.VISIBLE);
                    String[] imgs = item.getImages().split(",");
                    // A new layout manager and adapter are created on every bind because the inner
                    // grid is recycled across rows.
                    itemListView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
                    BaseQuickAdapter<String, BaseViewHolder> imageAdapter = new BaseQuickAdapter<String, BaseViewHolder>(
                            R.layout.item_image_layout, Arrays.asList(imgs)) {
                        @Override
                        protected void convert(BaseViewHolder helper, String item) {
                            // 加载图片
                            Glide.with(Objects.requireNonNull(getActivity())).load(item).into((ImageView) helper.getView(R.id.item_image));
                        }
                    };
                    // 设置 item 的点击事件
                    imageAdapter.setOnItemClickListener((adapter, view1, position) -> {
                        // 打开新页面显示完整图片
                        String clickedImageUrl = imageAdapter.getData().get(position);
                        // Passes the tapped image's URL under the extra key "imgUrl".
                        Intent intent = new Intent(getActivity(), BigImageActivity.class);
                        intent.putExtra("imgUrl", clickedImageUrl);
                        startActivity(intent);
                    });

                    itemListView.setAdapter(imageAdapter);
                }
            }
        };


        // A single handler for the child views registered in convert, dispatched by view id.
        hotAdapter.setOnItemChildClickListener((adapter, view1, position) -> {
            if (view1.getId() == R.id.copy_tv) {
                // Reads the content from the adapter's data at the tapped position, not from the
                // bound views.
                String content = ((XBBean) adapter.getData().get(position)).getContent();

                // Branches on the fragment's labelId, so label "2" copies the text as is and every
                // other label converts it first.
                if (labelId.equals("2")) {
                    JumpUtil.copyContent(Objects.requireNonNull(getActivity()), content);
                    Toast.makeText(getActivity(), "复制成功！", Toast.LENGTH_SHORT).show();
                } else {
                    // The popup is shown before the conversion starts, and the callback dismisses
                    // it after copying the converted text s.
                    showPopup(view1);
                    // 转链
                    new PromotionSendUtil(content, s -> {
                        // 复制转链
                        JumpUtil.copyContent(Objects.requireNonNull(getActivity()), s);

                        Toast.makeText(getActivity(), "复制成功！", Toast.LENGTH_SHORT).show();

                        if (popupWindow != null) {
                            popupWindow.dismiss();
                        }
                    });
                }

                // Runs after either copy branch. getLaunchIntentForPackage returns null when that
                // package is not installed, and nothing is launched then.
                Intent wechatIntent = Objects.requireNonNull(getActivity()).getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
                if (wechatIntent != null) {
                    startActivity(wechatIntent);
                }

            } else if (view1.getId() == R.id.go_bay) {
                // Hands the row's raw content to JumpUtil.goTaoBaoApp.
                JumpUtil.goTaoBaoApp(Objects.requireNonNull(getActivity()), ((XBBean) adapter.getData().get(position)).getContent());
            }
        });

        listView.setAdapter(hotAdapter);

        getList();

        // Pull-to-refresh reruns the same request; each branch of the callback clears the
        // indicator.
        swipeRefreshLayout.setOnRefreshListener(this::getList);
    }


    /**
     * For label "0" the labelId parameter is left out, so all labels load; for "3" the URL ends in
     * &labelId=3.
     */
    private void getList() {
        String url;

        if (labelId.equals("0")) {
            url = "https://service.example/smc/tipster/page?page=1&size=300";
        } else {
            url = "https://service.example/smc/tipster/page?page=1&size=300&labelId=" + labelId;
        }

        // Passes 1 as the request id; the callback does not check what.
        NetUtil.getInstance().get(1, url, new OnNetworkCallBack() {
            @Override
            public void callback(int what, String response) {
                try {

                    JSONObject jsonObject = new JSONObject(response);
                    // 获取接口状态
                    int code = jsonObject.getInt("code");

                    // Only code 200 replaces the list. Other codes and JSON errors leave it
                    // unchanged but still stop the refresh indicator.
                    if (code == 200) {

                        // The rows are read from value.records; a missing key throws JSONException
                        // and is handled by the catch below.
                        String content = jsonObject.getJSONObject("value").getJSONArray("records").toString();

                        Gson gson = new Gson();

                        List<XBBean> list = gson.fromJson(content, new TypeToken<List<XBBean>>() {
                        }.getType());

                        // Posts to the main looper so setRefreshing and setNewData run on the UI
                        // thread.
                        new Handler(Looper.getMainLooper()) {
                            @Override
                            public void handleMessage(@NonNull Message msg) {
                                super.handleMessage(msg);

                                swipeRefreshLayout.setRefreshing(false);

                                hotAdapter.setNewData(list);

                            }
                        }.sendEmptyMessage(0);

                    } else {
                        swipeRefreshLayout.setRefreshing(false);
                    }

                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Builds a new full-screen popup from view_copy_tips and centers it in the anchor's window.
     * Each call replaces the field, so only the latest popup can be dismissed through it.
     */
    private void showPopup(View anchorView) {
        popupWindow = new PopupWindow(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // 获取自定义布局文件 view_copy_tips.xml 的视图
        @SuppressLint("InflateParams")
        View popupView = LayoutInflater.from(getActivity()).inflate(R.layout.view_copy_tips, null);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        popupView.setLayoutParams(layoutParams);

        // 设置弹窗内容视图
        popupWindow.setContentView(popupView);

        // 设置弹窗外部可点击
        popupWindow.setClippingEnabled(true);
        // Together with the non-null ColorDrawable background set below, this lets a tap outside
        // the content close the popup.
        popupWindow.setOutsideTouchable(true);

        // 设置透明背景
        popupWindow.setBackgroundDrawable(new ColorDrawable());

        // With CENTER gravity and zero offsets, the anchor only supplies the window token.
        popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
    }
}
