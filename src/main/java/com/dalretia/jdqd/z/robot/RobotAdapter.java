/*
 * Binds the chat items of JXZRobotActivity to six layouts, one per item type constant, all
 * registered in the constructor. convert fills plain text items directly and leaves goods items as
 * laid out. For result items it shows the first record with clickable web addresses, plus an
 * optional keyword heading, a more row when further records exist, and an image grid built with a
 * nested adapter. No-data items get a tap handler that opens the self-search screen through
 * JumpUtil.
 */
package com.dalretia.jdqd.z.robot;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalretia.jdqd.R;
import com.dalretia.jdqd.a_ui.WebActivity;
import com.dalretia.jdqd.util.JumpUtil;
import com.dalretia.jdqd.z.BigImageActivity;
import com.dalretia.jdqd.z.bean.RobotBean;
import com.dalretia.jdqd.z.bean.XBBean;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RobotAdapter extends BaseMultiItemQuickAdapter<RobotBean, BaseViewHolder> {

    /**
     * These values double as the item types that RobotBean.setItemType takes and that convert
     * switches on, so each one needs a layout in the constructor.
     */
    public static final int ROBOT_NORMAL = 0;
    public static final int ROBOT_GOODS = 1;
    public static final int ROBOT_USER = 2;
    public static final int ROBOT_XB = 3;
    public static final int ROBOT_LOAD = 4;
    public static final int ROBOT_NO_DATA = 5;
    private final Context mContext;

    public RobotAdapter(Context context, List<RobotBean> data) {
        super(data);
        mContext = context;
        addItemType(ROBOT_NORMAL, R.layout.item_robot_robot_normal_layout);
        addItemType(ROBOT_GOODS, R.layout.item_robot_robot_goods_layout);
        addItemType(ROBOT_USER, R.layout.item_robot_user_normal_layout);
        addItemType(ROBOT_XB, R.layout.item_robot_robot_xb_layout);
        addItemType(ROBOT_LOAD, R.layout.item_robot_robot_load_layout);
        addItemType(ROBOT_NO_DATA, R.layout.item_robot_robot_no_data_layout);
    }

    @Override
    protected void convert(BaseViewHolder helper, RobotBean item) {
        int itemViewType = helper.getItemViewType();
        switch (itemViewType) {
            case ROBOT_NORMAL:
            case ROBOT_USER:
            case ROBOT_LOAD:
                helper.setText(R.id.content_tv, item.getContent());
                break;
            // Goods items bind nothing, so their layout shows only its own content.
            case ROBOT_GOODS:
                break;
            case ROBOT_XB:
                TextView contentTv = helper.getView(R.id.content_tv);
                TextView keyTv = helper.getView(R.id.key_tv);
                // Only the first record is shown here. resolving creates result items only with a
                // non-empty list, so index 0 exists.
                XBBean xbBean = item.getXbList().get(0);
                String content = xbBean.getContent();
                // The heading appears only for a non-empty key; items without a key hide it.
                if (item.getKey() != null && !item.getKey().isEmpty()) {
                    keyTv.setText("小助在全网为您搜索到的\"" + item.getKey() + "\"优惠信息如下：");
                    keyTv.setVisibility(View.VISIBLE);
                } else {
                    keyTv.setVisibility(View.GONE);
                }
                SpannableString s = new SpannableString(content);
                Pattern p = Patterns.WEB_URL;
                Matcher m = p.matcher(content);
                // Each web address match gets its own span over its exact start and end. url is a
                // fresh local for each match, so each span opens its own address.
                while (m.find()) {
                    String url = m.group();
                    s.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            // Routing depends on the record text, not on the address. Text with
                            // either of the first two fixed words makes the tap do nothing, text
                            // with the third opens the address in WebActivity, and any other text
                            // goes to JumpUtil.openJDWithoutPromotion.
                            if (xbBean.getContent().contains("京喜") || xbBean.getContent().contains("极速")) {
                                return;
                            }
                            if (xbBean.getContent().contains("话费")){
                                Intent intent = new Intent(mContext, WebActivity.class);
                                intent.putExtra("url", url);
                                mContext.startActivity(intent);
                            }else{
                                JumpUtil.openJDWithoutPromotion(mContext, url);
                            }

                        }
                    }, m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // Without LinkMovementMethod the spans render, but taps never reach onClick.
                contentTv.setMovementMethod(LinkMovementMethod.getInstance());
                contentTv.setText(s);
                // Example: four records show the first, and the more row reads three remaining.
                // addOnClickListener sends its taps to the activity's item child listener.
                if (item.getXbList().size() > 1) {
                    helper.setGone(R.id.goods_more, true);
                    helper.setText(R.id.more_num_tv, "还有" + (item.getXbList().size() - 1) + "条线报，点击");
                    helper.addOnClickListener(R.id.goods_more);
                } else {
                    helper.setGone(R.id.goods_more, false);
                }

                RecyclerView imageListView = helper.getView(R.id.item_image_list_view);
                if (xbBean.getImages() != null && !xbBean.getImages().isEmpty()) {
                    imageListView.setVisibility(View.VISIBLE);
                    // Images arrive as one comma-joined string. split drops trailing empty parts,
                    // so a,b, gives two cells, laid out in a grid three wide.
                    String[] split = xbBean.getImages().split(",");
                    imageListView.setLayoutManager(new GridLayoutManager(mContext, 3));
                    // A new inner adapter is built on every bind, so a recycled row never shows
                    // the previous item's images.
                    BaseQuickAdapter<String, BaseViewHolder> adapter = new BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_image_layout, Arrays.asList(split)) {
                        @Override
                        protected void convert(BaseViewHolder helper, String item) {
                            ImageView imageView = helper.getView(R.id.item_image);
                            Glide.with(mContext).load(item).into(imageView);
                        }
                    };

                    // Tapping an image opens BigImageActivity with that image's URL.
                    adapter.setOnItemClickListener((adapter1, view, position) -> {
                        String data = adapter.getData().get(position);
                        Intent intent = new Intent(mContext, BigImageActivity.class);
                        intent.putExtra("imgUrl", data);
                        mContext.startActivity(intent);
                    });

                    imageListView.setAdapter(adapter);
                } else {
                    imageListView.setVisibility(View.GONE);
                }

                break;

            case ROBOT_NO_DATA:
                // The content set by resolving is not bound here, so the layout's own text shows;
                // only the tap handler is attached.
                helper.getView(R.id.by_self_tv).setOnClickListener((v -> {
                    JumpUtil.goBySelfSearch(mContext);
                }));
                break;
            default:
                break;
        }
    }

}
