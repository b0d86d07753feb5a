/*
 * Center-crops a Glide image to the requested size and repaints it into a pooled ARGB_8888 bitmap
 * through a bitmap shader. It first draws a rounded rectangle with the corner radius held in
 * pixels. It then draws a plain rectangle from y = 140 to the bottom edge, so the lower corners
 * are painted square while the top corners stay rounded.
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

public class GlideRoundTransform extends BitmapTransformation {
    private float radius = 0f;

    public GlideRoundTransform(int dp) {
        // Converts dp to pixels with the system density; for example, density 3.0 and dp 4 give a
        // radius of 12 pixels.
        this.radius = Resources.getSystem().getDisplayMetrics().density * dp;
    }

    public GlideRoundTransform() {
        // Defaults to a 4 dp radius.
        this(4);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // The crop runs first, so roundCrop receives a bitmap already sized outWidth by outHeight
        // and draws it one to one.
        return roundCrop(pool, TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight));
    }

    private Bitmap roundCrop(BitmapPool pool, Bitmap source) {
        if (source == null) return null;

        // Takes a bitmap of the same size from the pool so the shader maps each source pixel to
        // the same position.
        Bitmap result = pool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();

        // CLAMP on both axes only matters outside the source bounds, and the drawn shapes never
        // reach there.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);

        RectF rectF = new RectF(0f, 0f, source.getWidth(), source.getHeight());
        // 先画圆角
        canvas.drawRoundRect(rectF, radius, radius, paint);

        // 再画矩形，填充下边圆角
        rectF = new RectF(0f, 140f, source.getWidth(), source.getHeight());
        // The rectangle spans the full width from row 140 down, covering both bottom corners; for
        // a 300 by 300 bitmap with radius 12, the top corners stay rounded and the bottom corners
        // come out square.
        canvas.drawRect(rectF, paint);

        return result;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {

    }
}
