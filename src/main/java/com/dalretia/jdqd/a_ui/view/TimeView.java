/*
 * A text view that, while running, redraws itself every frame with a clock built from a start time
 * and an offset. A stored flag chooses the format with or without milliseconds. start sets running
 * and invalidates; each onDraw sets the new text and invalidates again, so the loop lasts until
 * stop clears running. initMetrics re-reads the flag and recomputes the text metrics, and
 * setTextSize calls it.
 */
package com.dalretia.jdqd.a_ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.dalretia.jdqd.CommonUtil;
import com.dalretia.jdqd.SPUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeView extends AppCompatTextView {
    /**
     * Set only through setTimeRange.
     */
    long offset = 0;
    long startTime = 0;
    boolean isOpenMillis = true;

    public TimeView(Context context) {
        super(context);
        initMetrics();
    }

    public TimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMetrics();
    }

    public void setTimeRange(long offset, long startTime) {
        this.startTime = startTime;
        this.offset = offset;
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        initMetrics();
    }

    private boolean running = false;
    private float viewHeight = 0;

    private Paint paint = null;
    private float spareOffset = 0;
    private float baselineY = 0;

    public void start() {
        running = true;
        initMetrics();
        invalidate();
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public void initMetrics() {
        paint = getPaint();
        viewHeight = getHeight();

        // 查询本地是否开启毫秒模式
        isOpenMillis = SPUtil.getInstance().getBoolean("is_open_millis", true);
        if (viewHeight > 0) {
            // A measured height of 60 with text size 30 gives a baseline of 30 + 10 = 40.
            baselineY = viewHeight / 2 + getTextSize() / 3;
        } else {
            baselineY = getTextSize() + getPaddingTop();
        }

    }

    @Override
    public void onDraw(Canvas canvas) {
        if (running) {
            // Example: now 10000, startTime 4000, offset 200 gives 10000 − 4000 + 100 = 6100 ms.
            long timer = CommonUtil.currentTimeMillis() - startTime + offset / 2;

            if (isOpenMillis) {
                setText(timeMillis(timer));
            } else {
                setText(time(timer));
            }

            // Invalidating inside onDraw schedules the next frame, which keeps the clock moving
            // while running is true.
            invalidate();
        }
        super.onDraw(canvas);
    }

    //获取时分秒毫秒
    public String timeMillis(long timeInMillis) {
        String t = "";
        try {
            // SimpleDateFormat formats in the device's default time zone, so the hour field
            // depends on that zone.
            t = new SimpleDateFormat("HH:mm:ss").format(new Date(timeInMillis));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The remainder is prefixed with zeros, e.g. 6100 gives "0000100", and
        // CommonUtil.textRight is then given a length of 3.
        return t + "." + CommonUtil.textRight("0000" + timeInMillis % 1000, 3);
    }

    //获取时分秒
    public static String time(long timeInMillis) {
        String t = "";
        try {
            t = new SimpleDateFormat("HH:mm:ss").format(new Date(timeInMillis));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The single digit is tenths of a second: 6100 % 1000 = 100, and 100 / 100 = 1.
        return t + "." + (timeInMillis % 1000) / 100;
    }
}
