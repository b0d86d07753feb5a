/*
 * Home screen with a paged menu grid and four XBFragment tabs for the labels "0" to "3", bound to
 * a SlidingTabLayout. getMenu fetches the menu list through OkGo and parses value into
 * HomeMenuBean items with Gson. On the main looper it builds the adapter, whose click handler
 * picks a destination by jump type. onCreateView binds the views and sends both search entries to
 * JXZRobotActivity. onViewCreated sets up the grid, the pager and the help popup.
 */
package com.dalretia.jdqd.z.xb;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.flyco.tablayout.SlidingTabLayout;
import com.gcssloop.widget.PagerGridLayoutManager;
import com.gcssloop.widget.PagerGridSnapHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gyf.immersionbar.ImmersionBar;
import com.gyf.immersionbar.components.ImmersionFragment;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.dalretia.jdqd.R;
import com.dalretia.jdqd.a_ui.SearchWebActivity;
import com.dalretia.jdqd.util.JumpUtil;
import com.dalretia.jdqd.z.bean.HomeMenuBean;
import com.dalretia.jdqd.z.robot.JXZRobotActivity;
import com.dalretia.jdqd.z.second.TQGSecondActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页
 */
public class XBHomeFragment extends ImmersionFragment {
    private View layout;
    // 标题
    private SlidingTabLayout tabLayout;
    // 列表内容
    private ViewPager viewPager;
    // 帮助提示
    private ImageView helpIv;
    private RecyclerView menuRecyclerView;

    /**
     * Created anew for each successful menu response, and only then attached to menuRecyclerView.
     */
    private BaseQuickAdapter<HomeMenuBean, BaseViewHolder> actionAdapter;

    @Override
    public void initImmersionBar() {
        // Applies the ImmersionBar status-bar styling for this fragment.
        ImmersionBar.with(this).init();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_xb, container, false);
        layout = view.findViewById(R.id.layout);
        tabLayout = view.findViewById(R.id.tabLayout);
        viewPager = view.findViewById(R.id.viewPager);
        helpIv = view.findViewById(R.id.help_iv);
        menuRecyclerView = view.findViewById(R.id.menu_recycler_view);

        // The search text and the robot icon both open JXZRobotActivity.
        view.findViewById(R.id.search_tv).setOnClickListener(view1 -> startActivity(new Intent(getActivity(), JXZRobotActivity.class)));

        view.findViewById(R.id.search_robot).setOnClickListener(view1 -> startActivity(new Intent(getActivity(), JXZRobotActivity.class)));

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The request can start before the layout manager is set, because the adapter is attached
        // through a posted main-looper message that runs only after onViewCreated returns.
        getMenu();

        // 创建 PagerGridLayoutManager
        PagerGridLayoutManager pagerGridLayoutManager = new PagerGridLayoutManager(
                2, // 每页显示的行数
                5, // 每页显示的列数
                PagerGridLayoutManager.HORIZONTAL // 滚动方向
        );

        // 设置滚动监听器
        pagerGridLayoutManager.setPageListener(new PagerGridLayoutManager.PageListener() {
            @Override
            public void onPageSizeChanged(int pageSize) {
            }

            @Override
            public void onPageSelect(int pageIndex) {
            }
        });

        // 创建 PagerGridSnapHelper
        PagerGridSnapHelper pagerGridSnapHelper = new PagerGridSnapHelper();
        // The layout manager must be set before the snap helper attaches, because the helper pages
        // through it.
        menuRecyclerView.setLayoutManager(pagerGridLayoutManager);
        pagerGridSnapHelper.attachToRecyclerView(menuRecyclerView);

        // 初始化 Fragment 列表
        List<Fragment> fragmentList = new ArrayList<>();
        // The tab titles below are matched by position, so this list and the title array must keep
        // the same length and order.
        fragmentList.add(XBFragment.newInstance("0"));
        fragmentList.add(XBFragment.newInstance("1"));
        fragmentList.add(XBFragment.newInstance("2"));
        fragmentList.add(XBFragment.newInstance("3"));

        // 设置 ViewPager 适配器
        viewPager.setAdapter(new MyPagerAdapter(getChildFragmentManager(), fragmentList));

        // 设置 TabLayout 与 ViewPager 绑定
        tabLayout.setViewPager(viewPager, new String[]{"全部", "京东", "淘宝", "福利"});

