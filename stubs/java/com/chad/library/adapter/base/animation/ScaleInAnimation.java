/*
 * Stand-in for BaseRecyclerViewAdapterHelper 2.x's
 * com.chad.library.adapter.base.animation.ScaleInAnimation, which no registry serves: rows grow
 * from half size as they first appear.
 */
package com.chad.library.adapter.base.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

public class ScaleInAnimation {
    /**
     * The start scale is fixed at half here; the library's class also takes it as a constructor
     * argument.
     */
    public Animator[] getAnimators(View view) {
        return new Animator[]{
                ObjectAnimator.ofFloat(view, "scaleX", 0.5f, 1f).setDuration(300),
                ObjectAnimator.ofFloat(view, "scaleY", 0.5f, 1f).setDuration(300)
        };
    }
}
