/*
 * Full-screen image viewer. FLAG_FULLSCREEN is added to the window before the layout is set.
 * Glide, bound to this activity's lifecycle, then loads the URL from the imgUrl extra into
 * big_image.
 */
package com.dalretia.jdqd.z;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.dalretia.jdqd.R;

/**
 * Shows the image of the "imgUrl" extra full screen.
 */
public class BigImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_big_image);
        ImageView imageView = findViewById(R.id.big_image);
        Glide.with(this).load(getIntent().getStringExtra("imgUrl")).into(imageView);
    }
}
