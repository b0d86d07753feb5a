/*
 * A task row that runs a per-task script and tracks whether the task was done today. setTask binds
 * the bean, wires the start icon to the listener and shows the done mark when today's stored list
 * holds the task id. start runs the script file named after the task id with the current account's
 * cookie and shows its messages. On completion it adds the id to the stored list, marks the row
 * done and tells the listener. myWait and stop set a queued look and a stopped look.
 * checkActivation builds a dialog that posts a six-character code and stores activation on
 * success. setListener must be called before the start icon is tapped or a script completes.
 */
package com.dalretia.jdqd.a_ui.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.dalretia.jdqd.R;
import com.dalretia.jdqd.SPUtil;
import com.dalretia.jdqd.a_ui.bean.HomeTaskBean;
import com.dalretia.jdqd.a_ui.interfaces.YiJianTaskCompleteListener;
import com.dalretia.jdqd.auto.ScriptFile;
import com.dalretia.jdqd.auto.Scripts;
import com.dalretia.jdqd.net.NetUtil;
import com.dalretia.jdqd.net.OnNetworkCallBack;
import com.dalretia.jdqd.z.bean.TodayTaskBean;
import com.stardust.OnMessageCallback;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskView extends LinearLayout {
    private TextView nameTv;
    private ProgressBar progressBar;
    private TextView stepTv;
    private TextView stateTv;
    private ImageView img;
    private ImageView startSelfIv;
    private TextView isDoneTv;
    /**
     * Neither read nor written in this class.
     */
    private boolean isComplete = false;

    private HomeTaskBean taskBean;
    private Context context;
    /**
     * Set by setQRCode; only checkActivation reads it, and only when it is non-null.
     */
    private String qrcodeUrl;
    private YiJianTaskCompleteListener listener;// 完成

    public TaskView(Context context) {
        super(context);
        init(context);
    }

    public TaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TaskView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        @SuppressLint("ResourceType")
        View view = LayoutInflater.from(context).inflate(R.layout.item_task_view, this, true);
        nameTv = view.findViewById(R.id.task_name);
        stateTv = view.findViewById(R.id.state);
        img = view.findViewById(R.id.img);
        stepTv = view.findViewById(R.id.task_tips);
        progressBar = view.findViewById(R.id.progress_bar);
        // Stays hidden until start shows it.
        progressBar.setVisibility(GONE);
        startSelfIv = view.findViewById(R.id.start_self_tv);
        isDoneTv = view.findViewById(R.id.is_done_tv);

    }

    public void setTask(HomeTaskBean bean) {
        nameTv.setText(bean.getName());
        Glide.with(context).load(bean.getIcon()).into(img);
        this.taskBean = bean;
        startSelfIv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping only asks the listener; the row does not call start itself.
                listener.isStart(TaskView.this);
            }
        });

        TodayTaskBean todayTaskBean = SPUtil.getInstance().getTodayTask();
        // When stored data has a time and at least one id, the mark shows only if this id is
        // listed. Otherwise it is hidden. A non-empty list without this id leaves the visibility
        // unchanged.
        if (todayTaskBean.getTime() != null && todayTaskBean.getTaskList().size() > 0) {
            if (todayTaskBean.getTaskList().contains(bean.getId())) {
                isDoneTv.setVisibility(VISIBLE);
            }
        } else {
            isDoneTv.setVisibility(GONE);
        }
    }

    public void setQRCode(String url) {
        qrcodeUrl = url;
    }

    private void checkActivation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        @SuppressLint("ResourceType")
        View view = View.inflate(context, R.layout.dialog_check_activation, null);
        builder.setView(view);
        // The dialog is a local captured by the listeners below, so the close button and a
        // successful check dismiss this same instance.
        AlertDialog dialog = builder.create();
        dialog.show();
        view.findViewById(R.id.close_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.get_code_tv).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PackageManager packageManager = Objects.requireNonNull(context).getPackageManager();
                Intent intent = packageManager.getLaunchIntentForPackage("com.tencent.mm");
                // 未安装微信时没有可启动的 Intent
                if (intent != null) {
                    context.startActivity(intent);
                }
            }
        });
        if (qrcodeUrl != null) {
            Glide.with(Objects.requireNonNull(context)).load(qrcodeUrl).into((ImageView) view.findViewById(R.id.qrcode));
        }
        ProgressBar progressBar = view.findViewById(R.id.progress_bar);
        TextView stateTv = view.findViewById(R.id.state_tv);
        EditText activationEdt = view.findViewById(R.id.activation_edt);
        activationEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any length other than six resets the frame and sends nothing. Typing "12345" and
                // then "123456" sends exactly one request, on the sixth character.
                if (s == null || s.length() != 6) {
                    activationEdt.setBackground(Objects.requireNonNull(context).getDrawable(R.drawable.edit_frame_bg));
                    return;
                }
                progressBar.setVisibility(VISIBLE);
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code", s.toString());
                    // The code goes both in the query string, escaped with Uri.encode, and in a
                    // JSON body of the form {"code": "..."}.
                    NetUtil.getInstance().post("https://api.service.example/smc/zhu/register?code=" + Uri.encode(s.toString()), jsonObject.toString().getBytes(), new OnNetworkCallBack() {
                        @Override
                        public void callback(int state, final String resultJson) {
                            // View changes are posted to the UI thread. The cast needs the view's
                            // context to be an AppCompatActivity, or it throws ClassCastException.
                            Objects.requireNonNull((AppCompatActivity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONObject jsonObject = new JSONObject(resultJson);
                                        // Success requires code 200 and value.status true. Any
                                        // other code, or a false status, shows the error text and
                                        // red frame and keeps the dialog open for another try.
                                        if (jsonObject.getInt("code") == 200) {
                                            if (jsonObject.getJSONObject("value").getBoolean("status")) {
                                                dialog.dismiss();
                                                // Progress is not hidden here because the dialog is
                                                // dismissed at once.
                                                SPUtil.getInstance().setActivation();
                                            } else {
                                                progressBar.setVisibility(GONE);
                                                stateTv.setVisibility(VISIBLE);
                                                activationEdt.setBackground(context.getDrawable(R.drawable.edit_error_frame_bg));
                                            }
                                        } else {
                                            progressBar.setVisibility(GONE);
                                            stateTv.setVisibility(VISIBLE);
                                            activationEdt.setBackground(context.getDrawable(R.drawable.edit_error_frame_bg));
                                        }
                                    } catch (JSONException exception) {
                                        exception.printStackTrace();
                                    }
                                }
                            });

                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    public HomeTaskBean getTaskBean() {
        return taskBean;
    }

    /**
     * Running state: the progress bar is shown and the start icon hidden; the state text shows the
     * messages of the task's script, which runs for the current account's cookie. On completion
     * the task is recorded for today, the row marked done and the listener told.
     */
    public void start() {
        progressBar.setVisibility(VISIBLE);
        stateTv.setVisibility(GONE);
        startSelfIv.setVisibility(GONE);
        // The script's argument is a JSON array holding one cookie string, e.g. ["k=v"].
        String cookie = SPUtil.getInstance().getCurrentAccount().getCookie();
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(cookie);
        // The script path is the app files directory plus "/task_", the id and ".js"; id 7 gives
        // ".../task_7.js".
        Scripts.INSTANCE.run(new ScriptFile(getContext().getFilesDir() + "/task_" + taskBean.getId() + ".js"), jsonArray.toString(), new OnMessageCallback() {
            @Override
            public void msgCallback(String msg) {
                stateTv.setText(msg);
                stateTv.setVisibility(VISIBLE);
            }

            @Override
            public void getUserInfo(String data) {

            }

            @Override
            public void taskComplete() {
                TodayTaskBean todayTaskBean = SPUtil.getInstance().getTodayTask();
                // The id is appended and the whole bean saved before complete, which re-reads the
                // stored copy, so the done mark sees the new id.
                todayTaskBean.getTaskList().add(taskBean.getId());
                SPUtil.getInstance().setTodayTask(todayTaskBean);
                progressBar.setVisibility(GONE);
                complete();
                listener.completed(taskBean.getId());
            }
        });
    }

    /**
     * Queued look: no start icon and no progress, only a waiting text.
     */
    public void myWait() {
        startSelfIv.setVisibility(GONE);
        progressBar.setVisibility(GONE);
        stateTv.setText("等待...");
        stateTv.setVisibility(VISIBLE);
    }

    public void setListener(YiJianTaskCompleteListener listener) {
        this.listener = listener;
    }

    /**
     * Stops the running script, hides progress and state text and shows the start icon again, so
     * the task can be started anew.
     */
    public void stop() {
        Scripts.INSTANCE.stop();
        stateTv.setVisibility(GONE);
        // The text is replaced while hidden; start hides it again, and the next script message
        // overwrites it.
        stateTv.setText("停止");
        startSelfIv.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);
    }

    /**
     * Re-reads the stored list and applies the same done-mark rule as setTask; start calls this
     * after saving the id.
     */
    public void complete() {
        TodayTaskBean todayTaskBean = SPUtil.getInstance().getTodayTask();
        if (todayTaskBean.getTime() != null && todayTaskBean.getTaskList().size() > 0) {
            if (todayTaskBean.getTaskList().contains(taskBean.getId())) {
                isDoneTv.setVisibility(VISIBLE);
            }
        } else {
            isDoneTv.setVisibility(GONE);
        }
    }

    /**
     * Applies the same rule once more as a public refresh, so the host can resync the mark after
     * stored data changes.
     */
    public void updateState() {
        TodayTaskBean todayTaskBean = SPUtil.getInstance().getTodayTask();
        if (todayTaskBean.getTime() != null && todayTaskBean.getTaskList().size() > 0) {
            if (todayTaskBean.getTaskList().contains(taskBean.getId())) {
                isDoneTv.setVisibility(VISIBLE);
            }
        } else {
            isDoneTv.setVisibility(GONE);
        }
    }
}
