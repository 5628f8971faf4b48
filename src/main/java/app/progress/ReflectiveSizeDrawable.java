/*
 * Draws another drawable at whatever size this wrapper's bounds give it. It does this by writing
 * that size into two int fields of the inner drawable, reached through reflection. The constructor
 * records those fields, the inner bounds and the inner callback, then swaps in a mode-0
 * WrappedDrawableCallback so the inner drawable's redraws reach this wrapper. draw() sets the
 * fields, paints into a tinted, alpha-blended layer and then restores the fields, and
 * restoreOriginal() undoes the wrapping. Both lock on the inner drawable so they never interleave.
 */
package app.progress;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class ReflectiveSizeDrawable extends Drawable {
    public static final int DEFAULT_MODE = 0;

    public final Field widthField;
    public final Field heightField;
    public final int originalWidth;
    public final int originalHeight;
    public final Rect originalBounds;
    public final android.graphics.drawable.Drawable.Callback originalCallback;
    public final WrappedDrawableCallback callbackForwarder;
    public final Drawable wrapped;
    public int alpha = 255;
    /**
     * -1 is all bits set, which is opaque white in ARGB. draw() applies it with SRC_IN, so the
     * inner drawable keeps its shape but is filled with this color.
     */
    public int tintColor = -1;
    public long frameTime;

    public ReflectiveSizeDrawable(Drawable drawable, Field field, Field field1) throws IllegalAccessException {
        this.wrapped = drawable;
        this.widthField = field;
        this.heightField = field1;
        // These saved values are what restoreOriginal writes back. Reading them before the
        // callback swap means a failing read aborts construction with the inner callback
        // untouched.
        this.originalWidth = field.getInt(drawable);
        this.originalHeight = field1.getInt(drawable);
        this.originalBounds = new Rect(drawable.getBounds());
        this.originalCallback = drawable.getCallback();
        this.callbackForwarder = new WrappedDrawableCallback(this, DEFAULT_MODE);
        drawable.setCallback(this.callbackForwarder);
    }

    public final void restoreOriginal() {
        synchronized (wrapped) {
            try {
                // The old callback goes back only if the forwarder is still installed, so a
                // callback set by other code after wrapping is kept.
                if(wrapped.getCallback() == callbackForwarder)
                    wrapped.setCallback(originalCallback);
                widthField.setInt(wrapped, originalWidth);
                heightField.setInt(wrapped, originalHeight);
                try {
                    // After the size fields are reset, the inner class's private resizeDrawable
                    // recomputes its layout from them. Any failure here, including the method
                    // being absent, falls through to the saved bounds.
                    Method method = wrapped.getClass().getDeclaredMethod("resizeDrawable", new Class[0]);
                    method.setAccessible(true);
                    method.invoke(wrapped, new Object[0]);
                } catch (Throwable throwable1) {
                    // Without the private resize hook, fall back to the saved bounds.
                    wrapped.setBounds(originalBounds);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect rect1 = getBounds();
        // Empty bounds or zero alpha draw nothing.
        if(!rect1.isEmpty() && alpha != 0) {
            Drawable drawable;
            drawable = wrapped;
            synchronized (drawable) {
            try {
            int w = rect1.width();
            int h = rect1.height();
            int ow = widthField.getInt(wrapped);
            int oh = heightField.getInt(wrapped);
            Rect rect = wrapped.getBounds();
            // The inner drawable is laid out at the origin with this wrapper's size, and the
            // canvas is translated instead. setBounds is skipped when the bounds already match, to
            // avoid a needless bounds change.
            if(rect.left != 0 || rect.top != 0 || rect.right != w || rect.bottom != h) {
                    wrapped.setBounds(0, 0, w, h);
                
            }
            widthField.setInt(wrapped, w);
            heightField.setInt(wrapped, h);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setAlpha(alpha);
            paint.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
            // The layer collects everything the inner draw paints and composites it once with this
            // paint. Alpha and the SRC_IN tint therefore apply to the finished image rather than
            // to each stroke.
            int layer = canvas.saveLayer(rect1.left, rect1.top, rect1.right, rect1.bottom, paint);
            try {
                canvas.translate(rect1.left, rect1.top);
                canvas.clipRect(0,0, w, h);
                wrapped.draw(canvas);
            } finally {
                // The finally block restores the canvas and the two size fields even when the
                // inner draw throws.
                canvas.restoreToCount(layer);
                widthField.setInt(wrapped, ow);
                heightField.setInt(wrapped, oh);
            }
            } catch (Throwable ignored) {
                // Errors while drawing are ignored.
            }
            }
        }
    }

    @Override
    public int getOpacity() {
        // Always translucent, because the result is blended through a layer with alpha and a tint.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        // The value is forwarded to the inner drawable. The layer alpha used in draw() comes from
        // the alpha field, which is set separately.
        wrapped.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorfilter) {
        wrapped.setColorFilter(colorfilter);
        invalidateSelf();
    }

}
