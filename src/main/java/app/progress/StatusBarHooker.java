/*
 * Xposed hooker whose mode selects one of several status bar interceptions, all driven by
 * StatusBarLayoutManager's settings and view tables. Modes 0, 6 and 7 override notification icon
 * limits while "left" is on, and the default mode returns false in that case. Mode 3 posts
 * follow-up work after the original runs. Modes 4 and 5 route touches to double-tap handling and
 * to a BrightnessSwipeHelper per panel. Modes 2 and 1 relayout icons for panels registered in
 * groupPairs. With the relevant setting off, the hooked call runs unchanged.
 */
package app.progress;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.common.MessageTask;

import io.github.libxposed.api.XposedInterface;

public final class StatusBarHooker implements XposedInterface.Hooker {
    public final int mode;
    public final StatusBarLayoutManager manager;

    public StatusBarHooker(StatusBarLayoutManager manager, int mode) {
        this.mode = mode;
        this.manager = manager;
    }

    @Override
    public final Object intercept(XposedInterface.Chain chain) {
        switch (mode) {
            case 0: {
                int count;
                if(!StatusTextFormatter.isSettingEnabled(manager.settings, "left"))
                    return chain.proceed();
                // A notif_count of 0, which is also the default, means no limit and becomes
                // Integer.MAX_VALUE. Otherwise the value, read with bounds 0 and 100, is returned.
                count = StatusTextFormatter.getIntSetting(manager.settings, "notif_count", 0, 0, 100);
                if(count == 0)
                    count = Integer.MAX_VALUE;
                return Integer.valueOf(count);
            }
            case 6: {
                int count;
                if(!StatusTextFormatter.isSettingEnabled(manager.settings, "left"))
                    return chain.proceed();
                count = StatusTextFormatter.getIntSetting(manager.settings, "notif_count", 0, 0, 100);
                if(count == 0)
                    count = Integer.MAX_VALUE;
                return Integer.valueOf(count);
            }
            case 7: {
                int count;
                if(!StatusTextFormatter.isSettingEnabled(manager.settings, "left"))
                    return chain.proceed();
                count = StatusTextFormatter.getIntSetting(manager.settings, "notif_count", 0, 0, 100);
                // With a limit set, the result is true when the first argument is an Integer at or
                // above it: count 4 with argument 5 gives true. With count 0 the result is always
                // false.
                if(count != 0)
                    return (Object)(chain.getArg(0) instanceof Integer && ((Integer)chain.getArg(0)).intValue() >= count);
                else
                    return Boolean.valueOf(false);
            }
            default: {
                // While "left" is on, the original is not run and false is returned in its place.
                if(StatusTextFormatter.isSettingEnabled(manager.settings, "left"))
                    return Boolean.valueOf(false);
                else
                    return chain.proceed();
            }
            case 3: {
                // The original runs first. The follow-up task is posted to the main handler with
                // the panel, so it runs after this call returns.
                Object result = chain.proceed();
                View panel = (View)chain.getThisObject();
                manager.mainHandler.post(new MessageTask(manager, 6, panel));
                return result;
            }
            case 4: {
                View panel = (View)chain.getThisObject();
                MotionEvent event = (MotionEvent) chain.getArg(0);
                // A double tap consumed by the manager returns true and skips the original touch
                // handler.
                if(manager.handleDoubleTap(panel, event))
                    return Boolean.valueOf(true);
                if(StatusTextFormatter.isSettingEnabled(manager.settings, "brightness")) {
                    // One BrightnessSwipeHelper per panel is created on the first touch and cached
                    // in swipeHelpers. The touch still reaches the original handler afterwards.
                    BrightnessSwipeHelper swipeHelper = (BrightnessSwipeHelper)manager.swipeHelpers.get(panel);
                    if(swipeHelper == null) {
                        swipeHelper = new BrightnessSwipeHelper(manager, panel);
                        manager.swipeHelpers.put(panel, swipeHelper);
                    }
                    // Mode 4 passes Integer.MAX_VALUE here, where mode 5 passes the status bar
                    // height.
                    swipeHelper.handleTouch(event, Integer.MAX_VALUE);
                }
                return chain.proceed();
            }
            case 5: {
                View panel = (View)chain.getThisObject();
                MotionEvent event = (MotionEvent) chain.getArg(0);
                int height;
                // Uses the platform status_bar_height dimen. If it is missing, the fallback is 32
                // dp, for example 88 px at density 2.75.
                int resourceId = panel.getResources().getIdentifier("status_bar_height", "dimen", "android");
                if(resourceId == 0)
                    height = (int)(panel.getResources().getDisplayMetrics().density * 32F);
                else
                    height = panel.getResources().getDimensionPixelSize(resourceId);
                // Only touches within the top status-bar-height pixels can count as a double tap.
                if(event.getY() <= (float)height && manager.handleDoubleTap(panel, event))
                    return Boolean.valueOf(true);
                if(StatusTextFormatter.isSettingEnabled(manager.settings, "brightness")) {
                    BrightnessSwipeHelper swipeHelper = (BrightnessSwipeHelper)manager.swipeHelpers.get(panel);
                    if(swipeHelper == null) {
                        swipeHelper = new BrightnessSwipeHelper(manager, panel);
                        manager.swipeHelpers.put(panel, swipeHelper);
                    }
                    swipeHelper.handleTouch(event, height);
                }
                return chain.proceed();
            }
            case 2: {
                View panel;
                Object result = chain.proceed();
                panel = (View)chain.getThisObject();
                // Icons are relaid out after the original layout has run, so the manager's
                // placement overrides it, and only for panels in groupPairs.
                if(manager.groupPairs.containsKey(panel) && StatusTextFormatter.isSettingEnabled(manager.settings, "left")) {
                    manager.layoutNotificationIcons((ViewGroup) panel);
                    return result;
                } else {
                    return result;
                }
            }
            case 1: {
                View panel = (View)chain.getThisObject();
                View[] pair = manager.groupPairs.get(panel);
                // groupPairs maps a panel to a two-view array. Clip widths are applied before the
                // original call, and only while the first view is attached.
                if(pair != null && pair[0].isAttachedToWindow())
                    manager.applyIconClipWidth(panel, pair[0], pair[1], true);
                return chain.proceed();
                }
        }
    }

}
