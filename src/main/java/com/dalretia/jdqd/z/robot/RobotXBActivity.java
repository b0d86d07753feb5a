/*
 * Shows a scrolling list of posts passed in under the intent extra "xb_list". Each row shows the
 * post's time, its text with tappable web links, and an optional three-column grid of images. The
 * outer adapter binds each post in convert. Links found by Patterns.WEB_URL hand the post and the
 * tapped URL to JumpUtil.jumpByType, and an image tap opens BigImageActivity with that image's
 * address. Taps on the copy and buy buttons are handled once, on the outer adapter, which looks up
 * the post by position.
 */
package com.dalretia.jdqd.z.robot;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalretia.jdqd.R;
import com.dalretia.jdqd.util.JumpUtil;
import com.dalretia.jdqd.z.BigImageActivity;
import com.dalretia.jdqd.z.bean.XBBean;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;

public class RobotXBActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_robot_xb);
        // The cast is unchecked, so the sender must put a serializable List of XBBean under
        // "xb_list".
        List<XBBean> list = (List<XBBean>) getIntent().getSerializableExtra("xb_list");
        RecyclerView recyclerView = findViewById(R.id.list_view);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        BaseQuickAdapter<XBBean, BaseViewHolder> adapter = new BaseQuickAdapter<XBBean, BaseViewHolder>(R.layout.item_xianbao_layout, list) {
            @Override
            protected void convert(BaseViewHolder helper, XBBean item) {
                TextView textView = helper.getView(R.id.go_bay);
                // The buy button shows only when the label ids are exactly the string "2". The
                // else branch is needed because rows are recycled, and a reused view may still be
                // visible from an earlier post.
                if (item.getLabelIds().equals("2")) {
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.GONE);
                }
                // Registering these child ids routes taps on the two views to the listener set on
                // the adapter further down.
                helper.addOnClickListener(R.id.copy_tv)
                        .addOnClickListener(R.id.go_bay);
                helper.setText(R.id.time_tv, item.getCreateTime());


                TextView t = helper.getView(R.id.content_tv);
                String txt = item.getContent();
                SpannableString ss = new SpannableString(txt);
                Matcher m = Patterns.WEB_URL.matcher(txt);
                // Each match becomes a ClickableSpan over exactly its own characters. For example,
                // a link found at offsets 7 to 18 gets a span from 7 to 18, and tapping it passes
                // that matched text as url.
                while (m.find()) {
                    String url = m.group();
                    ss.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            JumpUtil.jumpByType(RobotXBActivity.this, item, url);
                        }
                    }, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // Without LinkMovementMethod the TextView would not pass taps on to the
                // ClickableSpans.
                t.setMovementMethod(LinkMovementMethod.getInstance());
                t.setText(ss);

                RecyclerView imageRcyView = helper.getView(R.id.item_image_list_view);
                if (item.getImages() != null && !item.getImages().isEmpty()) {
                    imageRcyView.setVisibility(View.VISIBLE);
                    // The images arrive as one comma-separated string, so "a,b" gives two cells. A
                    // new grid layout and adapter are set on every bind, replacing whatever a
                    // recycled row showed before.
                    String[] imageArray = item.getImages().split(",");
                    imageRcyView.setLayoutManager(new GridLayoutManager(RobotXBActivity.this, 3));
                    BaseQuickAdapter<String, BaseViewHolder> imageAdapter = new BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_image_layout, Arrays.asList(imageArray)) {
                        @Override
                        protected void convert(BaseViewHolder helper, String item2) {
                            Glide.with(RobotXBActivity.this)
                                    .load(item2)
                                    .into((ImageView) helper.getView(R.id.item_image));
                        }
                    };
                    imageAdapter.setOnItemClickListener((adapter1, view, position) -> {
                        // The address is read from the inner adapter's data by the tapped
                        // position, so each tap opens the image bound to that cell.
                        String url = imageAdapter.getData().get(position);
                        Intent intent = new Intent(RobotXBActivity.this, BigImageActivity.class);
                        intent.putExtra("imgUrl", url);
                        startActivity(intent);
                    });
                    imageRcyView.setAdapter(imageAdapter);
                } else {
                    // Hiding the grid covers posts with no images, and also recycled rows that
                    // last showed another post's images.
                    imageRcyView.setVisibility(View.GONE);
                }

            }
        };
        adapter.setOnItemChildClickListener((adapter1, view, position) -> {
            // Copy puts the post text on the clipboard through JumpUtil and confirms with a toast.
            // It then tries to open another installed app through its launch intent.
            if (view.getId() == R.id.copy_tv) {
                XBBean bean = (XBBean) adapter1.getData().get(position);
                JumpUtil.copyContent(this, bean.getContent());
                Toast.makeText(this, "复制成功！", Toast.LENGTH_SHORT).show();
                Intent intent = getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
                // WeChat may not be installed
                if (intent != null) {
                    startActivity(intent);
                }
            } else if (view.getId() == R.id.go_bay) {
                // The buy button hands the post's whole text to JumpUtil, not a single extracted
                // link.
                XBBean bean = (XBBean) adapter1.getData().get(position);
                JumpUtil.goTaoBaoApp(this, bean.getContent());
            }
        });
        recyclerView.setAdapter(adapter);
    }
}
