/*
 * Carries three untyped arguments and runs one of two jobs chosen by kind. Kind 1 recomputes an
 * OverlayCoordinator's panelExpanded flag and resyncs it. Kind 0 validates an EditText's text and
 * saves it under a setting key. The casts in run define what each slot must hold.
 */
package app.progress;

import android.widget.EditText;

import cv.nguoiquanli.notiksb.ActiveListener;
import cv.nguoiquanli.notiksb.MainActivity;

public final class SettingSaveTask implements Runnable {

    public final int kind;
    /**
     * A wrong type in any slot for the chosen kind throws ClassCastException in run.
     */
    public final Object first, second, third;

    public SettingSaveTask(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public void run() {
      switch(kind) {
          case 1:  {
            OverlayCoordinator overlayCoordinator = (OverlayCoordinator) this.first;
            // Example: true with 0.005 gives false, true with 0.5 gives true, and false always
            // gives false.
            overlayCoordinator.panelExpanded = ((Boolean) this.second).booleanValue() && ((Float) this.third).floatValue() > 0.01f;
            overlayCoordinator.syncSuspended();

            break;
        }
          case 0:  {
            MainActivity self = (MainActivity) this.first;
                  String key = (String) this.second;
                  EditText editText = (EditText) this.third;
                       
                              // Here second is the preference key and third is the field being
                              // edited.
                              String s = editText.getText().toString();
                              boolean isFormat = key.equals("format") || key.equals("clock_custom") || key.equals("date_custom") || key.startsWith("progress_custom_color");
                              // Free-text settings are capped at 100 characters; numeric ones are range-checked.
                              if (isFormat && s.length() > 100) {
                                  s = s.substring(0, 100);
                              }
                              // Example: "right_indicator_size" accepts 50..200, so "40" is
                              // dropped, "battery_width" accepts 0..80, and "network_padding"
                              // accepts -100..100. Text that is out of range or not a number
                              // returns silently, leaving the stored value and the field's text as
                              // they were.
                              if (!isFormat) {
                                  try {
                                      int value = Integer.parseInt(s);
                                      int min = 0;
                                      if (key.startsWith("progress_circle_x") || key.startsWith("progress_circle_y") || key.equals("progress_linear_offset") || key.equals("network_padding") || key.equals("network_line_gap")) {
                                          min = -100;
                                      } else if (key.equals("right_indicator_size")) {
                                          min = 50;
                                      }
                                      int max = key.equals("network_threshold") ? 100000 : (key.equals("battery_width") ? 80 : (key.equals("right_indicator_size") ? 200 : 100));
                                      if (value < min || value > max) {
                                          return;
                                      }
                                  } catch (NumberFormatException e) {
                                      return;
                                  }
                              }
                              // The text is stored as typed, not as the parsed int, so "+5" and
                              // "5" are saved as different strings. The write and the
                              // notifications happen only when the text differs from the stored
                              // string.
                              if (!s.equals(self.createDeviceProtectedStorageContext()
                                      .getSharedPreferences("statusbar", android.content.Context.MODE_PRIVATE)
                                      .getString(key, ""))) {
                                  // commit is synchronous, so the value is stored before observers
                                  // are notified.
                                  self.createDeviceProtectedStorageContext()
                                          .getSharedPreferences("statusbar", android.content.Context.MODE_PRIVATE)
                                          .edit().putString(key, s).commit();
                                  self.getContentResolver().notifyChange(RuleSync.statusBarUri, null);
                                  if (key.startsWith("progress_")) {
                                      ActiveListener.requestRefresh();
                                  }
                                  if (MainActivity.isRestartKey(key)) {
                                      self.markRestartPending();
                                  }
                              }
                    break;
        }
    }
}
}
