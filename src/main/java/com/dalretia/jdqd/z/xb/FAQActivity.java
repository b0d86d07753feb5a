/*
 * Shows the FAQ text kept in SPUtil, rendered from HTML in a scrollable TextView, and closes when
 * back is called.
 */
package com.dalretia.jdqd.z.xb;

import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalretia.jdqd.R;
import com.dalretia.jdqd.SPUtil;

public class FAQActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        TextView mTv = findViewById(R.id.content_tv);

        // Lets the TextView scroll its own text without an enclosing ScrollView.
        mTv.setMovementMethod(ScrollingMovementMethod.getInstance());
        mTv.setText(Html.fromHtml(SPUtil.getInstance().getFAQ()));
    }

    /**
     * Takes a View so its signature matches a layout onClick handler.
     */
    public void back(View view) {
        finish();
    }
}
