/*
 * Adapts the activity's layout to the on-screen keyboard each time window insets arrive. It
 * records how far content may reach and pads the content by the keyboard height. It drops focus
 * from a text field when the keyboard closes and schedules TextActionRunnable work when it opens.
 * The insets are then passed on to the view's default handling.
 */
package app.progress;

import android.view.View;
import android.view.WindowInsets;
import android.widget.EditText;

import cv.nguoiquanli.notiksb.MainActivity;

public final class ImeInsetsListener implements View.OnApplyWindowInsetsListener {
    public final MainActivity activity;

    public ImeInsetsListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        boolean imeVisible = insets.isVisible(WindowInsets.Type.ime());
        int imeBottom = imeVisible ? insets.getInsets(WindowInsets.Type.ime()).bottom : 0;
        MainActivity activity = this.activity;
        // bottomLimit is the window bottom minus the keyboard height while the keyboard shows, and
        // Integer.MAX_VALUE, meaning no limit, otherwise.
        activity.bottomLimit = imeVisible ? activity.getWindowManager().getCurrentWindowMetrics().getBounds().bottom - imeBottom : Integer.MAX_VALUE;
        // Compared against the expected 25 dp plus keyboard height, so an unchanged padding is not
        // written again.
        boolean changedPadding = activity.contentLayout != null && activity.contentLayout.getPaddingBottom() != activity.dp(25) + imeBottom;
        if (changedPadding) {
            activity.contentLayout.setPadding(activity.dp(18), activity.dp(15), activity.dp(18), activity.dp(25) + imeBottom);
        }

        // imeWasVisible holds the previous keyboard visibility, so this fires only on the
        // shown-to-hidden transition.
        if (activity.imeWasVisible && !imeVisible && activity.getCurrentFocus() instanceof EditText) {
            activity.getCurrentFocus().clearFocus();
        }
        activity.imeWasVisible = imeVisible;

        if (imeVisible && activity.getCurrentFocus() instanceof EditText) {
            EditText focused = (EditText) activity.getCurrentFocus();
            // Variant 0 runs on the scroll view's next message, and variant 1 follows after 220
            // ms.
            activity.scrollView.post(new TextActionRunnable(activity, focused, 0));
            activity.handler.postDelayed(new TextActionRunnable(activity, focused, 1), 220);
        }
        return v.onApplyWindowInsets(insets);
    }
}