        // The help icon opens the tip popup anchored under itself.
        helpIv.setOnClickListener(view1 -> showPopup(view1, "温馨提示：所有无法访问或者无法跳转的链接，请点击复制在微信中打开"));
    }

    /**
     * Builds a wrap-content popup from view_money_tips, hides its shanjiao view and drops it below
     * the anchor with a 20 pixel leftward offset and right gravity. The text is set after showing,
     * in the content view the popup already holds.
     */
    private void showPopup(View anchorView, String text) {
        PopupWindow popupWindow = new PopupWindow(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // 获取自定义布局文件 view_money_tips.xml 的视图
        @SuppressLint("InflateParams")
        View popupView = LayoutInflater.from(getActivity()).inflate(R.layout.view_money_tips, null);

        // Hides the shanjiao view before the popup is shown.
        popupView.findViewById(R.id.shanjiao).setVisibility(View.GONE);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        popupView.setLayoutParams(layoutParams);

        // 设置弹窗内容视图
        popupWindow.setContentView(popupView);

        // 设置弹窗外部可点击
        popupWindow.setClippingEnabled(true);
        popupWindow.setOutsideTouchable(true);

        // 设置透明背景
        popupWindow.setBackgroundDrawable(new ColorDrawable());

        // 在 anchorView 下方显示浮窗
        popupWindow.showAsDropDown(anchorView, -20, 0, Gravity.RIGHT);

        TextView shareContent = popupView.findViewById(R.id.money_tv);

        shareContent.setText(text);
    }

    /**
     * Serves a fixed, pre-built list of fragments; FragmentPagerAdapter calls getItem only when no
     * fragment for that position exists in the manager.
     */
    private static class MyPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragmentList;

        public MyPagerAdapter(FragmentManager fm, List<Fragment> fragmentList) {
            super(fm);
            this.fragmentList = fragmentList;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            // The page count equals the list size, which is 4 here.
            return fragmentList.size();
        }
    }


    /**
     * Loads the menu entries; only code 200 with a non-empty list fills the grid, and every other
     * outcome leaves it empty.
     */
    private void getMenu() {
        String url = "https://service.example/smc/menus/min_app?parentId=0";

        OkGo.<String>get(url).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                try {

                    JSONObject jsonObject = new JSONObject(response.body());
                    // 获取接口状态
                    int code = jsonObject.getInt("code");

                    if (code == 200) {
                        // The menu array sits directly under value, unlike the records object used
                        // by XBFragment.
                        JSONArray content = jsonObject.getJSONArray("value");

                        String contentStr = content.toString();

                        Gson gson = new Gson();

                        List<HomeMenuBean> list = gson.fromJson(contentStr, new TypeToken<List<HomeMenuBean>>() {
                        }.getType());


                        // Guards against a null or empty parse result, so no adapter is created
                        // when there is nothing to show.
                        if (null != list && list.size() > 0) {

                            new Handler(Looper.getMainLooper()) {
                                @Override
                                public void handleMessage(@NonNull Message msg) {
                                    super.handleMessage(msg);
                                    // The adapter is built inside the posted message, so it is
                                    // created and attached on the UI thread.
                                    actionAdapter = new BaseQuickAdapter<HomeMenuBean, BaseViewHolder>(R.layout.item_home_action_layout, list) {
                                        @Override
                                        protected void convert(BaseViewHolder helper, HomeMenuBean item) {
                                            // 加载图片

                                            Glide.with(Objects.requireNonNull(getActivity())).
                                                    load("https://service.example/images" + item.getImgId())
                                                    .into((ImageView) helper.getView(R.id.item_act_image));

                                            helper.setText(R.id.item_act_name, item.getName());
                                        }
                                    };

                                    actionAdapter.setOnItemClickListener((adapter, view, position) -> {
                                        HomeMenuBean item = (HomeMenuBean) adapter.getData().get(position);
                                        // Jump type 4 opens appUrl in SearchWebActivity, and 3 opens
                                        // TQGSecondActivity with the item id. Any other type goes
                                        // to a mini app only when minAppId is non-empty.
                                        if (item.getJumpType() == 4) {
                                            Intent intent = new Intent(getActivity(), SearchWebActivity.class);
                                            intent.putExtra("url", item.getAppUrl());
                                            startActivity(intent);
                                        } else if (item.getJumpType() == 3) {
                                            Intent intent = new Intent(getActivity(), TQGSecondActivity.class);
                                            intent.putExtra("id", item.getId());
                                            startActivity(intent);
                                        } else {
                                            // Calls isEmpty on minAppId, so a missing value opens
                                            // no mini app.
                                            if (!item.getMinAppId().isEmpty()) {
                                                JumpUtil.jumpToMiniApp(getActivity(), item);
                                            }
                                        }
                                    });
                                    // Attaching the adapter here is what first shows the menu.
                                    menuRecyclerView.setAdapter(actionAdapter);
                                }
                            }.sendEmptyMessage(0);
                        }
                    }

                } catch (JSONException jsonException) {
                    // JSON errors are only printed, and the menu grid keeps whatever it showed
                    // before.
                    jsonException.printStackTrace();
                }
            }
        });
    }
}
