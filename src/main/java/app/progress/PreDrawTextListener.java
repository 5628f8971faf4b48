/*
 * Pre-draw listener that reapplies StatusBarLayoutManager.updateClockText to a clock TextView. It
 * does so whenever the view's text differs from the last one seen or its typeface weight is not
 * 400.
 */
package app.progress;

import android.view.ViewTreeObserver;
import android.widget.TextView;

public final class PreDrawTextListener implements ViewTreeObserver.OnPreDrawListener {
    public final StatusBarLayoutManager owner;
    public final TextView view;
    /**
     * A one-element array holding the last text seen, so the listener can replace it. Texts are
     * compared by reference, so any new CharSequence instance triggers an update.
     */
    public final CharSequence[] texts;

    public PreDrawTextListener(StatusBarLayoutManager manager, TextView textview, CharSequence[] acharsequence) {
        this.owner = manager;
        this.view = textview;
        this.texts = acharsequence;
    }

    @Override
    public final boolean onPreDraw() {
        StatusBarLayoutManager maier = owner;
        TextView textview = view;
        if(textview.isAttachedToWindow() && (textview.getText() != texts[0] || textview.getTypeface() != null && textview.getTypeface().getWeight() != 400)) {
            maier.updateClockText(textview);
            // The text is recorded after updateClockText, so the change it made is not treated as
            // new on the next frame.
            texts[0] = textview.getText();
        }
        // Returning true means the draw always proceeds.
        return true;
    }
}
