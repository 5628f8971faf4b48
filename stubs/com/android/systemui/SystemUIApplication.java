/*
 * Plain stand-in for System UI's SystemUIApplication: the application object of the
 * com.android.systemui process, which the module recognises by its package name.
 */
package com.android.systemui;

import android.app.Application;

public class SystemUIApplication extends Application {
  /** System UI runs as the package com.android.systemui, whatever context this one is built on. */
  @Override
  public String getPackageName() {
    return "com.android.systemui";
  }
}
