/*
 * Stand-in for EasyRefreshLayout (com.ajguan.library.EasyRefreshLayout), which no registry serves:
 * a SwipeRefreshLayout whose EasyEvent hears onRefreshing on a pull-down and onLoadMore on a pull-up
 * once the content can scroll no further; the refresh head view shows while refreshing, and
 * refreshComplete() ends both.
 */
package com.ajguan.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class EasyRefreshLayout extends SwipeRefreshLayout {
    private final int touchSlop;
    private EasyEvent event;
    private View content;
    private View headView;
    private float downY;
    private boolean loadingMore;

    public EasyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setOnRefreshListener(() -> {
            if (headView != null) {
                headView.setVisibility(VISIBLE);
            }
            if (event != null) {
                event.onRefreshing();
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout's one child; SwipeRefreshLayout's own spinner was added before it.
        content = getChildAt(getChildCount() - 1);
    }

    public void addEasyEvent(EasyEvent event) {
        this.event = event;
    }

    public void setRefreshHeadView(View view) {
        if (headView != null) {
            removeView(headView);
        }
        headView = view;
        view.setVisibility(isRefreshing() ? VISIBLE : GONE);
        addView(view);
    }

    /** Ends a refresh and a load-more. */
    public void refreshComplete() {
        setRefreshing(false);
        loadingMore = false;
        if (headView != null) {
            headView.setVisibility(GONE);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && downY - ev.getY() > touchSlop
                && event != null && !loadingMore && !isRefreshing() && !content.canScrollVertically(1)) {
            loadingMore = true;
            event.onLoadMore();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headView != null) {
            headView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (headView != null) {
            headView.layout(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + headView.getMeasuredWidth(), getPaddingTop() + headView.getMeasuredHeight());
        }
    }

    public interface EasyEvent {
        void onLoadMore();

        void onRefreshing();
    }
}
