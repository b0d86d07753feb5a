/*
 * Shows a contact screen. Glide decodes a bundled QR image into a Bitmap, and a long press saves
 * that Bitmap to shared storage once write permission is held. Without the permission, the long
 * press requests it with code 1, and onRequestPermissionsResult performs the save after a grant.
 * openWechat copies a contact string to the clipboard and tries to launch the app with package
 * com.tencent.mm.
 */
package com.dalretia.jdqd.a_ui.me;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dalretia.jdqd.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class LianxiwomenActivity extends AppCompatActivity {

    /**
     * Null until Glide delivers the decoded image. Both save paths check it and show a retry toast
     * while it is still null.
     */
    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lianxiwomen);

        findViewById(R.id.back).setOnClickListener(v -> {
            finish();
        });

        ImageView qrcode = findViewById(R.id.qrcode);

        // This request hands the decoded Bitmap only to the field and does not load it into the
        // qrcode view.
        Glide.with(this).asBitmap().load(R.mipmap.qrcode).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                bitmap = resource;
            }
        });


        qrcode.setOnLongClickListener(v -> {
            if (checkPermission()){
                if (bitmap != null) {
                    saveImageToGallery(LianxiwomenActivity.this, bitmap);
                } else {
                    Toast.makeText(this,"稍后再试，或者截屏保存！",Toast.LENGTH_SHORT).show();
                }
            }
            // Returning false leaves the long press unconsumed, so the view may still handle the
            // gesture as a click.
            return false;
        });
    }


    /**
     * Returns true only when write permission is already granted. Otherwise it starts the request
     * and returns false, so the caller does nothing now and the save waits for the result
     * callback.
     */
    private boolean checkPermission() {
        // 检查是否有权限，如果有权限执行
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // 如果没有权限，申请权限
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            return false;
            // 1是权限申请码。入参：Activity，权限，申请码
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) { // 权限申请时选择的申请码
            // Only the first entry, WRITE_EXTERNAL_STORAGE, decides the outcome; a denied read
            // permission does not stop the save.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {  // 授权成功
                if (bitmap != null) {
                    saveImageToGallery(LianxiwomenActivity.this, bitmap);
                } else {
                    Toast.makeText(this,"稍后再试，或者截屏保存！",Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    public void openWechat(View view) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Label", "demo_contact");
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, "复制成功", Toast.LENGTH_SHORT).show();
        // When the launch intent has a component, it replaces the fixed LauncherUI class. If the
        // app is missing, startActivity throws ActivityNotFoundException and the toast reports
        // that it is not installed.
        Intent launchIntent = this.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (launchIntent != null && launchIntent.getComponent() != null) {
            intent.setComponent(launchIntent.getComponent());
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "未安装微信", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes the Bitmap as a quality-100 JPEG into a jxz folder at the external storage root,
     * named after the current millisecond, for example jxz_123456789.jpg.
     */
    public void saveImageToGallery(Context context, Bitmap bmp) {
        // 首先保存图片
        File appDir = new File(Environment.getExternalStorageDirectory(), "jxz");
        if (!appDir.exists()) {
            // mkdir creates only this last level; its result is logged but not checked, so a
            // failure shows up when the stream is opened.
            boolean mkdir = appDir.mkdir();
            Log.e("创建文件夹", "" + mkdir);
        }
        String fileName = "jxz_" + System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show();
            // A failed write returns before the MediaStore and scan steps, so only the failure
            // toast appears.
            return;
        }

        String path = file.getAbsolutePath();
        try {
            // insertImage adds the saved file to the MediaStore as a separate entry. A
            // FileNotFoundException here is only printed, and the scan broadcast and success toast
            // still follow.
            MediaStore.Images.Media.insertImage(context.getContentResolver(), path, fileName, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // 最后通知图库更新
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // The scan targets the file written above, so gallery apps can index it.
        intent.setData(Uri.fromFile(file));
        context.sendBroadcast(intent);
        Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
    }
}
