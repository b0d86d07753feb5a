/*
 * Builds styled strings by finding ranges with indexOf and attaching spans. Prices get a smaller
 * fraction, and the activation hint gets red key words.
 */
package com.dalretia.jdqd.util;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

public class SpannableUtil {

    /**
     * The price with its fraction, from the decimal point on, at 70% size.
     */
    public static SpannableString changeTextSize(String price) {
        SpannableString s = new SpannableString(price);
        int dot = price.indexOf('.');
        // No dot, no span: "99" stays as it is, while "12.50" shrinks ".50", indexes 2 to 5.
        if (dot >= 0) {
            s.setSpan(new RelativeSizeSpan(0.7f), dot, price.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return s;
    }

    /**
     * The activation hint with its key words in red.
     */
    public static SpannableString changeTextColor3() {
        String text = "扫描上方二维码或点击“获取激活码”添加客服微信，发送“激活”即可获得6位激活码";
        SpannableString s = new SpannableString(text);
        // The key 激活” includes the closing quote, so indexOf skips 获取激活码 and finds 发送“激活”. Every
        // key must stay in the text: a missing one gives -1, and setSpan then throws.
        for (String key : new String[]{"获取激活码", "激活”", "6位激活码"}) {
            int start = text.indexOf(key);
            s.setSpan(new ForegroundColorSpan(Color.RED), start, start + key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return s;
    }
}
