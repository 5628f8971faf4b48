/*
 * Builds a complete settings screen for status bar, progress bar, network speed and notification
 * rules entirely in code, and redraws it from a few page fields whenever state changes. The fields
 * appSettings, notificationTab and statusPage choose the page that rebuildUi draws. Navigation
 * listeners change those fields, then call rebuildUi and animatePageSlide, and handleBack walks
 * them back up. Settings live in device-protected SharedPreferences ("statusbar" for feature
 * values, "notik_ui" for theme and language, "notik_runtime" for restart bookkeeping), while rule
 * snapshots live in ordinary "notik_snapshots". onCreate migrates old data and marks restarts,
 * onResume refreshes scope and restart state, and requestRefresh loads notification data on a
 * single background thread. Backups are exported and imported through activity results 401 and
 * 402.
 */
package cv.nguoiquanli.notiksb;

import app.progress.ActionClickListener;
import app.progress.AttachListener;
import app.progress.BackCallback;
import app.progress.BackClickListener;
import app.progress.DialogActionListener;
import app.progress.DampedOscillationInterpolator;
import app.progress.StatusTextFormatter;
import app.progress.StringTranslations;
import app.progress.LayoutChangeListener;
import app.progress.LinkSpan;
import app.progress.NewListFunction;
import app.progress.NotificationEntry;
import app.progress.NotificationState;
import app.progress.NotificationSnapshot;
import app.progress.SettingsObserver;
import app.progress.NotificationRule;
import app.progress.GroupToggleListener;
import app.progress.RuleSync;
import app.progress.LocalizedNameComparator;
import app.progress.SystemUiToggleListener;
import app.progress.ExpandToggleListener;
import app.progress.NotificationCheckListener;
import app.progress.ThemeOptionClickListener;
import app.progress.SettingToggleListener;
import app.progress.LongFieldFunction;
import app.progress.SpinnerSettingListener;
import app.progress.SettingSaveTask;
import app.progress.EditFocusListener;
import app.progress.EditorActionListener;
import app.progress.ResetStatusBarTask;
import app.progress.LongPressTouchListener;
import app.progress.NoOpClickListener;
import app.progress.SystemUiRestartClickListener;
import app.progress.ImeInsetsListener;
import app.progress.ShadowDrawable;
import app.progress.MainActionTask;
import app.progress.ClickActionListener;
import app.progress.NotificationLoadTask;
import app.progress.TabBarAnimatorListener;
import app.progress.TabBarHeightListener;
import app.tasks.HeartbeatTask;

import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.PathInterpolator;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.BackEvent;
import android.window.OnBackInvokedDispatcher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends AppCompatActivity {

    /**
     * A single static instance, created once when the class loads and shared by every MainActivity
     * instance.
     */
    public static final DampedOscillationInterpolator sharedHelper = new DampedOscillationInterpolator();

    public ScrollView scrollView;
    public LinearLayout headerLayout;
    public LinearLayout contentLayout;
    public LinearLayout tabBar;
    public LinearLayout alertContainer;
    /**
     * Stays null until the first rebuildUi, which places the tab bar without animation. After that
     * it holds the last shown/hidden decision, so later rebuilds animate only when that decision
     * flips.
     */
    public Boolean barVisible;
    /**
     * Kept so that a new show/hide request can cancel the height animation still running. The
     * replacement then starts from whatever height the bar had reached.
     */
    public ValueAnimator barAnimator;
    /**
     * Non-null exactly while a callback is registered with the back dispatcher. setBackCallback is
     * the only place that changes it, which prevents double registration.
     */
    public BackCallback backCallback;
    
    
    /**
     * Resolved once in onCreate from theme attributes, with separate night and day literals. Every
     * view builder below reads these fields, so nothing may build views before onCreate sets them.
     */
    public int backgroundColor;
    public int surfaceColor;
    public int textColor;
    public int subtextColor;
    public int strokeColor;
    public int accentColor;
    public int chipColor;
    
    /**
     * Together with appSettings and statusPage, this chooses the page rebuildUi draws. All three
     * are written to the instance bundle and read back in onCreate, so the page survives
     * recreation.
     */
    public boolean notificationTab;
    public boolean appSettings;
    /**
     * Mirrors RuleSync.isSystemUiStarted. While false, most status pages are locked and the
     * notification tab shows only a blocking message.
     */
    public boolean scopeGranted;
    /**
     * updateBanner shows pendingWarning only while SystemClock.uptimeMillis() is below this value.
     * The deadline must therefore be on the uptime clock, not wall-clock time.
     */
    public long warningUntil;
    public String pendingWarning;
    /**
     * 0 is the main status list. The other values are subpages whose titles and parents are laid
     * out in rebuildUi and handleBack.
     */
    public int statusPage;
    /**
     * The resumed instance, set in onResume and cleared in onPause. Static callers such as
     * refreshUi use it to reach the visible screen.
     */
    public static MainActivity current;

    /**
     * Null until the first background load completes. While it is null, the notification tab shows
     * a loading message and asks for a refresh.
     */
    public NotificationState notificationState;
    /**
     * Incremented by requestRefresh so each refresh task carries a higher token than every earlier
     * one.
     */
    public int refreshCounter;
    public boolean imeWasVisible;
    /**
     * All delayed UI work (refreshTask, pollTask) is posted here on the main looper, so onPause
     * can remove it by reference.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final MainActionTask refreshTask = new MainActionTask(this, 11);
    /**
     * Registered on RuleSync.systemUiStartedUri in onCreate and unregistered in onDestroy. It
     * posts its callbacks through the same main-thread handler.
     */
    public final SettingsObserver settingsObserver = new SettingsObserver(this, handler, 1);
    /**
     * The lowest on-screen y that scrollFieldIntoView treats as visible. Integer.MAX_VALUE leaves
     * the limit to the scroll view bottom and the window frame alone.
     */
    public int bottomLimit = Integer.MAX_VALUE;

    /**
     * One worker thread, so refresh tasks run strictly one at a time in submission order.
     * onDestroy shuts it down, and after that the executor rejects new tasks.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posted five seconds after each onResume and removed in onPause, so it never fires while the
     * activity is paused.
     */
    public final HeartbeatTask pollTask = new HeartbeatTask(3, this);

    /**
     * Keyed by "group:" plus package name. A missing key means the group is shown expanded,
     * because rebuildUi reads it with a Boolean.TRUE default.
     */
    public final HashMap expandedGroups = new HashMap();
    /**
     * Rules whose title and body are shown at full length. Every other notification row is clipped
     * to two lines with an ellipsis.
     */
    public final HashSet expandedText = new HashSet();

    /**
     * AppCompatActivity's own setup runs in the base class.
     */
    public MainActivity() {
    }

    /**
     * Reads the static field once into a local variable. A concurrent onPause clearing current
     * between the null check and the post therefore cannot cause a null dereference. The actual
     * work is queued to the UI thread.
     */
    public static void refreshUi() {
        MainActivity activity = current;
        if (activity != null) activity.runOnUiThread(new MainActionTask(activity, 0));
    }

    /**
     * Device-protected storage stays readable before the user first unlocks after boot. This is
     * why every preference file here is opened through createDeviceProtectedStorageContext.
     */
    public final SharedPreferences getUiPrefs() { return createDeviceProtectedStorageContext().getSharedPreferences("notik_ui", MODE_PRIVATE); }

    /**
     * Decides whether the current settings still need a System UI restart. A restart is needed
     * when no baseline exists, when the baseline differs from
     * StatusTextFormatter.buildSettingsKey, or when an install flag is still set. The current
     * systemui_generation is recorded as the requested generation, and restart_pending is set to
     * that result. Example: changing a value and then changing it back makes the key equal the
     * baseline again, so pending becomes false unless an install is outstanding.
     */
    public final void markRestartPending() {
        SharedPreferences runtime = createDeviceProtectedStorageContext().getSharedPreferences("notik_runtime", MODE_PRIVATE);
        String baseline = runtime.getString("restart_baseline", null);
        boolean installPending = baseline == null || !baseline.equals(StatusTextFormatter.buildSettingsKey(this))
                || runtime.getBoolean("restart_install_pending", false);
        runtime.edit()
                .putLong("restart_requested_generation", runtime.getLong("systemui_generation", 0))
                .putBoolean("restart_pending", installPending).apply();
        updateBanner();
    }

    /**
     * Idempotent in both directions. Enabling twice keeps one registration, and disabling when
     * nothing is registered does nothing. Disabling also calls resetPageTransform, so a
     * predictive-back gesture abandoned halfway never leaves the header and content shifted or
     * scaled.
     */
    public final void setBackCallback(boolean enabled) {
        if (enabled && backCallback == null) {
            backCallback = new BackCallback(this);
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
        } else if (!enabled && backCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
            backCallback = null;
            resetPageTransform();
        }
    }

    /**
     * Exact, case-sensitive match against nine setting keys. Any other key, including ones with
     * the same prefixes such as "left_padding", returns false.
     */
    public static boolean isRestartKey(String key) {
        return key.equals("dual_enabled") || key.equals("left") || key.equals("right")
                || key.equals("left_reverse") || key.equals("right_reverse")
                || key.equals("row_gap") || key.equals("bottom_inset") || key.equals("right_battery")
                || key.equals("height");
    }

    /**
     * Scans the live notifications of the running listener and returns on the first non-null one
     * that rule.matches accepts. It returns false when no listener instance exists, when the array
     * is null, or when the listener call throws.
     */
    public static boolean hasActiveNotification(NotificationRule rule) {
        NotificationListenerService listener = ActiveListener.instance;
        if (listener != null) {
            try {
                StatusBarNotification[] activeNotifications = listener.getActiveNotifications();
                if (activeNotifications != null) {
                    for (StatusBarNotification notification : activeNotifications) {
                        if (notification != null && notification.getNotification() != null && rule.matches(notification)) return true;
                    }
                }
            } catch (Exception ignored) {}
        }
        return false;
    }

    /**
     * Night mode is applied before super.onCreate, and requestWindowFeature must come before
     * setContentView (a framework rule). The theme resource read from attribute index 0 is applied
     * both to the activity theme and to the decor view context theme, if a decor view already
     * exists, so both see the same style.
     */
    @Override public final void onCreate(Bundle bundle) {
        applyNightMode();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(bundle);
        TypedArray typedArray = obtainStyledAttributes(new int[]{R.attr.dynamicColorThemeOverlay});
        int themeRes = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        getTheme().applyStyle(themeRes, true);
        Window window2 = getWindow();
        View decorView = window2 != null ? window2.peekDecorView() : null;
        Context decorContext = decorView != null ? decorView.getContext() : null;
        Resources.Theme theme = decorContext != null ? decorContext.getTheme() : null;
        if (theme != null) theme.applyStyle(themeRes, true);
        // Night is taken from the current configuration's uiMode, so it reflects whatever mode
        // applyNightMode has just set. Each color pairs a theme attribute with a night or day
        // literal.
        boolean night = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        backgroundColor = MaterialColors.getColor(this, R.attr.bg, night ? -14869728 : -527624);
        surfaceColor = MaterialColors.getColor(this, R.attr.card, night ? -13948624 : -1);
        textColor = MaterialColors.getColor(this, R.attr.text, night ? -1646359 : -14869728);
        subtextColor = MaterialColors.getColor(this, R.attr.hint, night ? -3488560 : -11975345);
        strokeColor = MaterialColors.getColor(this, R.attr.stroke, night ? -11975345 : -1580820);
        chipColor = MaterialColors.getColor(this, R.attr.input, night ? -11910056 : -1515784);
        accentColor = MaterialColors.getColor(this, R.attr.accent, night ? -3097345 : -10006364);
        // Status and navigation bars share the page background. Contrast enforcement is turned off
        // so the system does not lay a scrim over the navigation bar.
        getWindow().setStatusBarColor(backgroundColor);
        getWindow().setNavigationBarColor(backgroundColor);
        getWindow().setNavigationBarContrastEnforced(false);
        getWindow().getDecorView().setBackgroundColor(backgroundColor);

        // View tree: rootFrame holds a full-size column (header above a weighted scroll view) and,
        // drawn on top and pinned to the bottom, an overlay with the alert banners and the tab
        // bar.
        FrameLayout rootFrame = new FrameLayout(this);
        rootFrame.setBackgroundColor(backgroundColor);
        rootFrame.setOnApplyWindowInsetsListener(new ImeInsetsListener(this));

        LinearLayout rootColumn = createVerticalLayout();
        rootFrame.addView(rootColumn, new FrameLayout.LayoutParams(-1, -1));

        headerLayout = createVerticalLayout();
        headerLayout.setPadding(dp(18), dp(30), dp(18), 0);
        rootColumn.addView(headerLayout, new LinearLayout.LayoutParams(-1, -2));

        scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setBackgroundColor(backgroundColor);
        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(dp(18), dp(15), dp(18), dp(25));
        scrollView.addView(contentLayout);
        // Height 0 with weight 1 makes the scroll view take all the height left under the header,
        // however tall the header grows.
        rootColumn.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1));

// Transparent and unclipped, so the banner cards' shadows can spill past the overlay's bounds
// instead of being cut off.
LinearLayout overlay = createVerticalLayout();
overlay.setBackgroundColor(0);
overlay.setClipChildren(false);
overlay.setClipToPadding(false);
rootFrame.addView(
    overlay,
    new FrameLayout.LayoutParams(
        -1,
        -2,
        Gravity.BOTTOM
    )
);

