/*
 * A floating panel that shows a platform label and a running clock, and that can be dragged within
 * stored bounds. The host must pass the window's layout params and window manager through
 * setWindowParams before any drag, because the touch handler reads and updates them. setTimeRange
 * forwards the offset and start time to the inner TimeView, and show and close start and stop its
 * redraw loop; the close icon calls close. Stored preferences pick the label, the millisecond mode
 * and the drag bounds.
 */
package com.dalretia.jdqd.a_ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.dalretia.jdqd.R;
import com.dalretia.jdqd.SPUtil;

public class SuspensionTimeView extends RelativeLayout {
    View rootLayout; //根布局
    public ImageView closeImg; //关闭按钮
    public TextView timeText; //占位时间文本
    public TextView type; //显示平台
    Context context;

    TimeView timeView;
    /**
     * Set by show and close; nothing in this class reads it.
     */
    boolean shown = false;
    /**
     * Kept alongside the copies that setTimeRange hands to the TimeView, which does the actual
     * drawing.
     */
    long offset = 0;
    long startTime = 0;
    SPUtil spUtil;

    /**
     * Call before the user touches the panel, because ACTION_DOWN dereferences layoutParams.
     */
    public void setWindowParams(WindowManager.LayoutParams layoutParams, WindowManager windowManager) {
        this.layoutParams = layoutParams;
        this.windowManager = windowManager;
    }

    WindowManager windowManager;
    WindowManager.LayoutParams layoutParams;

    public SuspensionTimeView(Context context) {
        this(context, null);
    }

    public SuspensionTimeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Inflating with this view as root attaches the layout's children here, so the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.xuanfu_shijian, this);
        type = findViewById(R.id.tv_float);
        timeView = findViewById(R.id.tv_float2);
        timeText = findViewById(R.id.tv_float2_by);
        closeImg = findViewById(R.id.iv_float);
        rootLayout = findViewById(R.id.tv_bj);
        spUtil = SPUtil.getInstance();
        closeImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        rootLayout.setOnTouchListener(new OnTouchListener() {
            // Touch point and window position captured at ACTION_DOWN; each move is measured from
            // these, not from the previous move.
            int rawX, rawY, x, y;
            int maxWidth, maxHeight;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        rawX = (int) event.getRawX();
                        rawY = (int) event.getRawY();
                        x = layoutParams.x;
                        y = layoutParams.y;
                        // Bounds are read fresh on each touch-down from stored values, falling
                        // back to 260 by 200 dp in pixels.
                        maxWidth = spUtil.getInt("max_w", dpToPx(260));
                        maxHeight = spUtil.getInt("max_h", dpToPx(200));
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int mNowX = (int) event.getRawX();
                        int mNowY = (int) event.getRawY();
                        // Example: down at rawX 100 with window x 40, then a move to rawX 130,
                        // gives x = 40 + 30 = 70.
                        int movedX = mNowX - rawX;
                        int movedY = mNowY - rawY;
                        layoutParams.x = x + movedX;
                        layoutParams.y = y + movedY;
                        if (layoutParams.x < 0) {
                            layoutParams.x = 0;
                        }
                        if (layoutParams.y < 0) {
                            layoutParams.y = 0;
                        }
                        // Past the right bound, the window goes to maxWidth minus its layout
                        // width, e.g. 700 − 300 = 400.
                        if (layoutParams.x + rootLayout.getWidth() > maxWidth) {
                            layoutParams.x = maxWidth - layoutParams.width;
                        }
                        if (layoutParams.y + rootLayout.getHeight() > maxHeight) {
                            layoutParams.y = maxHeight - layoutParams.height;
                        }
                        windowManager.updateViewLayout(SuspensionTimeView.this, layoutParams);
                        break;
                }
                // Consuming every event keeps the move events of the gesture coming to this
                // listener.
                return true;
            }
        });

        setMillisType();
    }

    public void setMillisType() {
        // Sample strings of two lengths, chosen by the same stored flag TimeView reads, which
        // defaults to milliseconds on.
        if (SPUtil.getInstance().getBoolean("is_open_millis", true)) {
            timeText.setText("99:99:99:9990");
        } else {
            timeText.setText("99:99:99:90");
        }
        // Makes the TimeView re-read the flag, so the sample text and the clock format agree.
        timeView.initMetrics();
        invalidate();

    }

    public void setTimeRange(long offset, long startTime) {
        this.startTime = startTime;
        this.offset = offset;
        updateTypeText();
        timeView.setTimeRange(offset, startTime);
    }

    public void show() {
        setVisibility(VISIBLE);
        shown = true;
        timeView.start();
        // The label is refreshed on each show, so a changed stored type appears without recreating
        // the view.
        updateTypeText();
    }

    public void close() {
        setVisibility(GONE);
        shown = false;
        timeView.stop();
    }

    public void updateTypeText() {
        // Stored values 1 to 4 each select a platform label; 0, an absent key or any other value
        // gives the local-device label.
        switch (SPUtil.getInstance().getInt("suspension_type", 0)) {
            case 1:
                type.setText("淘宝：");
                break;
            case 2:
                type.setText("京东：");
                break;
            case 3:
                type.setText("苏宁：");
                break;
            case 4:
                type.setText("拼多多：");
                break;
            default:
                type.setText("本机：");
                break;
        }
    }

    public int dpToPx(int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
        // + 0.5, which truncates to 5.
        return (int) (dp * density + 0.5f);
    }
}
