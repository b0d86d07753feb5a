/*
 * Stand-in for the gcssloop pager snap helper (com.gcssloop.widget.PagerGridSnapHelper), which
 * no registry serves: a fling or drag on a PagerGridLayoutManager settles on a whole page.
 */
package com.gcssloop.widget;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

public class PagerGridSnapHelper extends SnapHelper {

    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        PagerGridLayoutManager manager = (PagerGridLayoutManager) layoutManager;
        int page = manager.getPosition(targetView) / manager.getOnePageSize();
        return new int[]{page * manager.getPageWidth() - manager.getOffsetX(), 0};
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        PagerGridLayoutManager manager = (PagerGridLayoutManager) layoutManager;
        if (manager.getPageWidth() <= 0) {
            return null;
        }
        int page = Math.round((float) manager.getOffsetX() / manager.getPageWidth());
        return manager.findViewByPosition(page * manager.getOnePageSize());
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        PagerGridLayoutManager manager = (PagerGridLayoutManager) layoutManager;
        if (manager.getPageWidth() <= 0 || manager.getItemCount() == 0) {
            return RecyclerView.NO_POSITION;
        }
        int page = manager.getOffsetX() / manager.getPageWidth() + (velocityX > 0 ? 1 : 0);
        int lastPage = (manager.getItemCount() - 1) / manager.getOnePageSize();
        return Math.min(page, lastPage) * manager.getOnePageSize();
    }
}
