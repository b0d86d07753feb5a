/*
 * Supplies images to a banner widget through Glide, with one of three modes chosen by the
 * constructor used. With an activity, each image view is resized to a square whose side is the
 * screen width. With a type string, the path is appended to a fixed server base address and drawn
 * center-cropped with rounded corners. With neither, the path is loaded as given.
 */
package com.dalretia.jdqd.a_ui.util;

import android.content.Context;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.youth.banner.loader.ImageLoader;

import java.util.Objects;

public class MyLoader extends ImageLoader {
    /**
     * Only tested for null; its content never changes the request.
     */
    private String type;
    private AppCompatActivity appCompatActivity;
    public MyLoader(){}

    public MyLoader(AppCompatActivity appCompatActivity) {
        this.appCompatActivity = appCompatActivity;
    }

    public MyLoader(String type) {
        this.type = type;
    }

    @Override
    public void displayImage(Context context, Object path, ImageView imageView) {
        if(appCompatActivity!=null){
            WindowManager wm = appCompatActivity.getWindowManager();

            // Width in pixels, used for both sides, so a 1080-pixel-wide screen gives a 1080 by
            // 1080 view.
            int width = wm.getDefaultDisplay().getWidth();
            //图片显示为边长等于屏幕宽度的正方形
            ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(width, width);
            imageView.setLayoutParams(lp);
            Glide.with(Objects.requireNonNull(context)).load(path).into(imageView);
        }else if (type == null)
            Glide.with(Objects.requireNonNull(context)).load(path).into(imageView);
        else {
            // The path is joined as plain text, so it must carry its own leading separator, e.g.
            // "/a.png". The corner radius is 20 pixels.
            Glide.with(context).load("https://api.service.example/images" + path)
                    .apply(new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(20)))
                    .into(imageView);
        }
    }
}
