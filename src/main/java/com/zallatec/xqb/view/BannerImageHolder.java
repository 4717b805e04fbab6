package com.zallatec.xqb.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.c.a.b.c_2;
import com.c.a.b.d_2;
import com.zallatec.xqb.R;

public class BannerImageHolder implements com.bigkoo.convenientbanner.b.b<String> {
    private ImageView imageView;

    /**
     * RGB_565 stores 2 bytes per pixel and has no alpha channel.
     */
    c_2 displayOptions = new c_2.a()
            .b(true)
            .d(true)
                .a(Bitmap.Config.RGB_565)
            .a();

    @Override
    public View a(Context context) {
        // The bind method below uses this field, so it must run after this one.
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        return imageView;
    }

    @Override
    public void a(Context context, int position, String data) {
        imageView.setImageResource(R.drawable.logo);

        d_2.a().a(data, imageView, displayOptions);
    }
}
