/*
 * Forwards every finished edit of its TextView to owner.updateClockText; the before and during
 * callbacks do nothing.
 */
package app.progress;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

public final class SettingsTextWatcher implements TextWatcher {
    public final StatusBarLayoutManager owner;
    public final TextView textView;

    public SettingsTextWatcher(StatusBarLayoutManager owner, TextView textView) {
        this.owner = owner;
        this.textView = textView;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // Skipped while owner.reentryGuard yields true, so edits made while the guard is set do
        // not re-enter updateClockText.
        if (!(Boolean) owner.reentryGuard.get()) {
            owner.updateClockText(textView);
        }
    }
}
