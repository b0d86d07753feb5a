/*
 * Renders the settings tab. onCreateView only binds views; onViewCreated registers with EventBus,
 * applies the stored account and activation state, shows the installed versionName, and wires
 * click listeners, most of which open other activities. initLogin switches between a logged-in
 * panel filled from a JDAccountBean and a not-logged-in panel. Sticky EventBus subscribers refresh
 * the account panel and the activation button, and any sticky events posted earlier are delivered
 * as soon as registration happens. Registration lasts from onViewCreated to onDestroyView, the
 * same lifetime as the bound views.
 */
package com.dalretia.jdqd.a_ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.gyf.immersionbar.ImmersionBar;
import com.gyf.immersionbar.components.ImmersionFragment;
import com.dalretia.jdqd.R;
import com.dalretia.jdqd.SPUtil;
import com.dalretia.jdqd.a_ui.bean.JDAccountBean;
import com.dalretia.jdqd.a_ui.jd_login.JDAccountActivity;
import com.dalretia.jdqd.a_ui.jd_login.TestActivity;
import com.dalretia.jdqd.a_ui.me.ActivationActivity;
import com.dalretia.jdqd.a_ui.me.LianxiwomenActivity;
import com.dalretia.jdqd.a_ui.me.PropertyActivity;
import com.dalretia.jdqd.a_ui.me.SuspensionTimeActivity;
import com.dalretia.jdqd.a_ui.me.TaskActivity;
import com.dalretia.jdqd.a_ui.order.JDRecordActivity;
import com.dalretia.jdqd.z.JoinRoomActivity;
import com.dalretia.jdqd.z.about.AboutActivity;

