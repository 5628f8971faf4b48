/*
 * ContentObserver that redraws one ProgressView whenever the observed content changes; the
 * callback runs on the handler passed in, and the kind value does not change the outcome.
 */
package app.progress;

import android.database.ContentObserver;
import android.os.Handler;

public final class ProgressObserver extends ContentObserver {
    public final int kind;
    public final ProgressView overlay;

    public ProgressObserver(Handler handler, ProgressView progressView, int kind) {
        super(handler);
        this.kind = kind;
        this.overlay = progressView;
    }

    @Override
    public final void onChange(boolean selfChange) {
        switch (kind) {
            case 0 -> overlay.refresh();
            default -> overlay.refresh();
        }
    }
}
