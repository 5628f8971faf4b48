/*
 * Captures a posted notification's display label, title, text, small icon and post time, and
 * stores it as JSON in the "notik_snapshots" SharedPreferences under the rule's JSON string.
 * fromNotification builds a snapshot with fallbacks for the label and the icon. saveSnapshot reads
 * the stored entry first and skips the write when nothing changed, and loadSnapshot returns null
 * for a missing or unreadable entry.
 */
package app.progress;

import android.app.Notification;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.Objects;

import org.json.JSONObject;

public final class NotificationSnapshot {
   public final String label;
   public final String title;
   public final String body;
   /**
    * PNG encoded as Base64 without line breaks, or null when no icon could be loaded.
    */
   public final String iconData;
   public final long postTime;

   public NotificationSnapshot(String label, String title, String body, String iconData, long postTime) {
      this.label = label;
      this.title = title;
      this.body = body;
      this.iconData = iconData;
      this.postTime = postTime;
   }

   public static NotificationSnapshot fromNotification(Context context, StatusBarNotification statusBarNotification) {
      Notification notification = statusBarNotification.getNotification();
      Bundle extras = notification.extras;
      String iconData = null;
      // A missing title or text becomes an empty string rather than null.
      CharSequence titleText = extras == null ? null : extras.getCharSequence("android.title");
      String title = titleText == null ? "" : titleText.toString();
      CharSequence bodyText = extras == null ? null : extras.getCharSequence("android.text");
      String body = bodyText != null ? bodyText.toString() : "";
      // The label starts as the package name, becomes the installed app's label, and falls back to
      // the app info carried in the extras; a non-empty android.substName overrides every earlier
      // choice.
      String label = statusBarNotification.getPackageName();

      try {
         ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(statusBarNotification.getPackageName(), 0);
         label = context.getPackageManager().getApplicationLabel(appInfo).toString();
      } catch (PackageManager.NameNotFoundException e) {
         // Fall back to the app info carried in the notification extras
         try {
            // Catching Throwable also covers errors such as this getParcelable overload being
            // unavailable, leaving the package name as the label.
            PackageItemInfo info = extras == null ? null : extras.getParcelable("android.appInfo", ApplicationInfo.class);
            if (info != null) {
               label = info.loadLabel(context.getPackageManager()).toString();
            }
         } catch (Throwable ignored) {
         }
      }

      try {
         CharSequence substName = extras == null ? null : extras.getCharSequence("android.substName");
         if (substName != null && substName.length() > 0) {
            label = substName.toString();
         }
      } catch (Exception ignored) {
      }

      try {
         // Loading through the posting package's context resolves the icon against that package's
         // resources.
         Context packageContext = context.createPackageContext(statusBarNotification.getPackageName(), 0);
         Drawable drawable = notification.getSmallIcon().loadDrawable(packageContext);
         if (drawable != null) {
            // Renders into a 56 by 56 bitmap with a 4 px inset, so the icon covers 48 by 48
            // pixels.
            Bitmap bitmap = Bitmap.createBitmap(56, 56, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(4, 4, 52, 52);
            drawable.draw(canvas);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            iconData = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
            bitmap.recycle();
         }
      } catch (Throwable e) {
         // Retry loading the icon with the caller's own context
         try {
            Drawable drawable = notification.getSmallIcon().loadDrawable(context);
            if (drawable != null) {
               Bitmap bitmap = Bitmap.createBitmap(56, 56, Bitmap.Config.ARGB_8888);
               Canvas canvas = new Canvas(bitmap);
               drawable.setBounds(4, 4, 52, 52);
               drawable.draw(canvas);
               ByteArrayOutputStream stream = new ByteArrayOutputStream();
               bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
               String encoded = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);

               try {
                  bitmap.recycle();
               } catch (Throwable ignored) {
               }

               iconData = encoded;
            }
         } catch (Throwable ignored) {
         }
      }

      return new NotificationSnapshot(label, title, body, iconData, statusBarNotification.getPostTime());
   }

   /**
    * Missing text fields load as empty strings, a missing icon as null and a missing time as 0.
    */
   public static NotificationSnapshot loadSnapshot(Context context, NotificationRule rule) {
      String json = context.getSharedPreferences("notik_snapshots", 0).getString(rule.toJson(), null);
      if (json != null) {
         try {
            JSONObject data = new JSONObject(json);
            return new NotificationSnapshot(
                  data.optString("label"), 
                  data.optString("title"), 
                  data.optString("body"), 
                  data.optString("icon", null), 
                  data.optLong("time")
            );
         } catch (Exception e) {
            // Ignore malformed JSON
         }
      }
      return null;
   }

   public static void saveSnapshot(Context context, NotificationRule rule, NotificationSnapshot snapshot) {
      String text = snapshot.body;
      String subject = snapshot.title;
      String author = snapshot.label;
      long time = snapshot.postTime;
      NotificationSnapshot cached = loadSnapshot(context, rule);

      if (cached != null) {
         // The write is skipped only when all five fields match the stored entry.
         if (cached.postTime == time && Objects.equals(cached.label, author) && Objects.equals(cached.title, subject) && Objects.equals(cached.body, text)) {
            if (Objects.equals(cached.iconData, snapshot.iconData)) {
                return;
            }
         }
      }

      try {
         JSONObject data = new JSONObject();
         data.put("label", author);
         data.put("title", subject);
         data.put("body", text);
         // JSONObject.put with a null value removes the key, so a null icon is stored as absent
         // and loads back as null.
         data.put("icon", snapshot.iconData);
         data.put("time", time);
         // apply writes asynchronously; any exception while building the JSON drops the save
         // silently.
         context.getSharedPreferences("notik_snapshots", 0).edit().putString(rule.toJson(), data.toString()).apply();
      } catch (Exception unused) {
      }
   }
}
