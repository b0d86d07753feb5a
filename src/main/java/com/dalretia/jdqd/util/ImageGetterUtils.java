/*
 * Lets Html.fromHtml show remote images in a TextView. MyImageGetter returns an empty
 * LevelListDrawable at once and Glide loads the bitmap asynchronously. The completion callback
 * then sizes that same drawable and sets the text again, so the image span is measured anew.
 */
package com.dalretia.jdqd.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.text.Html;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public class ImageGetterUtils {

    /**
     * Gives Html.fromHtml an empty drawable for each img and fills it once Glide has loaded the
     * image, scaled to the TextView's width; the text is then set again so it is laid out anew.
     */
    public static class MyImageGetter implements Html.ImageGetter {
        private final Context context;
        /**
         * Read when each image arrives, both for the content width and to set its text again.
         */
        private final TextView textView;

        public MyImageGetter(Context context, TextView textView) {
            this.context = context;
            this.textView = textView;
        }

        @Override
        public Drawable getDrawable(String source) {
            // Starts with no level and zero bounds, so it draws nothing and takes no room until
            // the load fills it. The span in the text keeps this same instance.
            final LevelListDrawable drawable = new LevelListDrawable();
            Glide.with(context).asBitmap().load(source).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    // Content width: a 720 px view with 16 px padding on each side gives 688.
                    int width = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
                    // Before the view is laid out getWidth() is 0, so the difference is zero or
                    // negative and the bitmap's own width is used instead.
                    if (width <= 0) {
                        width = resource.getWidth();
                    }
                    // Keeps the aspect ratio in integer math, multiplying before dividing: a
                    // 500×300 bitmap at width 688 gets 300*688/500 = 412, with 412.8 truncated.
                    int height = resource.getHeight() * width / resource.getWidth();
                    // Level 1 is the only range added, so setLevel(1) below selects this bitmap.
                    drawable.addLevel(1, 1, new BitmapDrawable(context.getResources(), resource));
                    drawable.setBounds(0, 0, width, height);
                    drawable.setLevel(1);
                    // Setting the same Spanned again makes the TextView lay out with the new
                    // bounds. The span still holds this drawable, so getDrawable is not asked
                    // again.
                    textView.setText(textView.getText());
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                }
            });
            // Returned before the load ends; onResourceReady fills it later.
            return drawable;
        }
    }
}
