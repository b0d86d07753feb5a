/*
 * FragmentTabHost subclass that adds nothing; its two-argument constructor is the one layout
 * inflation calls.
 */
package com.dalretia.jdqd.a_ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.fragment.app.FragmentTabHost;

/**
 * The home screen's bottom tab host, declared in activity_home as @android:id/tabhost.
 */
public class CommonTabHost extends FragmentTabHost {

    public CommonTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
