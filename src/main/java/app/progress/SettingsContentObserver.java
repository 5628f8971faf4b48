/*
 * Reacts to a content change by reloading the full settings map from the view's context into the
 * owner. It then posts DispatchTask 8 to the owner's main handler.
 */
package app.progress;

import android.database.ContentObserver;
import android.os.Handler;
import android.view.View;

import app.ui.DispatchTask;

public final class SettingsContentObserver extends ContentObserver {
    public final StatusBarLayoutManager owner;
    public final View view;

    public SettingsContentObserver(StatusBarLayoutManager owner, Handler handler, View view) {
        super(handler);
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void onChange(boolean selfChange) {
        StatusBarLayoutManager owner = this.owner;
        // The owner's map is replaced as a whole before the task is posted.
        owner.settings = StatusTextFormatter.loadSettingsMap(view.getContext());
        owner.mainHandler.post(new DispatchTask(8, owner));
    }
}
