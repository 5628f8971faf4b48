/*
 * Runs inside the com.android.systemui process as an Xposed module and installs method hooks that
 * change how notifications and the status bar behave. onPackageReady first calls installSystemUi,
 * which captures the System UI context, keeps notifications that match user rules from being
 * dismissed or cleared, and forces matching rows open. It then connects status bar height,
 * padding, icon-limit, touch, progress and shade hooks to helper objects that are each given this
 * instance. Two rule sets are read from a content provider on demand and cached in volatile
 * fields. They are reloaded under one lock when marked dirty, and a failed query sets a retry
 * delay that both sets share. No rule can match until the context is set, because every match
 * check returns false while it is null.
 */
package cv.nguoiquanli.notiksb;

import app.tasks.HeartbeatTask;

import app.progress.StatusBarLayoutManager;
import app.progress.OverlayCoordinator;
import app.progress.ViewEventHooker;
import app.progress.HookInterceptor;
import app.progress.ReflectionHooker;
import app.progress.HookDispatcher;
import app.progress.HooksSupplier;
import app.progress.ProgressOverlay;
import app.progress.HooksObserver;
import app.progress.NotificationRule;
import app.progress.RuleSync;
import app.progress.WindowHeightHooker;
import app.progress.StatusBarHooker;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Hooks extends XposedModule {
  /**
   * Log tag for the notification-rule hooks; the status bar, progress and network hooks log under
   * their own literal tags.
   */
  private static final String TAG = "Notik";
  /**
   * Guards observer registration and both rule reloads, so only one thread at a time queries the
   * provider or flips the observing flag.
   */
  private final Object lock = new Object();

  /**
   * Set once by compareAndSet in onPackageReady, so a second package-ready callback for System UI
   * installs nothing more.
   */
  private final AtomicBoolean installed = new AtomicBoolean();
  /**
   * Becomes true only after the start notice is inserted into the provider; a failed insert leaves
   * it false, so a later announceStart tries again.
   */
  private final AtomicBoolean startReported = new AtomicBoolean();
  /**
   * Bound to the main looper; announceStart removes the heartbeat before posting it, so it is
   * never queued twice from there.
   */
  public final Handler heartbeatHandler = new Handler(Looper.getMainLooper());
  private final Runnable heartbeat = new HeartbeatTask(2, this);
  /**
   * System UI application context, set by installSystemUi or by the attach hook, whichever sees
   * the application first; while it is null no rule matches and no observer is registered.
   */
  public volatile Context context;

  /**
   * Cached keep-in-shade rules. Each successful reload replaces the whole set with a new
   * unmodifiable one, so readers iterate without holding the lock.
   */
  private volatile Set<NotificationRule> rules = Collections.emptySet();
  /**
   * Read outside the lock as a fast exit in observe, then checked again inside it.
   */
  private volatile boolean observing;
  /**
   * Starts true, so the first match check loads the rules; reload clears it only after a
   * successful query.
   */
  public volatile boolean dirty = true;
  /**
   * Elapsed-realtime point before which neither reload retries. Both rule sets share it, so a
   * failed query of one also holds back the other for the same 5000 ms; zero means retry at once.
   */
  private volatile long retryAt;

  /**
   * Cached rules that choose which rows are forced expanded; replaced the same way as rules, by
   * reloadExpand.
   */
  private volatile Set<NotificationRule> expandRules = Collections.emptySet();
  /**
   * Starts true for the same reason as dirty; reloadExpand clears it only on success.
   */
  public volatile boolean expandDirty = true;
  /**
   * Rows whose mEnableNonGroupedNotificationExpand gate prepareRow switched on. Weak keys let rows
   * be collected, and the synchronized wrapper keeps puts from hook threads consistent.
   */
  public final Map<View, Boolean> changedExpandFlags =
      Collections.synchronizedMap(new WeakHashMap<View, Boolean>());

  @Override
  public void onPackageReady(XposedModuleInterface.PackageReadyParam param) {
    // Only System UI is handled, and only once; compareAndSet makes a repeated or concurrent call
    // return here.
    if (!"com.android.systemui".equals(param.getPackageName())
        || !installed.compareAndSet(false, true)) {
      return;
    }

    // Notification hooks and context capture come first, before any status bar or overlay hook is
    // installed.
    installSystemUi(param.getClassLoader());
    ClassLoader loader = param.getClassLoader();

    HooksSupplier statusHooks = new HooksSupplier(this);
    // Every int-returning method whose name starts with getStatusBarHeight is hooked, so all
    // overloads on a build are covered; classes are loaded with initialize false, so the lookup
    // alone runs no static initializers.
    try {
      for (Method method :
          Class.forName("com.android.internal.policy.SystemBarUtils", false, loader)
              .getDeclaredMethods()) {
        if (method.getName().startsWith("getStatusBarHeight")
            && method.getReturnType() == int.class) {
          this
              .hook(method)
              .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
              .intercept(new WindowHeightHooker(statusHooks, 0));
        }
      }
    } catch (ReflectiveOperationException error) {
      // A missing class only logs here; the hooks below still install.
      Log.w("NotikSB/status", "SystemBarUtils height unavailable", error);
    }
    // Names are tried in order, and the loop stops at the first class in which at least one
    // getBarLayoutParamsForRotation was hooked.
    String[] windowControllers = {
      "com.android.systemui.statusbar.window.StatusBarWindowControllerImpl",
      "com.android.systemui.statusbar.window.StatusBarWindowController",
      "com.android.systemui.statusbar.phone.StatusBarWindowController"
    };
    boolean heightHooked = false;
    for (String className : windowControllers) {
      try {
        for (Method method : Class.forName(className, false, loader).getDeclaredMethods()) {
          if (method.getName().equals("getBarLayoutParamsForRotation")
              && method.getReturnType() == WindowManager.LayoutParams.class) {
            this
                .hook(method)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(new WindowHeightHooker(statusHooks, 1));
            heightHooked = true;
          }
        }
        // Stops only once a class produced a hook; a class that loads but lacks the method falls
        // through to the next name.
        if (heightHooked) {
          break;
        }
      } catch (ReflectiveOperationException ignored) {
        // Try the next controller name.
      }
    }
    if (!heightHooked) {
      Log.w("NotikSB/status", "StatusBarWindowController height unavailable");
    }

    StatusBarLayoutManager statusLayout = new StatusBarLayoutManager(this);
    // Layout hooks are installed through the module the layout manager holds, which is this
    // instance.
    XposedModule statusModule = statusLayout.hooks;
    String[] algorithms = {
      "IndicatorGardenAlgorithmCenterCutout",
      "IndicatorGardenAlgorithmNoCutout",
      "IndicatorGardenAlgorithmSidelingCenterCutout"
    };
    // A missing algorithm class is skipped with continue, so each of the three names is tried on
    // its own.
    for (String algorithm : algorithms) {
      Class<?> algorithmClass;
      try {
        algorithmClass =
            Class.forName("com.android.systemui.statusbar.phone." + algorithm, false, loader);
      } catch (ReflectiveOperationException ignored) {
        continue;
      }
      // A failed lookup breaks out of the side loop, so when calculateLeftPadding is absent,
      // calculateRightPadding is not tried for that class.
      for (String side : new String[] {"Left", "Right"}) {
        try {
          Method method = algorithmClass.getDeclaredMethod("calculate" + side + "Padding");
          // Each side gets its own key, so one ReflectionHooker mode serves both padding methods.
          String key = side.equals("Left") ? "left_padding" : "right_padding";
          statusModule
              .hook(method)
              .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
              .intercept(new ReflectionHooker(statusLayout, key, 1));
        } catch (ReflectiveOperationException ignored) {
          break;
        }
      }
    }
    // Catches Throwable rather than only reflection errors, so linkage errors while loading the
    // view model class also just skip this block.
    try {
      Class<?> viewModelClass = Class.forName(
          "com.android.systemui.statusbar.notification.icon.ui.viewmodel.NotificationIconContainerStatusBarViewModel",
          false,
          loader);
      // Every constructor is hooked and given the view model class, so each construction reaches
      // the layout manager whatever its signature.
      for (Constructor<?> constructor : viewModelClass.getDeclaredConstructors()) {
        statusModule
            .hook(constructor)
            .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
            .intercept(new ReflectionHooker(statusLayout, viewModelClass, 2));
      }
      for (Method method : viewModelClass.getDeclaredMethods()) {
        // Only no-argument int methods starting with getMaxIcons qualify; other overloads are left
        // alone.
        if (method.getName().startsWith("getMaxIcons")
            && method.getParameterTypes().length == 0
            && method.getReturnType() == int.class) {
          statusModule
              .hook(method)
              .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
              .intercept(new StatusBarHooker(statusLayout, 6));
        }
      }
    } catch (Throwable ignored) {
      // Not present on this build.
    }
    try {
      Class<?> containerClass = Class.forName(
          "com.android.systemui.statusbar.phone.NotificationIconContainer", false, loader);
      for (Method method : containerClass.getDeclaredMethods()) {
        if (method.getName().equals("shouldForceOverflow")) {
          Class<?>[] parameterTypes = method.getParameterTypes();
          // Both the three- and four-parameter forms of shouldForceOverflow are hooked, so either
          // signature a build ships is covered.
          if (parameterTypes.length == 3 || parameterTypes.length == 4) {
            statusModule
                .hook(method)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(new StatusBarHooker(statusLayout, 7));
          }
        }
      }
      for (Method method : containerClass.getDeclaredMethods()) {
        if (method.getName().equals("isOverflowing") && method.getReturnType() == boolean.class) {
          statusModule
              .hook(method)
              .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
              .intercept(new StatusBarHooker(statusLayout, 8));
        }
      }
      for (Method method : containerClass.getDeclaredMethods()) {
        if (method.getName().equals("getMaxVisibleIcons") && method.getReturnType() == int.class) {
          statusModule
              .hook(method)
              .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
              .intercept(new StatusBarHooker(statusLayout, 0));
        }
      }
      // The break hooks only the first no-argument calculateIconXTranslations found.
      for (Method method : containerClass.getDeclaredMethods()) {
        if (method.getName().equals("calculateIconXTranslations")
            && method.getParameterTypes().length == 0) {
          statusModule
              .hook(method)
              .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
              .intercept(new StatusBarHooker(statusLayout, 1));
          break;
        }
      }
      for (Method method : containerClass.getDeclaredMethods()) {
        if (method.getName().equals("applyIconStates") && method.getParameterTypes().length == 0) {
          statusModule
              .hook(method)
              .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
              .intercept(new StatusBarHooker(statusLayout, 2));
          break;
        }
      }
    } catch (Throwable error) {
      Log.w("NotikSB/status", "Native icon limit hook unavailable", error);
    }
    // PhoneStatusBarView.onAttachedToWindow is also hooked for progress and for the overlay below;
    // each registration adds its own interceptor.
    try {
      statusModule
          .hook(Class.forName("com.android.systemui.statusbar.phone.PhoneStatusBarView", false, loader)
              .getDeclaredMethod("onAttachedToWindow"))
          .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
          .intercept(new StatusBarHooker(statusLayout, 3));
    } catch (ReflectiveOperationException error) {
      Log.w("NotikSB/status", "No PhoneStatusBarView attach hook", error);
    }
    try {
      statusModule
          .hook(Class.forName("com.android.systemui.statusbar.phone.PhoneStatusBarView", false, loader)
              .getDeclaredMethod("onTouchEvent", MotionEvent.class))
          .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
          .intercept(new StatusBarHooker(statusLayout, 4));
    } catch (ReflectiveOperationException error) {
      Log.w("NotikSB/status", "No status bar touch hook", error);
    }
    try {
      statusModule
          .hook(Class.forName("com.android.systemui.shade.NotificationShadeWindowView", false, loader)
              .getDeclaredMethod("dispatchTouchEvent", MotionEvent.class))
          .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
          .intercept(new StatusBarHooker(statusLayout, 5));
    } catch (ReflectiveOperationException ignored) {
      // Not present on this build.
    }

    // The progress overlay holds this module, which installs all the hooks in this section.
    ProgressOverlay progress = new ProgressOverlay(this);
    XposedModule progressModule = progress.hooks;
    try {
      progressModule
          .hook(Class.forName("com.android.systemui.statusbar.CommandQueue", false, loader)
              .getDeclaredMethod("setWindowState", int.class, int.class, int.class))
          .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
          .intercept(new ViewEventHooker(progress, 3));
    } catch (Throwable error) {
      Log.w("NotikSB/progress", "Status bar window state unavailable", error);
    }
    try {
      progressModule
          .hook(Class.forName("com.android.systemui.statusbar.phone.PhoneStatusBarView", false, loader)
              .getDeclaredMethod("onAttachedToWindow"))
          .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
          .intercept(new ViewEventHooker(progress, 0));
    } catch (Throwable error) {
      Log.w("NotikSB/progress", "Status bar progress hook unavailable", error);
    }
    try {
      progressModule
          .hook(Class.forName("com.android.systemui.statusbar.phone.KeyguardStatusBarView", false, loader)
              .getDeclaredMethod("onAttachedToWindow"))
          .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
          .intercept(new ViewEventHooker(progress, 2));
    } catch (Throwable ignored) {
      // Not present on this build.
    }
    try {
      Class<?> batteryClass = Class.forName(
          "com.android.systemui.battery.BatteryMeterViewController", false, loader);
      progressModule
          .hook(batteryClass.getDeclaredMethod("onViewAttached"))
          .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
          .intercept(new ReflectionHooker(progress, batteryClass, 0));
    } catch (Throwable ignored) {
      // Not present on this build.
    }
    // Unlike the window controller loop, this one never breaks, so handleScreenshot is hooked in
    // every listed class that exists, including all its overloads.
    String[] screenshotControllers = {
      "com.android.systemui.screenshot.ScreenshotController",
      "com.android.systemui.screenshot.LegacyScreenshotController"
    };
    for (String className : screenshotControllers) {
      try {
        for (Method method : Class.forName(className, false, loader).getDeclaredMethods()) {
          if (method.getName().equals("handleScreenshot")) {
            progressModule
                .hook(method)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(new ViewEventHooker(progress, 1));
          }
        }
      } catch (Throwable ignored) {
        // Try the next controller name.
      }
    }

    // The overlay coordinator is given the layout manager as well as this instance.
    OverlayCoordinator overlay = new OverlayCoordinator(this, statusLayout);
    XposedModule overlayModule = overlay.hooks;
    try {
      Class<?> shadeClass = Class.forName(
          "com.android.systemui.shade.ShadeExpansionStateManager", false, loader);
      for (Method method : shadeClass.getDeclaredMethods()) {
        // Matches the first onPanelExpansionChanged whose first two parameters are float and
        // boolean; any further parameters are allowed.
        if (method.getName().equals("onPanelExpansionChanged")
            && method.getParameterTypes().length >= 2
            && method.getParameterTypes()[0] == float.class
            && method.getParameterTypes()[1] == boolean.class) {
          overlayModule
              .hook(method)
              .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
              .intercept(new HookInterceptor(overlay, 0));
          break;
        }
      }
      for (Method method : shadeClass.getDeclaredMethods()) {
        if (method.getName().equals("onQsExpansionChanged")
            && method.getParameterTypes().length == 1) {
          overlayModule
              .hook(method)
              .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
              .intercept(new HookInterceptor(overlay, 1));
          break;
        }
      }
      // Either method name qualifies as long as it takes exactly one int; only the first match is
      // hooked.
      for (Method method : shadeClass.getDeclaredMethods()) {
        if ((method.getName().equals("updateState")
                || method.getName().equals("updateStateInternal"))
            && method.getParameterTypes().length == 1
            && method.getParameterTypes()[0] == int.class) {
          overlayModule
              .hook(method)
              .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
              .intercept(new HookInterceptor(overlay, 2));
          break;
        }
      }
    } catch (Throwable error) {
      Log.w("NotikSB/network", "Shade expansion hook unavailable", error);
    }
    String[] shadeWindowControllers = {
      "com.android.systemui.statusbar.phone.NotificationShadeWindowControllerImpl",
      "com.android.systemui.shade.NotificationShadeWindowControllerImpl"
    };
    // continue moves on after a failed lookup and break stops after the first success, so at most
    // one controller's setPanelExpanded is hooked.
    for (String className : shadeWindowControllers) {
      try {
        overlayModule
            .hook(Class.forName(className, false, loader)
                .getDeclaredMethod("setPanelExpanded", boolean.class))
            .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
            .intercept(new HookInterceptor(overlay, 3));
      } catch (Throwable ignored) {
        continue;
      }
      break;
    }
    try {
      overlayModule
          .hook(Class.forName("com.android.systemui.statusbar.phone.PhoneStatusBarView", false, loader)
              .getDeclaredMethod("onAttachedToWindow"))
          .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
          .intercept(new HookInterceptor(overlay, 4));
    } catch (Throwable error) {
      Log.w("NotikSB/network", "Network speed hook unavailable", error);
    }
  }

  /**
   * Hooks Application.attach so the context can be caught when the application attaches later, and
   * also asks ActivityThread.currentApplication for an application that already exists. Either
   * path sets the context, registers the rule observers and reports the start.
   */
  private void installSystemUi(ClassLoader loader) {
    try {
      this
          .hook(Application.class.getDeclaredMethod("attach", Context.class))
          .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
          .intercept(new HookDispatcher(this, 0));
      Method currentApplication =
          Class.forName("android.app.ActivityThread").getDeclaredMethod("currentApplication");
      currentApplication.setAccessible(true);
      // currentApplication is static, so the receiver is null; it can return null early in
      // startup, and then instanceof fails and nothing is set here.
      Object application = currentApplication.invoke(null);
      if (application instanceof Application
          && "com.android.systemui".equals(((Application) application).getPackageName())) {
        this.context = (Application) application;
        observe();
        announceStart();
      }
    } catch (Throwable error) {
      Log.e(TAG, "System UI context", error);
    }
    // Matching notifications then report non-dismissable as true and clearable as false, and
    // non-matching ones keep their original answers.
    hookSbn("isNonDismissable", true);
    hookSbn("isClearable", false);
    hookClearAll(loader);

    try {
      Class<?> entryClass = Class.forName(
          "com.android.systemui.statusbar.notification.collection.NotificationEntry",
          false,
          loader);
      // All boolean overloads of isDismissableForState and isDismissable are hooked.
      for (Method method : entryClass.getDeclaredMethods()) {
        if ((method.getName().equals("isDismissableForState")
                || method.getName().equals("isDismissable"))
            && method.getReturnType() == boolean.class) {
          method.setAccessible(true);
          this
              .hook(method)
              .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
              .intercept(new HookDispatcher(this, 1));
        }
      }
    } catch (Throwable error) {
      Log.e(TAG, "notification entry hook", error);
    }

    hookExpansion(loader);
  }

  /**
   * Hooks a no-argument StatusBarNotification getter so that it returns value for notifications
   * matching a rule. Non-matching notifications, and any error during matching, fall through to
   * the original method.
   */
  private void hookSbn(String name, boolean value) {
    try {
      Method method = StatusBarNotification.class.getDeclaredMethod(name);
      method.setAccessible(true);
      this
          .hook(method)
          .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
          .intercept(
              chain -> {
                try {
                  if (matches((StatusBarNotification) chain.getThisObject())) {
                    return value;
                  }
                } catch (Throwable error) {
                  Log.e(TAG, name, error);
                }
                return chain.proceed();
              });
    } catch (Throwable error) {
      Log.e(TAG, name + " hook", error);
    }
  }

  /**
   * Replaces NotifCollection.dismissAllNotifications whenever a matching notification is present.
   * In that case it dismisses, in one batch, only entries that are clearable, do not match, and
   * share no group key with a matching notification. All reflective handles are looked up before
   * hooking, so any missing class or member leaves the hook uninstalled.
   */
  private void hookClearAll(ClassLoader loader) {
    try {
      Class<?> collectionClass = Class.forName(
          "com.android.systemui.statusbar.notification.collection.NotifCollection",
          false,
          loader);
      Class<?> entryClass = Class.forName(
          "com.android.systemui.statusbar.notification.collection.NotificationEntry",
          false,
          loader);
      Class<?> statsClass = Class.forName(
          "com.android.systemui.statusbar.notification.collection.notifcollection.DismissedByUserStats",
          false,
          loader);
      Class<?> wrapperClass = Class.forName(
          "com.android.systemui.statusbar.notification.collection.EntryWithDismissStats",
          false,
          loader);
      Class<?> visibilityClass = Class.forName("com.android.internal.statusbar.NotificationVisibility",
          false,
          loader);
      Method dismiss = collectionClass.getDeclaredMethod("dismissNotifications", List.class);
      Method isClearable = entryClass.getDeclaredMethod("isClearable");
      Method obtain = visibilityClass.getDeclaredMethod(
          "obtain", String.class, int.class, int.class, boolean.class);
      Constructor<?> stats = statsClass.getDeclaredConstructor(
          int.class, int.class, visibilityClass);
      Constructor<?> wrapper = wrapperClass.getDeclaredConstructor(
          entryClass, statsClass, String.class, int.class);
      dismiss.setAccessible(true);
      isClearable.setAccessible(true);
      obtain.setAccessible(true);
      stats.setAccessible(true);
      wrapper.setAccessible(true);

      // Hooks every void dismissAllNotifications overload whose first parameter is an int.
      for (Method method : collectionClass.getDeclaredMethods()) {
        if (!method.getName().equals("dismissAllNotifications")
            || method.getReturnType() != void.class
            || method.getParameterCount() < 1
            || method.getParameterTypes()[0] != int.class) {
          continue;
        }
        method.setAccessible(true);
        this
            .hook(method)
            .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
            .intercept(
                chain -> {
                  Object collection = chain.getThisObject();
                  final Map<String, Object> entries;
                  try {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> found = (Map<String, Object>) readField(
                        collection, "mNotificationSet");
                    entries = found;
                  } catch (Throwable error) {
                    Log.w(TAG, "clear-all collection unavailable", error);
                    // Without the entry map the original clear-all runs unchanged.
                    return chain.proceed();
                  }

                  // Copies the values, so both passes walk a fixed list even if the collection's
                  // map changes while entries are dismissed.
                  List<Object> snapshot = new ArrayList<>(entries.values());
                  boolean preserves = false;
                  // Group keys of matching notifications. Example: if a matching notification sits
                  // in group G with two others, neither of those two is dismissed, even though
                  // they do not match.
                  Set<String> protectedGroups = new HashSet<>();
                  for (Object entry : snapshot) {
                    try {
                      StatusBarNotification sbn = sbnOfEntry(entry);
                      if (sbn != null && matches(sbn)) {
                        preserves = true;
                        protectedGroups.add(sbn.getGroupKey());
                      }
                    } catch (Throwable error) {
                      Log.w(TAG, "clear-all entry unavailable", error);
                    }
                  }

                  // With nothing to preserve, the original method runs and clears as usual.
                  if (!preserves) {
                    return chain.proceed();
                  }

                  // Collects the wrapped entries that are passed to dismissNotifications below.
                  List<Object> toDismiss = new ArrayList<>();
                  for (Object entry : snapshot) {
                    try {
                      StatusBarNotification sbn = sbnOfEntry(entry);
                      if (sbn != null && !matches(sbn)
                          && Boolean.TRUE.equals(isClearable.invoke(entry))
                          && !protectedGroups.contains(sbn.getGroupKey())) {
                        // Each entry is wrapped with its key and hashCode and a
                        // DismissedByUserStats built from the constants shown plus a visibility
                        // record obtained for its key and the snapshot size.
                        toDismiss.add(wrapper.newInstance(
                            entry,
                            stats.newInstance(
                                3,
                                0,
                                obtain.invoke(null,
                                    sbn.getKey(),
                                    0,
                                    snapshot.size(),
                                    true)),
                            sbn.getKey(),
                            entry.hashCode()));
                      }
                    } catch (Throwable error) {
                      // A failing entry is only skipped, so it stays in the shade while the rest
                      // of the batch proceeds.
                      Log.w(TAG, "clear-all item skipped", error);
                    }
                  }

                  // An empty batch skips the call; clearable non-matching entries may all be
                  // protected by groups.
                  if (!toDismiss.isEmpty()) {
                    try {
                      dismiss.invoke(collection, toDismiss);
                    } catch (Throwable error) {
                      Log.w(TAG, "clear-all batch failed", error);
                    }
                  }
                  // The original is never called on this path, so nothing outside the batch is
                  // cleared; null is the result of a void method.
                  return null;
                });
      }
    } catch (Throwable error) {
      Log.w(TAG, "System UI clear-all hook unavailable", error);
    }
  }

  /**
   * Hooks every boolean isExpanded(boolean) on ExpandableNotificationRow; the per-method try keeps
   * one failure from stopping the others.
   */
  private void hookExpansion(ClassLoader loader) {
    try {
      Class<?> rowClass = Class.forName(
          "com.android.systemui.statusbar.notification.row.ExpandableNotificationRow", false, loader);
      for (Method method : rowClass.getDeclaredMethods()) {
        try {
          if (method.getName().equals("isExpanded")
              && method.getReturnType() == boolean.class
              && method.getParameterTypes().length == 1
              && method.getParameterTypes()[0] == boolean.class) {
            method.setAccessible(true);
            this
                .hook(method)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(new HookDispatcher(this, 2));
          }
        } catch (Throwable error) {
          Log.e(TAG, "expand method " + method.getName(), error);
        }
      }
    } catch (Throwable error) {
      Log.e(TAG, "expand hook", error);
    }
  }

  /**
   * Unlike findField, fails with NoSuchFieldException when no class in the hierarchy declares the
   * name, so callers can rely on a value or an exception.
   */
  private static Object readField(Object object, String name)
      throws IllegalAccessException, NoSuchFieldException {
    Field field = findField(object, name);
    if (field == null) {
      throw new NoSuchFieldException(name);
    }
    return field.get(object);
  }

  /**
   * Walks from the runtime class up through its superclasses and returns the first declared field
   * with that name, made accessible, so private fields of superclasses are found; returns null
   * when none matches.
   */
  public static Field findField(Object object, String name) {
    for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
      try {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
      } catch (NoSuchFieldException ignored) {
        // Try the superclass next.
      }
    }
    return null;
  }

  /**
   * Returns null when mSbn holds null or a non-notification value; a missing field throws instead.
   */
  private static StatusBarNotification sbnOfEntry(Object entry)
      throws IllegalAccessException, NoSuchFieldException {
    Object value = readField(entry, "mSbn");
    return value instanceof StatusBarNotification ? (StatusBarNotification) value : null;
  }

  /**
   * A null mEntry yields null instead of an exception.
   */
  private static StatusBarNotification sbnOfRow(Object row)
      throws IllegalAccessException, NoSuchFieldException {
    Object entry = readField(row, "mEntry");
    return entry == null ? null : sbnOfEntry(entry);
  }

  /**
   * Switches the row's expand gate on when it exists and is false, recording the row first. Rows
   * already true are not recorded, so changedExpandFlags holds only rows this code changed.
   */
  private void prepareRow(Object row) {
    try {
      Field gate = findField(row, "mEnableNonGroupedNotificationExpand");
      if (gate != null && !gate.getBoolean(row)) {
        changedExpandFlags.put((View) row, true);
        gate.setBoolean(row, true);
      }
    } catch (Throwable error) {
      Log.e(TAG, "prepare expansion", error);
    }
  }

  // Entry points for the dispatcher and supplier classes.
  public static Object interceptIsExpanded(Hooks hooks, XposedInterface.Chain chain) {
    return hooks.isExpandedIntercept(chain);
  }

  public static Context contextOf(Hooks hooks) {
    return hooks.currentContext();
  }

  public static Object interceptAttach(Hooks hooks, XposedInterface.Chain chain) {
    return hooks.attachIntercept(chain);
  }

  public static Object interceptIsDismissable(Hooks hooks, XposedInterface.Chain chain) {
    return hooks.isDismissableIntercept(chain);
  }

  /**
   * Always runs the original first, so its side effects happen, then returns true for rows
   * selected by the expand rules. The original value is kept when the public version is shown,
   * when the row is on the keyguard and arg 0 is not true, or when the user has already changed
   * the expansion. Example: on the keyguard, isExpanded(false) keeps the original value while
   * isExpanded(true) returns true.
   */
  private Object isExpandedIntercept(XposedInterface.Chain chain) {
    Object previous = chain.proceed();
    try {
      Object row = chain.getThisObject();
      if (!shouldExpand(row)) {
        return previous;
      }
      // If shouldShowPublic or mHasUserChangedExpansion is absent, the lookup throws and the catch
      // returns the original value.
      if (Boolean.TRUE.equals(invoke(row, "shouldShowPublic"))
          || (isOnKeyguard(row) && !Boolean.TRUE.equals(chain.getArg(0)))
          || Boolean.TRUE.equals(readField(row, "mHasUserChangedExpansion"))) {
        return previous;
      }
      prepareRow(row);
      return true;
    } catch (Throwable error) {
      Log.e(TAG, "isExpanded", error);
      return previous;
    }
  }

  /**
   * Finds a no-argument method by name through the class hierarchy and invokes it; an exception
   * from the method itself propagates as InvocationTargetException, not as a lookup miss.
   */
  private static Object invoke(Object target, String name)
      throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
    for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
      try {
        Method method = type.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(target);
      } catch (NoSuchMethodException ignored) {
        // Try the superclass next.
      }
    }
    throw new NoSuchMethodException(name);
  }

  /**
   * A missing or unreadable mOnKeyguard counts as not on the keyguard.
   */
  private boolean isOnKeyguard(Object row) {
    try {
      return Boolean.TRUE.equals(readField(row, "mOnKeyguard"));
    } catch (Throwable error) {
      Log.e(TAG, "keyguard state", error);
      return false;
    }
  }

  /**
   * Attaches first, so the application is ready before its context is used. The null check means
   * only the first System UI application seen sets the context, taken from the argument passed to
   * attach.
   */
  private Object attachIntercept(XposedInterface.Chain chain) {
    Object result = chain.proceed();
    if (context == null
        && chain.getThisObject() instanceof Application
        && "com.android.systemui".equals(((Application) chain.getThisObject()).getPackageName())) {
      context = (Context) chain.getArg(0);
      observe();
      announceStart();
    }
    return result;
  }

  /**
   * Matching entries report not dismissable. Errors, including a missing mSbn, fall through to the
   * original method.
   */
  private Object isDismissableIntercept(XposedInterface.Chain chain) {
    try {
      if (matches(sbnOfEntry(chain.getThisObject()))) {
        return false;
      }
    } catch (Throwable error) {
      Log.e(TAG, "notification entry", error);
    }
    return chain.proceed();
  }

  private Context currentContext() {
    return context;
  }

  /**
   * Reloads only when the set is dirty and the retry time has passed; reload checks both again
   * under the lock. Rules are scanned in set order and the first match returns true.
   */
  private boolean matches(StatusBarNotification sbn) {
    if (sbn == null || sbn.getNotification() == null || context == null) {
      return false;
    }
    if (dirty && SystemClock.elapsedRealtime() >= retryAt) {
      reload();
    }
    for (NotificationRule rule : rules) {
      if (rule.matches(sbn)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Same flow as matches but against the expand rules, starting from a row; errors here are caught
   * and count as no match.
   */
  public final boolean selected(Object row) {
    try {
      StatusBarNotification sbn = sbnOfRow(row);
      if (sbn == null || sbn.getNotification() == null || context == null) {
        return false;
      }
      if (expandDirty && SystemClock.elapsedRealtime() >= retryAt) {
        reloadExpand();
      }
      for (NotificationRule rule : expandRules) {
        if (rule.matches(sbn)) {
          return true;
        }
      }
    } catch (Throwable error) {
      Log.e(TAG, "expand match", error);
    }
    return false;
  }

  private boolean shouldExpand(Object row) {
    return selected(row);
  }

  /**
   * Double-checked registration: one observer on each rule URI, each with a main-looper handler. A
   * failure leaves observing false, so the next caller tries again.
   */
  private void observe() {
    Context current = context;
    if (current == null || observing) {
      return;
    }
    synchronized (lock) {
      if (observing) {
        return;
      }
      try {
        current
            .getContentResolver()
            .registerContentObserver(
                RuleSync.selectedUri, false, new HooksObserver(this, new Handler(Looper.getMainLooper()), 0));
        current
            .getContentResolver()
            .registerContentObserver(
                RuleSync.expandedUri, false, new HooksObserver(this, new Handler(Looper.getMainLooper()), 1));
        observing = true;
      } catch (Throwable error) {
        Log.e(TAG, "observer", error);
      }
    }
  }

  /**
   * Checks dirty and the retry time again under the lock, because another thread may have reloaded
   * while this one waited. Columns 0 to 5 feed the NotificationRule constructor in that order, and
   * a null cursor counts as a failure.
   */
  private void reload() {
    synchronized (lock) {
      if (!dirty || SystemClock.elapsedRealtime() < retryAt) {
        return;
      }
      try {
        ContentResolver resolver = context.getContentResolver();
        try (Cursor cursor =
            resolver.query(RuleSync.selectedUri, null, null, null, null)) {
          if (cursor == null) {
            throw new IllegalStateException("rules unavailable");
          }
          Set<NotificationRule> next = new HashSet<>();
          while (cursor.moveToNext()) {
            next.add(
                new NotificationRule(
                    cursor.getInt(0),
                    cursor.getString(1),
                    cursor.getInt(2),
                    cursor.getInt(3),
                    cursor.getString(4),
                    cursor.getString(5)));
          }
          // Published only after the cursor is fully read, so readers never see a partial set; on
          // failure the previous set stays and dirty stays true.
          rules = Collections.unmodifiableSet(next);
          dirty = false;
          retryAt = 0L;
        }
      } catch (Throwable error) {
        // Example: a failure at elapsed time 100000 sets retryAt to 105000, and until then matches
        // use the old rules without querying.
        retryAt = SystemClock.elapsedRealtime() + 5000;
        Log.e(TAG, "rules", error);
      }
    }
  }

  /**
   * Mirrors reload for the expand rules; success also clears the shared retryAt, so a pending
   * retry for the other rule set can run at once.
   */
  private void reloadExpand() {
    synchronized (lock) {
      if (!expandDirty || SystemClock.elapsedRealtime() < retryAt) {
        return;
      }
      try {
        ContentResolver resolver = context.getContentResolver();
        try (Cursor cursor =
            resolver.query(RuleSync.expandedUri, null, null, null, null)) {
          if (cursor == null) {
            throw new IllegalStateException("expand rules unavailable");
          }
          Set<NotificationRule> next = new HashSet<>();
          while (cursor.moveToNext()) {
            next.add(
                new NotificationRule(
                    cursor.getInt(0),
                    cursor.getString(1),
                    cursor.getInt(2),
                    cursor.getInt(3),
                    cursor.getString(4),
                    cursor.getString(5)));
          }
          expandRules = Collections.unmodifiableSet(next);
          expandDirty = false;
          retryAt = 0L;
        }
      } catch (Throwable error) {
        retryAt = SystemClock.elapsedRealtime() + 5000;
        Log.e(TAG, "expand rules", error);
      }
    }
  }

  /**
   * Posts the heartbeat on each call until the start is reported, then inserts an empty row at the
   * start URI. startReported is set only after the insert succeeds.
   */
  private void announceStart() {
    Context current = context;
    if (current == null || startReported.get()) {
      return;
    }
    heartbeatHandler.removeCallbacks(heartbeat);
    heartbeatHandler.post(heartbeat);
    try {
      current.getContentResolver().insert(RuleSync.systemUiStartedUri, new ContentValues());
      startReported.set(true);
    } catch (Throwable error) {
      Log.e(TAG, "System UI start report", error);
    }
  }
}
