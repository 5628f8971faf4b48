/*
 * Handles every editor action on the field, whatever actionId or KeyEvent arrives. It runs the
 * save task, clears focus and hides the soft keyboard.
 */
package app.progress;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import cv.nguoiquanli.notiksb.MainActivity;

// Saves the field on an editor action, then clears focus and hides the keyboard.
public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final MainActivity activity;
    public final SettingSaveTask saveTask;
    public final EditText editText;

    public EditorActionListener(MainActivity activity, SettingSaveTask saveTask, EditText editText) {
        this.activity = activity;
        this.saveTask = saveTask;
        this.editText = editText;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        
            // The save also runs when event is null, as it is for IME actions.
            saveTask.run();
            
            editText.clearFocus();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // getSystemService can return null, so the keyboard is hidden only when the manager
            // exists.
            if (imm != null) {
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
            // Returning true marks the action as handled, so the editor does not apply its default
            // behavior.
            return true;
        
    }
}