overlay.addOnLayoutChangeListener(
    new LayoutChangeListener(
        0,
        this
    )
);

// Holds the warning and restart cards that updateBanner recreates. It sits above the tab bar
// inside the overlay, so banners stack over the tabs.
alertContainer = createVerticalLayout();
alertContainer.setBackgroundColor(0);
alertContainer.setClipChildren(false);
alertContainer.setClipToPadding(false);
overlay.addView(
    alertContainer,
    new LinearLayout.LayoutParams(-1, -2)
);

        // Drawn at 72dp. rebuildUi later animates its layout height between 72dp and 0 to show or
        // hide it.
        tabBar = createRowLayout();
        tabBar.setPadding(dp(12), dp(9), dp(12), dp(9));
        tabBar.setBackground(createRoundedBackground(surfaceColor, 28, 0));
        overlay.addView(tabBar, new LinearLayout.LayoutParams(-1, dp(72)));

        setContentView(rootFrame);
        // Page state is restored before rebuildUi first runs in onResume, so the first drawn page
        // is the saved one rather than the main list.
        if (bundle != null) {
            appSettings = bundle.getBoolean("appSettings");
            notificationTab = bundle.getBoolean("notificationTab");
            statusPage = bundle.getInt("statusPage");
        }
        SharedPreferences preferences = createDeviceProtectedStorageContext().getSharedPreferences("statusbar", MODE_PRIVATE);
        // One-time conversion: a stored custom "format" with no clock_mode becomes clock_mode
        // "custom" plus clock_custom. If neither key exists nothing is written, and clock_mode
        // later falls back to "on".
        if (!preferences.contains("clock_mode")) {
            String custom = preferences.getString("format", null);
            if (custom != null) preferences.edit().putString("clock_mode", "custom").putString("clock_custom", custom).apply();
        }
        SharedPreferences migrationPreferences = createDeviceProtectedStorageContext().getSharedPreferences("statusbar", MODE_PRIVATE);
        // Imports old rules once. The flag is written after the loop even when a query fails or
        // returns no cursor, so an absent provider is never queried again.
        if (!migrationPreferences.getBoolean("old_rules_migrated", false)) {
            for (boolean expanded : new boolean[] { false, true }) {
                // Each pass reads one legacy list ("selected" for pinned, "expanded" for expanded)
                // and merges its rows into the current rule set, so existing rules are kept.
                // try-with-resources closes the cursor, and any exception skips only that pass.
                try (Cursor cursor = getContentResolver().query(Uri.parse("content://com.sampleowner.notik.rules/" + (expanded ? "expanded" : "selected")), null, null, null, null)) {
                    if (cursor == null) continue;
                    HashSet legacy = RuleSync.loadRules(this, expanded);
                    while (cursor.moveToNext())
                        legacy.add(new NotificationRule(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3), cursor.getString(4), cursor.getString(5)));
                    RuleSync.saveRules(this, legacy, expanded);
                } catch (Exception ignored) {}
            }
            migrationPreferences.edit().putBoolean("old_rules_migrated", true).apply();
        }
        SharedPreferences runtimePreferences = createDeviceProtectedStorageContext().getSharedPreferences("notik_runtime", MODE_PRIVATE);
        // The settings key is stored as the restart baseline only on first run. markRestartPending
        // compares later settings against it.
        if (!runtimePreferences.contains("restart_baseline"))
            runtimePreferences.edit().putString("restart_baseline", StatusTextFormatter.buildSettingsKey(this)).apply();
        // Runs once per stored version below 9. It bumps the version, records the current
        // generation and asks for a restart only when expanded rules exist, because with no
        // expanded rules there is nothing for a restart to apply.
        if (runtimePreferences.getInt("expand_engine_version", 0) < 9) {
            runtimePreferences.edit()
                    .putInt("expand_engine_version", 9)
                    .putLong("restart_requested_generation", runtimePreferences.getLong("systemui_generation", 0))
                    .putBoolean("restart_pending", !RuleSync.loadRules(this, true).isEmpty()).apply();
        }
        // When the package's lastUpdateTime differs from the last one seen, the update is
        // recorded, a restart is requested and a grace window opens ten seconds from now. On first
        // launch the stored value is -1, so this branch also runs then.
        try {
            long updateTime = getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
            if (updateTime > 0 && runtimePreferences.getLong("last_seen_package_update_time", -1) != updateTime) {
                runtimePreferences.edit()
                        .putLong("last_seen_package_update_time", updateTime)
                        .putLong("restart_requested_generation", runtimePreferences.getLong("systemui_generation", 0))
                        .putLong("restart_update_grace_until", System.currentTimeMillis() + 10_000)
                        .putBoolean("restart_install_pending", true)
                        .putBoolean("restart_pending", true).apply();
            }
        } catch (PackageManager.NameNotFoundException ignored) {}
        // After migration, the observer starts watching for System UI start signals. The restart
        // check and banner then reflect the flags written above.
        getContentResolver().registerContentObserver(RuleSync.systemUiStartedUri, false, settingsObserver);
        checkRestartPending();
        updateBanner();
    }

    public final LinearLayout createVerticalLayout() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public final LinearLayout createRowLayout() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Text passes through translate, so callers always pass the Vietnamese source string.
     * setTextSize without a unit takes scaled pixels.
     */
    public final TextView createTextView(String text, int textSize, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(translate(text));
        view.setTextSize(textSize);
        view.setTextColor(color);
        if (bold) view.setTypeface(null, Typeface.BOLD);
        return view;
    }

    /**
     * summary must be non-null. Callers pass "" to get a title without a summary line.
     */
    public final void addSectionTitle(String title, String summary) {
        TextView titleView = createTextView(title, 19, textColor, true);
        titleView.setPadding(0, dp(22), 0, dp(5));
        contentLayout.addView(titleView);
        if (!summary.isEmpty()) {
            TextView summaryView = createTextView(summary, 13, subtextColor, false);
            summaryView.setPadding(0, 0, 0, dp(10));
            contentLayout.addView(summaryView);
        }
    }

    /**
     * Builds a tappable card leading to a subpage. The icon is chosen by target page, pages 2 and
     * 9 share one icon, and unlisted pages get the settings icon.
     */
    public final void addNavItem(String title, String summary, int targetPage) {
        LinearLayout row = createRowLayout();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(18), dp(20), dp(16), dp(20));
        // Keeping the RGB of the accent and forcing alpha to 0x32 gives a ripple about 20% opaque
        // (50/255). The white rounded drawable is the mask, so the ripple stays inside the card's
        // corners.
        row.setBackground(new RippleDrawable(ColorStateList.valueOf((accentColor & 0x00ffffff) | 0x32000000),
                createRoundedBackground(surfaceColor, 26, strokeColor), createRoundedBackground(0xffffffff, 26, 0)));
        ImageView icon = new ImageView(this);
        icon.setImageResource(targetPage == 1 ? R.drawable.notik_gesture
                : targetPage == 2 || targetPage == 9 ? R.drawable.notik_dual
                : targetPage == 10 ? R.drawable.notik_right
                : targetPage == 12 ? R.drawable.notik_indicators
                : targetPage == 11 ? R.drawable.notik_padding
                : targetPage == 3 ? R.drawable.notik_progress
                : targetPage == 4 ? R.drawable.notik_network
                : targetPage == 5 ? R.drawable.notik_progress_linear
                : targetPage == 6 ? R.drawable.notik_progress_download
                : targetPage == 7 ? R.drawable.notik_progress_color
                : targetPage == 8 ? R.drawable.notik_progress_apps
                : R.drawable.notik_settings);
        icon.setColorFilter(accentColor);
        icon.setPadding(dp(11), dp(11), dp(11), dp(11));
        icon.setBackground(createRoundedBackground(chipColor, 16, 0));
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(48), dp(48));
        iconParams.rightMargin = dp(14);
        row.addView(icon, iconParams);
        LinearLayout textLayout = createVerticalLayout();
        textLayout.addView(createTextView(title, 19, textColor, true));
        TextView summaryView = createTextView(summary, 13, subtextColor, false);
        summaryView.setPadding(0, dp(4), 0, 0);
        textLayout.addView(summaryView);
        row.addView(textLayout, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(createTextView("›", 28, accentColor, true));
        // Without System UI scope, every target except the progress pages (3 and 5 to 8) is
        // locked. Locked rows are dimmed to 38% but still take clicks, and the listener receives
        // the locked flag so it can react differently.
        boolean locked = !scopeGranted && targetPage != 3 && targetPage != 5 && targetPage != 6 && targetPage != 7 && targetPage != 8;
        if (locked) row.setAlpha(0.38f);
        row.setOnClickListener(new SystemUiRestartClickListener(this, locked, targetPage));
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
        rowParams.bottomMargin = dp(12);
        contentLayout.addView(row, rowParams);
    }

    /**
     * setBackCallback runs first, so predictive back is registered exactly when the header shows a
     * back arrow. The arrow and back gesture then share the page's back handler through the
     * caller-supplied Runnable.
     */
    public final void addHeader(String title, boolean showBack, Runnable backHandler, boolean showSettings) {
        setBackCallback(showBack);
        LinearLayout headerRow = createRowLayout();
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        headerRow.setPadding(0, dp(10), 0, dp(7));
        if (showBack) {
            ImageView backIcon = new ImageView(this);
            backIcon.setImageResource(R.drawable.notik_back);
            backIcon.setColorFilter(accentColor);
            backIcon.setPadding(dp(10), dp(10), dp(10), dp(10));
            backIcon.setContentDescription(translate("Quay lại"));
            backIcon.setBackground(createRipple(24));
            backIcon.setOnClickListener(new BackClickListener(this, backHandler));
            headerRow.addView(backIcon, new LinearLayout.LayoutParams(dp(48), dp(48)));
        }
        // Subpages use a 27sp title with extra start padding next to the arrow. Top-level pages
        // use 32sp.
        TextView titleView = createTextView(title, showBack ? 27 : 32, textColor, true);
        titleView.setLetterSpacing(-0.025f);
        titleView.setPadding(dp(showBack ? 9 : 4), 0, dp(4), 0);
        headerRow.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1));
        if (showSettings) {
            ImageView settingsIcon = new ImageView(this);
            settingsIcon.setImageResource(R.drawable.notik_settings);
            settingsIcon.setColorFilter(accentColor);
            settingsIcon.setPadding(dp(11), dp(11), dp(11), dp(11));
            settingsIcon.setBackground(createRipple(22));
            settingsIcon.setContentDescription(translate("Cài đặt"));
            settingsIcon.setOnClickListener(new ActionClickListener(this, 2));
            headerRow.addView(settingsIcon, new LinearLayout.LayoutParams(dp(48), dp(48)));
        }
        headerLayout.addView(headerRow);
    }

    /**
     * Each checkbox sits centered in a fixed-width cell (100dp for expand, 80dp for pin). This
     * keeps the columns aligned with the count badges of the same widths in the header. Minimum
     * widths are zeroed so the box cannot grow past 48dp.
     */
    public final void addNotificationAction(LinearLayout actionLayout, MaterialCheckBox checkBox, int width) {
        LinearLayout cell = createRowLayout();
        cell.setGravity(Gravity.CENTER);
        actionLayout.addView(cell, new LinearLayout.LayoutParams(dp(width), dp(48)));
        checkBox.setGravity(Gravity.CENTER);
        checkBox.setMinWidth(0);
        checkBox.setMinimumWidth(0);
        cell.addView(checkBox, new LinearLayout.LayoutParams(dp(48), dp(48)));
    }

    /**
     * Adds to the layout passed in, not to the field of the same name. The badge width must match
     * the checkbox column width passed to addNotificationAction for that column.
     */
    public final void addCountBadge(LinearLayout headerLayout, String title, int count, int width) {
        LinearLayout row = createRowLayout();
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView numberView = createTextView(String.valueOf(count), 12, accentColor, true);
        numberView.setGravity(Gravity.CENTER);
        numberView.setBackground(createRoundedBackground(chipColor, 10, 0));
        row.addView(numberView, new LinearLayout.LayoutParams(dp(24), dp(24)));
        TextView labelView = createTextView(title, 13, textColor, true);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-2, -2);
        labelParams.leftMargin = dp(4);
        row.addView(labelView, labelParams);
        headerLayout.addView(row, new LinearLayout.LayoutParams(dp(width), dp(34)));
    }

    /**
     * One row per boolean setting. Five master switches get the accent background and stroke to
     * stand out. The toggle starts from the stored value or defaultValue, and
     * SettingToggleListener receives the key for saving.
     */
    public final void addSwitchRow(String title, String summary, String key, boolean defaultValue) {
        LinearLayout row = createRowLayout();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(14), dp(7), dp(10), dp(7));
        boolean active = key.equals("dual_enabled") || key.equals("left") || key.equals("right") || key.equals("progress_enabled") || key.equals("network_enabled");
        row.setBackground(createRoundedBackground(active ? chipColor : surfaceColor, 24, active ? accentColor : strokeColor));
        int iconRes = getIconForKey(key);
        if (iconRes != 0) {
            ImageView icon = new ImageView(this);
            // For per-app progress keys, the 13-character "progress_app_" prefix is cut off to get
            // the package. That package's own icon is then shown untinted instead of a themed
            // glyph.
            if (key.startsWith("progress_app_")) {
                icon.setImageDrawable(getAppIcon(key.substring(13)));
                icon.setPadding(dp(4), dp(4), dp(4), dp(4));
            } else { icon.setImageResource(iconRes); icon.setColorFilter(accentColor); icon.setPadding(dp(8), dp(8), dp(8), dp(8)); }
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(40), dp(40));
            iconParams.rightMargin = dp(8);
            row.addView(icon, iconParams);
        }
        LinearLayout textLayout = createVerticalLayout();
        textLayout.addView(createTextView(title, 15, active ? accentColor : textColor, active));
        if (summary != null && !summary.isEmpty()) {
            TextView summaryView = createTextView(summary, 12, subtextColor, false);
            summaryView.setPadding(0, dp(3), 0, 0);
            textLayout.addView(summaryView);
        }
        row.addView(textLayout, new LinearLayout.LayoutParams(0, -2, 1));
        MaterialSwitch toggle = new MaterialSwitch(this);
        toggle.setChecked(createDeviceProtectedStorageContext().getSharedPreferences("statusbar", MODE_PRIVATE).getBoolean(key, defaultValue));
        row.addView(toggle);
        row.setOnClickListener(new ClickActionListener(4, toggle));
        toggle.setOnCheckedChangeListener(new SettingToggleListener(this, key));
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
        rowParams.bottomMargin = dp(7);
        contentLayout.addView(row, rowParams);
    }

    /**
     * Builds an outlined, non-editable dropdown bound to a string setting. Keys of the form
     * "progress_color_<package>" (15-character prefix), other than the global mode key, are
     * treated as per-app color rows and are paired with that app's "progress_app_<package>" enable
     * flag.
     */
    public final void addDropdownRow(String title, String key, String[] labels, String[] values, String defaultValue) {
        TextInputLayout layout = new TextInputLayout(this, null);
        boolean appColor = key.startsWith("progress_color_") && !key.equals("progress_color_mode");
        String enabledKey = appColor ? "progress_app_" + key.substring(15) : null;
        if (appColor) {
            String pkg = key.substring(15);
            int pixels = dp(24);
            // The app icon is rendered into a 24dp bitmap so the start icon has a fixed size. The
            // drawable's original bounds are put back in finally, so its bounds are left as they
            // were even if drawing throws.
            Bitmap bitmap = Bitmap.createBitmap(pixels, pixels, Bitmap.Config.ARGB_8888);
            Drawable drawable = getAppIcon(pkg);
            Rect bounds = drawable.copyBounds();
            try {
                drawable.setBounds(0, 0, pixels, pixels);
                drawable.draw(new Canvas(bitmap));
            } finally { drawable.setBounds(bounds); }
            layout.setStartIconDrawable(new BitmapDrawable(getResources(), bitmap));
            layout.setStartIconTintList(null);
        } else if (getIconForKey(key) != 0) {
            layout.setStartIconDrawable(getIconForKey(key));
            layout.setStartIconTintList(ColorStateList.valueOf(accentColor));
        }
        layout.setHint(translate(title));
        layout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
        MaterialAutoCompleteTextView dropdown = new MaterialAutoCompleteTextView(this, null);
        dropdown.setInputType(InputType.TYPE_NULL);
        dropdown.setKeyListener(null);
        dropdown.setSingleLine(true);
        String[] visibleLabels = new String[labels.length];
        for (int index = 0; index < labels.length; index++) visibleLabels[index] = translate(labels[index]);
        dropdown.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, visibleLabels));
        String value = createDeviceProtectedStorageContext().getSharedPreferences("statusbar", MODE_PRIVATE).getString(key, defaultValue);
        // A disabled app shows "off" whatever color value is stored, so the enable flag takes
        // precedence over the color choice.
        if (appColor && !createDeviceProtectedStorageContext().getSharedPreferences("statusbar", MODE_PRIVATE).getBoolean(enabledKey, true)) value = "off";
        int selectedIndex = Arrays.asList(values).indexOf(value);
        // An unknown or missing stored value selects the first label. Example: values
        // {"linear","circular","off"} with stored "foo" gives indexOf −1, which becomes index 0,
        // so "linear"'s label is shown.
        dropdown.setText(visibleLabels[selectedIndex < 0 ? 0 : selectedIndex], false);
        layout.addView(dropdown);
        layout.setEndIconMode(TextInputLayout.END_ICON_DROPDOWN_MENU);
        dropdown.setOnItemClickListener(new SpinnerSettingListener(this, values, key, defaultValue, appColor, enabledKey));
        LinearLayout container = createVerticalLayout();
        container.setPadding(dp(12), dp(9), dp(12), dp(9));
        boolean progressStyle = key.equals("progress_style_portrait") || key.equals("progress_style_landscape");
        container.setBackground(createRoundedBackground(progressStyle ? chipColor : surfaceColor, 24, progressStyle ? accentColor : strokeColor));
        container.addView(layout);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(-1, -2);
        containerParams.bottomMargin = dp(10);
        contentLayout.addView(container, containerParams);
    }

    // Scrolls the focused field above the keyboard or the bottom overlay.
    public final void scrollFieldIntoView(EditText field) {
        // Does nothing until the field is attached, focused and the scroll view has been laid out
        // (height not 0).
        if (field.isAttachedToWindow() && field.hasFocus() && scrollView.getHeight() != 0) {
            int[] fieldLocation = {0, 0};
            int[] scrollLocation = {0, 0};
            field.getLocationOnScreen(fieldLocation);
            scrollView.getLocationOnScreen(scrollLocation);
            Rect visibleFrame = new Rect();
            field.getWindowVisibleDisplayFrame(visibleFrame);
            // The visible bottom is the lowest of three limits: the scroll view's padded bottom,
            // the window's visible frame (which shrinks when the keyboard is up) and bottomLimit.
            // Example at density 1: scroll bottom 1900, frame bottom 1200, no limit gives 1200. A
            // field ending at 1250 gives overflow 16 + 1250 − 1200 = 66, so the view scrolls 66px.
            int visibleBottom = Math.min(Math.min(scrollView.getHeight() + scrollLocation[1] - scrollView.getPaddingBottom(), visibleFrame.bottom), bottomLimit);
            int fieldBottom = field.getHeight() + fieldLocation[1];
            int overflow = dp(16) + fieldBottom - visibleBottom;
            if (overflow > 0) scrollView.smoothScrollBy(0, overflow);
        }
    }

    /**
     * Builds a labelled text or number field bound to a string setting. One SettingSaveTask is
     * shared by focus loss and the editor action, so either path saves through the same code.
     */
    public final void addTextRow(String title, String key, String defaultValue, boolean numeric) {
        LinearLayout row = createVerticalLayout();
        row.setPadding(dp(14), dp(9), dp(14), dp(9));
        row.setBackground(createRoundedBackground(surfaceColor, 24, strokeColor));
        TextView label = createTextView(title, 14, subtextColor, false);
        int iconRes = getIconForKey(key);
        if (iconRes != 0) {
            Drawable drawable = getDrawable(iconRes).mutate();
            drawable.setTint(accentColor);
            label.setCompoundDrawablePadding(dp(8));
            label.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
        }
        row.addView(label);
        EditText editText = new EditText(this);
        editText.setSingleLine(true);
        editText.setTextSize(16);
        editText.setTextColor(textColor);
        editText.setSelectAllOnFocus(true);
        editText.setBackground(createRoundedBackground(chipColor, 16, 0));
        editText.setPadding(dp(14), dp(11), dp(14), dp(11));
        editText.setText(createDeviceProtectedStorageContext().getSharedPreferences("statusbar", MODE_PRIVATE).getString(key, defaultValue));
        // Only offsets, padding and gap keys get the signed flag, so only those accept a minus
        // sign. Every other numeric field allows digits only.
        if (numeric) editText.setInputType(InputType.TYPE_CLASS_NUMBER | ((key.equals("progress_circle_x") || key.equals("progress_circle_y") || key.equals("progress_linear_offset") || key.equals("network_padding") || key.equals("network_line_gap")) ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0));
        SettingSaveTask saveTask = new SettingSaveTask(this, key, editText, 0);
        editText.setOnFocusChangeListener(new EditFocusListener(this, saveTask, editText));
        editText.setOnEditorActionListener(new EditorActionListener(this, saveTask, editText));
        if (numeric) {
            LinearLayout inputRow = createRowLayout();
            inputRow.setGravity(Gravity.CENTER_VERTICAL);
            inputRow.addView(editText, new LinearLayout.LayoutParams(0, -2, 1));
            ImageView resetButton = new ImageView(this);
            // The reset icon is looked up by name at runtime. getIdentifier returns 0 when no such
            // drawable exists.
            resetButton.setImageResource(getResources().getIdentifier("notik_reset", "drawable", getPackageName()));
            resetButton.setColorFilter(accentColor);
            resetButton.setPadding(dp(12), dp(12), dp(12), dp(12));
            resetButton.setBackground(createRipple(24));
            resetButton.setContentDescription(translate("Giữ 0,8 giây để khôi phục ") + translate(title) + translate(" về ") + defaultValue);
            // One-element arrays act as mutable cells that the touch listener, reset task and
            // attach listener share. Java lambdas and inner classes can only capture effectively
            // final locals.
            boolean[] settingsCleared = {false};
            ResetStatusBarTask resetTask = new ResetStatusBarTask(this, settingsCleared, editText, key, defaultValue, resetButton);
            long[] resetPressedAt = {0L};
            resetButton.setOnTouchListener(new LongPressTouchListener(this, resetPressedAt, settingsCleared, resetTask));
            resetButton.setOnClickListener(new NoOpClickListener());
            resetButton.addOnAttachStateChangeListener(new AttachListener(this, 0, resetTask));
            inputRow.addView(resetButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
            row.addView(inputRow);
        } else row.addView(editText);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
        rowParams.bottomMargin = dp(7);
        contentLayout.addView(row, rowParams);
    }

    /**
     * Same dropdown pattern as addDropdownRow, but backed by the UI preferences with "system" as
     * default. The start icon is the theme glyph for "theme" and the language glyph for anything
     * else.
     */
    public final void addChoiceRow(String title, String key, String[] labels, String[] values) {
        TextInputLayout layout = new TextInputLayout(this, null);
        layout.setHint(translate(title));
        layout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
        layout.setStartIconDrawable(key.equals("theme") ? R.drawable.notik_theme : R.drawable.notik_language);
        MaterialAutoCompleteTextView dropdown = new MaterialAutoCompleteTextView(this, null);
        dropdown.setInputType(InputType.TYPE_NULL);
        dropdown.setKeyListener(null);
        String[] visibleLabels = new String[labels.length];
        for (int index = 0; index < labels.length; index++) visibleLabels[index] = translate(labels[index]);
        dropdown.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, visibleLabels));
        String value = getUiPrefs().getString(key, "system");
        int selectedIndex = Arrays.asList(values).indexOf(value);
        dropdown.setText(visibleLabels[selectedIndex < 0 ? 0 : selectedIndex], false);
        layout.addView(dropdown);
        layout.setEndIconMode(TextInputLayout.END_ICON_DROPDOWN_MENU);
        dropdown.setOnItemClickListener(new ThemeOptionClickListener(this, values, key));
        LinearLayout container = createVerticalLayout();
        container.setPadding(dp(12), dp(9), dp(12), dp(9));
        container.setBackground(createRoundedBackground(surfaceColor, 24, strokeColor));
        container.addView(layout);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(-1, -2);
        containerParams.bottomMargin = dp(10);
        contentLayout.addView(container, containerParams);
    }

    /**
     * The snapshot is saved before the rule joins the expanded set, so an expanded rule always has
     * stored details. On collapse, the snapshot (keyed by rule.toJson()) is deleted only when the
     * rule is not also pinned, so it lives as long as either set holds the rule.
     */
    public final void setRuleExpanded(NotificationEntry entry, boolean expanded) {
        NotificationRule rule = entry.source;
        if (expanded) NotificationSnapshot.saveSnapshot(this, rule, entry.details);
        HashSet expandedRules = RuleSync.loadRules(this, true);
        if (expanded) expandedRules.add(rule);
        else expandedRules.remove(rule);
        RuleSync.saveRules(this, expandedRules, true);
        if (!expanded && !RuleSync.loadRules(this, false).contains(rule))
            getSharedPreferences("notik_snapshots", MODE_PRIVATE).edit().remove(rule.toJson()).apply();
        requestRefresh();
    }

    /**
     * Mirror of the collapse path in setRuleExpanded. The snapshot is removed only when the rule
     * is not still expanded.
     */
    public final void unpinRule(NotificationRule rule) {
        HashSet pinnedRules = RuleSync.loadRules(this, false);
        pinnedRules.remove(rule);
        RuleSync.saveRules(this, pinnedRules, false);
        if (!RuleSync.loadRules(this, true).contains(rule))
            getSharedPreferences("notik_snapshots", MODE_PRIVATE).edit().remove(rule.toJson()).apply();
        requestRefresh();
    }

    /**
     * Rebuilds only when the scope state actually changes, and only for the resumed instance, so a
     * paused screen is not redrawn.
     */
    public final void refreshScopeState() {
        boolean granted = RuleSync.isSystemUiStarted(this);
        if (granted != scopeGranted) {
            scopeGranted = granted;
            if (current == this) rebuildUi();
        }
    }

    /**
     * Returns true when it consumed back. Settings closes first. The notification tab and the main
     * status page return false so the system handles back.
     */
    public final boolean handleBack() {
        if (appSettings) { appSettings = false; rebuildUi(); animatePageSlide(false); return true; }
        if (notificationTab || statusPage == 0) return false;
        // Maps each subpage to its parent: 12 goes to 10; 9, 10 and 11 go to 2; 5 to 8 go to 3; 1
        // to 4 go to 0. Example: back from page 7 lands on 3, and back again lands on 0.
        statusPage = statusPage == 12 ? 10
                : statusPage >= 9 ? 2
                : statusPage >= 5 ? 3
                : 0;
        rebuildUi(); animatePageSlide(false); return true;
    }

    /**
     * Acts only when a restart is pending and System UI has started since the request, which shows
     * as systemui_generation being newer than restart_requested_generation.
     */
    public final void checkRestartPending() {
        SharedPreferences runtime = createDeviceProtectedStorageContext().getSharedPreferences("notik_runtime", MODE_PRIVATE);
        if (runtime.getBoolean("restart_pending", false)
                && runtime.getLong("systemui_generation", 0) > runtime.getLong("restart_requested_generation", 0)) {
            long generation = runtime.getLong("systemui_generation", 0);
            long grace = runtime.getLong("restart_update_grace_until", 0);
            // A start at or before the grace deadline counts as part of the package update itself.
            // The generation is then marked as seen and pending stays set. Example: update at T
            // opens grace until T+10s, so a System UI start at T+4s does not clear the request but
            // one at T+30s does.
            if (grace > 0 && runtime.getLong("systemui_started_at", 0) <= grace) {
                runtime.edit().putLong("restart_requested_generation", generation)
                        .remove("restart_update_grace_until").apply();
                return;
            }
            // A genuine restart clears both pending flags and the grace entry, and the banner is
            // redrawn without the restart card.
            runtime.edit().putBoolean("restart_pending", false)
                    .putBoolean("restart_install_pending", false)
                    .remove("restart_update_grace_until").apply();
            updateBanner();
        }
    }

    /**
     * Redraws the whole screen from the page fields, discarding every header and content view
     * first. Callers only change state and call this, never patch views themselves.
     */
    public final void rebuildUi() {
if (isFinishing()) {
    return;
}

headerLayout.removeAllViews(); // clears headerLayout
contentLayout.removeAllViews(); // clears contentLayout

// The tab bar shows only on a top-level tab page (not in settings and on status page 0).
boolean showTabs =
        !appSettings &&
        statusPage == 0;

int naturalHeight = dp(72);

// The first call snaps the bar to its target. Later calls animate only when visibility flips,
// running two animations in parallel: a ValueAnimator on layout height and a view-property
// animation on translation and alpha.
if (barVisible == null) {

    barVisible = showTabs;

    tabBar.setVisibility(
            showTabs ? View.VISIBLE : View.GONE
    );

    tabBar.getLayoutParams().height =
            showTabs ? naturalHeight : 0;

} else if (barVisible != showTabs) {

    barVisible = showTabs;

    tabBar.animate().cancel();

    if (barAnimator != null) {
        barAnimator.cancel();
    }

    // Starts from the bar's current height rather than from 0 or 72dp, so a reversed animation
    // continues smoothly from where the canceled one stopped.
    barAnimator = ValueAnimator.ofInt(
            tabBar.getLayoutParams().height,
            showTabs ? naturalHeight : 0
    );

    // Showing takes 280ms with a decelerating curve. Hiding takes 240ms with an accelerating
    // curve, which the property animation below repeats.
    barAnimator.setDuration(
            showTabs ? 280 : 240
    );

    barAnimator.setInterpolator(
            new PathInterpolator(
                    showTabs ? 0.2f : 0.4f,
                    0.0f,
                    showTabs ? 0.0f : 1.0f,
                    1.0f
            )
    );

    barAnimator.addUpdateListener(
            new TabBarHeightListener(1, this)
    );

    barAnimator.addListener(
            new TabBarAnimatorListener(1, this)
    );

    if (showTabs) {

        // A bar coming back from GONE first starts 72dp down and transparent, so it slides up into
        // place instead of popping in.
        if (tabBar.getVisibility() != View.VISIBLE) {

            tabBar.setTranslationY(naturalHeight);
            tabBar.setAlpha(0f);
            tabBar.setVisibility(View.VISIBLE);
        }

        tabBar.animate()
                .translationY(0f)
                .alpha(1f)
                .setDuration(280)
                .setInterpolator(
                        new PathInterpolator(
                                0.2f,
                                0.0f,
                                0.0f,
                                1.0f
                        )
                )
                .start();

    } else {

        tabBar.animate()
                .translationY(naturalHeight)
                .alpha(0f)
                .setDuration(240)
                .setInterpolator(
                        new PathInterpolator(
                                0.4f,
                                0.0f,
                                1.0f,
                                1.0f
                        )
                )
                .start();
    }

    barAnimator.start();
}

alertContainer.setVisibility(
        appSettings ? View.GONE : View.VISIBLE
);

if (!appSettings &&
        statusPage == 0) {

    // The two tab buttons are recreated on each rebuild so their selected styling follows
    // notificationTab.
    tabBar.removeAllViews();

    addTabButton(
            "notik_status",
            "Thanh trạng thái",
            false
    );

    addTabButton(
            "notik_bell",
            "Thông báo",
            true
    );
}

updateBanner();

// Settings page: theme and language choices, backup and restore buttons, and an info line with a
// link. It returns before any tab content is built.
if (appSettings) {

    addHeader("Cài đặt", true, new MainActionTask(this, 4), false);

    addChoiceRow("Giao diện", "theme", new String[]{"Theo hệ thống", "Sáng", "Tối"}, new String[]{"system", "light", "dark"});

    addChoiceRow("Ngôn ngữ", "language", new String[]{"Theo hệ thống", "Tiếng Việt", "Tiếng Anh"}, new String[]{"system", "vi", "en"});

    addSectionTitle("Sao lưu và khôi phục", "Xuất hoặc nhập tất cả thiết lập và quy tắc thông báo.");

    LinearLayout actions = createRowLayout();

    MaterialButton exportButton = new MaterialButton(this, null);

    MaterialButton importButton = new MaterialButton(this, null);

    exportButton.setText(translate("Sao lưu"));

    importButton.setText(translate("Khôi phục"));

    exportButton.setIconResource(R.drawable.notik_export);

    importButton.setIconResource(R.drawable.notik_import);

    exportButton.setOnClickListener(

            new ActionClickListener(
                    this,
                    3
            )
    );

    importButton.setOnClickListener(

            new ActionClickListener(
                    this,
                    4
            )
    );

    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0,-2,1);

    buttonParams.rightMargin = dp(7);

    actions.addView(exportButton, buttonParams);

    actions.addView(importButton, new LinearLayout.LayoutParams(0,-2,1));

    contentLayout.addView(actions);

    addSectionTitle("Thông tin", "");

    TextView info = createTextView(translate("Phát triển bởi ") + "sampleowner", 14, subtextColor, false);

    SpannableString text = new SpannableString(info.getText());

    // The link covers the last characters, counted from the untranslated name appended after
    // translate. The span therefore lands on the name in either language.
    text.setSpan(new LinkSpan(this), text.length() - "sampleowner".length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    info.setText(text);

    info.setMovementMethod(LinkMovementMethod.getInstance());

    info.setPadding(dp(4), dp(4), dp(4), dp(4));

    contentLayout.addView(info);

    MaterialButton github = new MaterialButton(this, null);

    github.setText("GitHub");

    github.setOnClickListener(
            new ActionClickListener(
                    this,
                    5
            )
    );

    LinearLayout.LayoutParams githubParams = new LinearLayout.LayoutParams(-1,-2);

    githubParams.topMargin = dp(10);

    contentLayout.addView(github, githubParams);

    return;
}

// Without scope, the notification tab shows only its header and a message. Loading is never
// started.
if (notificationTab && !scopeGranted) {

    addHeader("Thông báo", false, null, true);

    TextView blocked = createTextView("Cấp phạm vi System UI trong LSPosed để sử dụng thông báo.", 15, subtextColor, false);

    blocked.setPadding(dp(12), dp(26), dp(12), dp(26));

    contentLayout.addView(blocked);

    return;
}

// When scope is missing, every status page other than the progress pages (3 and 5 to 8) falls back
// to the main list. Example: losing scope while on page 10 redraws page 0.
if (!notificationTab && !scopeGranted && statusPage != 3 && (statusPage < 5 || statusPage > 8)) {

    statusPage = 0;
}

// Network speed page. Rows below the master switch appear only when it is on, and the line-gap and
// arrow options depend on other stored values. All of this is read at build time, so the page
// changes only when rebuildUi runs again.
if (!notificationTab && statusPage == 4) {

    addHeader("Tốc độ mạng", true, new MainActionTask(this, 7), false);

    addSwitchRow("Hiển thị tốc độ mạng", null, "network_enabled", false);

    SharedPreferences settings = createDeviceProtectedStorageContext().getSharedPreferences("statusbar", MODE_PRIVATE);

    if (!settings.getBoolean("network_enabled", false)) return;

    addDropdownRow("Đơn vị", "network_unit", new String[]{"B/s · KB/s · MB/s (1024)", "B/s · KB/s · MB/s (1000)", "b/s · Kb/s · Mb/s (1000)", "b/s · Kib/s · Mib/s (1024)"}, new String[]{"bytes_1024", "bytes_1000", "bits_1000", "bits_1024"}, "bytes_1024");

    addSwitchRow("Hiển thị /s", null, "network_per_second", true);

    addDropdownRow("Chu kỳ cập nhật", "network_interval", new String[]{"0,25 giây", "0,5 giây", "1 giây", "2 giây", "3 giây", "4 giây", "5 giây"}, new String[]{"250", "500", "1000", "2000", "3000", "4000", "5000"}, "1000");

    addTextRow("Ngưỡng hiển thị (K/s; 0 = tắt)", "network_threshold", "0", true);

    addTextRow("Khoảng cách tới các icon (dp)", "network_padding", "8", true);

    addTextRow("Kích thước chữ (sp; 0 = hệ thống)", "network_size", "10", true);

    addSwitchRow("Chữ in đậm", null, "network_bold", false);

    addDropdownRow("Bố cục", "network_layout", new String[]{"Hai dòng", "Nằm ngang", "Chiều đang hoạt động"}, new String[]{"vertical", "horizontal", "active"}, "vertical");

    if ("vertical".equals(settings.getString("network_layout", "vertical"))) addTextRow("Khoảng cách hai dòng (dp)", "network_line_gap", "0", true);

    addSwitchRow("Mũi tên tải lên và tải xuống", null, "network_arrows", true);

    if (settings.getBoolean("network_arrows", true)) {

        addDropdownRow("Kiểu mũi tên", "network_marker", new String[]{"↑ ↓", "▲ ▼", "△ ▽", "⇧ ⇩", "⇡ ⇣", "⌃ ⌄", "↕ ↕", "^ v", "⬆ ⬇"}, new String[]{"arrow", "triangle", "outline", "outline_arrow", "dashed", "chevron", "both", "ascii", "block"}, "arrow");

        addTextRow("Kích thước mũi tên (sp; 0 = bằng chữ)", "network_marker_size", "0", true);

        addTextRow("Khoảng cách mũi tên (dp)", "network_marker_gap", "2", true);
    }

    return;
}

if (!notificationTab && statusPage >= 3 && statusPage <= 8) {

    // The per-app page lists packages seen in notifications, so it requests a load if none has
    // happened yet.
    if (statusPage == 8 && notificationState == null) requestRefresh();

    addHeader(statusPage == 5 ? "Kiểu hiển thị" : statusPage == 6 ? "Nguồn tiến trình" : statusPage == 7 ? "Màu sắc" : statusPage == 8 ? "Theo ứng dụng" : "Thanh tiến trình", true, new MainActionTask(this, 5), false);

    SharedPreferences settings = createDeviceProtectedStorageContext().getSharedPreferences("statusbar", MODE_PRIVATE);

    if (statusPage == 3) {

        addSwitchRow("Bật thanh tiến trình", null, "progress_enabled", false);

        if (!settings.getBoolean("progress_enabled", false)) return;

        addNavItem("Kiểu hiển thị", "Thanh thẳng, vòng tròn, kích thước và vị trí", 5);

        addNavItem("Nguồn tiến trình", "Tải xuống, media và Google Clock", 6);

        addNavItem("Màu sắc", "Màu, nền và góc bo", 7);

        addNavItem("Theo ứng dụng", "Chọn ứng dụng và màu riêng", 8);

    } else if (statusPage == 6) {

        addSwitchRow("Tải xuống có dữ liệu tiến độ", null, "progress_downloads", true);

        addSwitchRow("Phát nhạc, video", null, "progress_media", true);

        addSwitchRow("Bộ hẹn giờ Google Clock", null, "progress_timers", true);

    } else if (statusPage == 7) {

        addDropdownRow("Màu thanh tiến trình", "progress_color_mode", new String[]{"Màu theo hệ thống", "Màu thông báo", "Màu biểu tượng ứng dụng", "Màu tùy chọn"}, new String[]{"dynamic", "notification", "app_icon", "custom"}, "dynamic");

        if ("custom".equals(settings.getString("progress_color_mode", "dynamic"))) addTextRow("Màu HEX", "progress_custom_color", "#6750A4", false);

        addSwitchRow("Nền đen phía sau tiến trình", null, "progress_black_track", false);

        addSwitchRow("Bo tròn hai đầu", null, "progress_rounded", true);

    } else if (statusPage != 8) {

        // Reached only for page 5, because pages 3, 6, 7 and 8 have their own branches. Both
        // orientation dropdowns default to the older single "progress_style" value, so an existing
        // choice seeds both.
        String[] labels = {"Thanh thẳng", "Vòng tròn", "Tắt"};

        String[] values = {"linear", "circular", "off"};

        addDropdownRow("Chiều dọc", "progress_style_portrait", labels, values, settings.getString("progress_style", "linear"));

        addDropdownRow("Chiều ngang", "progress_style_landscape", labels, values, settings.getString("progress_style", "linear"));

        addSwitchRow("Hiện trên màn hình khóa", null, "progress_lockscreen", false);

        addSwitchRow("Ẩn khi toàn màn hình", null, "progress_hide_fullscreen", false);

        addSectionTitle("Thanh thẳng", "Điều chỉnh thanh ở mép trên hoặc dưới thanh trạng thái");

        addDropdownRow("Vị trí thanh thẳng", "progress_linear_position", new String[]{"Phía trên thanh trạng thái", "Phía dưới thanh trạng thái"}, new String[]{"top", "bottom"}, "top");

        addTextRow("Độ dày (dp)", "progress_linear_thickness", "3", true);

        addTextRow("Dịch chuyển (dp)", "progress_linear_offset", "0", true);

        addSectionTitle("Vòng tròn", "Điều chỉnh vị trí quanh camera trước.");

        addTextRow("Đường kính (dp)", "progress_circle_size", "24", true);

        addTextRow("Độ dày (dp)", "progress_circle_thickness", "3", true);

        addTextRow("Dịch ngang (dp)", "progress_circle_x", "0", true);

        addTextRow("Dịch dọc (dp)", "progress_circle_y", "0", true);

    } else {

        // A TreeSet merges stored known apps with packages from current notification entries,
        // drops duplicates and sorts by package name. The per-app rows therefore keep a stable
        // order.
        TreeSet apps = new TreeSet(settings.getStringSet("progress_known_apps", Collections.emptySet()));

        if (notificationState != null) for (NotificationEntry item : (Collection<NotificationEntry>) notificationState.entries.values()) apps.add(item.source.packageName);

        if (apps.isEmpty()) contentLayout.addView(createTextView("Ứng dụng sẽ xuất hiện khi có thông báo tiến độ.", 14, subtextColor, false));

        for (Object value : apps) {

            String packageName = (String) value;

            addDropdownRow(getAppLabel(packageName), "progress_color_" + packageName, new String[]{"Theo thiết lập chung", "Màu thông báo", "Màu ứng dụng", "Màu riêng", "Tắt"}, new String[]{"default", "notification", "app_icon", "custom", "off"}, "default");

            // A color field for an app appears only when the app is enabled and its color mode is
            // "custom", matching the "off" override shown in addDropdownRow.
            if (settings.getBoolean("progress_app_" + packageName, true) && "custom".equals(settings.getString("progress_color_" + packageName, "default"))) addTextRow("Màu HEX · " + getAppLabel(packageName), "progress_custom_color_" + packageName, "#6750A4", false);
        }
    }
    return;
}

if (!notificationTab) {

    String title = statusPage == 1 ? "Cử chỉ"
            : statusPage == 2 ? "Thanh trạng thái đôi"
                    : statusPage == 9 ? "Bên trái"
                            : statusPage == 10 ? "Bên phải"
                                    : statusPage == 11 ? "Thiết lập chung"
                                            : statusPage == 12 ? "Biểu tượng chỉ báo" : "Thanh trạng thái";

    // Subpages get a back arrow, and only the main list gets the settings icon.
    addHeader(title, statusPage != 0, new MainActionTask(this, 6), statusPage == 0);

    if (statusPage == 0) {

        addNavItem("Cử chỉ", "Điều khiển độ sáng và chạm hai lần", 1);

        addNavItem("Thanh trạng thái đôi", "Đồng hồ, ngày, biểu tượng và kích thước", 2);

        addNavItem("Thanh tiến trình", "Theo dõi tải xuống, media và hẹn giờ", 3);

        addNavItem("Tốc độ mạng", "Theo dõi chiều tải lên và tải xuống", 4);

        return;
    }

    if (statusPage == 1) {

        addSwitchRow("Vuốt điều chỉnh độ sáng", null, "brightness", false);

        addSwitchRow("Chạm hai lần để tắt màn hình", null, "gesture_double_tap", false);
        return;
    }

    if (statusPage == 2) {

        SharedPreferences preferences = createDeviceProtectedStorageContext().getSharedPreferences("statusbar", MODE_PRIVATE);

        // If either side was enabled before the dual_enabled key existed, the master switch
        // defaults to on. Existing setups therefore keep their sub-options visible.
        boolean active = preferences.getBoolean("left", false) || preferences.getBoolean("right", false);

        addSwitchRow("Bật thanh trạng thái đôi", null, "dual_enabled", active);

        if (!preferences.getBoolean("dual_enabled", active)) return;

        addNavItem("Bên trái", "Đồng hồ, ngày và icon thông báo", 9);

        addNavItem("Bên phải", "Pin và các biểu tượng chỉ báo", 10);

        addNavItem("Thiết lập chung", "Khoảng cách, chiều cao và phần đệm", 11);
        return;
    }

    if (statusPage == 9) {

        addSwitchRow("Áp dụng bên trái", null, "left", false);

        if (!createDeviceProtectedStorageContext().getSharedPreferences("statusbar", MODE_PRIVATE).getBoolean("left", false)) return;

        addSectionTitle("Đồng hồ", "Nội dung ở hàng trên của thanh trạng thái.");

        addDropdownRow("Hiển thị đồng hồ", "clock_mode", new String[]{"Bật", "Tắt", "Tùy biến"}, new String[]{"on", "off", "custom"}, "on");

        String clockMode = createDeviceProtectedStorageContext().getSharedPreferences("statusbar", MODE_PRIVATE).getString("clock_mode", "on");

        if (!"off".equals(clockMode)) {

            if ("custom".equals(clockMode)) addTextRow("Định dạng đồng hồ", "clock_custom", "HH:mm", false);

            else {

                addSwitchRow("Định dạng 12 giờ", null, "clock_12h", false);

                addSwitchRow("Hiển thị giây", null, "clock_seconds", false);
            }

            addSwitchRow("Đồng hồ in đậm", null, "clock_bold", false);

            addTextRow("Kích thước đồng hồ (sp)", "clock_size", "12", true);
        }

        addSectionTitle("Ngày", "Hiển thị kế bên đồng hồ.");

        addDropdownRow("Vị trí ngày", "date_position", new String[]{"Tắt", "Bên trái", "Bên phải"}, new String[]{"off", "left", "right"}, "off");

        if (!"off".equals(createDeviceProtectedStorageContext().getSharedPreferences("statusbar", MODE_PRIVATE).getString("date_position", "off"))) {

            addDropdownRow("Kiểu ngày", "date_style", new String[]{"EE dd/MM", "dd/MM/yyyy", "EEE dd/MM", "Tùy biến"}, new String[]{"EE dd/MM", "dd/MM/yyyy", "EEE dd/MM", "custom"}, "EE dd/MM");

            if ("custom".equals(createDeviceProtectedStorageContext().getSharedPreferences("statusbar", MODE_PRIVATE).getString("date_style", "EE dd/MM"))) addTextRow("Định dạng ngày", "date_custom", "EE dd/MM", false);

            addSwitchRow("Ngày in đậm", null, "date_bold", false);

            addTextRow("Kích thước ngày (sp)", "date_size", "11", true);

            addTextRow("Khoảng cách ngày với đồng hồ (dp)", "date_gap", "6", true);
        }

        TextView hint = createTextView("Ví dụ: EE dd/MM → T3 01/12. Chữ trong [ngoặc] hiển thị nguyên văn.", 13, subtextColor, false);

        hint.setPadding(0, dp(8), 0, dp(18));

        contentLayout.addView(hint);

        addSectionTitle("Biểu tượng thông báo", "");

        addTextRow("Giới hạn icon (0 = tất cả)", "notif_count", "0", true);

        addTextRow("Kích thước biểu tượng (dp)", "icon_size", "14", true);

        addTextRow("Khoảng cách biểu tượng (dp)", "icon_gap", "2", true);

        addSectionTitle("Khác", "");

        addSwitchRow("Đảo hai hàng bên trái", null, "left_reverse", false);
        return;
    }

    if (statusPage == 10) {

        addSwitchRow("Áp dụng bên phải", null, "right", false);

        if (!createDeviceProtectedStorageContext().getSharedPreferences("statusbar", MODE_PRIVATE).getBoolean("right", false)) return;

        addNavItem("Biểu tượng chỉ báo", "Chọn các biểu tượng chuyển xuống hàng dưới", 12);

        addSectionTitle("Kích thước biểu tượng pin", "");

        addTextRow("Chiều rộng pin (dp)", "battery_width", "24", true);

        addTextRow("Chiều cao pin (dp)", "battery_height", "14", true);

        addSectionTitle("Kích thước biểu tượng chỉ báo", "");

        addTextRow("Kích thước chỉ báo (%; 100 = gốc)", "right_indicator_size", "100", true);

        addSectionTitle("Khác", "");

        addSwitchRow("Đảo hai hàng bên phải", null, "right_reverse", false);
        return;
    }

    if (statusPage == 12) {

        addSectionTitle("Chuyển chỉ báo xuống hàng dưới", "Chỉ biểu tượng đang hoạt động mới xuất hiện trên thanh trạng thái.");

        addSwitchRow("Biểu tượng pin", "Pin và phần trăm pin", "right_battery", true);

        addSwitchRow("Sóng di động", "Sóng cuộc gọi, 3G, LTE và dữ liệu", "right_mobile", false);

        addSwitchRow("Biểu tượng mạng IMS", "HD Voice, VoLTE, VoWiFi và 4G+", "right_ims", false);

        addSwitchRow("Báo thức", "Báo thức do máy hoặc ứng dụng đặt", "right_alarm", false);

        addSwitchRow("Âm lượng", "Chế độ âm thanh, rung hoặc im lặng", "right_volume", false);

        addSwitchRow("Chế độ máy bay", "Biểu tượng chế độ máy bay", "right_airplane", false);

        addSwitchRow("Wi-Fi", "Kết nối Wi-Fi", "right_wifi", false);

        addSwitchRow("NFC", "Giao tiếp trường gần", "right_nfc", false);

        addSwitchRow("Bluetooth", "Kết nối Bluetooth", "right_bluetooth", false);

        addSwitchRow("Tiết kiệm dữ liệu", "Chế độ tiết kiệm dữ liệu di động", "right_data_saver", false);

        addSwitchRow("Vị trí", "Dịch vụ vị trí", "right_location", false);

        addSwitchRow("Chế độ và lịch trình", "Biểu tượng Chế độ và lịch trình", "right_modes", false);

        addSwitchRow("Chăm sóc thiết bị", "Chế độ hiệu suất", "right_device_care", false);

        addSwitchRow("Điểm truy cập di động", "Chia sẻ kết nối di động", "right_hotspot", false);

        addSwitchRow("VPN", "Mạng riêng ảo", "right_vpn", false);

        addSwitchRow("Các biểu tượng khác", "Các biểu tượng hệ thống chưa được liệt kê", "right_other", false);
        return;
    }

    // Any status page value not handled above ends here. Page 11 is the nav target that leads to
    // these shared spacing rows.
    addTextRow("Khoảng cách hai hàng (dp)", "row_gap", "0", true);

    addTextRow("Khoảng cách với mép dưới (dp)", "bottom_inset", "0", true);

    addTextRow("Chiều cao thanh trạng thái (dp)", "height", "35", true);

    addTextRow("Đệm bên trái (dp)", "left_padding", "20", true);

    addTextRow("Đệm bên phải (dp)", "right_padding", "20", true);
    return;
}

addHeader(
        "Thông báo",
        false,
        null,
        true
);

// Notifications tab. A null state means no load has finished yet, so a placeholder is shown and a
// refresh requested.
NotificationState state = notificationState;

if (state == null) {

    TextView loading = createTextView("Đang tải thông báo…", 14, subtextColor, false);

    loading.setGravity(Gravity.CENTER);

    loading.setPadding(dp(12), dp(30), dp(12), dp(30));

    contentLayout.addView(loading, new LinearLayout.LayoutParams(-1, 0, 1));

    requestRefresh();

    return;
}

HashSet rules = state.pinnedRules;

HashSet expanded = state.expandedRules;

LinearLayout countLayout = createRowLayout();

countLayout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

countLayout.setPadding(0, 0, dp(12), 0);

// The badges sit right-aligned with the same widths (100 and 80) as the expand and pin checkbox
// columns in each row, so counts line up over their columns.
addCountBadge(countLayout, "Mở rộng", expanded.size(), 100);

addCountBadge(countLayout, "Ghim", rules.size(), 80);

headerLayout.addView(countLayout);

// A missing access grant adds a card linking to the permission screen, but drawing continues, so
// stored entries still appear below it.
if (!state.accessGranted) {

    LinearLayout accessCard = createVerticalLayout();

    accessCard.setPadding(dp(18), dp(17), dp(18), dp(17));

    accessCard.setBackground(
            createRoundedBackground(
                    surfaceColor,
                    18,
                    strokeColor
            )
    );

    accessCard.addView(
            createTextView(
                    "Cần quyền truy cập thông báo",
                    17,
                    textColor,
                    true
            )
    );

    TextView openPermission = createTextView("Mở cài đặt quyền  →", 15, accentColor, true);

    openPermission.setPadding(0, dp(12), 0, 0);

    openPermission.setOnClickListener(
            new ActionClickListener(
                    this,
                    0
            )
    );

    accessCard.addView(openPermission);

    contentLayout.addView(accessCard);
}

if (state.errorMessage != null) {

    contentLayout.addView(
            createTextView(
                    "Chưa đọc được thông báo: " + state.errorMessage,
                    13,
                    subtextColor,
                    false
            )
    );
}

HashMap entries = state.entries;

HashMap grouped = new HashMap();

// Groups entries by package. computeIfAbsent with NewListFunction creates each package's list on
// first sight.
for (NotificationEntry entry : (Collection<NotificationEntry>) entries.values()) {

    ((List) grouped
            .computeIfAbsent(

                    entry.source.packageName,

                    new NewListFunction()

            ))

            .add(entry);
}

// Packages are sorted with a Collator for the app's chosen language, so group order follows that
// language's alphabet instead of raw code points.
Collator collator = Collator.getInstance(

        Locale.forLanguageTag(

                getLanguage2()
        )
);

ArrayList packages = new ArrayList(
        grouped.keySet()
);

packages.sort(
        new LocalizedNameComparator(
                this,
                collator,
                grouped
        )
);

if (packages.isEmpty()) {

    TextView empty = createTextView(

            "Chưa có thông báo để hiển thị.\nDanh sách tự cập nhật khi có thông báo mới.",

            15,

            subtextColor,

            false
    );

    empty.setGravity(Gravity.CENTER);

    empty.setPadding(dp(18), dp(42), dp(18), dp(42));

    empty.setBackground(
            createRoundedBackground(
                    surfaceColor,
                    18,
                    strokeColor
            )
    );

    contentLayout.addView(empty);
}

for (Object item : packages) {

    String packageName = (String) item;

    List notifications = (List) grouped.get(packageName);

    // Within a group, entries are sorted descending by the long value LongFieldFunction extracts.
    notifications.sort(

            Comparator.comparingLong(

                    new LongFieldFunction()

            ).reversed()
    );

    LinearLayout header = createRowLayout();

    header.setPadding(dp(6), dp(11), dp(6), dp(11));

    header.setBackground(
            createRipple(14)
    );

    ImageView icon = new ImageView(this);

    Drawable iconDrawable = null;

    // Icon fallback order for a group: the installed app's icon, then the small icon of the first
    // notification that yields one, then the system default icon. The fallbacks run only when the
    // package is not installed.
    try {

        iconDrawable =

                getPackageManager()
                        .getApplicationIcon(packageName);

    } catch (
            PackageManager.NameNotFoundException ignored
    ) {

        for (Object notificationItem : notifications) {

            StatusBarNotification statusBarNotification =

                    ((NotificationEntry) notificationItem)
                            .notification;

            if (statusBarNotification != null) {

                iconDrawable =

                        loadNotificationIcon(
                                statusBarNotification
                        );

                if (iconDrawable != null) {

                    break;
                }
            }
        }

        if (iconDrawable == null) {

            iconDrawable =

                    getPackageManager()
                            .getDefaultActivityIcon();
        }
    }

    icon.setImageDrawable(iconDrawable);

    header.addView(

            icon,

            new LinearLayout.LayoutParams(
                    dp(28),
                    dp(28)
            )
    );

    TextView title = createTextView(

            getGroupTitle(
                    packageName,
                    notifications
            ),

            17,

            textColor,

            true
    );

    LinearLayout.LayoutParams titleParams =

            new LinearLayout.LayoutParams(
                    0,
                    -2,
                    1
            );

    titleParams.leftMargin = dp(10);

    header.addView(title, titleParams);

    TextView count = createTextView(

            String.valueOf(
                    notifications.size()
            ),

            13,

            subtextColor,

            true
    );

    count.setGravity(Gravity.CENTER);

    count.setBackground(

            createRoundedBackground(
                    chipColor,
                    10,
                    0
            )
    );

    header.addView(

            count,

            new LinearLayout.LayoutParams(
                    dp(28),
                    dp(24)
            )
    );

    String groupKey =

            "group:" + packageName;

    // Reads the group's visibility with TRUE as default, so new groups start expanded. The arrow
    // points down (rotated −90°) while expanded, pivoting at 19dp, the center of its 38dp box.
    boolean groupVisible =

            (Boolean)

                    expandedGroups.getOrDefault(

                            groupKey,

                            Boolean.TRUE
                    );

    ImageView arrow = new ImageView(this);

    arrow.setImageResource(

            getResources().getIdentifier(

                    "notik_arrow_left",

                    "drawable",

                    getPackageName()
            )
    );

    arrow.setColorFilter(
            accentColor
    );

    arrow.setPadding(
            dp(8),
            dp(8),
            dp(8),
            dp(8)
    );

    arrow.setPivotX(
            dp(19)
    );

    arrow.setPivotY(
            dp(19)
    );

    arrow.setRotation(
            groupVisible
                    ? -90
                    : 0
    );

    arrow.setContentDescription(

            translate(
                    groupVisible
                            ? "Thu gọn"
                            : "Mở rộng"
            )
    );

    LinearLayout.LayoutParams arrowParams =

            new LinearLayout.LayoutParams(
                    dp(38),
                    dp(38)
            );

    arrowParams.leftMargin = dp(4);

    header.addView(
            arrow,
            arrowParams
    );

    contentLayout.addView(
            header
    );

    LinearLayout groupLayout =

            createVerticalLayout();

    groupLayout.setVisibility(

            groupVisible

                    ? View.VISIBLE

                    : View.GONE
    );

    contentLayout.addView(
            groupLayout
    );

    for (
            NotificationEntry currentEntry
            : (List<NotificationEntry>) notifications
    ) {

        NotificationRule rule = currentEntry.source;
        String rulePackage = rule.packageName;
        // Membership in the pinned and expanded sets depends on NotificationRule equality and
        // hashing, because both sets are HashSets.
        boolean pinned = rules.contains(rule);
        boolean expandedRule = expanded.contains(rule);
        LinearLayout row = createRowLayout();
        row.setGravity(Gravity.TOP);
        row.setPadding(dp(14), dp(14), dp(12), dp(14));
        row.setBackground(new RippleDrawable(ColorStateList.valueOf((accentColor & 0x00ffffff) | 0x28000000),
                createRoundedBackground(surfaceColor, 26, strokeColor), createRoundedBackground(0xffffffff, 26, 0)));
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
        rowParams.bottomMargin = dp(9);
        groupLayout.addView(row, rowParams);
        ImageView iconView = new ImageView(this);
        iconView.setPadding(dp(9), dp(9), dp(9), dp(9));
        iconView.setBackground(createRoundedBackground(chipColor, 13, 0));
        StatusBarNotification activeNotification = currentEntry.notification;
        NotificationSnapshot details = currentEntry.details;
        String notificationTitle = details.title;
        // Row icon priority: the live notification's small icon, then the stored base64 bitmap
        // from the snapshot, then the app icon. Base64 errors drop to the app icon.
        Drawable notificationIcon = activeNotification == null ? null : loadNotificationIcon(activeNotification);
        if (notificationIcon != null) iconView.setImageDrawable(notificationIcon);
        else if (details.iconData != null) {
            try {
                byte[] iconBytes = Base64.decode(details.iconData, Base64.DEFAULT);
                iconView.setImageBitmap(BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length));
            } catch (Exception exception) { iconView.setImageDrawable(getAppIcon(rulePackage)); }
        } else iconView.setImageDrawable(getAppIcon(rulePackage));
        row.addView(iconView, new LinearLayout.LayoutParams(dp(48), dp(48)));
        LinearLayout textColumn = createVerticalLayout();
        LinearLayout.LayoutParams textColumnParams = new LinearLayout.LayoutParams(0, -2, 1);
        textColumnParams.leftMargin = dp(12);
        row.addView(textColumn, textColumnParams);
        long when = details.postTime;
        String body = details.body;
        // details.title must be non-null. An empty title is replaced by a placeholder so the row
        // and its accessibility labels are never blank.
        if (notificationTitle.isEmpty()) notificationTitle = "Thông báo không có tiêu đề";
        TextView titleView = createTextView(notificationTitle, 15, textColor, true);
        boolean textExpanded = expandedText.contains(rule);
        titleView.setMaxLines(textExpanded ? Integer.MAX_VALUE : 2);
        titleView.setEllipsize(textExpanded ? null : TextUtils.TruncateAt.END);
        textColumn.addView(titleView);
        TextView summaryView = null;
        if (!body.isEmpty()) {
            summaryView = createTextView(body, 13, subtextColor, false);
            summaryView.setPadding(0, dp(4), 0, 0);
            summaryView.setMaxLines(textExpanded ? Integer.MAX_VALUE : 2);
            summaryView.setEllipsize(textExpanded ? null : TextUtils.TruncateAt.END);
            textColumn.addView(summaryView);
        }
        row.setOnClickListener(new ExpandToggleListener(this, currentEntry, titleView, summaryView));
        // Time is left empty when postTime is 0 or less. Entries with no live notification get a
        // prefix, which translate still handles in English through its prefix table. Example:
        // "Không còn hoạt động · 10:42" becomes the English prefix text followed by "10:42".
        String timeText = when > 0 ? DateFormat.getTimeFormat(this).format(new Date(when)) : "";
        if (activeNotification == null) timeText = "Không còn hoạt động · " + timeText;
        TextView timeView = createTextView(timeText, 12, activeNotification == null ? accentColor : subtextColor, false);
        timeView.setPadding(0, dp(8), 0, 0);
        textColumn.addView(timeView);
        LinearLayout ruleActions = createRowLayout();
        ruleActions.setGravity(Gravity.CENTER_VERTICAL);
        MaterialCheckBox expandBox = new MaterialCheckBox(this, null);
        expandBox.setContentDescription(translate("Mở rộng ") + notificationTitle);
        // setChecked runs before the listeners are attached, so restoring the initial state never
        // fires a save or refresh.
        expandBox.setChecked(expandedRule);
        addNotificationAction(ruleActions, expandBox, 100);
        MaterialCheckBox pinBox = new MaterialCheckBox(this, null);
        pinBox.setContentDescription(translate("Ghim ") + notificationTitle);
        pinBox.setChecked(pinned);
        addNotificationAction(ruleActions, pinBox, 80);
        row.addView(ruleActions);
        expandBox.setOnCheckedChangeListener(new NotificationCheckListener(this, currentEntry, expandBox, 0));
        pinBox.setOnCheckedChangeListener(new NotificationCheckListener(this, currentEntry, pinBox, 1));
    }

    // The header's spoken label combines title, count and collapsed/expanded state. It is set
    // after the rows are built and is fixed until the next rebuild.
    header.setContentDescription(

            getGroupTitle(
                    packageName,
                    notifications
            )

                    + ", "

                    + notifications.size()

                    + translate(" thông báo, ")

                    + translate(

                            groupVisible

                                    ? "đang mở rộng"

                                    : "đã thu gọn"
                    )
    );

    header.setOnClickListener(

            new GroupToggleListener(

                    this,

                    groupLayout,

                    packageName,

                    arrow,

                    header,

                    notifications
            )
    );
}

    }

    /**
     * current is set first, so refreshScopeState's current == this check passes. The poll is
     * removed before posting so repeated resumes never stack copies. rebuildUi then draws the
     * restored page.
     */
    @Override public final void onResume() {
        super.onResume();
        current = this;
        checkRestartPending();
        refreshScopeState();
        ActiveListener.requestRefresh();
        handler.removeCallbacks(pollTask);
        handler.postDelayed(pollTask, 5_000);
        rebuildUi();
        // When state is still null, rebuildUi has already requested a load, so a second request is
        // made only when there is old data to replace.
        if (notificationTab && notificationState != null) requestRefresh();
    }

    @Override public final void onPause() {
        // Cleared only when it still points here, so another instance that already resumed is not
        // unset.
        if (current == this) current = null;
        handler.removeCallbacks(refreshTask);
        handler.removeCallbacks(pollTask);
        setBackCallback(false);
        super.onPause();
    }

    /**
     * Saves exactly the three fields onCreate reads back.
     */
    @Override public final void onSaveInstanceState(Bundle bundle) {
        bundle.putBoolean("appSettings", appSettings);
        bundle.putBoolean("notificationTab", notificationTab);
        bundle.putInt("statusPage", statusPage);
        super.onSaveInstanceState(bundle);
    }

    /**
     * shutdownNow also interrupts a refresh task that is still running. After this, requestRefresh
     * would be rejected by the executor.
     */
    @Override public final void onDestroy() {
        getContentResolver().unregisterContentObserver(settingsObserver);
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Recreates every alert card from current state on each call. Cards are added in a fixed
     * order: timed warning, overlay permission, accessibility, then restart. The container hides
     * when none apply.
     */
    public final void updateBanner() {

    if (alertContainer == null) return;

    alertContainer.removeAllViews();

    if (appSettings) {
        alertContainer.setVisibility(View.GONE);
        return;
    }

    boolean needRestart =
            createDeviceProtectedStorageContext()
                    .getSharedPreferences("notik_runtime", MODE_PRIVATE)
                    .getBoolean("restart_pending", false);

    boolean needAccessibility = false;

    // Lock-screen progress without System UI scope needs the accessibility service. It counts as
    // missing when the secure setting is null or none of its colon-separated entries equals this
    // app's component name, compared case-insensitively.
    if (createDeviceProtectedStorageContext()
            .getSharedPreferences("statusbar", MODE_PRIVATE)
            .getBoolean("progress_enabled", false)
            && createDeviceProtectedStorageContext()
                    .getSharedPreferences("statusbar", MODE_PRIVATE)
                    .getBoolean("progress_lockscreen", false)
            && !scopeGranted) {

        String enabledServices =
                Settings.Secure.getString(
                        getContentResolver(),
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
                );

        needAccessibility = true;

        if (enabledServices != null) {

            String expectedService =
                    new ComponentName(
                            this,
                            ProgressAccessService.class
                    ).flattenToString();

            for (String service :
                    enabledServices.split(":")) {

                if (expectedService.equalsIgnoreCase(service)) {

                    needAccessibility = false;
                    break;
                }
            }
        }
    }

    // Progress without scope also needs the draw-over-apps permission.
    boolean needOverlay =
            createDeviceProtectedStorageContext()
                    .getSharedPreferences("statusbar", MODE_PRIVATE)
                    .getBoolean("progress_enabled", false)
                    && !scopeGranted
                    && !Settings.canDrawOverlays(this);

    boolean needWarning =
            pendingWarning != null
                    && SystemClock.uptimeMillis() < warningUntil;

    boolean visible =
            needRestart
                    || needAccessibility
                    || needOverlay
                    || needWarning;

    alertContainer.setVisibility(
            visible
                    ? View.VISIBLE
                    : View.GONE
    );

    if (needWarning) {

        // Only warnings containing the marker string checked here get a restart button. Others
        // show the message alone.
        addWarningCard(

                pendingWarning,

                pendingWarning.contains("LSPosed")
                        ? "Khởi động lại"
                        : null,

                new MainActionTask(this, 1)
        );
    }

    if (needOverlay) {

        addWarningCard(

                "Cho phép hiển thị trên ứng dụng khác để dùng thanh tiến trình không cần LSPosed",

                "Mở cài đặt",

                new MainActionTask(this, 2)
        );
    }

    if (needAccessibility) {

        addWarningCard(

                "Bật Trợ năng để hiện tiến trình trên màn hình khóa",

                "Mở cài đặt",

                new MainActionTask(this, 3)
        );
    }

    if (needRestart) {

        LinearLayout banner =
                createRowLayout();

        banner.setPadding(
                dp(14),
                dp(12),
                dp(12),
                dp(12)
        );

        banner.setBackground(

                createRoundedBackground(
                        surfaceColor,
                        20,
                        strokeColor
                )
        );

        banner.addView(

                createTextView(

                        "Khởi động lại System UI để áp dụng thay đổi",

                        13,

                        textColor,

                        true
                ),

                new LinearLayout.LayoutParams(
                        0,
                        -2,
                        1
                )
        );

        MaterialButton restart =
                new MaterialButton(this, null);

        restart.setText(
                translate("Khởi động lại")
        );

        restart.setOnClickListener(
                new ActionClickListener(
                        this,
                        1
                )
        );

        banner.addView(restart);

        addBannerCard(banner);
    }
}

    public final void requestRefresh() {
        // Each request takes a token one higher than any before it. The single-thread executor
        // then runs queued tasks one after another.
        int token = ++refreshCounter;
        executor.execute(new NotificationLoadTask(token, 2, this));
    }

    /**
     * Validates the whole backup before writing anything. It checks format and version 1, allows
     * only string, boolean, int, long, float and string-array values, rebuilds rules from the
     * short keys u, p, m, i, t and c, whitelists theme and language, and parses every snapshot key
     * and value. Any failure throws with all stores untouched.
     */
    public final void restoreBackup(JSONObject backup) throws IOException, JSONException {
        if (!"notik-sb-settings".equals(backup.getString("format")) || backup.getInt("version") != 1)
            throw new IllegalArgumentException("Unsupported backup format");
        JSONObject storedSettings = backup.getJSONObject("status");
        JSONObject appearance = backup.getJSONObject("appearance");
        HashMap values = new HashMap();
        Iterator keys = storedSettings.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next(); Object value = storedSettings.get(key);
            if (value instanceof String || value instanceof Boolean || value instanceof Integer || value instanceof Long || value instanceof Float) values.put(key, value);
            else if (value instanceof JSONArray) {
                HashSet set = new HashSet(); JSONArray array = (JSONArray) value;
                for (int index = 0; index < array.length(); index++) set.add(array.getString(index));
                values.put(key, set);
            } else throw new IllegalArgumentException("Invalid value: " + key);
        }
        HashSet selection = new HashSet();
        HashSet expandedRules = new HashSet();
        for (boolean expanded : new boolean[] { false, true }) {
            JSONArray source = backup.getJSONArray(expanded ? "expanded" : "pinned");
            for (int index = 0; index < source.length(); index++) {
                JSONObject item = source.getJSONObject(index);
                (expanded ? expandedRules : selection).add(new NotificationRule(item.getInt("u"), item.getString("p"),
                        item.getInt("m"), item.getInt("i"), item.isNull("t") ? null : item.getString("t"),
                        item.isNull("c") ? null : item.getString("c")));
            }
        }
        String theme = appearance.getString("theme"), language = appearance.getString("language");
        if (!Arrays.asList("system", "light", "dark").contains(theme)
                || !Arrays.asList("system", "vi", "en").contains(language)) throw new IllegalArgumentException("Invalid appearance");
        JSONObject backupSnapshots = backup.optJSONObject("snapshots");
        HashMap snapshotValues = new HashMap();
        if (backupSnapshots != null) {
            Iterator snapshotKeys = backupSnapshots.keys();
            while (snapshotKeys.hasNext()) { String entry = (String) snapshotKeys.next();
                // Both results are discarded. The calls exist to throw on a malformed rule key or
                // snapshot JSON during validation, before the stores are cleared.
                NotificationRule.fromJson(entry);
                new JSONObject(backupSnapshots.getString(entry));
                snapshotValues.put(entry, backupSnapshots.getString(entry));
            }
        }
        // clear() means keys absent from the backup are removed, not kept, but for the migration
        // flag, which backups leave out: onCreate has already run the migration, and running it
        // again would merge the legacy rules back into the restored ones. The commit is
        // synchronous, and on failure an IOException is thrown before the UI, snapshot and rule
        // stores are touched.
        SharedPreferences.Editor editor = createDeviceProtectedStorageContext().getSharedPreferences("statusbar", MODE_PRIVATE).edit().clear().putBoolean("old_rules_migrated", true);
        for (Map.Entry entry : ((HashMap<String, Object>) values).entrySet()) {
            String key = (String) entry.getKey(); Object value = entry.getValue();
            if (value instanceof String) editor.putString(key, (String) value);
            else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) editor.putInt(key, (Integer) value);
            else if (value instanceof Long) editor.putLong(key, (Long) value);
            else if (value instanceof Float) editor.putFloat(key, (Float) value);
            else if (value instanceof Set) editor.putStringSet(key, (Set) value);
        }
        if (!editor.commit()) throw new IOException("Cannot save settings");
        getUiPrefs().edit().putString("theme", theme).putString("language", language).commit();
        SharedPreferences.Editor snapshotEditor = getSharedPreferences("notik_snapshots", MODE_PRIVATE).edit().clear();
        for (Map.Entry entry : ((HashMap<String, String>) snapshotValues).entrySet())
            snapshotEditor.putString((String) entry.getKey(), (String) entry.getValue());
        snapshotEditor.commit();
        RuleSync.saveRules(this, selection, false);
        RuleSync.saveRules(this, expandedRules, true);
        // After writing, the change is announced on the status bar URI, the listener is asked to
        // refresh, a restart is flagged if the settings differ from the baseline, and the restored
        // theme is applied.
        getContentResolver().notifyChange(RuleSync.statusBarUri, null);
        ActiveListener.requestRefresh(); markRestartPending(); applyNightMode();
    }

    /**
     * Produces the JSON that restoreBackup accepts: format tag, version 1, all "statusbar" values
     * (string sets as arrays), theme and language, the pinned and expanded rule lists, and every
     * string snapshot. The migration flag is left out.
     */
    public final JSONObject buildBackupJson() throws JSONException {
        JSONObject output = new JSONObject(); output.put("format", "notik-sb-settings"); output.put("version", 1);
        JSONObject storedSettings = new JSONObject();
        Map<String, ?> values = createDeviceProtectedStorageContext().getSharedPreferences("statusbar", MODE_PRIVATE).getAll();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            if (entry.getKey().equals("old_rules_migrated")) continue;
            Object value = entry.getValue();
            if (value instanceof Set) { JSONArray array = new JSONArray(); for (Object item : (Set<?>) value) array.put(item); value = array; }
            storedSettings.put(entry.getKey(), value);
        }
        output.put("status", storedSettings);
        JSONObject appearance = new JSONObject(); appearance.put("theme", getUiPrefs().getString("theme", "system")); appearance.put("language", getUiPrefs().getString("language", "system"));
        output.put("appearance", appearance);
        for (boolean expanded : new boolean[] { false, true }) {
            JSONArray ruleArray = new JSONArray();
            for (NotificationRule rule : (HashSet<NotificationRule>) RuleSync.loadRules(this, expanded)) ruleArray.put(new JSONObject(rule.toJson()));
            output.put(expanded ? "expanded" : "pinned", ruleArray);
        }
        JSONObject snapshots = new JSONObject();
        Map<String, ?> snapshotValues = getSharedPreferences("notik_snapshots", MODE_PRIVATE).getAll();
        for (Map.Entry<String, ?> entry : snapshotValues.entrySet()) if (entry.getValue() instanceof String) snapshots.put(entry.getKey(), entry.getValue());
        output.put("snapshots", snapshots);
        return output;
    }

    /**
     * Back is first offered to handleBack, and the default behavior runs only when no page
     * consumed it.
     */
    @Override public final void onBackPressed() { if (!handleBack()) super.onBackPressed(); }

    @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled pickers and results without a URI are ignored silently.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        try {
            if (requestCode == 401) {
                // "wt" opens for write with truncation, so a shorter backup never leaves old bytes
                // at the end. The JSON is indented by 2 and encoded as UTF-8.
                try (OutputStream output = getContentResolver().openOutputStream(data.getData(), "wt")) {
                    if (output == null) throw new IOException("File unavailable");
                    output.write(buildBackupJson().toString(2).getBytes(StandardCharsets.UTF_8));
                }
                Toast.makeText(this, translate("Đã sao lưu thiết lập"), Toast.LENGTH_SHORT).show();
            } else if (requestCode == 402) {
                // The buffer is one byte larger than 8 MiB. Filling it completely proves the file
                // is larger than 8 MiB, so it is rejected. Example: a file of exactly 8,388,608
                // bytes leaves length one below the buffer size and is accepted.
                byte[] bytes = new byte[8 * 1024 * 1024 + 1]; int length = 0;
                try (InputStream input = getContentResolver().openInputStream(data.getData())) {
                    if (input == null) throw new IOException("File unavailable");
                    while (length < bytes.length) { int read = input.read(bytes, length, bytes.length - length); if (read <= 0) break; length += read; }
                }
                if (length >= bytes.length) throw new IOException("Backup exceeds 8 MB");
                // Parsing happens here, so malformed JSON reaches the toast below. The parsed
                // object goes to DialogActionListener, and nothing is written in this method.
                JSONObject backup = new JSONObject(new String(bytes, 0, length, StandardCharsets.UTF_8));
                MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);
                dialogBuilder.setTitle(translate("Khôi phục thiết lập?"));
                dialogBuilder.setMessage(translate("Thiết lập hiện tại sẽ được thay bằng nội dung tệp đã chọn."));
                dialogBuilder.setNegativeButton(translate("Hủy"), null);
                String restoreLabel = translate("Khôi phục");
                DialogActionListener restoreListener = new DialogActionListener(this, backup, 2);
                dialogBuilder.setPositiveButton(restoreLabel, restoreListener);
                dialogBuilder.create().show();
            }
        } catch (Exception exception) {
            Toast.makeText(this, translate("Không đọc/ghi được tệp") + ": " + exception.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Follows a predictive-back gesture. Example: progress 0.5 from the left edge shifts the views
     * dp(40)·0.5 to the right, scales them to 1 − 0.0225 = 0.9775 and sets alpha 0.9. A right-edge
     * swipe shifts them left instead. Progress is clamped to 0..1.
     */
    public static void applyBackProgress(MainActivity activity, BackEvent event) {
        float progress = Math.max(0f, Math.min(1f, event.getProgress()));
        float direction = event.getSwipeEdge() == BackEvent.EDGE_RIGHT ? -1f : 1f;
        for (View view : new View[] { activity.headerLayout, activity.scrollView }) {
            view.animate().cancel();
            view.setTranslationX(activity.dp(40) * direction * progress);
            float scale = 1f - 0.045f * progress;
            view.setScaleX(scale); view.setScaleY(scale); view.setAlpha(1f - 0.2f * progress);
        }
    }

    /**
     * Undoes both applyBackProgress and any running slide animation, returning the header and
     * scroll view to identity.
     */
    public final void resetPageTransform() {
        for (View view : new View[] { headerLayout, scrollView }) {
            view.animate().cancel(); view.setTranslationX(0f); view.setScaleX(1f); view.setScaleY(1f); view.setAlpha(1f);
        }
    }

    public final void restartSystemUi() {
        // Removing the grace deadline makes the next System UI start count as the requested
        // restart in checkRestartPending. Otherwise a start within ten seconds of an update would
        // leave pending set. The root work runs on a named background thread, off the UI thread.
        createDeviceProtectedStorageContext().getSharedPreferences("notik_runtime", MODE_PRIVATE).edit().remove("restart_update_grace_until").apply();
        Toast.makeText(this, translate("Đang yêu cầu quyền root…"), Toast.LENGTH_SHORT).show();
        new Thread(new MainActionTask(this, 8), "notik-restart-systemui").start();
    }

    /**
     * Runs one shell command through su -c with stderr merged into stdout. It returns null when
     * the process has not finished after 30 seconds (the process is then killed) or exits
     * non-zero. Otherwise it returns the trimmed output.
     */
    public static String runRootCommand(String command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("su", "-c", command).redirectErrorStream(true).start();
        if (!process.waitFor(30, TimeUnit.SECONDS)) { process.destroyForcibly(); return null; }
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        return process.exitValue() == 0 ? output : null;
    }

    /**
     * A null action label gives a message-only card. Otherwise the button runs handler.
     */
    public final void addWarningCard(String message, String action, Runnable handler) {
        LinearLayout warningRow = createRowLayout(); warningRow.setGravity(Gravity.CENTER_VERTICAL);
        warningRow.setPadding(dp(14), dp(10), dp(12), dp(10));
        warningRow.setBackground(createRoundedBackground(surfaceColor, 20, strokeColor));
        warningRow.addView(createTextView(message, 13, textColor, true), new LinearLayout.LayoutParams(0, -2, 1));
        if (action != null) {
            MaterialButton warningButton = new MaterialButton(this, null);
            warningButton.setText(translate(action));
            warningButton.setOnClickListener(new ClickActionListener(3, handler));
            warningRow.addView(warningButton);
        }
        addBannerCard(warningRow);
    }

    /**
     * The card's padding equals the shadow size (22dp) on all sides, so ShadowDrawable has room to
     * paint around the content. The card is drawn in a software layer and added with 2dp side
     * margins.
     */
    public final void addBannerCard(LinearLayout contentView) {
        FrameLayout card = new FrameLayout(this);
        int elevation = dp(22), cornerRadius = dp(20);
        card.setPadding(elevation, elevation, elevation, elevation); card.setClipChildren(false);
        card.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        card.setBackground(new ShadowDrawable(this, elevation, cornerRadius));
        card.addView(contentView, new FrameLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
        cardParams.setMargins(dp(2), 0, dp(2), 0);
        alertContainer.addView(card, cardParams);
    }

    /**
     * A tab is selected when its kind matches notificationTab. The notification tab is dimmed
     * without scope but still clickable, and SystemUiToggleListener receives which tab was tapped.
     */
    public final void addTabButton(String iconName, String title, boolean notifications) {
        boolean selected = notificationTab == notifications;
        LinearLayout button = createVerticalLayout(); button.setGravity(Gravity.CENTER);
        button.setBackground(createRipple(20));
        ImageView iconView = new ImageView(this);
        iconView.setImageResource(getResources().getIdentifier(iconName, "drawable", getPackageName()));
        iconView.setColorFilter(selected ? accentColor : subtextColor);
        iconView.setPadding(dp(23), dp(5), dp(23), dp(5));
        if (selected) iconView.setBackground(createRoundedBackground(chipColor, 20, 0));
        button.addView(iconView, new LinearLayout.LayoutParams(dp(72), dp(35)));
        TextView label = createTextView(title, 13, selected ? accentColor : subtextColor, selected);
        label.setGravity(Gravity.CENTER); button.addView(label); button.setContentDescription(translate(title)); button.setSelected(selected);
        if (notifications && !scopeGranted) button.setAlpha(0.38f);
        button.setOnClickListener(new SystemUiToggleListener(this, notifications));
        tabBar.addView(button, new LinearLayout.LayoutParams(0, -1, 1));
    }

    /**
     * Forward pages slide in from 28dp to the right, and back navigation from 28dp to the left.
     * Both start at 25% alpha and settle in 320ms.
     */
    public final void animatePageSlide(boolean forward) {
        float distance = dp(forward ? 28 : -28);
        for (View view : new View[] { headerLayout, scrollView }) {
            view.animate().cancel(); view.setTranslationX(distance); view.setAlpha(0.25f);
            view.animate().translationX(0f).alpha(1f).setDuration(320)
                    .setInterpolator(new PathInterpolator(0.2f, 0f, 0f, 1f)).start();
        }
    }

    /**
     * Vietnamese text is the source and key. In English mode it tries an exact table match, then
     * the four known prefixes (translated prefix plus untouched remainder), and otherwise returns
     * the source unchanged. Example: "Màu HEX · pkg" becomes the English prefix followed by "pkg".
     */
    public final String translate(String source) {
        if (!"en".equals(getLanguage2())) return source;
        HashMap translations = StringTranslations.TRANSLATIONS;
        String translation = (String) translations.get(source); if (translation != null) return translation;
        String[] prefixes = { "Màu HEX · ", "Màu · ", "Không còn hoạt động · ", "Chưa đọc được thông báo: " };
        for (String prefix : prefixes) if (source.startsWith(prefix)) return (String) translations.get(prefix) + source.substring(prefix.length());
        return source;
    }

    /**
     * The content layer is transparent, and a white rounded mask keeps the roughly 20% accent
     * ripple inside the given corner radius.
     */
    public final RippleDrawable createRipple(int radius) {
        return new RippleDrawable(ColorStateList.valueOf((accentColor & 0x00ffffff) | 0x32000000),
                createRoundedBackground(0, radius, 0), createRoundedBackground(0xffffffff, radius, 0));
    }

    /**
     * An explicit "vi" or "en" choice wins. Otherwise the system's first locale decides:
     * Vietnamese gives "vi" and every other language gives "en".
     */
    public final String getLanguage2() {
        String value = getUiPrefs().getString("language", "system");
        if ("vi".equals(value) || "en".equals(value)) return value;
        return "vi".equals(Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage()) ? "vi" : "en";
    }

    /**
     * The small icon is loaded first against the posting package's context, so its resources
     * resolve there. It then retries with this app's context and returns null if both throw.
     */
    public final Drawable loadNotificationIcon(StatusBarNotification notification) {
        try { Context context = createPackageContext(notification.getPackageName(), 0); return notification.getNotification().getSmallIcon().loadDrawable(context); }
        catch (Exception exception) { try { return notification.getNotification().getSmallIcon().loadDrawable(this); } catch (Exception fallback) { return null; } }
    }

    /**
     * Returns 0 (no icon) on pages 4 and 9 to 12, and a drawable for every key elsewhere. Specific
     * keys are checked before broad prefixes, so order matters. Example: "right_wifi" gets the
     * Wi-Fi icon, while "right_vpn" falls through to the battery icon through the "right_" prefix.
     */
    public final int getIconForKey(String key) {
    int page = statusPage;
    if (page == 4
            || page == 9
            || page == 10
            || page == 11
            || page == 12) return 0;
        if (key.equals("brightness")) return R.drawable.notik_brightness;
    if (key.equals("dual_enabled")) return R.drawable.notik_dual;
        if (key.equals("gesture_double_tap")) return R.drawable.notik_double_tap;
        if (key.equals("left")) return R.drawable.notik_dual;
        if (key.equals("right")) return R.drawable.notik_right;
        if (key.equals("left_reverse") || key.equals("right_reverse")) return R.drawable.notik_swap;
        if (key.equals("left_padding") || key.equals("right_padding") || key.equals("row_gap") || key.equals("bottom_inset")) return R.drawable.notik_padding;
        if (key.equals("height")) return R.drawable.notik_height;
    if (key.startsWith("clock_") || key.equals("format")) return R.drawable.notik_clock;
        if (key.startsWith("date_")) return R.drawable.notik_date;
    if (key.equals("notif_count") || key.equals("icon_size") || key.equals("icon_gap")) return R.drawable.notik_notifications;
        if (key.equals("right_wifi")) return R.drawable.notik_wifi;
        if (key.equals("right_mobile")) return R.drawable.notik_mobile;
        if (key.equals("right_airplane")) return R.drawable.notik_airplane;
        if (key.equals("right_bluetooth")) return R.drawable.notik_bluetooth;
        if (key.equals("right_alarm")) return R.drawable.notik_clock;
        if (key.equals("right_other")) return R.drawable.notik_indicators;
        if (key.startsWith("right_") || key.startsWith("battery_")) return R.drawable.notik_battery;
        if (key.startsWith("network_")) return R.drawable.notik_network;
        if (key.startsWith("progress_app_")) return R.drawable.notik_progress_apps;
        if (key.startsWith("progress_download")) return R.drawable.notik_progress_download;
        if (key.startsWith("progress_timer")) return R.drawable.notik_clock;
        if (key.startsWith("progress_media")) return R.drawable.notik_media;
        if (key.startsWith("progress_lock")) return R.drawable.notik_progress_lockscreen;
        if (key.startsWith("progress_hide")) return R.drawable.notik_progress_visibility;
        if (key.startsWith("progress_black")) return R.drawable.notik_progress_border;
        if (key.startsWith("progress_round")) return R.drawable.notik_rounded;
        if (key.startsWith("progress_color") || key.startsWith("progress_custom")) return R.drawable.notik_progress_color;
        if (key.equals("progress_circle_size")) return R.drawable.notik_circle;
        if (key.equals("progress_circle_thickness") || key.equals("progress_linear_thickness")) return R.drawable.notik_height;
        if (key.equals("progress_circle_x")) return R.drawable.notik_horizontal;
        if (key.equals("progress_circle_y") || key.equals("progress_linear_offset")) return R.drawable.notik_bottom;
        if (key.startsWith("progress_circle")) return R.drawable.notik_progress_circle;
        if (key.startsWith("progress_linear") || key.startsWith("progress_match")) return R.drawable.notik_progress_linear;
        // Any remaining progress key gets the generic progress icon, and any key matching nothing
        // gets the settings icon.
        if (key.startsWith("progress_")) return R.drawable.notik_progress;
        return R.drawable.notik_settings;
    }

    /**
     * Uninstalled packages get the system default activity icon instead of an exception.
     */
    public final Drawable getAppIcon(String packageName) {
        try { return getPackageManager().getApplicationIcon(packageName); }
        catch (PackageManager.NameNotFoundException missing) { return getPackageManager().getDefaultActivityIcon(); }
    }

    /**
     * Returns the package name itself when the package is not installed. getGroupTitle relies on
     * that equality to detect a missing label.
     */
    public final String getAppLabel(String packageName) {
        try {
            ApplicationInfo application = getPackageManager().getApplicationInfo(packageName, 0);
            return getPackageManager().getApplicationLabel(application).toString();
        } catch (PackageManager.NameNotFoundException missing) { return packageName; }
    }

    /**
     * Prefers the installed app's label, then the first non-empty stored snapshot label that
     * differs from the package name, and finally the package name.
     */
    public final String getGroupTitle(String packageName, List group) {
        String label = getAppLabel(packageName);
        if (!label.equals(packageName)) return label;
        for (Object entry : group) {
            NotificationSnapshot details = ((NotificationEntry) entry).details;
            if (details.label != null && !details.label.isEmpty() && !details.label.equals(packageName)) return details.label;
        }
        return packageName;
    }

    /**
     * Maps "light" to 1, "dark" to 2 and anything else to −1, and hands the mode to
     * AppCompatDelegate.setDefaultNightMode.
     */
    public final void applyNightMode() {
        SharedPreferences uiPreferences = getUiPrefs();
        String theme = uiPreferences.getString("theme", "system");
        int mode;
        if ("light".equals(theme)) {
            mode = 1;
        } else if ("dark".equals(theme)) {
            mode = 2;
        } else {
            mode = -1;
        }
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    /**
     * The radius is in dp. A stroke color of 0 means no border, and any other value draws a 1dp
     * stroke.
     */
    public final GradientDrawable createRoundedBackground(int fillColor, int radiusDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(dp(radiusDp));
        if (strokeColor != 0) drawable.setStroke(dp(1), strokeColor);
        return drawable;
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. Example: at density 2.75,
     * dp(18) = 49.5 + 0.5 = 50px, and dp(1) = 3.25 truncated to 3px.
     */
    public final int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + .5f); }
}
