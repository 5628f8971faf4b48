/*
 * Passes a wrapped drawable's redraw and scheduling requests on to the drawable that wraps it,
 * with the mode choosing how. ReflectiveSizeDrawable installs an instance with mode 0 on the
 * drawable it wraps. Each request the inner drawable makes then goes first to the callback it had
 * before wrapping and then to the wrapper itself. Any other mode only calls the held drawable's own
 * invalidateSelf, scheduleSelf or unscheduleSelf.
 */
package app.progress;

import android.graphics.drawable.Drawable;

public final class WrappedDrawableCallback implements Drawable.Callback {
    /**
     * Mode 0 expects the held drawable to be a ReflectiveSizeDrawable and any other value takes any
     * drawable. A mismatch in mode 0 throws ClassCastException on the first callback.
     */
    public final int mode;
    public final Drawable drawable;

    public WrappedDrawableCallback(Drawable drawable, int mode) {
        this.mode = mode;
        this.drawable = drawable;
    }

    @Override
    public final void invalidateDrawable(Drawable drawable) {
        switch (mode) {
            default:
                this.drawable.invalidateSelf();
                return;
            case 0: {
                ReflectiveSizeDrawable reflectivesizedrawable = (ReflectiveSizeDrawable) this.drawable;
                android.graphics.drawable.Drawable.Callback callback = reflectivesizedrawable.originalCallback;
                // The pre-wrap callback is null when the inner drawable had none when it was
                // wrapped, and then only the wrapper is notified.
                if (callback != null)
                    callback.invalidateDrawable(drawable);
                // Invalidating the wrapper makes its host redraw it, and the wrapper's draw() is
                // what paints the inner drawable's new frame.
                reflectivesizedrawable.invalidateSelf();
                return;
            }
        }
    }

    @Override
    public final void scheduleDrawable(Drawable drawable, Runnable runnable, long l) {
        switch (mode) {
            default:
                this.drawable.scheduleSelf(runnable, l);
                return;
            case 0:
                {
                ReflectiveSizeDrawable reflectivesizedrawable = (ReflectiveSizeDrawable) this.drawable;
                android.graphics.drawable.Drawable.Callback callback = reflectivesizedrawable.originalCallback;
                if (callback != null)
                    callback.scheduleDrawable(drawable, runnable, l);
                reflectivesizedrawable.scheduleSelf(runnable, l);
                return;
                }
        }
    }

    @Override
    public final void unscheduleDrawable(Drawable drawable, Runnable runnable) {
        switch (mode) {
            default:
                this.drawable.unscheduleSelf(runnable);
                return;
            case 0:
                {
                ReflectiveSizeDrawable reflectivesizedrawable = (ReflectiveSizeDrawable) this.drawable;
                android.graphics.drawable.Drawable.Callback callback = reflectivesizedrawable.originalCallback;
                if (callback != null)
                    callback.unscheduleDrawable(drawable, runnable);
                reflectivesizedrawable.unscheduleSelf(runnable);
                return;
                }
        }
    }


}
