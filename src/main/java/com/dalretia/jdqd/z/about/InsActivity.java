/*
 * Shows one of two long text resources with a matching title, chosen by the type extra that
 * AboutActivity sets to either sm or ins.
 */
package com.dalretia.jdqd.z.about;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalretia.jdqd.R;

public class InsActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ins);

        findViewById(R.id.back).setOnClickListener((v)->{
            this.finish();
        });

        TextView contentTv = findViewById(R.id.content_tv);
        TextView titleTv = findViewById(R.id.title_tv);

        String type = getIntent().getStringExtra("type");

        // Without the extra, the layout's own texts stay. Any value other than ins, including sm,
        // shows the statement text.
        if (type==null) return;

        if (type.equals("ins")) {
            contentTv.setText(getString(R.string.text_ins));
            titleTv.setText("《京小助隐私政策》");
        } else {
            contentTv.setText(getString(R.string.jxz_statement));
            titleTv.setText("《声明》");
        }

    }

}
