/*
 * Runs one of eighteen small UI actions on a single target object, chosen by an integer kind fixed
 * at construction, so one Runnable type can be posted to views, handlers or the Choreographer for
 * many purposes. Each case casts the target to the type it expects and acts on it. Several cases
 * re-post themselves: kind 0 reschedules through SheetUpdater while a drag is still settling, and
 * kind 10 reposts a frame callback while spring animations remain. Kind 10 also shares the
 * callback list and the delayed-start map with FrameScheduler and SpringMotion.
 */
package app.ui;

import holders.ValueHolder;

import textinput.DropdownIconDelegate;
import textinput.IconAnimator;

import app.progress.ProgressManager;
import app.progress.ProgressOverlay;
import app.progress.ProgressView;
import app.progress.SpeedOverlayView;
import app.progress.StatusBarLayoutManager;
import app.progress.StatusTextFormatter;

import errors.ListErrors;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.os.Trace;
import android.util.Log;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.activity.l_2;
import androidx.emoji2.text.p_2;
import androidx.emoji2.text.s_2;
import androidx.lifecycle.B_2;
import androidx.lifecycle.t_2;

import buffers.BufferUtils;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.carousel.CarouselLayoutManager;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;

import drag.DragHelper;

import fonts.FontResult;

import motion.FrameCallbackAdapter;
import motion.FrameScheduler;
import motion.MotionState;
import motion.ScaleListener;
import motion.SpringMotion;
import motion.SpringParams;

import screens.BaseActivity;

import typefaces.TypefaceFactory;

import views.ViewRef;

import java.nio.MappedByteBuffer;
import java.util.ArrayList;

import collections.LookupMap;

/** Runnable whose action on the target is chosen by its kind. */
public final class DispatchTask implements Runnable {
    /**
     * Selects the switch case in run(); any value outside 0 to 17 falls through to the
     * soft-keyboard default.
     */
    public final int kind;
    /**
     * Cast to a different type in each case, so pairing a kind with the wrong target throws
     * ClassCastException when run() executes, not at construction.
     */
    public final Object target;

