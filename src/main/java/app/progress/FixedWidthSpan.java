/*
 * Replaces its text with a blank gap exactly width pixels wide: getSize reports width whatever the
 * text or paint, and draw paints nothing.
 */
package app.progress;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

/**
 * Invisible span that takes a fixed width.
 */
public final class FixedWidthSpan extends ReplacementSpan {
    public final int width;

    public FixedWidthSpan(int width) {
        this.width = width;
    }

    @Override
    public final int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return this.width;
    }

    @Override
    public final void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
    }
}