import gdut.bsx.share2.Share2;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MeFragment extends ImmersionFragment {

    private LinearLayout moneyLayout;
    private LinearLayout notLoginLayout;
    private RelativeLayout loginLayout;
    private TextView ppTv;
    private TextView jiabaoTv;//一键价保
    private TextView yijianTaskTv;

    private TextView setAccountTv;//账号管理

    private TextView addWechatTv;//联系我们

    private TextView joinTv;
    private TextView shareTv;
    private TextView recordTv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fields declared further down are also assigned here; this method only looks views up,
        // and all behaviour is attached in onViewCreated.
        View view = inflater.inflate(R.layout.fragment_me, container, false);
        jdJingdou = view.findViewById(R.id.jd_jd);
        jdName = view.findViewById(R.id.jd_name);
        jdPhoto = view.findViewById(R.id.jd_photo);
        moneyLayout = view.findViewById(R.id.money_layout);
        notLoginLayout = view.findViewById(R.id.not_login);
        loginLayout = view.findViewById(R.id.login_layout);
        ppTv = view.findViewById(R.id.property);
        xuanfuTv = view.findViewById(R.id.xuanfu_time);//悬浮球时长
        jdAccount = view.findViewById(R.id.jd_phone);
        jdHongBao = view.findViewById(R.id.jd_hongbao);
        jdGuoqi = view.findViewById(R.id.guoqi);
        jiabaoTv = view.findViewById(R.id.jiabao);//一键价保
        setAccountTv = view.findViewById(R.id.setting_account);//多账号
        addWechatTv = view.findViewById(R.id.add_wechat);
        joinTv = view.findViewById(R.id.join_room);
        shareTv = view.findViewById(R.id.share);
        recordTv = view.findViewById(R.id.record);
        versionCodeTv = view.findViewById(R.id.version_code_tv);
        yijianTaskTv = view.findViewById(R.id.yijian_task);
        activationTv = view.findViewById(R.id.activation_btn);
        aboutTv = view.findViewById(R.id.about_btn);
        return view;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The isRegistered guard avoids the exception EventBus throws when the same subscriber
        // registers twice.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }

        // Account state is read from SPUtil once at this point; later changes arrive through
        // chooseNewAccount.
        initLogin(SPUtil.getInstance().getCurrentAccount());
        if(SPUtil.getInstance().isActivation()){
            activationTv.setVisibility(View.GONE);
        } else {
            activationTv.setVisibility(View.VISIBLE);
        }
        try {
            // requireNonNull throws NullPointerException at once if the fragment has no activity,
            // instead of failing inside getPackageManager.
            versionCodeTv.setText("当前版本号:" + Objects.requireNonNull(getActivity()).getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        activationTv.setOnClickListener(view12 -> {
            startActivity(new Intent(getActivity(), ActivationActivity.class));
        });


        // Three listeners share this routing: when the stored AppInitBean's new-version string
        // equals "30101", TestActivity opens, otherwise JDAccountActivity. The bean is stored by
        // HomeActivity.initConfig, so this depends on that request having completed.
        notLoginLayout.setOnClickListener(view1 -> {
            if(SPUtil.getInstance().getAppInit().getNewVersion().equals("30101")){
                startActivity(new Intent(getActivity(), TestActivity.class));
            } else {
                startActivity(new Intent(getActivity(), JDAccountActivity.class));
            }
        });
        setAccountTv.setOnClickListener(view1 -> {
            if(SPUtil.getInstance().getAppInit().getNewVersion().equals("30101")){
                startActivity(new Intent(getActivity(), TestActivity.class));
            } else {
                startActivity(new Intent(getActivity(), JDAccountActivity.class));
            }
        });
        jdPhoto.setOnClickListener(view1 -> {
            if(SPUtil.getInstance().getAppInit().getNewVersion().equals("30101")){
                startActivity(new Intent(getActivity(), TestActivity.class));
            } else {
                startActivity(new Intent(getActivity(), JDAccountActivity.class));
            }
        });
        addWechatTv.setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), LianxiwomenActivity.class));
        });
        joinTv.setOnClickListener(view1 -> {
            startActivity(new Intent(getActivity(), JoinRoomActivity.class));
        });
        xuanfuTv.setOnClickListener(view1 -> {
            startActivity(new Intent(getActivity(), SuspensionTimeActivity.class));
        });
        aboutTv.setOnClickListener(view1 -> {
            startActivity(new Intent(getActivity(), AboutActivity.class));
        });
        // Passes plain text to the system share sheet; HomeActivity's update dialog copies the
        // same text to the clipboard.
        shareTv.setOnClickListener(view1 -> {
            new Share2.Builder(getActivity())
                    .setContentType("text/plain")
                    .setTextContent("京小助下载链接：\nhttps://wwp.lanzouy.com/s/JDXZ\n如出现风险提示，请忽略并点击继续访问即可")
                    .setTitle("Share to...")
                    .build()
                    .shareBySystem();
        });
        recordTv.setOnClickListener(view1 -> {
            startActivity(new Intent(getActivity(), JDRecordActivity.class));
        });
        ppTv.setOnClickListener(view1 -> {
            startActivity(new Intent(getActivity(), PropertyActivity.class));
        });
        // This panel and ppTv both lead to PropertyActivity.
        moneyLayout.setOnClickListener(view1 -> {
            startActivity(new Intent(getActivity(), PropertyActivity.class));
        });
        jiabaoTv.setOnClickListener(view1 -> {
            // WebActivity reads this url extra and also switches its title because the URL
            // contains priceprophone.
            Intent intent = new Intent(getActivity(), WebActivity.class);
            intent.putExtra("url", "https://msitepp-fm.jd.com/rest/priceprophone/priceProPhoneMenu");
            startActivity(intent);
        });
        yijianTaskTv.setOnClickListener(view1 -> {
            startActivity(new Intent(getActivity(), TaskActivity.class));
        });


    }

    /**
     * An account counts as logged in only when it is non-null and has a non-null pid; otherwise
     * the login-only entries are hidden and the not-logged-in panel is shown.
     */
    private void initLogin(JDAccountBean info) {
        if (info != null && info.getPid() != null) {
            loginLayout.setVisibility(View.VISIBLE);
            setAccountTv.setVisibility(View.VISIBLE);

            recordTv.setVisibility(View.VISIBLE);
            addWechatTv.setVisibility(View.VISIBLE);
            shareTv.setVisibility(View.VISIBLE);
            ppTv.setVisibility(View.VISIBLE);

            notLoginLayout.setVisibility(View.GONE);
            jdName.setText(info.getName());
            jdAccount.setText(info.getAccount());
            // An empty gold bean or red balance string shows "--" instead of a blank; isEmpty is
            // called on the value, so it must not be null.
            jdJingdou.setText(info.getGoldBean().isEmpty() ? "--" : info.getGoldBean());
            jdHongBao.setText(info.getRedBalance().isEmpty() ? "--" : info.getRedBalance());
            // Glide shows the app logo while the photo loads, then crops the photo into a circle.
            Glide.with(Objects.requireNonNull(getActivity())).load(info.getPhotoUrl()).placeholder(R.mipmap.jxz_logo)
                    .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                    .into(jdPhoto);
        } else {
            loginLayout.setVisibility(View.GONE);
            shareTv.setVisibility(View.GONE);
            setAccountTv.setVisibility(View.GONE);
            recordTv.setVisibility(View.GONE);
            ppTv.setVisibility(View.GONE);
            notLoginLayout.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void upData(String json) {
    }

    /**
     * Because it is sticky, the latest posted account also reaches a newly registered fragment; it
     * runs on the main thread because it changes views.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void chooseNewAccount(JDAccountBean bean) {
        initLogin(bean);
    }

    private TextView jdAccount;
    private TextView jdHongBao;
    private TextView jdGuoqi;
    private TextView xuanfuTv;
    private TextView activationTv;
    private TextView aboutTv;
    private TextView versionCodeTv;
    private TextView jdJingdou;
    private TextView jdName;
    private ImageView jdPhoto;

    /**
     * Also sticky and on the main thread, so a freshly created view picks up the last posted
     * activation state.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void changeActivation(Boolean activation){
        if(activation){
            activationTv.setVisibility(View.GONE);
        } else {
            activationTv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns a count of seconds into clock text; for 3725, h=1, lastLen=125, mm=2, ss=5, giving
     * "01:02:05", and for 125 the result is "02:05".
     */
    public static String formatTime(int recLen){

        int h = recLen / 3600;

        int lastLen = recLen % 3600;

        int mm = lastLen / 60;

        int ss = lastLen % 60;

        // Hours appear only when non-zero; %02d pads but does not cap, so 360000 seconds prints as
        // "100:00:00".
        if(h != 0){

            return String.format("%02d:%02d:%02d",h,mm,ss);

        } else{

            return String.format("%02d:%02d",mm,ss);

        }

    }

    @Override
    public void onDestroyView() {
        // Registered in onViewCreated; the next view registers again.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void initImmersionBar() {
        // Applies ImmersionBar's default status bar setup to this fragment.
        ImmersionBar.with(this).init();
    }
}
