/*
 * Serves two roles, depending on the constructor. Built with an ActiveListener, it owns an
 * application-overlay ProgressView window; updateOverlay creates, resizes, refreshes or removes
 * that window according to a preference, RuleSync and overlay permission. Built with no arguments,
 * its fields hold drawable id tables that getTintList uses to map ids to tints. The static helpers
 * build layered progress drawables and apply colour filters.
 */
package app.progress;

import app.tasks.HeartbeatTask;
import app.ui.DispatchTask;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import cv.nguoiquanli.notiksb.ActiveListener;

import java.util.HashMap;

import k.M0_2;

public final class ProgressManager {
    // With the no-argument constructor these fields hold drawable id lists for tint lookup instead.
    public final Object listener;
    public final Object handler;
    public final Object observer;
    public final Object heartbeat;
    /**
     * Null until updateOverlay adds a window, and reset to null whenever the window is removed or
     * adding it fails, so a later call rebuilds it.
     */
    public Object overlayView;
    public Object windowManager;

    public ProgressManager(ActiveListener activeListener) {
        handler = new Handler(Looper.getMainLooper());
        // Kind 0 makes the observer call updateOverlay on each change, delivered through the
        // main-looper handler.
        observer = new SettingsObserver(this, (Handler) handler, 0);
        heartbeat = new HeartbeatTask(1, this);
        listener = activeListener;
    }

    public ProgressManager() {
        listener = new int[]{2131165300, 2131165298, 2131165224};
        handler = new int[]{2131165248, 2131165283, 2131165255, 2131165250, 2131165251, 2131165254, 2131165253};
        observer = new int[]{2131165297, 2131165299, 2131165241, 2131165293, 2131165294, 2131165295, 2131165296};
        heartbeat = new int[]{2131165273, 2131165239, 2131165272};
        overlayView = new int[]{2131165291, 2131165301};
        windowManager = new int[]{2131165227, 2131165233, 2131165228, 2131165234};
    }

