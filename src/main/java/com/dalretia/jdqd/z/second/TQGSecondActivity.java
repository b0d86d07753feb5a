/*
 * Builds a two-column grid of menu entries fetched for one parent menu id, under a header whose
 * colours and images depend on that id. onCreate reads the id, sets bgColor, creates the adapter
 * with the header from initHeaderView, and then calls getData. The network callback moves the
 * parsed list to the main thread, where the adapter receives it and setView paints the background
 * and header. setView uses the header fields that initHeaderView fills, so the header must exist
 * before data arrives. Tapping an entry opens a web page, another level of this screen, or a mini
 * program, depending on its jump type.
 */
package com.dalretia.jdqd.z.second;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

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
import com.dalretia.jdqd.a_ui.SearchWebActivity;
import com.dalretia.jdqd.net.NetUtil;
import com.dalretia.jdqd.net.OnNetworkCallBack;
import com.dalretia.jdqd.util.JumpUtil;
import com.dalretia.jdqd.z.bean.HomeMenuBean;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TQGSecondActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    /**
     * These header images are filled by initHeaderView and restyled by setView once data arrives.
     */
    private ImageView headTip1, headTip2, headTip3, headTip4, headTip5, headerTop;
    private LinearLayout rootHead;
    private RelativeLayout rootLayout;
    /**
     * Page colour, set in onCreate only for ids 1, 4, 5 and 6. For any other id it stays 0, which
     * as a colour int is fully transparent.
     */
    private int bgColor;
    private BaseQuickAdapter<HomeMenuBean, BaseViewHolder> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tqg_second);
        ImmersionBar.with(this).init();
        // -1 is the default when the extra is missing, so a caller that sent no id gets an error
        // toast and the screen closes. The return keeps the rest of setup from running on a
        // finishing activity.
        int id = getIntent().getIntExtra("id", -1);
        if (id == -1) {
            Toast.makeText(this, "服务错误！", Toast.LENGTH_SHORT).show();
            finish();
            return;
        } else if (id == 1) {
            bgColor = Color.parseColor("#F96B0D");
        } else if (id == 4) {
            bgColor = Color.parseColor("#02825D");
        } else if (id == 5) {
            bgColor = Color.parseColor("#2DBC37");
        } else if (id == 6) {
            bgColor = Color.parseColor("#0F68EE");
        }

        recyclerView = findViewById(R.id.recycle_view);
        rootLayout = findViewById(R.id.root);

        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        // The adapter starts with no data; getData supplies it later through setNewData.
        adapter = new BaseQuickAdapter<HomeMenuBean, BaseViewHolder>(R.layout.item_second, null) {
            @Override
            protected void convert(BaseViewHolder helper, HomeMenuBean item) {
                Glide.with(TQGSecondActivity.this).load("https://open-traffic.example/images" + item.getImgId()).into((ImageView) helper.getView(R.id.image));
                helper.setText(R.id.name, item.getName());
            }
        };
        // The header is attached before any data so setView can style it whenever the response
        // comes in.
        adapter.addHeaderView(initHeaderView());
        adapter.setOnItemClickListener((adapter, view, position) -> {
            HomeMenuBean item = (HomeMenuBean) adapter.getData().get(position);
            // The same jumps as the menu grid that opened this page.
            if (item.getJumpType() == 4) {
                Intent intent = new Intent(this, SearchWebActivity.class);
                intent.putExtra("url", item.getAppUrl());
                startActivity(intent);
            } else if (item.getJumpType() == 3) {
                // Type 3 opens this same screen with the entry's id as the new parent id. Menus
                // can therefore nest level after level, each level a new activity on the back
                // stack.
                Intent intent = new Intent(this, TQGSecondActivity.class);
                intent.putExtra("id", item.getId());
                startActivity(intent);
            } else {
                // Any other jump type opens a mini program, but only when the entry has a
                // non-empty mini-program id. Otherwise the tap does nothing.
                if (!item.getMinAppId().isEmpty()) {
                    JumpUtil.jumpToMiniApp(this, item);
                }
            }
        });
        recyclerView.setAdapter(adapter);
        getData(id);
    }

    /**
     * Inflates the header without a parent and keeps references to its six images and its root so
     * setView can change them later. It must run before setView, whose fields would otherwise
     * still be null.
     */
    private View initHeaderView() {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_second_head, null);
        headTip1 = view.findViewById(R.id.head_tip1);
        headTip2 = view.findViewById(R.id.head_tip2);
        headTip3 = view.findViewById(R.id.head_tip3);
        headTip4 = view.findViewById(R.id.head_tip4);
        headTip5 = view.findViewById(R.id.head_tip5);
        headerTop = view.findViewById(R.id.head_top_image);
        rootHead = view.findViewById(R.id.head_root);
        return view;
    }

    /**
     * Applies the id's colour to the list, the page root and the header, then swaps in the header
     * images for that id. For id 4, for instance, every image comes from the drawables ending in
     * _4. For each id, the second and fourth tips use the same triangle drawable.
     */
    private void setView(int id) {
        recyclerView.setBackgroundColor(bgColor);
        rootLayout.setBackgroundColor(bgColor);
        rootHead.setBackgroundColor(bgColor);
        if (id == 1) {
            headerTop.setImageResource(R.drawable.head_top_icon_1);
            headTip1.setImageResource(R.drawable.head_tips1_icon_1);
            headTip2.setImageResource(R.drawable.head_sanjiao_icon_1);
            headTip3.setImageResource(R.drawable.head_tips2_icon_1);
            headTip4.setImageResource(R.drawable.head_sanjiao_icon_1);
            headTip5.setImageResource(R.drawable.head_tips3_icon_1);
        } else if (id == 4) {
            headerTop.setImageResource(R.drawable.head_top_icon_4);
            headTip1.setImageResource(R.drawable.head_tips1_icon_4);
            headTip2.setImageResource(R.drawable.head_sanjiao_icon_4);
            headTip3.setImageResource(R.drawable.head_tips2_icon_4);
            headTip4.setImageResource(R.drawable.head_sanjiao_icon_4);
            headTip5.setImageResource(R.drawable.head_tips3_icon_4);
        } else if (id == 5) {
            headerTop.setImageResource(R.drawable.head_top_icon_5);
            headTip1.setImageResource(R.drawable.head_tips1_icon_5);
            headTip2.setImageResource(R.drawable.head_sanjiao_icon_5);
            headTip3.setImageResource(R.drawable.head_tips2_icon_5);
            headTip4.setImageResource(R.drawable.head_sanjiao_icon_5);
            headTip5.setImageResource(R.drawable.head_tips3_icon_5);
        } else if (id == 6) {
            headerTop.setImageResource(R.drawable.head_top_icon_6);
            headTip1.setImageResource(R.drawable.head_tips1_icon_6);
            headTip2.setImageResource(R.drawable.head_sanjiao_icon_6);
            headTip3.setImageResource(R.drawable.head_tips2_icon_6);
            headTip4.setImageResource(R.drawable.head_sanjiao_icon_6);
            headTip5.setImageResource(R.drawable.head_tips3_icon_6);
        }
    }

    private void getData(int id) {
        // The parent id goes in as a query parameter. The request tag 1 comes back as what in the
        // callback, and nothing here checks it.
        NetUtil.getInstance().get(1, "https://open-traffic.example/smc/menus/min_app?parentId=" + id, new OnNetworkCallBack() {
            @Override
            public void callback(int what, String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Only code 200 is handled. Any other code leaves the grid empty with no
                    // message, and so does a missing key or malformed body, which ends in the
                    // JSONException catch.
                    if (jsonObject.getInt("code") == 200) {
                        String dataJsonStr = jsonObject.getJSONArray("value").toString();
                        // TypeToken keeps the generic List<HomeMenuBean> type, so Gson builds
                        // HomeMenuBean elements rather than maps.
                        java.lang.reflect.Type type = new TypeToken<List<HomeMenuBean>>() {
                        }.getType();
                        List<HomeMenuBean> list = new Gson().fromJson(dataJsonStr, type);
                        // A Handler bound to the main Looper moves the adapter update and setView
                        // onto the main thread, whatever thread the network callback ran on.
                        new Handler(Looper.getMainLooper()) {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                adapter.setNewData(list);
                                // setView runs only after a successful response, so until then the
                                // header keeps its layout defaults.
                                setView(id);
                            }
                        }.sendEmptyMessage(0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void back(View view) {
        finish();
    }
}
