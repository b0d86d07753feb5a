/*
 * Provides an ImageSpan that reserves line space for its drawable and draws it at a chosen
 * vertical position, by default centred on the text. getSize widens the font metrics it is given
 * so the line can fit the image, and draw offsets the canvas inside the line box that results.
 * Both read the alignment from mVerticalAlignment, which the constructor passes to ImageSpan.
 */
package com.dalretia.jdqd.z.view

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan
import androidx.annotation.IntDef
import java.lang.ref.WeakReference

/**
 * Description:文本中心跟图片中心对齐
 */
class MyImageSpan @JvmOverloads constructor(d: Drawable, verticalAlignment: Int = MyImageSpan.ALIGN_CENTER) : ImageSpan(d, verticalAlignment) {
    /**
     * Returns the right edge of the drawable's bounds as the span's width. When fm is non-null, it
     * rewrites only the metrics its alignment needs so the image fits inside them.
     */
    override fun getSize(
        paint: Paint,
        text: CharSequence,
        start: Int,
        end: Int,
        fm: Paint.FontMetricsInt?
    ): Int {
        val d = cachedDrawable
        val rect = d.bounds
        if (fm != null) {
            val pfm = paint.fontMetrics
            // Font padding above the ascent and below the descent. It is added back so the image's
            // top and bottom keep the same padding.
            val top = pfm.top - pfm.ascent
            val bottom = pfm.bottom - pfm.descent
            val spriteHeight = rect.height()
            when (mVerticalAlignment) {
                ImageSpan.ALIGN_BOTTOM -> {
                    val ascent = pfm.descent - spriteHeight
                    fm.ascent = ascent.toInt()
                    fm.top = (ascent + top).toInt()
                }
                ImageSpan.ALIGN_BASELINE -> {
                    fm.ascent = -spriteHeight
                    fm.top = (-spriteHeight.toFloat() + top).toInt()
                }
                MyImageSpan.ALIGN_TOP -> {
                    // Top alignment keeps the ascent and pushes only the descent down to the
                    // image's bottom.
                    val descent = pfm.ascent + spriteHeight
                    fm.descent = descent.toInt()
                    fm.bottom = (descent + bottom).toInt()
                }

                MyImageSpan.ALIGN_CENTER -> {
                    // Example: ascent -40, descent 10 gives lineHeight 50 and centerY -15. An
                    // image 60 high has a half of 30 by integer division, so ascent becomes -45
                    // and descent 15.
                    val lineHeight = pfm.descent - pfm.ascent
                    val centerY = pfm.descent - lineHeight / 2
                    val drawableHeight = spriteHeight / 2
                    val dTop = centerY - drawableHeight
                    val dBottom = centerY + drawableHeight
                    fm.ascent = dTop.toInt()
                    fm.top = (dTop + top).toInt()
                    fm.descent = dBottom.toInt()
                    fm.bottom = (dBottom + bottom).toInt()
                }

                else -> {
                    val ascent = pfm.descent - spriteHeight
                    fm.ascent = ascent.toInt()
                    fm.top = (ascent + top).toInt()
                }
            }
        }
        return rect.right
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {
        val b = getDrawable()
        val drawableSize = b.bounds
        val transY: Float = when (mVerticalAlignment) {
            // Unknown alignments fall through to the bottom case here and in getSize.
            ImageSpan.ALIGN_BOTTOM -> { (bottom - drawableSize.height()).toFloat() }
            MyImageSpan.ALIGN_TOP -> { top.toFloat() }
            ImageSpan.ALIGN_BASELINE -> { (y - drawableSize.height()).toFloat() }

            // Example: top 0, bottom 60, image 40 gives an offset of 10. The integer division
            // drops any odd pixel.
            MyImageSpan.ALIGN_CENTER -> {
                ((bottom - top - drawableSize.height()) / 2 + top).toFloat()
            }
            else -> { (bottom - drawableSize.height()).toFloat() }
        }

        // Save and restore keep the translate from shifting later drawing on the same canvas.
        canvas.save()
        canvas.translate(x, transY)
        b.draw(canvas)
        canvas.restore()
    }

    /**
     * Keeps the drawable through a weak reference and calls getDrawable again once it has been
     * collected.
     */
    private val cachedDrawable: Drawable
        get() {
            var d: Drawable?
            val ref: WeakReference<Drawable>? = mDrawableRef
            d = null
            if (ref != null) {
                d = ref.get()
            }
            if (d == null) {
                d = getDrawable()
                mDrawableRef = WeakReference(d!!)
            }
            return d!!
        }

    private var mDrawableRef: WeakReference<Drawable>? = null
    companion object {
        const val ALIGN_TOP = 3
        const val ALIGN_CENTER = 4
    }

    /**
     * A source-only annotation that lists the two alignment values this class adds.
     */
    @IntDef(value = [ALIGN_TOP, ALIGN_CENTER])
    @Retention(AnnotationRetention.SOURCE)
    annotation class Alignment

}
