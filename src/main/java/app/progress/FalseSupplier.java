/*
 * Supplier that always returns Boolean.FALSE.
 */
package app.progress;

import java.util.function.Supplier;

public final class FalseSupplier implements Supplier {
    @Override
    public Object get() {
        return Boolean.FALSE;
    }

}
