/*
 * Lists the stored accounts, checks each stored cookie against a user info endpoint when the
 * screen opens, and lets the user switch, add or delete accounts. onCreate builds the adapter and
 * starts one check per account, and when every check has answered, setData rebuilds the rows from
 * SPUtil storage. A switch saves the chosen account as current and runs the userInfo.js script,
 * whose reply replaces that account's stored entry. Changes of current account are posted as
 * sticky EventBus events, and onBackPressed sets result 201.
 */
package com.dalretia.jdqd.a_ui.jd_login;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.dalretia.jdqd.R;
import com.dalretia.jdqd.SPUtil;
import com.dalretia.jdqd.a_ui.bean.CheckCookieIsInvalidBean;
import com.dalretia.jdqd.a_ui.bean.JDAccountBean;
import com.dalretia.jdqd.auto.ScriptFile;
import com.dalretia.jdqd.auto.Scripts;
import com.stardust.OnMessageCallback;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

@SuppressWarnings("all")
public class JDAccountActivity extends AppCompatActivity {

    /**
     * Its data list is the in-memory copy that clicks and dialogs edit, while SPUtil keeps the
     * stored copy, so both are updated on each change.
     */
    private BaseQuickAdapter<JDAccountBean, BaseViewHolder> adapter;
    /**
     * True while userInfo.js runs, so onBackPressed knows whether to stop scripts.
     */
    private boolean isRunning = false;
    /**
     * The last account list read from SPUtil. onCreate, getNowUserInfo and setData each reassign
     * it, so it is not kept in sync with the adapter.
     */
    List<JDAccountBean> list;

