/*
 * Recognizes a mostly horizontal swipe that starts inside a top band of the view and turns the
 * finger's screen x position into display brightness. handleTouch tracks one gesture across down,
 * move and up events using downX, downY, inBrightnessZone and adjusting. Once the swipe qualifies,
 * each move sets a temporary brightness and the final lift commits it. Brightness is read and
 * written through reflection on Display and DisplayManager.
 */
package app.progress;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Adjusts the display brightness with a horizontal swipe that starts near the top of a view.
 */
public final class BrightnessSwipeHelper {
    public final View view;
    /**
     * Raw screen coordinates of the down event, so deltas are unaffected by the view itself
     * moving.
     */
    public float downX;
    public float downY;
    public boolean inBrightnessZone;
    public boolean adjusting;
    public final int touchSlop;

    public BrightnessSwipeHelper(StatusBarLayoutManager owner, View view) {
        this.view = view;
        touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }

    /**
     * @return true when the event was consumed by the brightness gesture.
     */
    public final boolean handleTouch(MotionEvent ev, int topZone) {
        if (ev == null) {
            return false;
        }

        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = ev.getRawX();
            downY = ev.getRawY();
            adjusting = false;
            // topZone is compared with the view-local y; a touch below it leaves the whole gesture
            // to other handlers.
            inBrightnessZone = ev.getY() <= topZone;
            return false;
        }

        if (action == MotionEvent.ACTION_MOVE) {
            if (!inBrightnessZone) {
                return false;
            }

            float dx = Math.abs(ev.getRawX() - downX);
            float dy = Math.abs(ev.getRawY() - downY);

            if (!adjusting) {
                // Example: touch slop 24 px and density 3 give max(96, 72) = 96 px of horizontal
                // travel before adjusting starts, with vertical drift of at most 36 px.
                int requiredHorizontal = Math.max(
                        touchSlop * 4, StatusBarLayoutManager.dpToPx(view.getContext(), 24)
                );
                if (dx < requiredHorizontal || dy > touchSlop * 1.5f) {
                    return false;
                }
            }

            // After the start, drift past 2×slop ends the gesture: inBrightnessZone is cleared, so
            // every later move returns false.
            if (dy > touchSlop * 2) {
                inBrightnessZone = false;
                adjusting = false;
                return false;
            }

            adjusting = true;
            adjustBrightness(ev, false);
            return true;
        }

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (!inBrightnessZone) {
                return false;
            }

            inBrightnessZone = false;
            if (!adjusting) {
                return false;
            }

            // Only UP commits a final level; CANCEL skips the setBrightness call.
            if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                adjustBrightness(ev, true);
            }

            adjusting = false;
            return true;
        }

        return false;
    }

    public final void adjustBrightness(MotionEvent ev, boolean finalLevel) {
        Context context = view.getContext();
        try {
            DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            Display display = view.getDisplay();
            if (dm == null || display == null) {
                return;
            }

            Object info = Display.class.getMethod("getBrightnessInfo").invoke(display);
            Class<?> clazz = info.getClass();
            float min = clazz.getField("brightnessMinimum").getFloat(info);
            float max = clazz.getField("brightnessMaximum").getFloat(info);
            float width = view.getResources().getDisplayMetrics().widthPixels;
            // x is the finger's fraction of the screen width, clamped to 0..1; the 2.2 power gives
            // finer steps at the low end, so x 0.5 yields about 0.22 of the range above min.
            float x = Math.max(0f, Math.min(1f, ev.getRawX() / width));
            float level = min + (max - min) * (float) Math.pow(x, 2.2);
            // Moves use setTemporaryBrightness; only the final level goes through setBrightness.
            String method = finalLevel ? "setBrightness" : "setTemporaryBrightness";
            DisplayManager.class.getMethod(method, int.class, float.class)
                    .invoke(dm, display.getDisplayId(), level);
        } catch (Throwable ignored) {
            // The brightness calls are reached by reflection; failures are ignored.
        }
    }
}