    public DispatchTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        int taskKind = kind;
        Object taskTarget = target;
        switch (taskKind) {
            case 0: {
                    SheetUpdater updater = (SheetUpdater) taskTarget;
                    // Cleared first so that the schedule call below, or any later one, can post
                    // this task again.
                    updater.scheduled = false;
                    SideSheetBehavior behavior = (SideSheetBehavior) updater.sheet;
                    DragHelper dragHelper = behavior.i;
                    // While the drag helper still reports settling, the task re-posts itself with
                    // the same stored state, so it runs once per animation frame until settling
                    // stops; only then, and only when behavior.h is 2, is r applied with that
                    // state.
                    if (dragHelper != null && dragHelper.continueSettling()) {
                        updater.schedule(updater.state);
                    } else if (behavior.h == 2) {
                        behavior.r(updater.state);
                    }
                    return;
                }
            case 1:
                ((IconAnimator) taskTarget).animateIcon(true);
                return;
            case 2: {
                    DropdownIconDelegate dropdown = (DropdownIconDelegate) taskTarget;
                    // Reads the popup state once and both updates the icon and caches it, so the
                    // icon and popupShowing always agree.
                    boolean showing = dropdown.dropdownView.isPopupShowing();
                    dropdown.updateIcon(showing);
                    dropdown.popupShowing = showing;
                    return;
                }
            case 3:
                ((TextInputLayout) taskTarget).e.requestLayout();
                return;
            case 4:
                ((ProgressManager) taskTarget).updateOverlay();
                return;
            case 5: {
                    SpeedOverlayView speedView = (SpeedOverlayView) taskTarget;
                    // Hides (View.INVISIBLE) only if the view was not shown again between posting
                    // and running.
                    if (!speedView.shown) {
                        speedView.setVisibility(4);
                    }
                    return;
                }
            case 6: {
                    ProgressOverlay progressOverlay = (ProgressOverlay) taskTarget;
                    ProgressView progressView = progressOverlay.overlay;
                    WindowManager windowManager = progressOverlay.windowManager;
                    // Does nothing once a previous failure has cleared these fields, so repeated
                    // posts after a failure are no-ops.
                    if (progressView != null && windowManager != null) {
                        progressView.refresh();
                        if (progressView.getVisibility() == 0) {
                            // Captured before the try so the fallback in the catch can still use
                            // it.
                            View attachedGroup = progressOverlay.attachedGroup;
                            try {
                                // The cast sits inside the try, so layout params of another type
                                // also end in the fallback path.
                                WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) progressView.getLayoutParams();
                                // For this window type the view is removed and immediately added
                                // back with the same params, then refreshed again.
                                if (layoutParams.type == 2038) {
                                    windowManager.removeViewImmediate(progressView);
                                    windowManager.addView(progressView, layoutParams);
                                    progressView.refresh();
                                }
                            } catch (Throwable e) {
                                // On any failure the window view is dropped: removal is attempted
                                // but may fail quietly, the view is hidden, and both fields are
                                // nulled so later runs skip this block.
                                Log.w("NotikSB/progress", "Progress window recovery failed", e);
                                try {
                                    windowManager.removeViewImmediate(progressView);
                                } catch (Throwable ignored) {}
                                progressView.hide();
                                progressOverlay.overlay = null;
                                progressOverlay.windowManager = null;
                                // Falls back to attaching the overlay inside the view hierarchy,
                                // first removing the group's old entry from windowOverlays, but
                                // only while that group is still attached.
                                if (attachedGroup != null && attachedGroup.isAttachedToWindow()) {
                                    progressOverlay.windowOverlays.remove(attachedGroup);
                                    progressOverlay.attachToView(attachedGroup);
                                }
                            }
                        }
                    }
                    return;
                }
            case 7: {
                    ProgressView view = (ProgressView) taskTarget;
                    // Hides (View.INVISIBLE) only if the view's current state no longer calls for
                    // it to be shown.
                    if (!view.shouldShow(view.state)) {
                        view.setVisibility(4);
                    }
                    return;
                }
            case 8: {
                    StatusBarLayoutManager manager = (StatusBarLayoutManager) taskTarget;
                    // The four caches are emptied before the views are processed again below.
                    manager.iconWidths.clear();
                    manager.iconCounts.clear();
                    manager.clipViews.clear();
                    manager.clockViews.clear();
                    // Iterates a copy of the keys, so changes to alphaViews made by the attach
                    // calls cannot disturb this loop.
                    ArrayList viewList = new ArrayList(manager.alphaViews.keySet());
                    int size = viewList.size();
                    int pairIndex = 0;
                    int index = 0;
                    while (index < size) {
                        Object item = viewList.get(index);
                        index++;
                        View view = (View) item;
                        if (view.isAttachedToWindow()) {
                            // A minimum height is set only when at least one side is enabled; the
                            // setting value is converted from dp to pixels.
                            if (StatusTextFormatter.isSettingEnabled(manager.settings, "left") || StatusTextFormatter.isSettingEnabled(manager.settings, "right")) {
                                view.setMinimumHeight(StatusBarLayoutManager.dpToPx(view.getContext(), StatusTextFormatter.getIntSetting(manager.settings, "height", 35, 24, 72)));
                            }
                            view.requestLayout();
                            if (StatusTextFormatter.isSettingEnabled(manager.settings, "left")) {
                                manager.attachLeftLayout(view);
                            }
                            // scaleViews records views whose right layout was attached; a view is
                            // added only when attachRightLayout returns true, so a failed attempt
                            // is retried on the next run and a success is never repeated.
                            if (StatusTextFormatter.isSettingEnabled(manager.settings, "right") && !manager.scaleViews.containsKey(view) && manager.attachRightLayout(view)) {
                                manager.scaleViews.put(view, Boolean.TRUE);
                            }
                        }
                    }
                    // Each pair's second element is treated as a TextView and refreshed only while
                    // it is attached.
                    ArrayList pairList = new ArrayList(manager.groupPairs.values());
                    int pairCount = pairList.size();
                    while (pairIndex < pairCount) {
                        Object item = pairList.get(pairIndex);
                        pairIndex++;
                        View[] pair = (View[]) item;
                        if (pair[1].isAttachedToWindow()) {
                            manager.updateClockText((TextView) pair[1]);
                        }
                    }
                    return;
                }
            case 9: {
                    // Detaches the referenced view from its parent; a view with no ViewGroup
                    // parent is left alone.
                    View view = ((ViewRef) taskTarget).view;
                    ViewParent parent = view.getParent();
                    if (parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(view);
                    }
                    return;
                }
            case 10: {
                    // Advances every registered spring one frame, removes finished ones, and posts
                    // itself again while any remain.
                    FrameScheduler handler = (FrameScheduler) ((FrameScheduler) taskTarget).provider.scheduler;
                    long now = SystemClock.uptimeMillis();
                    ArrayList callbacks = handler.callbacks;
                    // Delayed-start entries are compared to this second timestamp: an entry still
                    // at or after it skips this frame, and an earlier one is removed so the spring
                    // starts now.
                    long checkTime = SystemClock.uptimeMillis();
                    for (int i = 0; i < callbacks.size(); i++) {
                        SpringMotion callback = (SpringMotion) callbacks.get(i);
                        if (callback != null) {
                            LookupMap pending = handler.delayedStartTimes;
                            Long pendingTime = (Long) pending.get(callback);
                            if (pendingTime != null) {
                                if (pendingTime >= checkTime) {
                                    continue;
                                }
                                pending.remove(callback);
                            }
                            long startTime = callback.lastFrameTime;
                            // A zero lastFrameTime marks a spring's first frame: the timestamp is
                            // recorded and the current value applied without stepping the physics.
                            if (startTime == 0) {
                                callback.lastFrameTime = now;
                                callback.setPropertyValue(callback.value);
                            } else {
                                callback.lastFrameTime = now;
                                float scale = SpringMotion.getScheduler().durationScale;
                                // Elapsed time is divided by the animator duration scale, for
                                // example 16 ms at scale 0.5 gives 32 ms; scale 0 yields
                                // Integer.MAX_VALUE so the spring jumps straight to rest.
                                long duration = scale == 0.0f ? 2147483647L : (long) ((now - startTime) / scale);
                                int finished;
                                // An end request snaps to the final position, taking a pending
                                // target first if one is set, and marks the spring finished this
                                // frame.
                                if (callback.endRequested) {
                                    float pendingPosition = callback.pendingPosition;
                                    if (pendingPosition != Float.MAX_VALUE) {
                                        callback.spring.finalPosition = pendingPosition;
                                        callback.pendingPosition = Float.MAX_VALUE;
                                    }
                                    callback.value = (float) callback.spring.finalPosition;
                                    callback.velocity = 0.0f;
                                    callback.endRequested = false;
                                    finished = 1;
                                } else {
                                    // A pending target splits the step: with 32 ms elapsed, the
                                    // spring runs 16 ms toward the old final position, then the
                                    // target is swapped in and it runs the other 16 ms from that
                                    // midpoint state.
                                    if (callback.pendingPosition != Float.MAX_VALUE) {
                                        SpringParams spring = callback.spring;
                                        float value = callback.value;
                                        float velocity = callback.velocity;
                                        long half = duration / 2L;
                                        MotionState mid = spring.update(value, velocity, half);
                                        SpringParams spring2 = callback.spring;
                                        spring2.finalPosition = callback.pendingPosition;
                                        callback.pendingPosition = Float.MAX_VALUE;
                                        MotionState next = spring2.update(mid.value, mid.velocity, half);
                                        callback.value = next.value;
                                        callback.velocity = next.velocity;
                                    } else {
                                        MotionState next = callback.spring.update(callback.value, callback.velocity, duration);
                                        callback.value = next.value;
                                        callback.velocity = next.velocity;
                                    }
                                    // Clamps the value into the finite float range before testing
                                    // whether it is at rest.
                                    float clamped = callback.value = Math.min(callback.value = Math.max(callback.value, -3.4028235E38f), Float.MAX_VALUE);
                                    float velocity = callback.velocity;
                                    SpringParams spring = callback.spring;
                                    // At rest only when speed is below velocityThreshold and
                                    // distance to finalPosition is below valueThreshold; it then
                                    // snaps exactly to the final position with zero velocity.
                                    if (!(Math.abs(velocity) < spring.velocityThreshold) || !(Math.abs(clamped - (float) spring.finalPosition) < spring.valueThreshold)) {
                                        finished = 0;
                                    } else {
                                        callback.value = (float) callback.spring.finalPosition;
                                        callback.velocity = 0.0f;
                                        finished = 1;
                                    }
                                }
                                // The value is clamped again before being applied, since the
                                // end-request branch skips the clamp above.
                                callback.setPropertyValue(callback.value = Math.max(callback.value = Math.min(callback.value, Float.MAX_VALUE), -3.4028235E38f));
                                if (finished != 0) {
                                    ArrayList callbackHandlers = callback.endListeners;
                                    callback.running = false;
                                    FrameScheduler handler2 = SpringMotion.getScheduler();
                                    handler2.delayedStartTimes.remove(callback);
                                    ArrayList callbackList = handler2.callbacks;
                                    // The finished spring's slot is set to null rather than
                                    // removed, so indices in the outer loop stay valid; listDirty
                                    // triggers the compaction after the loop.
                                    int indexOf = callbackList.indexOf(callback);
                                    if (indexOf >= 0) {
                                        callbackList.set(indexOf, null);
                                        handler2.listDirty = true;
                                    }
                                    // Resetting to zero makes the next start of this spring take
                                    // the first-frame path above.
                                    callback.lastFrameTime = 0L;
                                    for (int j = 0; j < callbackHandlers.size(); j++) {
                                        if (callbackHandlers.get(j) != null) {
                                            throw ListErrors.unexpectedElement(callbackHandlers, j);
                                        }
                                    }
                                    // Removes null entries from the end listeners, walking
                                    // backwards so removals do not shift indices still to be
                                    // visited.
                                    for (int j = callbackHandlers.size() - 1; j >= 0; j--) {
                                        if (callbackHandlers.get(j) == null) {
                                            callbackHandlers.remove(j);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Compacts the callback list only when some slot was nulled this frame, again
                    // walking backwards.
                    if (handler.listDirty) {
                        for (int i = callbacks.size() - 1; i >= 0; i--) {
                            if (callbacks.get(i) == null) {
                                callbacks.remove(i);
                            }
                        }
                        // With no springs left, the duration-scale listener is unregistered and
                        // its holder cleared.
                        if (callbacks.size() == 0) {
                            ValueHolder holder = handler.scaleListenerHolder;
                            ValueAnimator.unregisterDurationScaleChangeListener((ScaleListener) holder.value);
                            holder.value = null;
                        }
                        handler.listDirty = false;
                    }
                    // Keeps the loop alive by posting frameTask for the next frame; once the list
                    // is empty, nothing is posted.
                    if (callbacks.size() > 0) {
                        ValueHolder frame = handler.choreographerHolder;
                        DispatchTask task = handler.frameTask;
                        ((Choreographer) frame.value).postFrameCallback(new FrameCallbackAdapter(task));
                    }
                    return;
                }
            case 11:
                ((BaseActivity) taskTarget).invalidateOptionsMenu();
                return;
            case 12: {
                    androidx.activity.j_2 owner = (androidx.activity.j_2) taskTarget;
                    // Runs the stored runnable at most once, then clears it, so later runs of this
                    // task do nothing.
                    Runnable runnable = owner.b;
                    if (runnable != null) {
                        runnable.run();
                        owner.b = null;
                    }
                    return;
                }
            case 13:
                l_2.b((l_2) taskTarget);
                return;
            case 14: {
                    // Returns early if config.h is null when checked under the lock config.d.
                    p_2 config = (p_2) taskTarget;
                    Object lock;
                    lock = config.d;
                    synchronized (lock) {
                        if (config.h == null) {
                            return;
                        }
                    }
                    try {
                        // Any failure from here on, including a non-zero result code, a missing
                        // file or typeface, or a thrown error, is passed to config.h's y method
                        // under the lock.
                        FontResult result = config.b();
                        int statusCode = result.resultCode;
                        if (statusCode == 2) {
                            Object lock2;
                            lock2 = config.d;
                            synchronized (lock2) {
                            }
                        }
                        // Only result code 0 continues; any other code is reported as a failure
                        // carrying that code.
                        if (statusCode != 0) {
                            throw new RuntimeException("fetchFonts result is not OK. (" + statusCode + ")");
                        }
                        s_2 repo;
                        try {
                            Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                            Context context = config.a;
                            Typeface typeface = TypefaceFactory.buildTypeface(context, new FontResult[]{result}, 0);
                            MappedByteBuffer buffer = BufferUtils.mapFile(config.a, result.location);
                            // Both the typeface and the mapped file must be available before the
                            // s_2 instance is built from them.
                            if (buffer == null || typeface == null) {
                                throw new RuntimeException("Unable to open file.");
                            }
                            try {
                                Trace.beginSection("EmojiCompat.MetadataRepo.create");
                                repo = new s_2(typeface, androidx.emoji2.text.c_2.F(buffer));
                            } finally {
                                Trace.endSection();
                            }
                        } finally {
                            Trace.endSection();
                        }
                        // The field is read again under the lock because it may have been cleared
                        // while the font was loading.
                        synchronized (config.d) {
                            androidx.emoji2.text.c_2 emojiCompat = config.h;
                            if (emojiCompat != null) {
                                emojiCompat.B(repo);
                            }
                        }
                        config.a();
                    } catch (Throwable t) {
                        // config.a() runs on both the success and failure paths.
                        synchronized (config.d) {
                            androidx.emoji2.text.c_2 emojiCompat = config.h;
                            if (emojiCompat != null) {
                                emojiCompat.y(t);
                            }
                        }
                        config.a();
                    }
                    return;
                }
            case 15: {
                    B_2 owner = (B_2) taskTarget;
                    t_2 registry = owner.f;
                    // Each step depends on its counter being zero, and the second also needs the c
                    // flag, so ON_STOP is dispatched only after ON_PAUSE has set c, in this run or
                    // an earlier one.
                    if (owner.b == 0) {
                        owner.c = true;
                        registry.d(androidx.lifecycle.l_2.ON_PAUSE);
                    }
                    if (owner.a == 0 && owner.c) {
                        registry.d(androidx.lifecycle.l_2.ON_STOP);
                        owner.d = true;
                    }
                    return;
                }
            case 16:
                MaterialButton.a((MaterialButton) taskTarget);
                return;
            case 17:
                ((CarouselLayoutManager) taskTarget).m0();
                return;
            default: {
                    View view = (View) taskTarget;
                    // Reached for every kind outside 0 to 17; it asks the InputMethodManager to
                    // show the soft keyboard for the target view.
                    view.getContext().getSystemService(InputMethodManager.class).showSoftInput(view, 1);
                    return;
                }
        }
    }
}
