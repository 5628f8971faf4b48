/*
 * Runs one of several MainActivity actions chosen by the action code. These open the notification
 * listener settings, restart the system UI, switch to the app settings page, export or import a
 * plain-text settings file through the document picker, or by default open a web page.
 */
package app.progress;

import android.content.Intent;
import android.net.Uri;
import android.view.HapticFeedbackConstants;
import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
  public final int action; public final cv.nguoiquanli.notiksb.MainActivity mainActivity;
  public ActionClickListener(cv.nguoiquanli.notiksb.MainActivity activity, int key) {
    action = key;
    mainActivity = activity;
  }
  @Override public final void onClick(View view) { switch(action){
    case 0:
    Intent intent =new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
   
    mainActivity.startActivity(intent);
    return;
    case 1:
    // Gives haptic feedback before the restart.
    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    mainActivity.restartSystemUi();
    return;
    case 2:
    mainActivity.appSettings=true;
    mainActivity.rebuildUi();
    mainActivity.animatePageSlide(true);
    return;
    case 3:
      // Request code 401 returns to onActivityResult and tells this export apart from the import,
      // which uses 402.
      mainActivity
        .startActivityForResult(
            new Intent("android.intent.action.CREATE_DOCUMENT")
                .addCategory("android.intent.category.OPENABLE")
                .setType("text/plain")
                .putExtra("android.intent.extra.TITLE", "Notik_SB_settings.txt"),
                401);
    return;
    case 4:
    mainActivity.startActivityForResult(
            new Intent("android.intent.action.OPEN_DOCUMENT")
                .addCategory("android.intent.category.OPENABLE")
                .setType("text/plain"),
                402);
    return;
    default:
    // The default covers every code not listed above.
    mainActivity
        .startActivity(
            new Intent(
                "android.intent.action.VIEW",
                 Uri.parse("https://github.com/example-dev/notiksb")));
  }
}}
