/*
 * Shows a floating clock window over other apps and lets the user pick which time source it
 * follows: the device clock or one of four shopping services' server times. Each remote source is
 * fetched through NetUtil with a request code; callback() parses the reply, works out device time
 * minus server time, and sends it to timeHandler. The handler runs on the main looper, where it
 * stores the offset, passes it to any open clock and shows the difference in timeTipTv. The chosen
 * source is saved as "suspension_type" and restored in onCreate. The clock view is created by
 * show() once overlay permission is granted, and the start button toggles it.
 */
package com.dalretia.jdqd.a_ui.me;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dalretia.jdqd.CommonUtil;
import com.dalretia.jdqd.R;
import com.dalretia.jdqd.SPUtil;
import com.dalretia.jdqd.a_ui.util.MyLoader;
import com.dalretia.jdqd.a_ui.view.SuspensionTimeView;
import com.dalretia.jdqd.net.NetUtil;
import com.dalretia.jdqd.net.OnNetworkCallBack;
import com.dalretia.jdqd.util.JumpUtil;
import com.youth.banner.Banner;
import com.youth.banner.Transformer;
import com.youth.banner.listener.OnBannerListener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 悬浮时钟设置
 */
public class SuspensionTimeActivity extends AppCompatActivity implements OnNetworkCallBack {

    private Banner myBanner;

    /**
     * Shows either the device-time notice or the signed difference in ms against the chosen
     * service.
     */
    private TextView timeTipTv; //本机时间与xxx相差

    private RadioGroup radioGroup;  //时间切换

    //悬浮时钟和悬浮相关
    private SuspensionTimeView suspensionTimeView;
    /**
     * Set by show() and kept for the life of the activity once the clock has been shown.
     */
    private WindowManager windowManager;
    private CheckBox checkBox;
    private TextView startTv;
    /**
     * Device time minus server time in ms; 0 for the device clock. It is pushed to the clock by
     * updateTimeView().
     */
    private long currentOffset = 0; //当前差距

    /**
     * msg.what is the request code (0 for the device clock), and msg.obj must be a boxed Long,
     * because the (long) cast unboxes a Long; an Integer would throw ClassCastException, which is
     * why 0L is sent. The offset is stored and applied before the switch, so an unknown code still
     * updates the clock but not the text. Example: device 1000500, server 1000000 gives off = 500,
     * shown as 500 ms fast; off <= 0 reads as slow.
     */
    private Handler timeHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            long off = (long) msg.obj;
            currentOffset = off;
            updateTimeView();
            switch (msg.what) {
                case 0:
                    timeTipTv.setText("使用本机系统时间");
                    break;
                case 3:
                    String tb = "当前设备时间比淘宝" + (off <= 0 ? "慢" : "快") + "了" + takePositive(off) + "ms";
                    timeTipTv.setText(tb);
                    break;
                case 12:
                    StringBuilder jds = new StringBuilder();
                    jds.append("当前设备时间比京东")
                            .append(off <= 0 ? "慢" : "快")
                            .append("了")
                            .append(takePositive(off))
                            .append("ms");
                    timeTipTv.setText(jds);
                    break;
                case 13:
                    String sn = "当前设备时间比苏宁" + (off <= 0 ? "慢" : "快") + "了" + takePositive(off) + "ms";
                    timeTipTv.setText(sn);
                    break;
                case 14:
                    String pdd = "当前设备时间比拼多多" + (off <= 0 ? "慢" : "快") + "了" + takePositive(off) + "ms";
                    timeTipTv.setText(pdd);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time);
        myBanner = findViewById(R.id.banner);
        timeTipTv = findViewById(R.id.time_tips);
        radioGroup = findViewById(R.id.radio_group);
        checkBox = findViewById(R.id.check_box);
        startTv = findViewById(R.id.start_tv);

        // Saves the screen size in pixels under "max_w" and "max_h" before any clock window
        // exists.
        SPUtil.getInstance().setInt("max_w", widthPixels());
        SPUtil.getInstance().setInt("max_h", heightPixels());

        initBanner();

        //默认选取的
        int type = SPUtil.getInstance().getInt("suspension_type", 0);
        switch (type) {
            case 0:
                ((RadioButton) findViewById(R.id.self)).setChecked(true);
                break;
            case 1:
                ((RadioButton) findViewById(R.id.taobao_time)).setChecked(true);
                taobaoTime();
                break;
            case 2:
                ((RadioButton) findViewById(R.id.jd_time)).setChecked(true);
                jdTime();
                break;
            case 3:
                ((RadioButton) findViewById(R.id.suning_time)).setChecked(true);
                suningTime();
                break;
            case 4:
                ((RadioButton) findViewById(R.id.ping_time)).setChecked(true);
                pddTime();
                break;
        }

