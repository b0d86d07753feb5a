/*
 * Shows a poster whose URL comes from SPUtil. A long press saves it as a JPEG in a "jxz" folder on
 * external storage, then adds it to the media store and starts a media scan. The bitmap is
 * available only after Glide delivers it, so a long press before then just shows a retry toast.
 * When write permission is missing, checkPermission requests it and returns false, so that press
 * saves nothing and the user must long-press again after granting.
 */
package com.dalretia.jdqd.z;

import android.Manifest;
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
import com.dalretia.jdqd.SPUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class JoinRoomActivity extends AppCompatActivity {
    /**
     * Null until the poster has loaded; the long-press handler relies on that to decide whether it
     * can save.
     */
    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jion_room);

        final View view = findViewById(R.id.back);
        view.setOnClickListener(v -> finish());

        final ImageView qrCodeImg = findViewById(R.id.image_view);
        // The target keeps the decoded bitmap in the field as well as showing it, so it can be
        // saved later.
        Glide.with(this)
                .asBitmap()
                .load(SPUtil.getInstance().getPosterUrl())
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        bitmap = resource;
                        qrCodeImg.setImageBitmap(bitmap);
                    }
                });
        qrCodeImg.setOnLongClickListener(v -> {
            if (checkPermission()) {
                if (bitmap != null) {
                    saveImageToGallery(this, bitmap);
                } else {
                    Toast.makeText(this, "稍后再试，或者截屏保存！", Toast.LENGTH_SHORT).show();
                }
            }
            // Returning false leaves the long click unconsumed.
            return false;
        });
    }

    //保存图片到相册
    public void saveImageToGallery(Context context, Bitmap bitmap) {
        // 首先保存图片
        File appDir = new File(Environment.getExternalStorageDirectory(), "jxz");
        // mkdir creates only the last folder level, and its result is just logged.
        if (!appDir.exists()) {
            boolean mkdirs = appDir.mkdir();
            Log.e("创建文件夹", mkdirs + "");
        }

        // The name carries the current time in milliseconds, so each save writes a new file
        // instead of overwriting one.
        String fileName = "jxz_" + System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);
        try {
            // Written at JPEG quality 100.
            FileOutputStream fos = new FileOutputStream(file);
            //通过io流的方式来压缩保存图片
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Nothing was written, so there is nothing to add to the gallery.
            Toast.makeText(context, "保存失败，请截屏保存！", Toast.LENGTH_SHORT).show();
            return;
        }

        //保存图片后发送广播通知更新数据库
        String absolutePath = file.getAbsolutePath();

        // A FileNotFoundException here is printed and the scan broadcast still goes out.
        try {
            MediaStore.Images.Media.insertImage(context.getContentResolver(), absolutePath, fileName, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // Asks the media scanner to index the new file so gallery apps can list it.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(file);
        mediaScanIntent.setData(uri);
        context.sendBroadcast(mediaScanIntent);

        Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
    }

    private boolean checkPermission() {
        boolean isPermissions = true;
        String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };//请求的权限
        // Only write permission decides the result, but both storage permissions are requested
        // together with request code 1.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            isPermissions = false;
            ActivityCompat.requestPermissions(this, permissions, 1);//申请权限
        }
        // False means a request was just started, so the caller does not save this time.
        return isPermissions;
    }
}