    public static boolean contains(int[] iArr, int i) {
        for (int i2 : iArr) {
            if (i2 == i) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a four-entry state list. The second and third colours combine the M0_2.c lookup with
     * i through C.a_2.g, and the last entry takes i unchanged.
     */
    public static ColorStateList createTintList(Context context, int i) {
        int desiredResId = M0_2.c(context, 2130903301);
        return new ColorStateList(new int[][]{M0_2.b, M0_2.d_3, M0_2.c, M0_2.f}, new int[]{M0_2.b(context, 2130903296), C.a_2.g(desiredResId, i), C.a_2.g(desiredResId, i), i});
    }

    public static LayerDrawable createProgressDrawable(k.G0_2 drawableManager, Context context, int i) {
        BitmapDrawable bitmapDrawable;
        Drawable drawable;
        // Both drawables are fitted to this square size; a 24 px dimension gives 24×24 bitmaps.
        int dimensionPixelSize = context.getResources().getDimensionPixelSize(i);
        Drawable c = drawableManager.c(context, 2131165287);
        Drawable c2 = drawableManager.c(context, 2131165288);
        // Any drawable that is not already a BitmapDrawable of exactly that size is drawn onto a
        // new ARGB_8888 bitmap of that size.
        if (!(c instanceof BitmapDrawable) || c.getIntrinsicWidth() != dimensionPixelSize || c.getIntrinsicHeight() != dimensionPixelSize) {
            Bitmap createBitmap = Bitmap.createBitmap(dimensionPixelSize, dimensionPixelSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(createBitmap);
            c.setBounds(0, 0, dimensionPixelSize, dimensionPixelSize);
            c.draw(canvas);
            c = new BitmapDrawable(createBitmap);
            bitmapDrawable = new BitmapDrawable(createBitmap);
        } else {
            // A separate BitmapDrawable on the same bitmap, so the repeat tile mode set next
            // leaves layer 0 untiled.
            bitmapDrawable = new BitmapDrawable(((BitmapDrawable) c).getBitmap());
        }
        bitmapDrawable.setTileModeX(Shader.TileMode.REPEAT);
        if (!(c2 instanceof BitmapDrawable) || c2.getIntrinsicWidth() != dimensionPixelSize || c2.getIntrinsicHeight() != dimensionPixelSize) {
            Bitmap createBitmap2 = Bitmap.createBitmap(dimensionPixelSize, dimensionPixelSize, Bitmap.Config.ARGB_8888);
            Canvas canvas2 = new Canvas(createBitmap2);
            drawable = c2;
            drawable.setBounds(0, 0, dimensionPixelSize, dimensionPixelSize);
            drawable.draw(canvas2);
            c2 = new BitmapDrawable(createBitmap2);
        } else {
            c2 = (BitmapDrawable) c2;
        }
        // Layers are, in order, the first drawable, the second and the tiled copy of the first;
        // the setId calls tag them in that order so each layer can be found by id.
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{c, c2, bitmapDrawable});
        layerDrawable.setId(0, 16908288);
        layerDrawable.setId(1, 16908303);
        layerDrawable.setId(2, 16908301);
        return layerDrawable;
    }

    public static void applyTint(Drawable drawable, int i, PorterDuff.Mode mode) {
        // mutate gives this drawable its own state, so the filter does not reach other drawables
        // loaded from the same resource.
        Drawable mutated = drawable.mutate();
        if (mode == null) {
            mode = k.s_2.b;
        }
        mutated.setColorFilter(k.s_2.c(i, mode));
    }

    public ColorStateList getTintList(Context context, int i) {
        // Valid only on an instance from the no-argument constructor, because the later int[]
        // casts throw ClassCastException otherwise. Single ids are checked first, then the three
        // id tables, and an unmatched id returns null.
        if (i == 2131165244) {
            return A.a_2.u(context, 2131034133);
        }
        if (i == 2131165290) {
            return A.a_2.u(context, 2131034136);
        }
        if (i == 2131165289) {
            ColorStateList d = M0_2.d(context, 2130903352);
            int[][] iArr = new int[3][];
            int[] iArr2 = new int[3];
            // A stateful list supplies its own first and last colours; otherwise these come from
            // M0_2.b and M0_2.c on the same attribute.
            if (d != null && d.isStateful()) {
                int[] iArr3 = M0_2.b;
                iArr[0] = iArr3;
                iArr2[0] = d.getColorForState(iArr3, 0);
                iArr[1] = M0_2.e;
                iArr2[1] = M0_2.c(context, 2130903300);
                iArr[2] = M0_2.f;
                iArr2[2] = d.getDefaultColor();
            } else {
                iArr[0] = M0_2.b;
                iArr2[0] = M0_2.b(context, 2130903352);
                iArr[1] = M0_2.e;
                iArr2[1] = M0_2.c(context, 2130903300);
                iArr[2] = M0_2.f;
                iArr2[2] = M0_2.c(context, 2130903352);
            }
            return new ColorStateList(iArr, iArr2);
        }
        if (i == 2131165232) {
            return createTintList(context, M0_2.c(context, 2130903296));
        }
        if (i == 2131165226) {
            return createTintList(context, 0);
        }
        if (i == 2131165231) {
            return createTintList(context, M0_2.c(context, 2130903294));
        }
        if (i == 2131165285 || i == 2131165286) {
            return A.a_2.u(context, 2131034135);
        }
        if (contains((int[]) handler, i)) {
            return M0_2.d(context, 2130903302);
        }
        if (contains((int[]) overlayView, i)) {
            return A.a_2.u(context, 2131034132);
        }
        if (contains((int[]) windowManager, i)) {
            return A.a_2.u(context, 2131034131);
        }
        if (i == 2131165282) {
            return A.a_2.u(context, 2131034134);
        }
        return null;
    }

    public void updateOverlay() {
        ActiveListener activeListener = (ActiveListener) listener;
        // Off the main thread this only posts a DispatchTask with kind 4 to the main-looper
        // handler and returns; the window work below runs on the main thread only.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ((Handler) handler).post(new DispatchTask(4, this));
            return;
        }
        // The window is removed when progress_enabled is false or missing, when
        // RuleSync.isSystemUiStarted is true, or when overlay permission is absent.
        // Device-protected storage lets the flag be read before the user unlocks.
        if (!activeListener.createDeviceProtectedStorageContext().getSharedPreferences("statusbar", 0).getBoolean("progress_enabled", false) || RuleSync.isSystemUiStarted(activeListener) || !Settings.canDrawOverlays(activeListener)) {
            ProgressView progressView = (ProgressView) overlayView;
            if (progressView != null) {
                progressView.hide();
                // Removal failures are ignored, so the reference is still cleared.
                try {
                    ((WindowManager) windowManager).removeViewImmediate((ProgressView) overlayView);
                } catch (RuntimeException ignored) {
                }
                overlayView = null;
                return;
            }
            return;
        }
        if (((ProgressView) overlayView) == null) {
            windowManager = activeListener.getSystemService("window");
            // Without a WindowManager nothing is created and overlayView stays null, so the next
            // call tries again.
            if (((WindowManager) windowManager) == null) {
                return;
            }
            overlayView = new ProgressView(activeListener, false, false);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(-1, -1, 2038, 201326872, -3);
            layoutParams.gravity = 48;
            layoutParams.alpha = 0.7f;
            layoutParams.setTitle("Notik SB Progress");
            layoutParams.layoutInDisplayCutoutMode = 1;
            try {
                ((WindowManager) windowManager).addView((ProgressView) overlayView, layoutParams);
            } catch (RuntimeException ex) {
                // A failed addView leaves overlayView null, so the next call retries creation.
                Log.w("NotikSB/app-progress", "Application overlay unavailable", ex);
                overlayView = null;
                return;
            }
        }
        // Height is re-read on every call; at density 3 a value of 35 gives 105 px. Unlike
        // OverlayLayoutTask, this path has no status-bar fallback and no one-pixel floor.
        HashMap<String, Object> settingsMap = StatusTextFormatter.loadSettingsMap(activeListener);
        ((ProgressView) overlayView).height = Math.round(StatusTextFormatter.getIntSetting(settingsMap, "height", 35, 24, 72) * activeListener.getResources().getDisplayMetrics().density);
        ((ProgressView) overlayView).refresh();
    }
}
