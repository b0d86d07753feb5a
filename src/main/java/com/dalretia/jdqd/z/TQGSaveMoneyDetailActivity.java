/*
 * Shows one tip-off item, picked by the "id" intent extra, as a header with title, time and HTML
 * content, above a list of similar items. onCreate builds the adapter and the header first, then
 * sends two independent requests with the same id. Each response is parsed with org.json and Gson,
 * and the result is handed to the main thread through a Handler. There getData's result fills the
 * header fields and getDataSimilar's result replaces the list. Tapping a similar item opens
 * another copy of this same activity for that item's id, so detail screens stack on top of each
 * other.
 */
package com.dalretia.jdqd.z;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalretia.jdqd.R;
import com.dalretia.jdqd.net.NetUtil;
import com.dalretia.jdqd.net.OnNetworkCallBack;
import com.dalretia.jdqd.util.ImageGetterUtils;
import com.dalretia.jdqd.z.bean.SaveMoneyBean;
import com.dalretia.jdqd.z.view.GlideRoundTransform;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TQGSaveMoneyDetailActivity extends AppCompatActivity {

    private RecyclerView mRecyclerView;
    private BaseQuickAdapter<SaveMoneyBean, BaseViewHolder> adapter;

    /**
     * Header views, looked up in getHeaderView and written only by setData once the detail request
     * answers.
     */
    private TextView contentTitleTv;
    private TextView timeTv;
    private TextView contentTv;


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's Up arrow closes this screen, and every item is still passed on to super.
        if (item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_money_drtail);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("省钱线报");

        mRecyclerView = findViewById(R.id.recycle_view);
        // When the extra is missing this is -1, and both requests still go out with that value in
        // their path.
        int id = getIntent().getIntExtra("id",-1);
        adapter = new BaseQuickAdapter<SaveMoneyBean, BaseViewHolder>(R.layout.item_save_money,null) {
            @Override
            protected void convert(BaseViewHolder holder, SaveMoneyBean item) {
                ImageView imageView = holder.getView(R.id.item_image);

                // Placeholder and error use the same drawable, and disk caching is off, so a
                // rebound row loads its cover again rather than reading it from Glide's disk
                // cache.
                RequestOptions options = new RequestOptions()
                        .centerCrop()
                        .placeholder(R.drawable.test_3_icon)
                        .error(R.drawable.test_3_icon)
                        .priority(Priority.HIGH)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .transform(new GlideRoundTransform(6));
                Glide.with(TQGSaveMoneyDetailActivity.this)
                        .load("https://service.example/images" + item.getCover())
                        .apply(options)
                        .into(imageView);
                // The counts are turned into strings first, because an int argument would pick the
                // overload that treats it as a string resource id.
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
                // Opens a new instance of this activity instead of reloading this one, so Back
                // returns to the item the user came from.
                Intent intent = new Intent(TQGSaveMoneyDetailActivity.this,TQGSaveMoneyDetailActivity.class);
                intent.putExtra("id",bean.getId());
                startActivity(intent);
            }
        });
        // The header is attached before the requests are sent, so the header fields are already
        // set by the time setData can run.
        adapter.setHeaderView(getHeaderView());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(adapter);
        getData(id);
        getDataSimilar(id);
    }

    private View getHeaderView() {
        // Inflated with no parent, so the header is built without a parent's layout params and is
        // then handed to the adapter.
        View view = LayoutInflater.from(this).inflate(R.layout.header_save_money_detail,null);
        contentTitleTv = view.findViewById(R.id.title);
        timeTv = view.findViewById(R.id.time);
        contentTv = view.findViewById(R.id.content);
        return view;
    }

    private void setData(SaveMoneyBean bean) {
        contentTitleTv.setText(bean.getName());
        timeTv.setText(bean.getCreateTime());
        // The content is parsed as HTML; img tags are resolved through MyImageGetter bound to
        // contentTv, and with a null tag handler any unknown tags are left to Html's default
        // handling.
        contentTv.setText(Html.fromHtml(
                bean.getContent(),
                new ImageGetterUtils.MyImageGetter(TQGSaveMoneyDetailActivity.this,contentTv),
                null));

    }


    /**
     * 获取详情
     */
    private void getData(int id) {
        // The "_id" placeholder is replaced by the id, so id 42 gives the path
        // "smc/tipOff/get/42"; the leading 1 is the what value NetUtil passes back to the
        // callback.
        NetUtil.getInstance().get(1, "https://service.example/" + "smc/tipOff/get/_id".replace("_id",String.valueOf(id)), new OnNetworkCallBack() {
            @Override
            public void callback(int what, String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Only code 200 fills the header. Any other code or an unparseable body leaves
                    // it empty, and the what argument is not checked.
                    if (jsonObject.getInt("code") == 200){
                        String value = jsonObject.getJSONObject("value").toString();
                        SaveMoneyBean bean = new Gson().fromJson(value,SaveMoneyBean.class);
                        // A new main-looper Handler is made per response and sent an empty
                        // message, so setData touches the views on the main thread whichever
                        // thread runs this callback.
                        Handler handler = new Handler(Looper.getMainLooper()){
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                setData(bean);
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

    /**
     * 获取相似
     */
    private void getDataSimilar(int id) {
        // Same flow as getData, but it uses the "similar" path and reads value as a JSON array;
        // here too, a code other than 200 or a parse error leaves the list as it is.
        NetUtil.getInstance().get(1, "https://service.example/" + "smc/tipOff/get/similar/_id".replace("_id",String.valueOf(id)), new OnNetworkCallBack() {
            @Override
            public void callback(int what, String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("code") == 200){
                        String value = jsonObject.getJSONArray("value").toString();
                        // The TypeToken keeps the List element type, which Gson cannot learn from
                        // List.class because generic types are erased at runtime.
                        List<SaveMoneyBean> list = new Gson().fromJson(value,new TypeToken<List<SaveMoneyBean>>(){}.getType());
                        Handler handler = new Handler(Looper.getMainLooper()){
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                // Replaces the whole list below the header; an empty array leaves
                                // only the header showing.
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
}
