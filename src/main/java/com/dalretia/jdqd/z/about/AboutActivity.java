/*
 * Shows an about screen with the installed version name and routes taps to a back action, a server
 * version check, an FAQ screen and two text screens in InsActivity. onCreate registers this
 * activity as the one click listener for five views, and onClick dispatches on the view id. The
 * version check fetches a config JSON and maps its value object to AppInitBean with Gson. It then
 * compares the server version with the installed versionCode: a mismatch under the force-update
 * flag opens updateDialog, and otherwise a latest-version toast appears.
 */
package com.dalretia.jdqd.z.about;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.dalretia.jdqd.R;
import com.dalretia.jdqd.z.bean.AppInitBean;
import com.dalretia.jdqd.z.xb.FAQActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends AppCompatActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView  version = findViewById(R.id.version_code_tv);
        try {
            // versionName is the display string, while checkVersion compares the integer
            // versionCode instead. If the lookup throws, the label keeps its layout text.
            String userVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            version.setText("当前版本号:" + userVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.check_version_tv).setOnClickListener(this);
        findViewById(R.id.faq_tv).setOnClickListener(this);
        findViewById(R.id.ins_tv).setOnClickListener(this);
        findViewById(R.id.ins_tv_1).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // One intent is built up front and shared by the two text entries, which differ only in
        // the type extra that InsActivity reads.
        Intent intent = new Intent(AboutActivity.this,InsActivity.class);
        switch (id) {
            case R.id.back:
                AboutActivity.this.finish();
                break;
            case R.id.check_version_tv:
                checkVersion();
                break;
            case R.id.faq_tv:
                startActivity(new Intent(AboutActivity.this, FAQActivity.class));
                break;
            case R.id.ins_tv:
                intent.putExtra("type","sm");
                startActivity(intent);
                break;
            case R.id.ins_tv_1:
                intent.putExtra("type","ins");
                startActivity(intent);
                break;
            default:
                // Only the five views registered in onCreate reach this method, so any other id
                // throws.
                throw new IllegalStateException("Unexpected value: " + id);
        }
    }

    /**
     * Runs asynchronously. Only a non-empty body whose code field is 200 reaches the version
     * comparison; non-200 codes or malformed JSON end with no message to the user.
     */
    private void checkVersion() {
        OkGo.get("https://open-traffic.example/smc/script/config")
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        String responseData = response.body();
                        if (!responseData.isEmpty()) {
                            Log.e("config", responseData);
                            try {
                                JSONObject responseJson = new JSONObject(responseData);
                                int code = responseJson.getInt("code");
                                if (code == 200) {
                                    JSONObject value = responseJson.getJSONObject("value");
                                    String valueJson = value.toString();
                                    AppInitBean appInitBean = new Gson().fromJson(valueJson, AppInitBean.class);
                                    try {
                                        int userVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                                        // The dialog needs both the force-update flag and a
                                        // differing version. Example: installed 12, server 13 and
                                        // flag true opens the dialog, but the same numbers with
                                        // the flag false still show the latest-version toast. Any
                                        // difference counts, so a server value of 11 also opens
                                        // it.
                                        if (appInitBean.getForceUpdate()) {
                                            if (userVersion != appInitBean.getVersion()) {
                                                updateDialog(appInitBean.getVersionDesc());
                                            } else {
                                                Toast.makeText(AboutActivity.this, "已经是最新版本！", Toast.LENGTH_SHORT).show();
                                            }
                                        }else{
                                            Toast.makeText(AboutActivity.this, "已经是最新版本！", Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                });

    }

    /**
     * Builds the update dialog from a custom layout. It can be cancelled by back or by an outside
     * tap, but its close button finishes the whole activity rather than only dismissing the
     * dialog.
     */
    private void updateDialog(String update_msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(AboutActivity.this);
        View view = View.inflate(AboutActivity.this, R.layout.dialog_ask_updata, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        view.findViewById(R.id.close_btn).setOnClickListener(v -> AboutActivity.this.finish());

        TextView msg = view.findViewById(R.id.update_msg);
        msg.setText(update_msg);
        view.findViewById(R.id.ok).setOnClickListener(v -> {

            // The ok button copies a fixed plain-text label to the clipboard, then opens a fixed
            // web address with ACTION_VIEW; the dialog stays open behind it.
            ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Label", "jdxz");
            cmb.setPrimaryClip(clip);
            Uri uri = Uri.parse("https://wwp.lanzouy.com/s/JDXZ");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        });
    }

}
