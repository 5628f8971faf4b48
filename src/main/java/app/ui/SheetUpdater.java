/*
 * Coalesces requested sheet state changes into one callback posted on the sheet view's next
 * animation frame, using a DispatchTask for side sheets and a HeartbeatTask for bottom sheets;
 * scheduled stays true until that callback clears it.
 */
package app.ui;

import textinput.HeartbeatTask;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.sidesheet.SideSheetBehavior;

import coordinator.ViewBehavior;

/** Posts a pending sheet state change on the sheet view's next animation frame. */
public final class SheetUpdater {
    /**
     * The most recent requested state; the posted callback reads it when it runs.
     */
    public int state;
    public final Runnable callback;
    /**
     * 0 for a side sheet and 1 for a bottom sheet; it selects both the callback type and the
     * branch in schedule.
     */
    public final int kind;
    public final ViewBehavior sheet;
    public boolean scheduled;

    public SheetUpdater(BottomSheetBehavior sheet) {
        kind = 1;
        this.sheet = sheet;
        callback = new HeartbeatTask(18, this);
    }

    public SheetUpdater(SideSheetBehavior sheet) {
        kind = 0;
        this.sheet = sheet;
        callback = new DispatchTask(0, this);
    }

    /**
     * Ignored while the sheet has no view; otherwise the state is always overwritten, so
     * schedule(3) then schedule(5) before the frame posts once and applies 5.
     */
    public final void schedule(int newState) {
        switch (kind) {
            case 0:
                SideSheetBehavior sideSheet = (SideSheetBehavior) sheet;
                if (sideSheet.p != null && sideSheet.p.get() != null) {
                    state = newState;
                    if (!scheduled) {
                        View view = (View) sideSheet.p.get();
                        view.postOnAnimation((DispatchTask) callback);
                        scheduled = true;
                    }
                }
                break;
            default:
                BottomSheetBehavior bottomSheet = (BottomSheetBehavior) sheet;
                if (bottomSheet.Y == null || bottomSheet.Y.get() == null) {
                    break;
                }
                state = newState;
                if (!scheduled) {
                    View view = (View) bottomSheet.Y.get();
                    view.postOnAnimation((HeartbeatTask) callback);
                    scheduled = true;
                }
                break;
        }
    }
}
