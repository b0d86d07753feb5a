/*
 * Builds a home screen with a header (a grid of menu entries and two promo images) above a
 * two-column staggered list of goods loaded page by page from a backend. onViewCreated wires it
 * together: createHeaderView inflates the header and starts getHBUrl, getActionMenu fills the grid
 * through resolving and setActionData, and getHomeListData fetches the current page, which
 * resolvingHome and setHomeData either show in place of the list (page 1) or append.
 * Pull-to-refresh resets page to 1 and refetches goods and menus, and load-more increments page
 * first. The page and totalPages fields decide when load-more ends, and menuList keeps the full
 * menu for expanding and collapsing the grid.
 */
package com.dalretia.jdqd.z;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.ajguan.library.EasyRefreshLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.animation.ScaleInAnimation;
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
import com.dalretia.jdqd.util.ScreenUtils;
import com.dalretia.jdqd.z.bean.HomeDataBean;
import com.dalretia.jdqd.z.bean.HomeMenuBean;
import com.dalretia.jdqd.z.robot.JXZRobotActivity;
import com.dalretia.jdqd.z.second.TQGSecondActivity;
import com.dalretia.jdqd.z.util.NumberUtil;

import java.util.List;
import java.util.Objects;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JXZHomeFragment extends ImmersionFragment {


    @Override
    public void initImmersionBar() {
        // Applies the default immersion bar setup to this fragment.
        ImmersionBar.with(this)
                .init();
    }

    /**
     * Main goods list; its adapter and layout manager are set in onViewCreated.
     */
    private RecyclerView listView;
    /**
     * Menu grid inside the header; assigned by createHeaderView, not by onCreateView.
     */
    private RecyclerView actionListView;
    private EasyRefreshLayout swipeRefreshLayout;
    private TextView tipsView;
    private ImageView noHBImg;
    private ImageView returnTopView;
    private LinearLayout homeHBLayout;

    private List<HomeMenuBean> menuList;//推荐菜单集合
    private BaseQuickAdapter<HomeDataBean, BaseViewHolder> homeAdapter;
    private BaseQuickAdapter<HomeMenuBean, BaseViewHolder> actionAdapter;
    /**
     * One-based page number sent with each goods request. Refresh sets it back to 1 and onLoadMore
     * raises it before fetching.
     */
    private int page = 1;
    /**
     * Page count from the last goods reply's "pages"; setHomeData compares page with it to end
     * load-more.
     */
    int totalPages = 0;
    private ImageView jdHBImg;
    private ImageView tbHBImg;

    /**
     * Phrases for the pull-to-refresh header. resolvingHome picks an index with nextInt(8), so
     * this array must keep at least eight entries.
     */
    private final String[] tipTexts = new String[]{
            "先领券再购物 单单享优惠",
            "出行用滴滴 全月5折起",
            "外卖红包天天领 最高80亓",
            "超值寄件 件件低至4元起",
            "订房特惠5折起",
            "大牌点餐5折起",
            "电影订票 低至85折",
            "百亿补贴 再享折上折",
    };

    /**
     * Index into tipTexts of the phrase currently shown in the refresh header.
     */
    private int tipsPosition = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only inflates and binds the search and help taps; adapters, header and requests are set
        // up in onViewCreated.
        final View view = inflater.inflate(R.layout.fragment_home, container, false);

        listView = view.findViewById(R.id.list_view);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh);

        returnTopView = view.findViewById(R.id.return_top);

        final View searchTv = view.findViewById(R.id.search_tv);
        // The search box and the help icon both open the same robot activity.
        searchTv.setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), JXZRobotActivity.class));
        });

        final View helpView = view.findViewById(R.id.help_iv);
        helpView.setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), JXZRobotActivity.class));
        });

        return view;
    }

    /**
     * Filled by getHBUrl and read when the two promo images are tapped.
     */
    String tbCommand;
    String jdCommand;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before the grid setup below, because it assigns actionListView, which would
        // still be null otherwise.
        View headerView = createHeaderView();

        // The reply comes back asynchronously, so setActionAdapter below creates actionAdapter
        // before setActionData can use it.
        getActionMenu();

        // Five menu cells per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 5);
        actionListView.setLayoutManager(gridLayoutManager);
        setActionAdapter();

        //首页数据刷新
        swipeRefreshLayout.addEasyEvent(new EasyRefreshLayout.EasyEvent() {
            @Override
            public void onLoadMore() {
                JXZHomeFragment.this.onLoadMore();
            }

            @Override
            public void onRefreshing() {
                // With page at 1, setHomeData replaces the list instead of appending. The menu
                // grid is refetched as well.
                page = 1;
                getHomeListData();
                getActionMenu();
            }
        });
        // Shows the tip phrase at tipsPosition; later phrases are chosen in resolvingHome.
        swipeRefreshLayout.setRefreshHeadView(createRefreshView());

        //首页数据列表
        homeAdapter = new BaseQuickAdapter<HomeDataBean, BaseViewHolder>(R.layout.item_home_goods_layout, null) {
            // Binds one goods card. The adapter starts with no data and gets its items from
            // setHomeData.
            @Override
            protected void convert(final BaseViewHolder helper, HomeDataBean item) {
                final ImageView goodsImage = helper.getView(R.id.goods_img);
                final ImageView tipsImg = helper.getView(R.id.tips_img);
                // Type 1 gets one badge icon and every other type gets the second one.
                if (item.getType() == 1) {
                    tipsImg.setImageResource(R.mipmap.jd_tips_icon);
                } else {
                    tipsImg.setImageResource(R.mipmap.tb_tips_icon);
                }
                // A target bound to the cell's view makes Glide drop the load of the item the cell
                // showed before it was reused, so a late image never lands on the wrong item.
                Glide.with(Objects.requireNonNull(getActivity()))
                        .asBitmap()
                        .load(item.getImage())
                        .override(Target.SIZE_ORIGINAL)
                        .into(new ViewTarget<ImageView, Bitmap>(goodsImage) {
                            // Sizes the image to the card. It loads at original size, so the
                            // bitmap is scaled here to the exact card dimensions.
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) goodsImage.getLayoutParams();
                                // The card width is half of the screen width minus 36dp, and the
                                // height keeps the image's aspect ratio. Example: a 1080px screen
                                // at 3x density gives (1080 - 108) / 2 = 486px; an 800x1000 image
                                // gives 1.25 * 486 = 607.5, cast to 607.
                                layoutParams.height = (int) (((float) resource.getHeight() / (float) resource.getWidth()) * (ScreenUtils.getScreenWidth(getActivity()) - ScreenUtils.dp2px(getActivity(), 36)) / 2.0f);
                                layoutParams.width = (ScreenUtils.getScreenWidth(getActivity()) - ScreenUtils.dp2px(getActivity(), 36)) / 2;
                                goodsImage.setLayoutParams(layoutParams);

                                // Produces a bitmap of exactly 486x607 in the example above, so
                                // the view shows it without further scaling.
                                Bitmap bitmap = zoomImg(resource, layoutParams.width, layoutParams.height);
                                goodsImage.setImageBitmap(bitmap);
                            }
                        });

                // The coupon amount is shown only when the coupon price is above 0, and the xshj
                // view is hidden in that same case.
                helper.setText(R.id.goods_name, item.getTitle())
                        .setText(R.id.goods_offset, "\u00a5" + NumberUtil.coverNum(item.getCouponPrice()))
                        .setText(R.id.goods_money, NumberUtil.coverNum(item.getDiscountPrice()))
                        .setVisible(R.id.goods_offset, item.getCouponPrice() > 0)
                        .setGone(R.id.xshj, item.getCouponPrice() <= 0);
                // Registers the buy button so taps reach the child-click listener below instead of
                // the item-click path.
                helper.addOnClickListener(R.id.goods_bay);
            }
        };
        //上拉加载更多监听
        homeAdapter.setOnLoadMoreListener(() -> onLoadMore(), listView);
        //item点击监听
        homeAdapter.setOnItemChildClickListener((adapter, view1, position) -> {
            // Only the buy button is handled. Type 1 and type 2 open the item's URL through
            // different JumpUtil routes, and other types do nothing.
            int id = view1.getId();
            HomeDataBean item = (HomeDataBean) adapter.getData().get(position);
            if (id == R.id.goods_bay) {
                switch (item.getType()) {
                    case 1:
                        JumpUtil.openJD(getActivity(), item.getUrl());
                        break;
                    case 2:
                        JumpUtil.goTaoBaoApp(Objects.requireNonNull(getActivity()), item.getUrl());
                        break;
                }
            }
        });

        // The header sits above the goods as position 0 and scrolls with the list.
        homeAdapter.addHeaderView(headerView);//添加hearder
        homeAdapter.openLoadAnimation(new ScaleInAnimation());
        // Load-more fires when two items remain before the end of the list.
        homeAdapter.setPreLoadNumber(2);
        // Default child params are full width and wrap content height, so each card is as tall as
        // its sized image.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL) {
            @Override
            public RecyclerView.LayoutParams generateDefaultLayoutParams() {
                return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            }
        };
        // With gap handling off, the manager does not move items between columns to fill gaps left
        // by cards of different heights.
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        layoutManager.setAutoMeasureEnabled(true);

        listView.setLayoutManager(layoutManager);
        // Tells the list that adapter changes do not change the list view's own size.
        listView.setHasFixedSize(true);
        listView.setAdapter(homeAdapter);

        //获取数据
        getHomeListData();

        //显示隐藏返回顶部按钮
        listView.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // canScrollUp() is true while the list can still scroll up, so the button shows only
            // when scrolled away from the top.
            if (!canScrollUp()) {
                // At the top the back-to-top button is hidden; any scroll away from the top shows
                // it.
                returnTopView.setVisibility(View.GONE);
            } else {
                returnTopView.setVisibility(View.VISIBLE);
            }
        });
        //返回顶部
        returnTopView.setOnClickListener(v -> {
            // The button is hidden at once, before the smooth scroll finishes.
            listView.smoothScrollToPosition(0);
            returnTopView.setVisibility(View.GONE);
        });
    }

    //按指定宽高缩放图片
    public static Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight) {
        // 获得图片的宽高
        int width = bm.getWidth();
        int height = bm.getHeight();
        // 计算缩放比例
        float scaleWidth = ((float) newWidth) / width;
        // The x and y factors are computed separately, so the result always has exactly newWidth x
        // newHeight pixels even if the aspect ratio differs. Example: 800x1000 to 486x607 gives
        // factors 0.6075 and 0.607. The filter flag smooths the scaled pixels.
        float scaleHeight = ((float) newHeight) / height;
        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // 得到新的图片
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
    }

    //获取菜单
    private void getActionMenu() {
        // Fetches the top-level menus. Only onSuccess is handled, so a failed request leaves the
        // grid as it was.
        OkGo.<String>get("https://backend.example/smc/menus/min_app?parentId=0").execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                resolving(response.body());
            }
        });
    }

    /**
     * Needs a "code" of 200 and an array under "value". Any other code leaves menuList and the
     * grid unchanged, and malformed JSON is only printed.
     */
    private void resolving(String respond) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(respond);
            int code = jsonObject.getInt("code");
            if (code == 200) {
                JSONArray jsonArray = jsonObject.getJSONArray("value");
                String valueString = jsonArray.toString();
                Gson gson = new Gson();
                menuList = gson.fromJson(valueString, new TypeToken<List<HomeMenuBean>>() {
                }.getType());
                setActionData();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the collapsed grid: up to the first nine menus plus a synthetic "more" entry with
     * jumpType -1. Example: 14 menus give 9 + 1 = 10 cells, which is two rows of five.
     */
    private void setActionData() {
        if (menuList != null) {
            if (menuList.size() > 0) {
                List<HomeMenuBean> menuListTemp = menuList.subList(0, Math.min(9, menuList.size()));//最多取前9条
                HomeMenuBean moreMenu = new HomeMenuBean();
                moreMenu.setJumpType(-1);
                menuListTemp.add(moreMenu);//加载更多
                actionAdapter.setNewData(menuListTemp);
            }
        }
    }

    private void setActionAdapter() {
        // Entries with jumpType -1 and -2 are synthetic "more" and "collapse" cells with local
        // icons. The others load a remote image whose URL is the base path with getImgId appended.
        actionAdapter = new BaseQuickAdapter<HomeMenuBean, BaseViewHolder>(R.layout.item_home_action_layout, null) {
            @Override
            protected void convert(BaseViewHolder helper, HomeMenuBean item) {
                if (item.getJumpType() == -1) {
                    ((ImageView) helper.getView(R.id.item_act_image)).setImageResource(R.mipmap.menu_more_icon);
                    helper.setText(R.id.item_act_name, "更多");
                } else if (item.getJumpType() == -2) {
                    ((ImageView) helper.getView(R.id.item_act_image)).setImageResource(R.mipmap.menu_close_icon);
                    helper.setText(R.id.item_act_name, "收起");
                } else {
                    Glide.with(Objects.requireNonNull(getActivity()))
                            .load("https://backend.example/images" + item.getImgId())
                            .into(((ImageView) helper.getView(R.id.item_act_image)));
                    helper.setText(R.id.item_act_name, item.getName());
                }
                // The slogan view's visibility depends on whether the slogan is null or empty.
                helper.setGone(R.id.item_act_slogan, item.getSlogan() != null && !item.getSlogan().isEmpty());
                helper.setText(R.id.item_act_slogan, item.getSlogan());
            }
        };
        // Dispatches on jumpType. 4 opens the web activity with the menu's app URL, 3 opens the
        // second-level activity with the menu id, -1 and -2 expand and collapse the grid, and any
        // other value opens a mini app when getMinAppId is not empty.
        actionAdapter.setOnItemClickListener((adapter, view, position) -> {
            HomeMenuBean item = (HomeMenuBean) adapter.getData().get(position);
            if (item.getJumpType() == 4) {
                Intent intent = new Intent(getActivity(), SearchWebActivity.class);
                intent.putExtra("url", item.getAppUrl());
                startActivity(intent);
            } else if (item.getJumpType() == 3) {
                Intent intent = new Intent(getActivity(), TQGSecondActivity.class);
                intent.putExtra("id", item.getId());
                startActivity(intent);
            } else if (item.getJumpType() == -1) {
                // Expanding replaces the "more" cell with the full menuList and a trailing -2
                // "collapse" cell.
                adapter.remove(position);
                actionAdapter.setNewData(menuList);//显示全部菜单
                HomeMenuBean moreMenu = new HomeMenuBean();
                moreMenu.setJumpType(-2);
                actionAdapter.addData(moreMenu);
            } else if (item.getJumpType() == -2) {
                // Collapsing removes the "collapse" cell and rebuilds the collapsed grid from
                // menuList.
                adapter.remove(position);
                setActionData();
            } else {
                if (!item.getMinAppId().isEmpty()) {
                    JumpUtil.jumpToMiniApp(getActivity(), item);
                }
            }
        });
        actionListView.setAdapter(actionAdapter);
    }

    //创建Header
    private View createHeaderView() {
        // The header is inflated with no parent; the adapter adds it to the list later.
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.header_home_view, null);
        actionListView = headerView.findViewById(R.id.action_recycle_view);
        homeHBLayout = headerView.findViewById(R.id.hongbao_layout);
        jdHBImg = headerView.findViewById(R.id.jd_hongbao);
        tbHBImg = headerView.findViewById(R.id.tb_hongbao);
        noHBImg = headerView.findViewById(R.id.no_hongbao_layout);

        // Starts the promo request as soon as the header views exist, because its reply sets their
        // visibility.
        getHBUrl();

        return headerView;
    }

    //下拉刷新对应的View
    private View createRefreshView() {
        // Also assigns tipsView, which resolvingHome later updates after a delay.
        View refreshHeadView = LayoutInflater.from(getActivity()).inflate(R.layout.header_refresh_view, null);
        tipsView = refreshHeadView.findViewById(R.id.tips);
        tipsView.setText(tipTexts[tipsPosition]);
        return refreshHeadView;
    }

    //获取列表数据
    private void getHomeListData() {
        // Requests ten goods per page; page is read when the URL is built, so the value at that
        // moment is the one sent.
        OkGo.<String>get("https://backend.example/smc/tipster/page/goods?page=" + page + "&size=10").execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                resolvingHome(response.body());
            }
        });
    }

    //加载更多
    private void onLoadMore() {
        // Raises page first, so the request asks for the next page and setHomeData treats the
        // reply as an append.
        page++;
        getHomeListData();
    }

    //解析列表数据
    private void resolvingHome(String respond) {
        // Runs before parsing, so the refresh spinner stops even when the reply has a non-200 code
        // or broken JSON.
        swipeRefreshLayout.refreshComplete();//关闭刷新和加载更多
        //延迟改变刷新提示的文字
        new Handler().postDelayed(() -> {
            // Waits 600ms, then picks a random index from 0 to 7 so the next pull shows a new
            // phrase.
            tipsPosition = new Random().nextInt(8);
            tipsView.setText(tipTexts[tipsPosition]);
        }, 600);

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(respond);
            int code = jsonObject.getInt("code");
            if (code == 200) {
                JSONObject object = jsonObject.getJSONObject("value");
                JSONArray jsonArray = object.getJSONArray("records");
                // totalPages is refreshed from every successful reply, so a change in the total is
                // picked up on the next page.
                totalPages = object.getInt("pages");
                String valueString = jsonArray.toString();
                Gson gson = new Gson();
                List<HomeDataBean> homeDataList = gson.fromJson(valueString, new TypeToken<List<HomeDataBean>>() {
                }.getType());
                setHomeData(homeDataList);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setHomeData(List<HomeDataBean> homeDataList) {
        // Page 1 replaces the data and every later page appends. Example with totalPages 3: page 1
        // is set with load-more enabled, page 2 is appended and completed, and page 3 reaches the
        // total, so load-more is ended and disabled before the data is appended.
        if (homeDataList != null) {
            // A null or empty page leaves the list as it is; an empty one ends load-more.
            if (homeDataList.size() != 0) {
                swipeRefreshLayout.setRefreshing(false);
                if (page == 1) {
                    // Load-more is turned back on here because reaching the last page turns it
                    // off, and ended at once when page 1 is the only one.
                    homeAdapter.setEnableLoadMore(true);
                    homeAdapter.setNewData(homeDataList);
                    if (page >= totalPages) {
                        homeAdapter.loadMoreEnd();
                    }
                } else {
                    if (page >= totalPages) {
                        homeAdapter.loadMoreEnd();//加载更多数据结束
                        homeAdapter.setEnableLoadMore(false);//禁止加载更多
                    }
                    homeAdapter.addData(homeDataList);
                    homeAdapter.loadMoreComplete();//加载更多结束
                }
            } else {
                homeAdapter.loadMoreEnd();
            }
        }
    }

    //列表能否继续向上滚动（即不在顶部）
    private boolean canScrollUp() {
        // A negative direction asks about scrolling up, so this is false only at the top of the
        // list.
        return listView.canScrollVertically(-1);
    }

    private void getHBUrl() {
        // Fetches the two promo command strings. An empty body, a code other than 200 or bad JSON
        // leaves the header as it was inflated.
        OkGo.<String>get("https://backend.example/smc/script/tj_aide").execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                if (!response.body().isEmpty()) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body());
                        int code = jsonObject.getInt("code");
                        if (code == 200) {
                            JSONObject valueObject = jsonObject.getJSONObject("value");
                            tbCommand = valueObject.getString("tbCommand");
                            jdCommand = valueObject.getString("jdCommand");
                            // If either command is empty, the promo images are hidden and a
                            // placeholder is shown; otherwise each image opens its own command.
                            if (jdCommand.isEmpty() || tbCommand == null || tbCommand.isEmpty()) {
                                //隐藏领券按钮
                                homeHBLayout.setVisibility(View.GONE);
                                noHBImg.setVisibility(View.VISIBLE);
                            } else {
                                //显示领券按钮
                                homeHBLayout.setVisibility(View.VISIBLE);
                                noHBImg.setVisibility(View.GONE);
                                jdHBImg.setOnClickListener(v -> JumpUtil.goJingDong(Objects.requireNonNull(getActivity()), jdCommand));
                                tbHBImg.setOnClickListener(v -> JumpUtil.goTaoBaoApp(Objects.requireNonNull(getActivity()), tbCommand));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
