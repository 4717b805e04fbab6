// Stand-in for android-gif-drawable (pl.droidsonroids.gif): the served AAR needs its Android-only native library, which cannot load on the JVM; only what the app uses.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.io.IOException;

/**
 * A drawable made from a drawable resource. The stand-in decodes no GIF frames: it shows the
 * resource as the platform decodes it (the first frame of a GIF, or any other drawable).
 */
public class GifDrawable extends Drawable {

    private final Drawable frame;

    /** @throws IOException if the resource cannot be read */
    public GifDrawable(Resources res, int id) throws IOException {
        Drawable d;
        try {
            d = res.getDrawable(id, null);
        } catch (Resources.NotFoundException e) {
            // A missing resource becomes an IOException here; the library lets
            // Resources.NotFoundException through.
            throw new IOException("cannot read drawable resource 0x" + Integer.toHexString(id), e);
        }
        if (d == null) {
            throw new IOException("cannot decode drawable resource 0x" + Integer.toHexString(id));
        }
        frame = d;
    }

    @Override
    public void draw(Canvas canvas) {
        frame.draw(canvas);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        frame.setBounds(bounds);
    }

    @Override
    public int getIntrinsicWidth() {
        return frame.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return frame.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        frame.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        frame.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
