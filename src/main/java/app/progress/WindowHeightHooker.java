/*
 * Xposed hooker that raises a height produced by the hooked call to the configured minimum, using
 * HeightUtils.applyMinHeight. Mode 0 treats the result as an int height. Any other mode treats it
 * as WindowManager.LayoutParams and changes its height field in place.
 */
package app.progress;

import android.content.Context;
import android.view.WindowManager;

import cv.nguoiquanli.notiksb.Hooks;

import io.github.libxposed.api.XposedInterface;

public final class WindowHeightHooker implements XposedInterface.Hooker {
    public final int mode;
    public final HooksSupplier owner;
    public WindowHeightHooker(HooksSupplier owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final Object intercept(XposedInterface.Chain chain) {
        switch (mode) {
            default: {
            WindowManager.LayoutParams layoutparams = (WindowManager.LayoutParams)chain.proceed();
            Context context = Hooks.contextOf(owner.hooks);
            // Only positive heights are raised. Zero and negatives, such as MATCH_PARENT (-1) and
            // WRAP_CONTENT (-2), pass through unchanged.
            if(layoutparams != null && layoutparams.height > 0)
                layoutparams.height = HeightUtils.applyMinHeight(context, layoutparams.height);
            return layoutparams;
            }
            case 0: {
            int height = ((Integer)chain.proceed()).intValue();
            Context context = Hooks.contextOf(owner.hooks);
            // If the hooks have no context yet, a Context passed as the hooked call's first
            // argument is used. With neither, applyMinHeight returns the height unchanged.
            if(context == null && chain.getArgs().size() > 0 && (chain.getArg(0) instanceof Context))
                context = (Context)chain.getArg(0);
            return Integer.valueOf(HeightUtils.applyMinHeight(context, height));
            }
        }
    }

}
