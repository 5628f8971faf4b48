/*
 * Eases with a decaying oscillation 1 − e^(−7t)·cos(11t): it starts at 0, overshoots to about
 * 1.135 near t≈0.286, then settles at 1.
 */
package app.progress;

import android.animation.TimeInterpolator;

public final class DampedOscillationInterpolator implements TimeInterpolator {
    @Override
    public final float getInterpolation(float input) {
        return (float) (1.0d - (Math.exp(-7.0d * input) * Math.cos(11.0d * input)));
    }
}
