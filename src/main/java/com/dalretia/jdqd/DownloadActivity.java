/*
 * A screen with no layout: inside onCreate it launches the browser, sets a result code and
 * finishes.
 */
package com.dalretia.jdqd;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opens the download link in the browser and answers 10086, which closes HomeActivity.
 */
public class DownloadActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://wwp.lanzouy.com/s/JDXZ")));
        } catch (ActivityNotFoundException e) {
            // When no browser is installed, only a toast is shown, and the result below is still
            // set.
            Toast.makeText(this, "未找到浏览器", Toast.LENGTH_SHORT).show();
        }
        // Set whether or not the browser opened, so the caller always receives 10086.
        setResult(10086);
        finish();
    }
}
