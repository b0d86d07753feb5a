/*
 * Shows a username and password form that accepts one fixed pair of values. For that pair it
 * builds a placeholder JDAccountBean, stores it as the current account, posts it as a sticky
 * EventBus event and closes. The bean's cookie is taken from the version description in the stored
 * app-init data. Any other input only shows an error toast.
 */
package com.dalretia.jdqd.a_ui.jd_login;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dalretia.jdqd.R;
import com.dalretia.jdqd.SPUtil;
import com.dalretia.jdqd.a_ui.bean.JDAccountBean;

import org.greenrobot.eventbus.EventBus;

public class TestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        findViewById(R.id.back).setOnClickListener(v -> {
            finish();
        });

         final EditText userNameEdt =  findViewById(R.id.user_name);
        final EditText passwordEdt =  findViewById(R.id.user_password);
        findViewById(R.id.login_btn).setOnClickListener(v -> {
            // If either field is empty, the prompt toast appears. The text is not trimmed, so
            // spaces count as input.
            if (passwordEdt.getText().toString().isEmpty() || userNameEdt.getText().toString().isEmpty()){
                Toast.makeText(this,"请输入账号或者密码！",Toast.LENGTH_SHORT).show();
            }else {
                if (userNameEdt.getText().toString().equals("10000000000")&& passwordEdt.getText().toString().equals("PASSWORD_PLACEHOLDER")){
                    JDAccountBean jdAccountBean = new JDAccountBean();
                    // The cookie is filled from app-init data, not from any web login.
                    jdAccountBean.setCookie(SPUtil.getInstance().getAppInit().getVersionDesc());
                    jdAccountBean.setName("一筐鸡蛋");
                    jdAccountBean.setSelect(true);
                    jdAccountBean.setRedBalance("0");
                    jdAccountBean.setGoldBean("0");
                    jdAccountBean.setPid("9527");
                    SPUtil.getInstance().setCurrentAccount(jdAccountBean);
                    // Posted sticky, so a subscriber that registers after this screen closes still
                    // receives the account.
                    EventBus.getDefault().postSticky(jdAccountBean);
                    finish();
                }else {
                    Toast.makeText(this,"账号或者密码错误！",Toast.LENGTH_SHORT).show();
                }
            }

        });
    }
}
