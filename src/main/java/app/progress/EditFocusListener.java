/*
 * Ties an EditText's focus to a save task. Losing focus saves the field at once, and gaining focus
 * schedules a TextActionRunnable with mode 2 on the activity's handler after 230 ms.
 */
package app.progress;

import android.view.View;
import android.widget.EditText;

import cv.nguoiquanli.notiksb.MainActivity;

// Saves the field when it loses focus.
public final class EditFocusListener implements View.OnFocusChangeListener {
    public final MainActivity activity;
    public final SettingSaveTask saveTask;
    public final EditText editText;

    
    public EditFocusListener(MainActivity activity, SettingSaveTask saveTask, EditText editText) {
        this.activity = activity;
        this.saveTask = saveTask;
        this.editText = editText;
    }

    @Override
    public void onFocusChange(View focusedView, boolean hasFocus) {
        if (!hasFocus) {
                // The save runs on the calling thread; it is not posted.
                saveTask.run();
            
        } else {
           
            // Each focus gain posts a new runnable.
            activity.handler.postDelayed(new TextActionRunnable(activity, editText, 2), 230);
            
        }
    }
}