        //监听时间源切换
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Saves the new source first and then fetches it; the clock keeps the previous
                // offset until the reply arrives. Choosing the device clock sends offset 0
                // straight to the handler.
                switch (i) {
                    case R.id.self:
                        SPUtil.getInstance().setInt("suspension_type", 0);
                        Message message = new Message();
                        message.what = 0;
                        message.obj = 0L;
                        timeHandler.sendMessage(message);
                        break;
                    //淘宝
                    case R.id.taobao_time:
                        SPUtil.getInstance().setInt("suspension_type", 1);
                        taobaoTime();
                        break;
                    case R.id.jd_time:
                        SPUtil.getInstance().setInt("suspension_type", 2);
                        jdTime();
                        break;
                    case R.id.suning_time:
                        SPUtil.getInstance().setInt("suspension_type", 3);
                        suningTime();
                        break;
                    case R.id.ping_time:
                        SPUtil.getInstance().setInt("suspension_type", 4);
                        pddTime();
                        break;
                }
            }
        });

        //毫秒显示
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The setting is always saved, but the clock is only notified while one is
                // showing.
                SPUtil.getInstance().setBoolean("is_open_millis", b);
                if (suspensionTimeView != null)
                    suspensionTimeView.setMillisType();
            }
        });

        startTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A non-null view means a clock is showing, so the button acts as a toggle.
                // Nulling the field after close() lets the next click build a fresh window through
                // show(). Without permission, nothing is shown and the settings screen is
                // requested instead.
                if (canDrawOverlays()) {
                    if (suspensionTimeView != null) {
                        suspensionTimeView.close();
                        suspensionTimeView = null;
                        startTv.setText("开始悬浮");
                    } else {
                        startTv.setText("停止悬浮");
                        show();
                    }
                } else {
                    requestPermission();
                }
            }
        });
    }

    //banner
    private void initBanner() {
        // Plays the two drawables in a loop every 2000 ms; clicking image 0 or 1 opens the
        // matching app through JumpUtil.
        myBanner.setBannerStyle(5);
        myBanner.setImageLoader(new MyLoader());
        List<Object> images = new ArrayList<>();
        images.add(R.drawable.banner1);
        images.add(R.drawable.banner2);
        myBanner.setImages(images);
        myBanner.updateBannerStyle(1);
        myBanner.setBannerAnimation(Transformer.Default);
        myBanner.setClickable(true);
        myBanner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(int position) {
                if (position == 0) { //淘宝
                    JumpUtil.goTaoBaoApp(SuspensionTimeActivity.this, "");
                } else if (position == 1) { //京东
                    JumpUtil.goJingDong(SuspensionTimeActivity.this, "");
                }
            }
        });
        myBanner.setDelayTime(2000);
        myBanner.isAutoPlay(true);
        myBanner.setIndicatorGravity(6);
        myBanner.start();
    }

    public void back(View view) {
        finish();
    }

    //---------------------------------------------------------------权限申请

    //判断悬浮权限
    private boolean canDrawOverlays() {
        // API 23+ asks Settings directly. From API 18 to 22 it calls the hidden
        // AppOpsManager.checkOp by reflection with the calling uid and package, and any reflection
        // or invoke failure counts as not granted. Below API 18 permission is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(this);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
                try {
                    //noinspection JavaReflectionMemberAccess
                    Method method = AppOpsManager.class.getDeclaredMethod("checkOp", int.class, int.class, String.class);
                    int mode = (Integer) method.invoke(appOpsManager, 24, Binder.getCallingUid(), getPackageName());
                    return mode == AppOpsManager.MODE_ALLOWED;
                } catch (Exception exception) {
                    Log.e("ezy-settings-compat", Log.getStackTraceString(exception));
                    return false;
                }
            } else {
                return true;
            }
        }
    }

    /**
     * Opens this app's page in the overlay-permission settings; if no activity handles the intent,
     * a toast asks the user to grant it by hand.
     */
    private void requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(this, "请在悬浮窗管理中打开权限", Toast.LENGTH_SHORT).show();
            }
        } else {
            // This settings screen exists only from API 23 on.
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(this, "请在悬浮窗管理中打开权限", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The null check stops a second window from being added for the same view. API 26+ requires
     * TYPE_APPLICATION_OVERLAY for app overlays, and older releases use TYPE_PHONE.
     * FLAG_NOT_FOCUSABLE leaves key input to the app underneath, and FLAG_NOT_TOUCH_MODAL lets
     * touches outside the clock pass through. The window starts 80 dp from the left and 180 dp
     * from the top.
     */
    private void show() {
        if (suspensionTimeView == null) {
            suspensionTimeView = new SuspensionTimeView(this);
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {// 8.0新特性
                layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            }
            layoutParams.format = PixelFormat.TRANSPARENT;
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
            layoutParams.x = dpToPx(80); //重新定位位置
            layoutParams.y = dpToPx(180);
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

            windowManager.addView(suspensionTimeView, layoutParams);
            suspensionTimeView.setVisibility(View.VISIBLE);
            suspensionTimeView.setWindowParams(layoutParams, windowManager);
            suspensionTimeView.show();
            // Applies whatever offset is already known, so a clock opened after a fetch shows the
            // corrected time at once.
            updateTimeView();
        }
    }

    private void updateTimeView() {
        if (suspensionTimeView != null) {
            suspensionTimeView.setTimeRange(0L, currentOffset);
        }
    }

    //判断差值是一律为正数
    public long takePositive(long off) {
        // Gives the magnitude only; the handler picks the fast or slow word from the sign.
        if (off < 0) {
            return (-off);
        }
        return off;
    }

    public int dpToPx(int in) {
        // Adding 0.5 before truncation rounds to the nearest pixel; at density 2.75, 80 dp is
        // 220.5, which becomes 220 px.
        return (int) (in * getResources().getDisplayMetrics().density + 0.5f);
    }

    public int widthPixels() {
        DisplayMetrics metrics = new DisplayMetrics();
        // Reads the metrics of the activity's default display.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public int heightPixels() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }


    //----------------------------------------------------------------------------设置时间源
    //淘宝
    public void taobaoTime() {
        // The key and val arrays are paired by index as header names and values; the Referer is
        // the request URL itself. Request code 3 routes the reply to the Taobao branch of
        // callback().
        String[] key = new String[2];
        String[] val = new String[2];
        key[0] = "Referer";
        key[1] = "accept";
        String referer = "http://api.m.taobao.com/rest/api3.do?api=mtop.common.getTimestamp";
        val[0] = referer;
        val[1] = "*/*";
        NetUtil.getInstance().get(3, referer, key, val, this);
    }

    //苏宁
    public void suningTime() {
        // Passes CommonUtil.currentTimeMillis() as the "_" query parameter and asks for the JSONP
        // callback querySystemTime2, whose wrapper callback() strips before parsing. Request code
        // 13.
        String referer = "https://ju.m.suning.com/ajax/getSystemTime_querySystemTime2.html?_=" + CommonUtil.currentTimeMillis() + "&callback=querySystemTime2";
        NetUtil.getInstance().get(13, referer, new String[]{}, new String[]{}, this);
    }

    //拼多多
    public void pddTime() {
        // GET with no headers, using request code 14.
        NetUtil.getInstance().get(14,
                "https://api.pinduoduo.com/api/server/_stm",
                new String[]{},
                new String[]{},
                this);
    }

    //京东
    public void jdTime() {
        String referer = "https://api.m.jd.com/client.action?functionId=serverConfig&clientVersion=9.4.6&client=android&uuid=YOUR_DEVICE_UUID&st=1616901478748&sign=YOUR_REQUEST_SIGN&sv=122";
        // POST whose form body is body={} in URL-encoded form, using request code 12.
        NetUtil.getInstance().post(12,
                referer,
                "body=%7B%7D&".getBytes(),
                new String[]{},
                new String[]{},
                this);
    }

    /**
     * Each branch reads the server time in ms, subtracts it from System.currentTimeMillis() taken
     * while parsing (so the result also contains the reply's transit time) and posts the
     * difference to timeHandler. Only JSONException is caught; when it is thrown no message is
     * sent, so the previous offset and text stay.
     */
    @Override
    public void callback(int networkCode, String response) {
        //拼多多 取当前时间
        if (networkCode == 14) {
            try {
                JSONObject json = new JSONObject(response);
                long server = json.getLong("server_time");
                long currentTimeMillis = System.currentTimeMillis();
                Message message = new Message();
                message.what = 14;
                message.obj = currentTimeMillis - server;
                timeHandler.sendMessage(message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (networkCode == 13) {
            try {
                // Takes the text after the first "(" and drops the closing character, for example
                // turning querySystemTime2({...}) into {...}.
                int from = CommonUtil.findStringIndex(response, "(", 0) + 1;
                String st = response;
                if (from >= 0) {
                    st = CommonUtil.subStringAt(response, from, response.length() - from - 1);
                }
                JSONObject json = new JSONObject(st);
                long server = json.getLong("timeStamp");
                long currentTimeMillis = System.currentTimeMillis();
                Message message = new Message();
                message.what = 13;
                message.obj = currentTimeMillis - server;
                timeHandler.sendMessage(message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (networkCode == 12) {
            try {
                JSONObject json = new JSONObject(response);
                JSONObject dataObject = json.getJSONObject("serverConfig");
                String currentTime = dataObject.getString("currentTime");
                // The JSON carries currentTime as a string, converted to ms by
                // CommonUtil.parseTimeMillis.
                long server = CommonUtil.parseTimeMillis(currentTime);
                long currentTimeMillis = System.currentTimeMillis();
                Message message = new Message();
                message.what = 12;
                message.obj = currentTimeMillis - server;
                timeHandler.sendMessage(message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (networkCode == 3) {
            try {
                JSONObject json = new JSONObject(response);
                JSONObject dataObject = json.getJSONObject("data");
                String currentTime = dataObject.getString("t");
                // data.t holds the server time in ms as a decimal string.
                long server = Long.parseLong(currentTime);
                long currentTimeMillis = System.currentTimeMillis();
                Message message = new Message();
                message.what = 3;
                message.obj = currentTimeMillis - server;
                timeHandler.sendMessage(message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
