/*
 * Supplies one image view per banner page. createView makes the view and UpdateUI loads the page's
 * image URL into it, so createView must run first.
 */
package com.zallatec.xqb.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zallatec.xqb.R;

public class BannerImageHolder implements com.bigkoo.convenientbanner.holder.Holder<String> {
    private ImageView imageView;

    /**
     * Caches in memory and on disk. RGB_565 uses 2 bytes per pixel instead of 4.
     */
    DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    @Override
    public View createView(Context context) {
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        return imageView;
    }

    @Override
    public void UpdateUI(Context context, int position, String data) {
        // The logo shows while the load runs, so a reused view does not keep showing its previous
        // image.
        imageView.setImageResource(R.drawable.logo);

        ImageLoader.getInstance().displayImage(data, imageView, displayOptions);
    }
}
