/*
 * Hands out the hook context of the held Hooks through the Supplier interface, fetching it afresh
 * on each get().
 */
package app.progress;

public final class HooksSupplier implements java.util.function.Supplier {
  public final cv.nguoiquanli.notiksb.Hooks hooks;
  public HooksSupplier(cv.nguoiquanli.notiksb.Hooks hooks) { this.hooks = hooks; }
  @Override public Object get() {
    return cv.nguoiquanli.notiksb.Hooks.contextOf(this.hooks);
  }
}
