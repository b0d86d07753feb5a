/*
 * Runs a chat-style search screen: the user's text is shown and saved, a keyword search request
 * runs, and a temporary loading item appears until the answer is posted. search parses the records
 * list and hands it to resolving, which wraps it in an answer item and sends it to delayHandler
 * two seconds later. The handler then drops the oldest loading item and appends and saves the
 * answer. Saved items come back from SPUtil on start, so the history outlives the activity, while
 * loading items are never saved.
 */
package com.dalretia.jdqd.z.robot;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.dalretia.jdqd.R;
import com.dalretia.jdqd.SPUtil;
import com.dalretia.jdqd.z.bean.RobotBean;
import com.dalretia.jdqd.z.bean.XBBean;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JXZRobotActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private RobotAdapter adapter;
    private RobotBean robotBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_robot);
        recyclerView = findViewById(R.id.list_view);

        // Starts with no list. The item child listener routes the more button of a result item to
        // RobotXBActivity with that item's full record list.
        adapter = new RobotAdapter(JXZRobotActivity.this, null);
        adapter.setOnItemChildClickListener((adapter, view, position) -> {
            RobotBean bean = (RobotBean) adapter.getData().get(position);
            switch (view.getId()) {
                case R.id.goods_more:
                    Intent intent = new Intent(this, RobotXBActivity.class);
                    // The cast passes only if the runtime list class implements Serializable, as
                    // the list that Gson builds does.
                    intent.putExtra("xb_list", (Serializable) bean.getXbList());
                    startActivity(intent);
                    break;
            }

        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps a short history pinned next to the input, with the newest
        // item at the bottom.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        List<RobotBean> robotBeans = SPUtil.getInstance().getRobotList();
        // Null means nothing was saved yet, so a greeting is shown and saved. A saved but empty
        // list is shown as it is, with no greeting.
        if (robotBeans == null) {
            RobotBean robotBean = new RobotBean();
            robotBean.setItemType(RobotAdapter.ROBOT_NORMAL);
            robotBean.setContent("你好！我是智能查券助手，你可以发送需要查券的关键字给我，如：“牛奶”。");
            adapter.addData(robotBean);
            SPUtil.getInstance().addRobotList(robotBean);
        } else {
            adapter.setNewData(robotBeans);
        }


        findViewById(R.id.back).setOnClickListener(v -> {
            finish();
        });
        EditText searchEdit = findViewById(R.id.search_edit);
        findViewById(R.id.send_tv).setOnClickListener(v -> {
            RobotBean robotBean = new RobotBean();
            robotBean.setItemType(RobotAdapter.ROBOT_USER);
            robotBean.setContent(searchEdit.getText().toString());
            newMessageAndSave(robotBean);
            // The field text is read again here, so clearing it must come after this call.
            search(searchEdit.getText().toString());
            searchEdit.setText("");
            // Added with newMessage, not saved. delayHandler later removes the oldest
            // placeholder when an answer arrives.
            RobotBean loadBean = new RobotBean();
            loadBean.setItemType(RobotAdapter.ROBOT_LOAD);
            loadBean.setContent("小助查询中...");
            loadBean.setContentType(-1);
            newMessage(loadBean);
        });


    }


    private void newMessage(RobotBean bean) {
        adapter.addData(bean);
        recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
    }

    /**
     * Shows the item first, then appends it to the saved list, so the saved order matches the
     * display order.
     */
    private void newMessageAndSave(RobotBean bean) {
        newMessage(bean);
        SPUtil.getInstance().addRobotList(bean);
    }


    // Replaces the loading item with the prepared answer once the delay has passed
    private final Handler delayHandler = new Handler(Looper.getMainLooper()) {
        // Built on the main looper, so handleMessage runs on the UI thread, where the adapter may
        // be changed.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0:
                    // Removes the oldest loading placeholder: a later question may have put its
                    // own placeholder after it.
                    for (int i = 0; i < adapter.getData().size(); i++) {
                        if (adapter.getData().get(i).getItemType() == RobotAdapter.ROBOT_LOAD) {
                            adapter.remove(i);
                            break;
                        }
                    }
                    // Each message carries its own answer, which already holds its key.
                    newMessageAndSave((RobotBean) msg.obj);
                    break;
            }
        }
    };

    private void search(String key) {
        // Falls back to the raw key if encoding throws, though every Java runtime supports UTF-8.
        // Example: milk tea is sent as milk+tea.
        String encodedKey = key;
        try {
            encodedKey = URLEncoder.encode(key, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // One request fetches the first page, with at most 300 records. Non-200 codes and
        // malformed JSON post no answer, so that question's loading item stays until a later
        // answer removes the oldest one.
        OkGo.get("https://open-traffic.example/smc/tipster/page?page=1&size=300&content=" + encodedKey)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        try {
                            JSONObject root = new JSONObject(response.body());
                            int code = root.getInt("code");
                            if (code == 200) {
                                JSONObject value = root.getJSONObject("value");
                                String records = value.getJSONArray("records").toString();
                                List<XBBean> xbBeans = new Gson().fromJson(records, new TypeToken<List<XBBean>>() {
                                }.getType());
                                resolving(xbBeans, key);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Builds the answer in the robotBean field, which each call replaces. The message carries its
     * own reference, so an earlier answer still waiting in the handler is unaffected. A null or
     * empty list becomes a no-data item; otherwise the item holds the whole list.
     */
    private void resolving(List<XBBean> xbList, String key) {
        robotBean = new RobotBean();
        if (xbList == null || xbList.size() == 0) {
            robotBean.setContent("没有查询到相关线报，希望提供文案");
            robotBean.setItemType(RobotAdapter.ROBOT_NO_DATA);
        } else {
            robotBean.setXbList(xbList);
            robotBean.setItemType(RobotAdapter.ROBOT_XB);
        }


        robotBean.setKey(key);
        Message message = new Message();
        message.what = 0;
        message.obj = robotBean;
        // The answer appears 2000 ms after the response, even when the response arrives at once.
        delayHandler.sendMessageDelayed(message, 2000);
    }

}
