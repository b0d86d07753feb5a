/*
 * Stand-in for Banner 1.4's com.youth.banner.Transformer, which no registry serves: the page
 * animations the app picks from (it uses Default, the plain slide).
 */
package com.youth.banner;

import androidx.viewpager.widget.ViewPager;

public class Transformer {
    /**
     * Only Default exists here, as an instance; the library's Transformer fields are transformer
     * classes.
     */
    public static final ViewPager.PageTransformer Default = (page, position) -> {
    };
}
