/*
 * Supplies saved state as a Bundle, in one of two modes set by the constructor used. Built from a
 * RegistryOwner, it registers itself under the restarter key and saves its set of class names as a
 * string list. Built from a MainActivity, it calls getStateHolder() and returns an empty Bundle.
 */
package app.savedstate;

import android.os.Bundle;

import cv.nguoiquanli.notiksb.MainActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public final class RestartProvider implements RestorableProvider {
    public final Object owner;
    public final int kind;

    // 0: owner holds the class names to restore
    // 1: owner is the MainActivity
    public RestartProvider(RegistryOwner host) {
        this.kind = 0;
        this.owner = new LinkedHashSet();
        host.register("androidx.savedstate.Restarter", this);
    }

    public RestartProvider(MainActivity activity) {
        this.kind = 1;
        this.owner = activity;
    }

    @Override
    public final Bundle saveState() {
        switch (this.kind) {
            case 0:
                Bundle savedState = new Bundle();
                savedState.putStringArrayList(
                        "classes_to_restore", new ArrayList<>((LinkedHashSet) this.owner));
                return savedState;
            default:
                Bundle savedState2 = new Bundle();
                MainActivity activity = (MainActivity) this.owner;
                activity.getStateHolder();
                return savedState2;
        }
    }
}
