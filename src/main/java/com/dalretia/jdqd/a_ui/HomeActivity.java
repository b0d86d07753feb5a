/*
 * Hosts the app's main screen: a tab bar of six fragments built from three parallel arrays, plus
 * two background requests started from onCreate. initView registers each fragment class under its
 * label text, and onTabChanged records that label so onKeyDown can tell whether the first tab is
 * showing. getVersionCode fetches a remote JSON file; when its version is newer than the installed
 * one, it shows an update dialog. That dialog's buttons either end the process or open
 * DownloadActivity, and onActivityResult closes this screen when that activity returns the
 * matching code. initConfig stores a parsed AppInitBean in SPUtil for other screens to read later.
 */
package com.dalretia.jdqd.a_ui;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.dalretia.jdqd.DownloadActivity;
import com.dalretia.jdqd.R;
import com.dalretia.jdqd.SPUtil;
import com.dalretia.jdqd.a_ui.view.CommonTabHost;
import com.dalretia.jdqd.net.NetUtil;
import com.dalretia.jdqd.net.OnNetworkCallBack;
import com.dalretia.jdqd.z.JXZHomeFragment;
import com.dalretia.jdqd.z.JXZTaskFragment;
import com.dalretia.jdqd.z.TQGHotFragment;
import com.dalretia.jdqd.z.TQGSaveMoneyFragment;
import com.dalretia.jdqd.z.bean.AppInitBean;
import com.dalretia.jdqd.z.xb.XBHomeFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity implements TabHost.OnTabChangeListener {
    private CommonTabHost mTabHost;
    private long clickTime = 0;//单击的时间
    /**
     * The fragment, icon and label arrays are read by the same index, so all three must keep the
     * same length and order; initView loops over this array's length only, so a shorter icon or
     * label array throws ArrayIndexOutOfBoundsException.
     */
    private Class mFragmentArray[] = {JXZHomeFragment.class, XBHomeFragment.class, JXZTaskFragment.class, TQGHotFragment.class, TQGSaveMoneyFragment.class, MeFragment.class};
    private int[] mImageArray = {R.drawable.selector_home_tab_main_icon, R.drawable.selector_home_tab_xb_icon, R.drawable.selector_home_tab_task_icon, R.drawable.selector_home_tab_hot_icon, R.drawable.selector_home_tab_save_icon, R.drawable.selector_home_tab_me_icon};
    /**
     * Labels double as tab tags, and onKeyDown compares against the first label literally, so
     * changing it also means changing currentTabId's initial value and that check.
     */
    private String mTextArray[] = {"首页", "线报", "任务中心", "好价", "省钱", "设置"};
    private String currentTabId = "首页";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        initView();
        initConfig();
        getVersionCode();
    }

    /**
     * 初始化组件
     */
    private void initView() {
        mTabHost = findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        mTabHost.getTabWidget().setDividerDrawable(android.R.color.transparent);
        int count = mFragmentArray.length;
        for (int i = 0; i < count; i++) {
            // 设置Tab按钮的图标和文字
            TabHost.TabSpec tabSpec = setIndicator(this, mTabHost.newTabSpec(mTextArray[i]), i);
            // The tab's tag is its label, so onTabChanged later receives that label string as its
            // argument.
            mTabHost.addTab(tabSpec, mFragmentArray[i], null);
        }
        mTabHost.setOnTabChangedListener(this);
    }

    /**
     * 给Tab按钮设置图标和文字
     */
    public TabHost.TabSpec setIndicator(Context ctx, TabHost.TabSpec spec, int position) {
        View v = LayoutInflater.from(ctx).inflate(R.layout.item_home_tab, null);
        TextView tv = v.findViewById(R.id.title);
        ImageView iv = v.findViewById(R.id.icon);
        tv.setText(mTextArray[position]);
        iv.setImageResource(mImageArray[position]);

        return spec.setIndicator(v);
    }

    @Override
    public void onTabChanged(String s) {
        currentTabId = s;
    }

    AlertDialog dialog;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // This runs before the key code is checked, so any key pressed while another tab is
        // selected jumps back to tab 0 and is reported as unhandled instead of leaving the screen.
        if (!currentTabId.equals("首页")) {
            mTabHost.setCurrentTab(0);
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // While the update dialog is showing, back presses are ignored here so the screen
            // cannot close behind it.
            if(dialog != null && dialog.isShowing()) return false;
            // Double-press exit: clickTime starts at 0, so the first press always shows the toast;
            // presses at 10000 ms and 11500 ms differ by 1500, which is within 2000, so the second
            // press finishes the activity.
            if (System.currentTimeMillis() - clickTime > 2000) {
                Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
                clickTime = System.currentTimeMillis();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void getVersionCode() {
        // Appending the current time gives every request a different URL, so a cached copy of the
        // config file is not reused.
        NetUtil.getInstance().get(1, "https://config.appvendor.example/jxz_config.json?t=" + System.currentTimeMillis(), new String[]{}, new String[]{}, new OnNetworkCallBack() {
            @Override
            public void callback(int responseCode, String responseBody) {
                try {
                    JSONObject object = new JSONObject(responseBody);
                    // optInt returns 0 when the key is missing or not numeric, which does not
                    // exceed a positive installed versionCode, so no prompt appears.
                    int version = object.optInt("versionCode");
                    PackageManager manager = getPackageManager();

                    //获取包的信息, 0 表示获取到基本信息, 例如版本号、版本名称
                    PackageInfo info = manager.getPackageInfo(getPackageName(), 0);

                    Log.e("versionCode", version + "");
                    Log.e("packageInfo.versionCode", info.versionCode + "");
                    if(version > info.versionCode){//有更新
                        //放到ui线程执行
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                askDialog();
                            }
                        });
                    }
                } catch (JSONException | PackageManager.NameNotFoundException e) {
                    // Parse failures and package lookup failures are only logged, and no dialog is
                    // shown.
                    e.printStackTrace();
                }

            }
        });
    }

    private void askDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = View.inflate(this, R.layout.dialog_ask_updata, null);
        builder.setView(view);

        // Kept in a field so onKeyDown can check whether it is showing.
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // Returning true for KEYCODE_BACK consumes the key; together with
        // setCanceledOnTouchOutside(false), this means only the two buttons close the dialog.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        view.findViewById(R.id.cancel).setOnClickListener(view1 -> {
            dialog.dismiss();
            // System.exit ends the whole process, not just this activity.
            System.exit(0);
        });

        view.findViewById(R.id.ok).setOnClickListener(view1 -> {
            ClipboardManager clip = (ClipboardManager) HomeActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
            clip.setPrimaryClip(ClipData.newPlainText("Label", "京小助下载链接：\nhttps://wwp.lanzouy.com/s/JDXZ\n如出现风险提示，请忽略并点击继续访问即可"));
            Toast.makeText(this, "已复制，请前往浏览器下载App", Toast.LENGTH_SHORT).show();
            dialog.dismiss();
            // Request code 10086 is matched in onActivityResult, and this screen finishes only if
            // DownloadActivity also sets result code 10086.
            startActivityForResult(new Intent(HomeActivity.this, DownloadActivity.class), 10086);

        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10086 && resultCode == 10086) {
            finish();
        } else if (requestCode == 1 && resultCode == 1) {
            mTabHost.setCurrentTab(0);
        }
    }

    private void initConfig() {
        OkGo.<String>get("https://traffic.appvendor.example/smc/script/config")
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        String result = response.body();
                        if (!result.isEmpty()) {
                            Log.e("config", result);
                            try {
                                JSONObject object = new JSONObject(result);
                                // Nothing is stored unless code is 200; getInt throws
                                // JSONException when code is absent, and the catch below logs it.
                                if (object.getInt("code") == 200) {
                                    JSONObject value = object.getJSONObject("value");
                                    // The value object is serialized back to a string so that Gson
                                    // can map it onto AppInitBean.
                                    String value_str = value.toString();
                                    AppInitBean bean = new Gson().fromJson(value_str, AppInitBean.class);
                                    SPUtil.getInstance().setBySelfSearchUrl(bean.getBySelfSearchUrl());
                                    // MeFragment reads this bean's new-version string when its
                                    // login entries are tapped.
                                    SPUtil.getInstance().setAppInit(bean);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                });
    }
}