    private RelativeLayout loadingView;
    /**
     * oldCount is the account count at start, and currentNum counts finished cookie checks, failed
     * ones included. setData fills the list once they meet.
     */
    private int oldCount;
    private int currentNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        RecyclerView recyclerView = findViewById(R.id.recycle_view);
        loadingView = findViewById(R.id.load_Layout);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Rows start with null data, and setData fills them once the cookie checks finish.
        adapter = new BaseQuickAdapter<JDAccountBean, BaseViewHolder>(R.layout.item_jd_account, null) {
            @Override
            protected void convert(BaseViewHolder helper, JDAccountBean item) {

                ImageView imageView = helper.getView(R.id.is_current);
                LinearLayout current = helper.getView(R.id.is_current_layout);
                TextView tips = helper.getView(R.id.tips);

                // The selected row shows all three current-account markers, and the others use
                // GONE so the markers take no space.
                if (item.isSelect()) {
                    current.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.VISIBLE);
                    tips.setVisibility(View.VISIBLE);
                } else {
                    current.setVisibility(View.GONE);
                    imageView.setVisibility(View.GONE);
                    tips.setVisibility(View.GONE);
                }

                helper.setText(R.id.jd_name, item.getName())
                        .setText(R.id.jd_jd, item.getAccount());
                Glide.with(JDAccountActivity.this).load(item.getPhotoUrl()).into((ImageView) helper.getView(R.id.jd_photo));

                // Sends taps on the relogin button to the child click listener below instead of
                // the row click.
                helper.addOnClickListener(R.id.relogin);
            }
        };

        adapter.setOnItemClickListener((adapter, view, position) -> {
            // Accounts match by pid, so only the clicked bean becomes selected, is saved as current
            // and starts a user info refresh, even when two accounts share a name.
            JDAccountBean clickedBean = (JDAccountBean) adapter.getData().get(position);
            // The loading overlay stays visible until the getUserInfo callback hides it.
            loadingView.setVisibility(View.VISIBLE);
            for (JDAccountBean bean : (ArrayList<JDAccountBean>) adapter.getData()) {
                //对比pid判断是否为当前账号
                if (bean.getPid().equals(clickedBean.getPid())) {
                    bean.setSelect(true);
                    SPUtil.getInstance().setCurrentAccount(bean);
                    getNowUserInfo();
                } else {
                    bean.setSelect(false);
                }
            }
            // Redraws every row, because both the old and the new current row change.
            adapter.notifyDataSetChanged();
        });


        adapter.setOnItemChildClickListener((adapter, view, position) -> {
            // The relogin button opens the same delete prompt as a long press, using the row's pid
            // and position.
            if (view.getId() == R.id.relogin) {
                JDAccountBean bean = (JDAccountBean) adapter.getData().get(position);
                askDialog(bean.getPid(), position);
            }
        });

        adapter.setOnItemLongClickListener((adapter, view, position) -> {
            JDAccountBean bean = (JDAccountBean) adapter.getData().get(position);
            askDialog(bean.getPid(), position);
            // Returning true consumes the long press, so no click (a switch) follows it.
            return true;
        });

        recyclerView.setAdapter(adapter);

        // With no stored list, no check starts. With an empty list, oldCount is 0 and no callback
        // ever calls setData, so the rows stay empty either way.
        list = SPUtil.getInstance().getAccountList();
        if (list != null) {
            // Fixed before any request goes out, because each callback compares currentNum against
            // it.
            oldCount = list.size();
            list.forEach(this::checkCookieIsInvalid);
        }
    }


    /**
     * Shows str in a wrap-content popup anchored below view, shifted 20 px left and aligned right,
     * with the triangle view hidden. The empty ColorDrawable background together with outside
     * touch lets a tap elsewhere close it.
     */
    private void showPopup(View view, String str) {
        PopupWindow popupWindow = new PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        View popupView = LayoutInflater.from(this).inflate(R.layout.view_money_tips, null);
        popupView.findViewById(R.id.shanjiao).setVisibility(View.GONE);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupView.setLayoutParams(layoutParams);
        popupWindow.setContentView(popupView);
        popupWindow.setClippingEnabled(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.showAsDropDown(view, -20, 0, Gravity.RIGHT);
        TextView moneyTv = popupView.findViewById(R.id.money_tv);
        moneyTv.setText(str);
    }

    /**
     * Takes a View so it can act as a click handler, and goes through onBackPressed so result 201
     * is set the same way.
     */
    public void back(View view) {
        onBackPressed();
    }

    /**
     * Opens the login screen with request code 10010, but onActivityResult checks only the result
     * code.
     */
    public void addAccount(View view) {

        startActivityForResult(new Intent(this, JDLoginActivity.class), 10010);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On 201 the new account is read back from SPUtil's current account, so the login screen
        // must store it there before returning.
        if (resultCode == 201) {
            JDAccountBean newBean = SPUtil.getInstance().getCurrentAccount();
            newBean.setSelect(true);
            // Posted before the list loop, so subscribers get the new account whether or not it
            // was already listed.
            EventBus.getDefault().postSticky(newBean);
            boolean isExisted = false;
            // Selects the row whose pid matches the new account, clears the rest, and records in
            // isExisted whether it was already a row.
            for (JDAccountBean bean : adapter.getData()) {
                if (bean.getPid().equals(newBean.getPid())) {
                    isExisted = true;
                    bean.setSelect(true);
                } else {
                    bean.setSelect(false);
                }
            }
            adapter.notifyDataSetChanged();

            // Only an unseen pid is appended and stored, so logging in again with a listed account
            // adds no duplicate.
            if (!isExisted) {

                adapter.addData(newBean);
                SPUtil.getInstance().addAndUpdate(newBean);

            }
        }
    }

    /**
     * Asks before deleting the row at position, and cancel only closes the dialog.
     */
    private void askDialog(String pid, int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = View.inflate(this, R.layout.dialog_ask_delete, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.show();
        view.findViewById(R.id.cancel).setOnClickListener(view1 -> dialog.dismiss());
        view.findViewById(R.id.ok).setOnClickListener(view1 -> {
            // The row is removed first, so the checks below see the list without it.
            adapter.remove(position);
            // Only deleting the current account picks a new one, and deleting any other row leaves
            // the current account as it is.
            if (SPUtil.getInstance().getCurrentAccount().getPid().equals(pid)) {
                if (adapter.getData().size() > 0) {
                    // The first remaining row becomes current, and the loop selects it by pid and
                    // clears every other row.
                    JDAccountBean bean = adapter.getData().get(0);
                    for (JDAccountBean account : adapter.getData()) {
                        if (account.getPid().equals(bean.getPid())) {
                            account.setSelect(true);
                            SPUtil.getInstance().setCurrentAccount(account);
                        } else {
                            account.setSelect(false);
                        }
                    }
                    EventBus.getDefault().postSticky(bean);
                    adapter.notifyDataSetChanged();
                } else {
                    // With no rows left, the current account is cleared and an empty bean is
                    // posted, so sticky subscribers no longer see the deleted account.
                    SPUtil.getInstance().setCurrentAccount(null);
                    JDAccountBean bean = new JDAccountBean();
                    EventBus.getDefault().postSticky(bean);
                }
            }
            // Storage is updated last, by pid, in every branch.
            SPUtil.getInstance().deleteAccount(pid);
            dialog.dismiss();
        });
    }

    /**
     * Runs userInfo.js from the app files directory. Only the getUserInfo callback acts, while the
     * message and completion callbacks do nothing.
     */
    private void getNowUserInfo() {
        isRunning = true;
        Scripts.INSTANCE.run(new ScriptFile(getFilesDir() + "/userInfo.js"), new OnMessageCallback() {
            @Override
            public void msgCallback(String message) {

            }

            @Override
            public void getUserInfo(String message) {
                JDAccountBean bean = new Gson().fromJson(message, JDAccountBean.class);

                list = SPUtil.getInstance().getAccountList();
                int size = list.size();
                // Each stored entry whose pid equals the reply's pid is replaced by the fresh
                // bean, which keeps the stored cookie. If no pid matches, the list is saved
                // unchanged but the bean is still posted.
                for (int i = 0; i < size; i++) {
                    JDAccountBean beanNow = list.get(i);
                    if (bean.getPid().equals(beanNow.getPid())) {
                        bean.setCookie(beanNow.getCookie());
                        list.set(i, bean);
                    }
                }

                SPUtil.getInstance().setAccountList(list);
                EventBus.getDefault().postSticky(bean);
                // Hides the overlay shown by the row click and clears isRunning, so a later back
                // press no longer stops scripts.
                loadingView.setVisibility(View.GONE);
                isRunning = false;
            }

            @Override
            public void taskComplete() {

            }
        });
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes, so the caller receives 201.
        setResult(201);
        super.onBackPressed();
        // Scripts are stopped only while a user info refresh is still pending.
        if (isRunning) {
            Scripts.INSTANCE.stop();
        }
        finish();
    }

    /**
     * Each reply or failure increments currentNum, and setData runs when the count reaches
     * oldCount. The delete for an invalid cookie comes before that check, so setData never lists a
     * refused account.
     */
    private void checkCookieIsInvalid(JDAccountBean bean) {
        // Sends one GET per account with its cookie as the Cookie header. Replies arrive in any
        // order, so only the count decides when the rows are rebuilt, not which account answered.
        OkGo.<String>get("https://me-api.jd.com/user_new/info/GetJDUserInfoUnion")//
                .headers("Cookie", bean.getCookie())//
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        // A reply whose msg is anything other than exactly success is treated as
                        // refused, and that account is deleted from storage by pid.
                        CheckCookieIsInvalidBean validBean = new Gson().fromJson(response.body(), CheckCookieIsInvalidBean.class);
                        if (!validBean.getMsg().equals("success")) {
                            SPUtil.getInstance().deleteAccount(bean.getPid());
                        }
                        currentNum++;
                        // For 3 accounts, the third reply of any kind makes currentNum 3 and
                        // triggers the single rebuild.
                        if (currentNum >= oldCount) {
                            setData();
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        // An unanswered check counts too, and keeps the account.
                        currentNum++;
                        if (currentNum >= oldCount) {
                            setData();
                        }
                    }
                });
    }

    /**
     * Rebuilds rows from storage. Only the bean whose pid equals the current account's pid is
     * marked selected; with no current account, none is.
     */
    private void setData() {
        list = SPUtil.getInstance().getAccountList();
        List<JDAccountBean> validList = new ArrayList<>();
        for (JDAccountBean bean : list) {
            // Every flag is cleared first, so a select flag saved in storage never survives the
            // rebuild.
            bean.setSelect(false);
            if (SPUtil.getInstance().getCurrentAccount() != null) {
                if (SPUtil.getInstance().getCurrentAccount().getPid().equals(bean.getPid())) {
                    bean.setSelect(true);
                }
            }
            validList.add(bean);
        }
        // Replaces all rows at once, and validList holds every stored account because refused ones
        // were already deleted from storage.
        adapter.setNewData(validList);
    }

}
