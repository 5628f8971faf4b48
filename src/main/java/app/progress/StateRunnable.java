/*
 * Applies one status flag on the coordinator's handler thread and then recomputes overlay
 * visibility.
 */
package app.progress;

public final class StateRunnable implements Runnable {
    public final int kind;
    public final OverlayCoordinator owner;
    public final Object value;

    public StateRunnable(OverlayCoordinator overlayCoordinator, Object obj, int i) {
        this.kind = i;
        this.owner = overlayCoordinator;
        this.value = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0: {
                OverlayCoordinator owner = this.owner;
                owner.shadeWindowExpanded = (Boolean) this.value;
                owner.syncSuspended();
                return;
            }
            case 1: {
                OverlayCoordinator owner = this.owner;
                // An integer state counts as expanded whenever it is nonzero; 0 gives false and 1
                // or 2 give true.
                owner.shadeOpen = ((Integer) this.value).intValue() != 0;
                owner.syncSuspended();
                return;
            }
            default: {
                OverlayCoordinator owner = this.owner;
                // Kind 2, and any unknown kind, writes qsExpanded.
                owner.qsExpanded = (Boolean) this.value;
                owner.syncSuspended();
                return;
            }
        }
    }
}
