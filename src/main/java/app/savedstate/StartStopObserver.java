/*
 * Copies a lifecycle's start and stop into the started flag of a RegistryOwner. ON_START sets the
 * flag true and ON_STOP sets it false. Every other event leaves it unchanged.
 */
package app.savedstate;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public final class StartStopObserver implements LifecycleEventObserver {
    public final RegistryOwner host;

    public StartStopObserver(RegistryOwner controller) {
        this.host = controller;
    }

    @Override
    public final void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
        RegistryOwner controller = this.host;
        if (event == Lifecycle.Event.ON_START) {
            controller.started = true;
        } else if (event == Lifecycle.Event.ON_STOP) {
            controller.started = false;
        }
    }
}
