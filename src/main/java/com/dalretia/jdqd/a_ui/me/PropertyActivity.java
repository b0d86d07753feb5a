/*
 * Shows the stored current account's profile header and a table of reward balances, most with an
 * approximate cash value. initData drives both loads. getJDCookie refreshes the header through
 * JDAccountTaskHandler and writes the fresh profile back through DBHelper. getMoney runs the
 * assetInfo.js script, parses its JSON result into JDAssetInfoBean and passes it to getOther to
 * fill the table. The loading overlay stays up until that result has been shown, isRunning lets a
 * back press stop a script still in flight, and a sticky EventBus subscription repeats the whole
 * load when another account is posted.
 */
package com.dalretia.jdqd.a_ui.me;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.dalretia.jdqd.DBHelper;
import com.dalretia.jdqd.R;
import com.dalretia.jdqd.SPUtil;
import com.dalretia.jdqd.a_ui.bean.JDAccountBean;
import com.dalretia.jdqd.a_ui.bean.JDAssetInfoBean;
import com.dalretia.jdqd.a_ui.jd_login.JDAccountActivity;
import com.dalretia.jdqd.a_ui.order.JDRecordActivity;
import com.dalretia.jdqd.auto.ScriptFile;
import com.dalretia.jdqd.auto.Scripts;
import com.dalretia.jdqd.cookie.MyCookieSyncManager;
import com.dalretia.jdqd.task.JDAccountTaskHandler;
import com.stardust.OnMessageCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class PropertyActivity extends AppCompatActivity {

    private TextView balance_jsjb, hongbao_jsjb;//金币
    private TextView balanceH, balanceJietie, balanceMark, balanceZD, balanceMM, balanceZZ;//余额
    private TextView hongbaoH, hongbaoMM, hongbaoMark, hongbaoZZ;//红包
    private TextView balanceDD, hongbaoDD;
    private TextView balance_caifudao, hongbao_caifudao;
    private TextView balance_mengchong, hongbao_mengchong;
    private TextView balance_muchang, hongbao_muchang;//金蛋
    private TextView balance_farm, hongbao_farm;//水滴
    private TextView jdJingdou, jdName, jdAccount, jdHongBao, jdGuoqi;//京东账号
    private ImageView jdPhoto;
    private TextView jdGqHb, jxGqHb, jsGqHb, miniHb;
    private TextView jdGqTime, jxGqTime, jsGqTime, miniTime;


    /**
     * Holds the most recent tip window; showPopup assigns a new one on each tap.
     */
    PopupWindow popupWindow;
    /**
     * Loading overlay, hidden once asset data is shown. chooseNewAccount uses its null check to
     * tell that a delivery came before onCreate found the views.
     */
    private RelativeLayout loadingLayout;
    /**
     * True from the start of getMoney until the script's getUserInfo callback arrives;
     * onBackPressed reads it to decide whether to stop the script.
     */
    private boolean isRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_property);
        // The isRegistered check avoids registering the same subscriber twice, which EventBus
        // rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        jdGqHb = findViewById(R.id.jd_gq_hongbao);
        jxGqHb = findViewById(R.id.jx_gq_hongbao);
        jsGqHb = findViewById(R.id.js_gq_hongbao);
        miniHb = findViewById(R.id.mini_hongbao);

        miniTime = findViewById(R.id.mini_time);
        jdGqTime = findViewById(R.id.jd_gq_time);
        jxGqTime = findViewById(R.id.jx_gq_time);
        jsGqTime = findViewById(R.id.js_gq_time);

        balance_jsjb = findViewById(R.id.balance_jsjb);
        hongbao_jsjb = findViewById(R.id.hongbao_jsjb);
        balanceH = findViewById(R.id.balance_h);
        balanceJietie = findViewById(R.id.balance_jt);
        balanceMark = findViewById(R.id.balance_mark);
        balanceZD = findViewById(R.id.balance_zd);
        balanceMM = findViewById(R.id.balance_mm);
        balanceZZ = findViewById(R.id.balance_zz);
        hongbaoH = findViewById(R.id.hongbao_h);
        hongbaoMark = findViewById(R.id.hongbao_mark);
        hongbaoMM = findViewById(R.id.hoooongbao_mm);
        balanceDD = findViewById(R.id.balance_diandian);
        hongbaoDD = findViewById(R.id.hongbao_diandian);
        hongbaoZZ = findViewById(R.id.hongbao_zz);
        balance_caifudao = findViewById(R.id.balance_caifudao);
        hongbao_caifudao = findViewById(R.id.hongbao_caifudao);
        balance_mengchong = findViewById(R.id.balance_mengchong);
        hongbao_mengchong = findViewById(R.id.hongbao_mengchong);
        balance_muchang = findViewById(R.id.balance_muchang);
        hongbao_muchang = findViewById(R.id.hongbao_muchang);
        balance_farm = findViewById(R.id.balance_farm);
        hongbao_farm = findViewById(R.id.hongbao_farm);

        jdJingdou = findViewById(R.id.jd_jd);
        jdName = findViewById(R.id.jd_name);
        jdPhoto = findViewById(R.id.jd_photo);
        jdAccount = findViewById(R.id.jd_phone);
        jdHongBao = findViewById(R.id.jd_hongbao);
        jdGuoqi = findViewById(R.id.guoqi);

        loadingLayout = findViewById(R.id.load_Layout);

        balance_meili = findViewById(R.id.balance_meili);


        jdPhoto.setOnClickListener(view -> {
            //跳转账户列表
            startActivity(new Intent(PropertyActivity.this, JDAccountActivity.class));
        });

        // Must run after every findViewById above, because initData and the callbacks it starts
        // write straight into these views.
        initData();

        findViewById(R.id.jingdouLayout)
                .setOnClickListener(view -> {
                    startActivity(new Intent(this, JDRecordActivity.class));
                });

    }

    private void getMoney() {
        isRunning = true;

        // The script is read from the app's private files directory, so assetInfo.js must already
        // be there. Results come back only through getUserInfo; msgCallback and taskComplete
        // ignore their events.
        Scripts.INSTANCE.run(new ScriptFile(getFilesDir() + "/assetInfo.js"), new OnMessageCallback() {
            @Override
            public void msgCallback(String msg) {

            }

            @Override
            public void taskComplete() {

            }

            @Override
            public void getUserInfo(String info) {
                // isRunning is cleared only here, after getOther has filled the table, so a script
                // that never reports leaves it true and a later back press still stops it.
                Log.e("assetInfo", info);
                Gson gson = new Gson();
                JDAssetInfoBean jdAssetInfoBean = gson.fromJson(info, JDAssetInfoBean.class);

                getOther(jdAssetInfoBean);
                loadingLayout.setVisibility(View.GONE);
                isRunning = false;
            }
        });

    }

    private void initData() {
        // The header below is filled from the stored account. getJDCookie's callback later
        // overwrites the bean count and red balance with fresh values, and getMoney's callback
        // fills the asset table.
        JDAccountBean jdAccountBean = SPUtil.getInstance().getCurrentAccount();
        getJDCookie();
        getMoney();
        jdName.setText(jdAccountBean.getName());
        jdAccount.setText(jdAccountBean.getAccount());
        jdJingdou.setText(jdAccountBean.getGoldBean() + "");
        jdHongBao.setText(jdAccountBean.getRedBalance());

        // CircleCrop makes Glide draw the avatar as a circle.
        Glide.with(this)
                .load(jdAccountBean.getPhotoUrl())
                .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                .into(jdPhoto);
    }

    /**
     * Each nested getter such as getZhongdou, getCfd or getRedPacket is dereferenced directly, so
     * the script's JSON must contain every one of these sections.
     */
    private void getOther(JDAssetInfoBean jdAssetInfoBean) {
        balanceZD.setText(jdAssetInfoBean.getZhongdou().getGrowth() + "成长值");
        balanceMark.setText(jdAssetInfoBean.getMarket() + "蓝币");
        balance_meili.setText(jdAssetInfoBean.getBeaut().getCoins() + "美妆币");

        int miaomiaobi = jdAssetInfoBean.getSecondsCoins();
        balanceMM.setText(miaomiaobi + "秒秒币");
        // Seconds coins convert at 1000 per yuan. For example, 2500 coins gives 2.5, so the row
        // reads 约2.5元红包; the click tip repeats the same value.
        double mm = miaomiaobi / 1000d;
        hongbaoMM.setText("约" + mm + "元红包");
        hongbaoMM.setOnClickListener(view -> showPopup(view, "秒秒币：约" + mm + "元红包"));

        balanceH.setText(jdAssetInfoBean.getHealth().getScore() + "健康币");

        balanceZZ.setText(jdAssetInfoBean.getJdzz() + "金币");
        // getJdzz is a string that must hold an integer for parseInt. It converts at 10000 per
        // yuan, so "12345" gives 1.2345, printed unrounded because a plain double is concatenated.
        double zhuanzhuan = Integer.parseInt(jdAssetInfoBean.getJdzz()) / 10000d;
        hongbaoZZ.setText("约" + zhuanzhuan + "元红包");
        hongbaoZZ.setOnClickListener(view -> showPopup(view, "京东赚赚：约" + zhuanzhuan + "元红包"));

        balanceDD.setText(jdAssetInfoBean.getDotCoupon() + "点点券");
        // Dot coupons also convert at 1000 per yuan, so 800 gives 0.8.
        double dot = jdAssetInfoBean.getDotCoupon() / 1000d;
        hongbaoDD.setText("约" + dot + "元红包");
        hongbaoDD.setOnClickListener(view -> showPopup(view, "点点券：约" + dot + "元红包"));

        balanceJietie.setText(jdAssetInfoBean.getUserInfo().getJintie() + "");

        balance_caifudao.setText(jdAssetInfoBean.getCfd().getCoin() + "京币");
        hongbao_caifudao.setText(jdAssetInfoBean.getCfd().getRich() + "财富");

        balance_mengchong.setText(jdAssetInfoBean.getJd_pet().getValue() + "g狗粮");
        hongbao_mengchong.setText(jdAssetInfoBean.getJd_pet().getGrowth() + "进度");

        balance_farm.setText(jdAssetInfoBean.getFruit().getValue() + "水滴");
        hongbao_farm.setText(jdAssetInfoBean.getFruit().getGrowth() + "进度");

        JDAssetInfoBean.RedPacketDTO redPacketDTO = jdAssetInfoBean.getRedPacket();
        // Amounts arrive as numbers and are shown with two decimals, so 3.1 shows "3.10元".
        jdGqHb.setText(String.format("%.2f", redPacketDTO.getJdRed()) + "元");
        jxGqHb.setText(String.format("%.2f", redPacketDTO.getJxRed()) + "元");
        jsGqHb.setText(String.format("%.2f", redPacketDTO.getJsRed()) + "元");
        miniHb.setText(String.format("%.2f", redPacketDTO.getMiniRed()) + "元");

        // Each expiring amount is built once as a string, so the row and its click tip show
        // identical text; the tip only adds the source name in front.
        String jdGqStr = "即将过期" + String.format("%.2f", redPacketDTO.getJdRedExpire()) + "元";
        String jxGqStr = "即将过期" + String.format("%.2f", redPacketDTO.getJxRedExpire()) + "元";
        String jsGqStr = "即将过期" + String.format("%.2f", redPacketDTO.getJsRedExpire()) + "元";
        String miniStr = "即将过期" + String.format("%.2f", redPacketDTO.getMiniRedExpire()) + "元";
        jdGqTime.setText(jdGqStr);
        jxGqTime.setText(jxGqStr);
        jsGqTime.setText(jsGqStr);
        miniTime.setText(miniStr);
        jdGqTime.setOnClickListener(view -> showPopup(view, "京东红包：" + jdGqStr));
        jxGqTime.setOnClickListener(view -> showPopup(view, "京喜红包：" + jxGqStr));
        jsGqTime.setOnClickListener(view -> showPopup(view, "特价版红包：" + jsGqStr));
        miniTime.setOnClickListener(view -> showPopup(view, "小程序红包：" + miniStr));

        int jsjb = jdAssetInfoBean.getJd_js().getGold();
        balance_jsjb.setText(jsjb + "金币");
        // Gold converts at 10000 per yuan and is rounded to two decimals, so 15000 gives 1.50.
        hongbao_jsjb.setText("约" + String.format("%.2f", jsjb / 10000f) + "元");

        JDAssetInfoBean.JxMcDTO jxMcDTO = jdAssetInfoBean.getJx_mc();
        balance_muchang.setText(jxMcDTO.getEggcnt() + "个金蛋");
        hongbao_muchang.setText(jxMcDTO.getCoins() + "个金币");


        loadingLayout.setVisibility(View.GONE);
    }

    private TextView balance_meili;

    /**
     * Splits seconds into hours, minutes and seconds and drops the hour field when it is zero. For
     * example, 3725 gives 01:02:05 and 125 gives 02:05.
     */
    public static String formatTime(int secondsLeft) {
        int h = secondsLeft / 3600;
        int m = secondsLeft % 3600 / 60;
        int s = secondsLeft % 60;
        if (h != 0)
            return String.format("%02d:%02d:%02d", h, m, s);
        else
            return String.format("%02d:%02d", m, s);
    }

    /**
     * The single View parameter matches the signature Android expects for a handler named in a
     * layout's onClick attribute.
     */
    public void back(View view) {
        finish();
    }

    /**
     * Returns quietly when no account is stored. The cookie manager is flushed before the handler
     * is built. Its onUserInfo callback both saves the refreshed profile and updates the header.
     */
    private void getJDCookie() {
        JDAccountBean jdAccountBean = SPUtil.getInstance().getCurrentAccount();
        if (jdAccountBean == null) return;
        MyCookieSyncManager.getInstance(this).flush();
        JDAccountTaskHandler jdAccountTaskHandler = new JDAccountTaskHandler(
                jdAccountBean.getCookie(),
                new JDAccountTaskHandler.JDAccountTaskCallback() {
                    @Override
                    public void onStart() {
                        Log.e("getJDCookie-onStart:", "onStart");
                    }

                    @Override
                    public void onError(String str) {
                        Log.e("getJDCookie-onError:", str);
                    }

                    @Override
                    public void onUserInfo(String account, String msg, String nickname, String bean, String red, String icon) {
                        // The stored cookie is written back unchanged, together with the fresh
                        // nickname, message, icon and red balance.
                        DBHelper.getInstance(PropertyActivity.this)
                                .update(account, nickname, msg, jdAccountBean.getCookie(), "", icon, red, "");
                        String guoqi = "0";
                        String hongbao = "0";
                        int jd = 0, countdownTime = 0;
                        // Keys are read in order, so a missing key stops the rest. If hongbao is
                        // absent, jingdou and expiredBalance are kept, but hongbao stays "0" and
                        // countdownTime stays 0, which hides the expiry line. If msg is not JSON
                        // at all, every default is kept.
                        try {
                            JSONObject jsonObject = new JSONObject(msg);
                            jd = jsonObject.optInt("jingdou");
                            guoqi = jsonObject.getString("expiredBalance");
                            hongbao = jsonObject.getString("hongbao");
                            countdownTime = jsonObject.optInt("CountdownTime");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // These copies are effectively final, so the anonymous Runnable can
                        // capture them.
                        int finalJd = jd;
                        String finalGuoqi = guoqi;
                        String finalRed = hongbao;
                        int finalCountdownTime = countdownTime;
                        // View updates are posted to the UI thread, so this callback works
                        // whichever thread delivers it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                jdJingdou.setText(finalJd + "");
                                jdHongBao.setText(finalRed);
                                // The expiry line shows only for a positive amount with time left;
                                // "0", a non-positive amount, or a countdown of zero or less hides
                                // it. For example, "3.5" with 3725 seconds shows
                                // 其中3.5元红包，01:02:05后过期.
                                if (finalGuoqi.equals("0")) {
                                    jdGuoqi.setVisibility(View.GONE);
                                } else {
                                    if (!finalGuoqi.isEmpty() && (Double.parseDouble(finalGuoqi) <= 0 || finalCountdownTime <= 0)) {
                                        jdGuoqi.setVisibility(View.GONE);
                                    } else {
                                        jdGuoqi.setText("其中" + finalGuoqi + "元红包，" + formatTime(finalCountdownTime) + "后过期");
                                        jdGuoqi.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        });
                    }
                }
        );
        // getUserInfo is always started on the main thread: it is called directly when already
        // there and posted otherwise.
        Looper myLooper = Looper.myLooper();
        if (Looper.getMainLooper() == myLooper) {
            jdAccountTaskHandler.getUserInfo();
        } else {
            this.runOnUiThread(() -> jdAccountTaskHandler.getUserInfo());
        }
    }

    private void showPopup(View v, String msg) {
        // A fresh window is built for each tap and sized to its content.
        popupWindow = new PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        View popupView = LayoutInflater.from(this).inflate(R.layout.view_money_tips, null);
        popupView.setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
        popupWindow.setContentView(popupView);
        popupWindow.setClippingEnabled(true);
        // 点击其他地方消失
        popupWindow.setOutsideTouchable(true);
        // 实例化一个透明的ColorDrawable
        ColorDrawable dw = new ColorDrawable();
        popupWindow.setBackgroundDrawable(dw);
        // offsetY是在垂直方向上的偏移，即在y轴的偏移，正值是向下偏移，负值是向上偏移
        // offsetX是在水平方向向右的偏移，即在x轴的偏移，正值是向右偏移，负值是向左偏移
        // showAsDropDown(View anchor, int xoff, int yoff,int gravity)
        popupWindow.showAsDropDown(v, -20, 0, Gravity.RIGHT);

        // The text is set after showing, but the window displays this same view, so the change
        // still appears.
        TextView tv = popupView.findViewById(R.id.money_tv);
        tv.setText(msg);

    }


    /**
     * Sticky subscription: the last account posted is delivered again whenever this activity
     * registers, as well as on each new post. Each delivery shows the loading overlay and reloads
     * everything through initData(). The delivery during register in onCreate comes before the
     * views are found and is skipped, as onCreate loads the account itself; so is the empty bean
     * posted when the last account is deleted.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void chooseNewAccount(JDAccountBean jdAccountBean) {
        if (loadingLayout == null || jdAccountBean.getPid() == null) return;
        loadingLayout.setVisibility(View.VISIBLE);
        initData();
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops EventBus from delivering to, and holding a reference to, the
        // destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity first. The script is then stopped only if getMoney's
        // callback has not yet cleared isRunning.
        super.onBackPressed();
        if (isRunning)
            Scripts.INSTANCE.stop();
    }
}
