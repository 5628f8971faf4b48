/*
 * Click handler whose kind says what a tap does with the target. Kind 4 toggles the row's switch,
 * so a tap anywhere on a setting row flips it. Kind 3 runs the target Runnable, as a warning card's
 * button does.
 */
package app.progress;

import android.view.View;
import android.widget.CompoundButton;

public final class ClickActionListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickActionListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 3:
                ((Runnable) target).run();
                return;
            case 4:
                ((CompoundButton) target).toggle();
                return;
        }
    }
}
