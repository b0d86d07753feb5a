/*
 * Collects a six-character activation code and posts it to the activation endpoint with OkGo. A
 * reply with code 200 and value.status true marks the app activated in SPUtil, posts a sticky true
 * event and finishes; any other parsed reply shows the error state. The screen also shows a stored
 * QR code image and a styled hint, and has a button that opens the app with package
 * com.tencent.mm.
 */
package com.dalretia.jdqd.a_ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.dalretia.jdqd.R;
import com.dalretia.jdqd.SPUtil;
import com.dalretia.jdqd.util.SpannableUtil;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivationActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);

        findViewById(R.id.get_code_tv).setOnClickListener(v -> {
            Intent intent = getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
            startActivity(intent);
        });
        ((TextView)findViewById(R.id.get_tips)).setText(SpannableUtil.changeTextColor3());

        // The image loads only when a stored value exists; null leaves the view as the layout
        // defines it.
        String qrCode = SPUtil.getInstance().getQRCode();
        if (qrCode!=null){
            Glide.with(this).load(qrCode).into((ImageView) findViewById(R.id.qrcode));
        }
        final ProgressBar progressBar = findViewById(R.id.progress_bar);
        final TextView stateTv = findViewById(R.id.state_tv);
        final EditText activationEdt =  findViewById(R.id.activation_edt);
        findViewById(R.id.confirm_button).setOnClickListener(v -> {
            activationEdt.requestFocus();
            final String code = activationEdt.getText().toString().trim();
            // Only the length is checked after trimming, so " 12ab34 " is sent as 12ab34; the
            // server judges the content.
            if (code.length() == 6) {
                stateTv.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                // The progress bar stays up until the reply is handled, and on success the screen
                // closes instead of hiding it.
                postActivationCode(stateTv, activationEdt, progressBar, code);
            } else {
                stateTv.setVisibility(View.VISIBLE);
                activationEdt.setError("错误的激活码，请重新输入");
                activationEdt.setBackground(getDrawable(R.drawable.edit_frame_bg));
            }
        });
    }

    private void postActivationCode(final TextView stateTv, final EditText activationEdt, final ProgressBar progressBar, String code) {
        // The code is appended to the query string as entered, without encoding.
        OkGo.<String>post("https://activation.example/api/register?code=" + code).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // An empty body does nothing, and a JSONException is only printed; in both cases
                // the progress bar stays visible.
                if (!response.body().isEmpty()) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body());
                        if (jsonObject.getInt("code")==200) {
                            // status false means the server rejected the code. This branch and the
                            // non-200 branch set the same error state.
                            if (jsonObject.getJSONObject("value").getBoolean("status")) {
                                SPUtil.getInstance().setActivation();
                                // The sticky boolean lets screens that subscribe later learn that
                                // activation succeeded.
                                EventBus.getDefault().postSticky(true);
                                Toast.makeText(ActivationActivity.this, "您已成功激活!", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                progressBar.setVisibility(View.GONE);
                                stateTv.setVisibility(View.VISIBLE);
                                activationEdt.setBackground(getDrawable(R.drawable.edit_error_frame_bg));
                                activationEdt.setError("错误的激活码，请重新输入");
                            }
                        } else {
                            progressBar.setVisibility(View.GONE);
                            stateTv.setVisibility(View.VISIBLE);
                            activationEdt.setBackground(getDrawable(R.drawable.edit_error_frame_bg));
                            activationEdt.setError("错误的激活码，请重新输入");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Public and taking a View, so it can be bound as a click handler from layout XML; it only
     * closes the screen.
     */
    public void back(View view) {
        this.finish();
    }


}
