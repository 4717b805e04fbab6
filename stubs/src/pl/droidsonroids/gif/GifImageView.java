// Stand-in for android-gif-drawable (pl.droidsonroids.gif): the served AAR needs its Android-only native library, which cannot load on the JVM; only what the app uses.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView meant for GifDrawables. */
public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        // A GIF src shows still here; the library animates it.
        super(context, attrs);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
