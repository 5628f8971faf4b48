/*
 * Builds a context for inflating a view whose theme comes from the view's attributes. The style
 * resolved through overlayAttrs decides whether a new ContextThemeWrapper is made. Further overlay
 * attributes are then layered onto that wrapper's theme, and an explicit theme attribute in the
 * layout is applied last. If no layout theme resolves, or the base context is already a
 * ContextThemeWrapper whose theme id equals it, the base context is returned untouched and nothing
 * else is applied.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;

/**
 * Wraps a context with the theme overlay declared in the view attributes.
 */
public abstract class ThemeOverlayHelper {
    /**
     * Index 0 is android:theme and index 1 is a second theme attribute; applyThemeOverlays prefers
     * index 0 when both resolve.
     */
    public static final int[] themeStyleAttrs = {
            android.R.attr.theme,
            2130904354
    };

    public static final int[] overlayAttrs = {
            2130903927
    };

    public static Context applyThemeOverlays(
            int defStyleAttr,
            int defStyleRes,
            Context baseContext,
            AttributeSet attrs,
            int[] overlayIds
    ) {
        TypedArray overlay = baseContext.obtainStyledAttributes(
                attrs,
                overlayAttrs,
                defStyleAttr,
                defStyleRes
        );
        final int[] layoutThemeHolder = {overlay.getResourceId(0, 0)};
        overlay.recycle();
        int layoutThemeId = layoutThemeHolder[0];
        // Prevents wrapping twice: a wrapper that already carries the same id is reused as it is.
        boolean alreadyThemed = baseContext instanceof ContextThemeWrapper && ((ContextThemeWrapper) baseContext).getThemeResId() == layoutThemeId;

        if (layoutThemeId == 0 || alreadyThemed) {
            return baseContext;
        }

        Context themedContext = new ContextThemeWrapper(baseContext, layoutThemeId);

        // Entries left at 0 because the attribute is unset are skipped when applying; with an
        // empty overlayIds, as wrapWithOverlay passes, no TypedArray is obtained.
        int[] overlayStyles = new int[overlayIds.length];
        if (overlayIds.length > 0) {
            overlay = baseContext.obtainStyledAttributes(
                    attrs,
                    overlayIds,
                    defStyleAttr,
                    defStyleRes
            );
            for (int index = 0; index < overlayIds.length; index++) {
                overlayStyles[index] = overlay.getResourceId(index, 0);
            }
            overlay.recycle();
        }

        for (int overlayId : overlayStyles) {
            if (overlayId != 0) {
                // force=true lets each overlay replace values already in the theme, so later
                // entries in overlayIds win over earlier ones.
                themedContext.getTheme().applyStyle(overlayId, true);
            }
        }

        // Read without defStyleAttr or defStyleRes, so only the attribute set and base theme can
        // supply these; it is applied after the overlays, so it overrides them.
        TypedArray themeStyles = baseContext.obtainStyledAttributes(attrs, themeStyleAttrs);
        int legacyTheme = themeStyles.getResourceId(0, 0);
        int namedTheme = themeStyles.getResourceId(1, 0);
        themeStyles.recycle();

        int effectiveTheme = legacyTheme != 0 ? legacyTheme : namedTheme;
        if (effectiveTheme != 0) {
            themedContext.getTheme().applyStyle(effectiveTheme, true);
        }

        return themedContext;
    }

    public static Context wrapWithOverlay(
            Context baseContext,
            AttributeSet attrs,
            int defStyleAttr,
            int defStyleRes
    ) {
        return applyThemeOverlays(defStyleAttr, defStyleRes, baseContext, attrs, new int[0]);
    }
}
