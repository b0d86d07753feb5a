/*
 * Logs a user in with a phone number and an SMS code. sendCaptcha asks the server to send a code
 * and, on success, starts a countdown driven by the handler that keeps the resend button disabled
 * and shows the seconds left. login posts the phone number and code as JSON; on success it stores
 * the returned token and closes the screen, otherwise it shows the server's "msg" text. Both click
 * handlers read phoneNumber from the input before their request, so each request uses the number
 * currently typed.
 */
package com.dalretia.jdqd.z;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.dalretia.jdqd.R;
import com.dalretia.jdqd.SPUtil;
import com.dalretia.jdqd.net.NetUtil;
import com.dalretia.jdqd.net.OnNetworkCallBack;

import org.json.JSONException;
import org.json.JSONObject;

public class TQGLoginActivity extends AppCompatActivity {
    private EditText phoneEdt,captchaEdt;
    private TextView captchaBtn,loginBtn;
    /**
     * Seconds left before another code can be requested, reset to 60 by every successful send.
     */
    private int time = 60;
    /**
     * Shared by sendCaptcha and login; each click refreshes it from the input before the request
     * uses it.
     */
    private String phoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        phoneEdt = findViewById(R.id.phone_number);
        captchaEdt = findViewById(R.id.captcha_edt);
        captchaBtn = findViewById(R.id.captcha_btn);
        loginBtn = findViewById(R.id.login_btn);

        captchaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phoneNumber = phoneEdt.getText().toString();
                // Only empty input is refused; any other text is sent as typed.
                if(phoneNumber.isEmpty()){
                    Toast.makeText(TQGLoginActivity.this,"请输入手机号",Toast.LENGTH_SHORT).show();
                    return;
                }
                sendCaptcha();
            }
        });

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phoneNumber = phoneEdt.getText().toString();
                String captcha = captchaEdt.getText().toString();
                if(phoneNumber.isEmpty()){
                    Toast.makeText(TQGLoginActivity.this,"请输入手机号",Toast.LENGTH_SHORT).show();
                    return;
                }

                if(captcha.isEmpty()){
                    Toast.makeText(TQGLoginActivity.this,"请输入验证码",Toast.LENGTH_SHORT).show();
                    return;
                }
                login(captcha);
            }
        });
    }

    public void back(View view) {
        // Result 1 marks leaving through back, the arrow or the back key; the login path finishes
        // without setting a result.
        setResult(1);
        finish();
    }

    @Override
    public void onBackPressed() {
        back(null);
    }

    private void sendCaptcha(){

        // Uri.encode escapes characters in the number, such as '+', so they survive inside the
        // query string.
        String url = "https://api.example/smc/sms/send_code?phone="+Uri.encode(phoneNumber);
        NetUtil.getInstance().get(1,url, new OnNetworkCallBack() {
            @Override
            public void callback(int what, String response) {
                JSONObject object = null;
                try {
                    object = new JSONObject(response);
                    if(object.getInt("code")==200){
                        // restart the resend countdown
                        time = 60;
                        // The first message starts the countdown, and each tick then schedules the
                        // next; a tick still queued from an earlier send is dropped first.
                        handler.removeMessages(0);
                        Message.obtain(handler).sendToTarget();
                    }else{
                        Toast.makeText(TQGLoginActivity.this,object.getString("msg"),Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void login(String captcha){
        try {
            JSONObject object = new JSONObject();
            // Body has the form {"code":"1234","phone":"..."}, sent as the bytes of that JSON
            // text.
            object.put("code",captcha);
            object.put("phone",phoneNumber);
            NetUtil.getInstance().post("https://api.example/smc/user/add/app/phone", object.toString().getBytes(), new OnNetworkCallBack() {
                @Override
                public void callback(int what,String response) {
                    try {
                        JSONObject object = new JSONObject(response);
                        if(object.getInt("code")==200){
                            JSONObject data = object.getJSONObject("value");
                            String token = data.getString("token");
                            // The token is saved before the screen closes, so the caller sees it
                            // once this activity is gone.
                            SPUtil.getInstance().setToken(token);
                            finish();
                        }else{
                            Toast.makeText(TQGLoginActivity.this,object.getString("msg"),Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown has no screen left to update.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Countdown tick. Starting from 60, the first tick shows "59s" and each later one re-posts
     * itself one second on; the tick that finds time at 0 re-enables the button, so resending
     * stays blocked for about a minute.
     */
    private Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if(time>0){
                time--;
                captchaBtn.setText("重新发送("+time+"s)");
                // Keeps taps from requesting another code while the countdown runs.
                captchaBtn.setClickable(false);
                handler.sendEmptyMessageDelayed(0,1000);
            }else{
                captchaBtn.setText("重新发送");
                captchaBtn.setClickable(true);
            }

        }
    };
}
