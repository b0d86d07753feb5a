/*
 * Center-crops a Glide image to the requested size, then draws it once as a rounded rectangle
 * through a bitmap shader into a pooled ARGB_8888 bitmap of the same size, so all four corners are
 * rounded by the same pixel radius.
 */
package com.dalretia.jdqd.z.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.security.MessageDigest;

public class GlideRoundTransform2 extends BitmapTransformation {
    private float radius = 0f;

    public GlideRoundTransform2(int dp) {
        // Multiplies the dp value by the system display density; 4 dp on a density 2.0 screen
        // gives 8 pixels.
        this.radius = Resources.getSystem().getDisplayMetrics().density * dp;
    }

    public GlideRoundTransform2() {
        this(4);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // The centerCrop result already has the output size, which is why roundCrop can size its
        // canvas from the source.
        return roundCrop(pool, TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight));
    }

    private Bitmap roundCrop(BitmapPool pool, Bitmap source) {
        if (source == null) return null;

        // The pooled bitmap matches the source size, so the shader needs no matrix to line the
        // pixels up.
        Bitmap result = pool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();

        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Anti-aliasing smooths the curved corner edges.
        paint.setAntiAlias(true);

        RectF rectF = new RectF(0f, 0f, source.getWidth(), source.getHeight());
        // 先画圆角
        canvas.drawRoundRect(rectF, radius, radius, paint);

        return result;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {

    }
}
