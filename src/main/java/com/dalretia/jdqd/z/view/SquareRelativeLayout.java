/*
 * A RelativeLayout that always measures as a square whose side is the width it is offered. It
 * works out the width from the parent's width spec, then passes that width back to the superclass
 * as an EXACTLY spec for both width and height.
 */
package com.dalretia.jdqd.z.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareRelativeLayout extends RelativeLayout {

    public SquareRelativeLayout(Context context) {
        super(context);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // getDefaultSize returns the spec size for EXACTLY and AT_MOST, and 0 for UNSPECIFIED, so
        // an unbounded width gives a 0 by 0 layout.
        int width = getDefaultSize(0, widthMeasureSpec);//得到控件的宽
        int height = getDefaultSize(0, heightMeasureSpec);
        // Records the width so getMeasuredWidth can read it back in the next step.
        setMeasuredDimension(width, height);//设置控件宽高


        //调用父类的onMeasure()方法，并让宽高都符合我的要求。
        super.onMeasure(MeasureSpec.makeMeasureSpec(
                getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
                getMeasuredWidth(), MeasureSpec.EXACTLY));

    }
}
