/*
 * Stand-in for Banner 1.4's com.youth.banner.loader.ImageLoader, which no registry serves: the
 * app's subclass puts each banner image into the ImageView of its page.
 */
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

public abstract class ImageLoader {
    /**
     * Has no createImageView, so pages are always plain ImageViews made by Banner.
     */
    public abstract void displayImage(Context context, Object path, ImageView imageView);
}
