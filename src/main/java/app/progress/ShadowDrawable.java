/*
 * Draws a rounded rectangle in the activity's surface colour, inset from its bounds and casting a
 * soft shadow. The inset leaves room inside the bounds for the shadow blur, which would otherwise
 * be clipped at the edges. Alpha is kept and applied over the colour on each draw; colour filter
 * changes go to the shared paint. Both trigger a redraw.
 */
package app.progress;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import cv.nguoiquanli.notiksb.MainActivity;

public final class ShadowDrawable extends Drawable {
    public final MainActivity activity;
    public final int inset;
    /**
     * Anti-aliased, which keeps the rounded corners smooth.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final int radius;
    public int alpha = 255;

    public ShadowDrawable(MainActivity mainActivity, int i, int i2) {
        this.activity = mainActivity;
        this.inset = i;
        this.radius = i2;
    }

    @Override // android.graphics.drawable.Drawable
    public final void draw(Canvas canvas) {
        Rect bounds = getBounds();
        MainActivity mainActivity = this.activity;
        this.paint.setColor(mainActivity.surfaceColor);
        // setColor replaces the paint's alpha with the colour's own, so the requested alpha is
        // applied over it afterwards.
        this.paint.setAlpha(this.paint.getAlpha() * this.alpha / 255);
        Paint paint = this.paint;
        // Shadow radius is 17 dp with no offset, so it spreads evenly on all sides.
        paint.setShadowLayer(mainActivity.dp(17), 0.0f, 0.0f, -1073741824);
        int i = this.inset;
        // With inset 20 and bounds 0,0,300,200, the shape fills 20,20 to 280,180.
        canvas.drawRoundRect(new RectF(bounds.left + i, bounds.top + i, bounds.right - i, bounds.bottom - i), this.radius, this.radius, this.paint);
        // Cleared after drawing so the shadow setting does not stay on the paint between draws.
        this.paint.clearShadowLayer();
    }

    @Override // android.graphics.drawable.Drawable
    public final int getOpacity() {
        // Translucent, because the corners and shadow are partly transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override // android.graphics.drawable.Drawable
    public final void setAlpha(int i) {
        this.alpha = i;
        invalidateSelf();
    }

    @Override // android.graphics.drawable.Drawable
    public final void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
        invalidateSelf();
    }
}
