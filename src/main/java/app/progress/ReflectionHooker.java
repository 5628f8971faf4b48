/*
 * Xposed hooker whose kind picks a post-call action, always running the hooked method first. Kind
 * 0 finds an mView field and, for a view tagged "PluginFaceWidgetManager", posts its grandparent
 * to the ProgressOverlay. Kind 1 replaces the result with a size setting scaled by the caller's
 * density, and any other kind overwrites the caller's maxIcons. Any reflection failure leaves the
 * original result.
 */
package app.progress;

import app.common.MessageTask;
import app.ui.DispatchTask;

import android.content.Context;
import android.view.View;
import android.view.ViewParent;

import io.github.libxposed.api.XposedInterface;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class ReflectionHooker implements XposedInterface.Hooker {
   public final int kind;
   public final Object target;
   public final Serializable payload;

   public ReflectionHooker(Object target, Serializable payload, int kind) {
      this.kind = kind;
      this.target = target;
      this.payload = payload;
   }

   @Override
   public final Object intercept(XposedInterface.Chain interceptorChain) {
      Object result;
      switch(this.kind) {
      case 0:
         ProgressOverlay target = (ProgressOverlay)this.target;
         Class hookedClass = (Class)this.payload;
         result = interceptorChain.proceed();

         try {
            // Walk up the class hierarchy until a class declares mView
            while(hookedClass != null) {
               Field mViewField;
               try {
                  ViewParent parent;
                  try {
                    mViewField = hookedClass.getDeclaredField("mView");
                    mViewField.setAccessible(true);

                    View node = (View)mViewField.get(interceptorChain.getThisObject());
                    if (node != null) {
                       if ("PluginFaceWidgetManager".equals(node.getTag())) {
                          parent = node.getParent();
                          if (parent != null) {
                             parent = parent.getParent();
                          } else {
                             parent = null;
                          }

                          // Nothing is posted unless the grandparent is a View.
                          if (!(parent instanceof View)) {
                             return result;
                          }

                          target.handler.post(new MessageTask(target, 4, parent));
                       }
                    }
                  } catch (NoSuchFieldException exception) {
                    hookedClass = hookedClass.getSuperclass();
                    continue;
                  }

                  return result;
               } catch (Throwable ignored) {
                  return result;
               }
            }

            throw new NoSuchFieldException("mView");
         } catch (Throwable ignored) {
            return result;
         }
      case 1:
         StatusBarLayoutManager manager = (StatusBarLayoutManager)this.target;
         String key = (String)this.payload;
         result = interceptorChain.proceed();
         // Empty settings mean none have been loaded in this process yet; the Application is
         // obtained through ActivityThread.currentApplication, settings are loaded, and
         // DispatchTask code 8 is posted on the manager's main handler.
         if (manager.settings.isEmpty()) {
            try {
               Class clazz = Class.forName("android.app.ActivityThread");
               Method currentApplication = clazz.getDeclaredMethod("currentApplication");

               Object application = currentApplication.invoke(null);
               if (application instanceof Context) {
                  manager.settings = StatusTextFormatter.loadSettingsMap((Context)application);
                  manager.mainHandler.post(new DispatchTask(8, manager));
               }
            } catch (Throwable throwable) {
            }
         }

         if (manager.settings.containsKey(key)) {
               // The setting is in dp, defaults to 20 and is clamped to 0 through 64. Example: 20
               // at density 2.625 gives 52.5, which rounds to 53 and replaces the hooked result.
               int size = StatusTextFormatter.getIntSetting(manager.settings, key, 20, 0, 64);
               try {
                  Field inProps = StatusBarLayoutManager.findFieldInHierarchy(interceptorChain.getThisObject().getClass(), "inputProperties");
                  Object props = inProps.get(interceptorChain.getThisObject());
                  Field densityField = StatusBarLayoutManager.findFieldInHierarchy(props.getClass(), "density");
                  float density = densityField.getFloat(props);
                  result = Math.round((float)size * density);
               } catch (Throwable throwable) {
               }
         }

         return result;
      default:
         StatusBarLayoutManager layoutManager = (StatusBarLayoutManager)this.target;
         Class viewModelClass = (Class)this.payload;
         result = interceptorChain.proceed();

         try {
            if (StatusTextFormatter.isSettingEnabled(layoutManager.settings, "left")) {
               // Clamped to 0 through 100, with 0 meaning no limit (Integer.MAX_VALUE); the field
               // is looked up on the payload class and written on the hooked object.
               int count = StatusTextFormatter.getIntSetting(layoutManager.settings, "notif_count", 0, 0, 100);
               Field maxIcons = StatusBarLayoutManager.findFieldInHierarchy(viewModelClass, "maxIcons");

               maxIcons.setInt(interceptorChain.getThisObject(), count == 0 ? Integer.MAX_VALUE : count);
            }
         } catch (Throwable throwable) {
         }

         return result;
      }
   }
}
