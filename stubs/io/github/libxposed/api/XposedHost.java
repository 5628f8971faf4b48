/*
 * Stand-in for the LSPosed host's dispatch (not part of the libxposed API): the registry of hooks
 * that XposedModule.hook(..).intercept(..) records, and the call path the host would give a hooked
 * member. invoke() runs a Method or Constructor through its hookers in registration order, the
 * original last, with the original's own exception reaching the caller unchanged.
 * packageReady() makes a module's onPackageReady callback; reset() forgets every hook.
 */
package io.github.libxposed.api;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class XposedHost {
    private static final String TAG = "XposedHost";
    private static final Map<Executable, List<Hook>> hooks = new HashMap<>();

    private XposedHost() {}

    private record Hook(XposedInterface.Hooker hooker, XposedInterface.ExceptionMode mode) {}

    static XposedInterface.HookBuilder builder(Executable origin) {
        return new XposedInterface.HookBuilder() {
            private XposedInterface.ExceptionMode mode = XposedInterface.ExceptionMode.DEFAULT;

            @Override
            public XposedInterface.HookBuilder setExceptionMode(XposedInterface.ExceptionMode exceptionMode) {
                mode = exceptionMode;
                return this;
            }

            @Override
            public void intercept(XposedInterface.Hooker hooker) {
                synchronized (hooks) {
                    hooks.computeIfAbsent(origin, key -> new ArrayList<>()).add(new Hook(hooker, mode));
                }
            }
        };
    }

    /** Whether any hooker is registered on the member. */
    public static boolean isHooked(Executable origin) {
        synchronized (hooks) {
            return hooks.containsKey(origin);
        }
    }

    /** Forgets every registered hook. */
    public static void reset() {
        synchronized (hooks) {
            hooks.clear();
        }
    }

    /** Calls module.onPackageReady as the host does when the package is loaded. */
    public static void packageReady(XposedModuleInterface module, String packageName, ClassLoader classLoader) {
        module.onPackageReady(new XposedModuleInterface.PackageReadyParam() {
            @Override public String getPackageName() { return packageName; }

            @Override public ClassLoader getClassLoader() { return classLoader; }
        });
    }

    /**
     * Calls a hooked member: a Method on thisObject (null for a static one) or a Constructor
     * (thisObject ignored). Returns the first hooker's result (a Method's plain result when nothing
     * hooks it), or for a Constructor the new object (null if no hooker let the original run).
     * A hooker registered PROTECTIVE that throws is skipped: the call's outcome is then what the
     * rest of the chain gives (run now, or the outcome its proceed() already got). Any other throw,
     * and the original's own exception, reaches the caller unchanged.
     */
    public static Object invoke(Executable origin, Object thisObject, Object... args) {
        Hook[] chain;
        synchronized (hooks) {
            chain = hooks.getOrDefault(origin, Collections.emptyList()).toArray(new Hook[0]);
        }
        Call call = new Call(origin, chain, origin instanceof Constructor ? null : thisObject,
                args == null ? new Object[0] : args.clone());
        Object result = call.run(0);
        return origin instanceof Constructor ? call.thisObject : result;
    }

    private static final class Call {
        final Executable origin;
        final Hook[] chain;
        final Object[] args;
        Object thisObject;

        Call(Executable origin, Hook[] chain, Object thisObject, Object[] args) {
            this.origin = origin;
            this.chain = chain;
            this.thisObject = thisObject;
            this.args = args;
        }

        Object run(int index) {
            if (index == chain.length) return original();
            Hook hook = chain[index];
            Frame frame = new Frame(this, index);
            try {
                return hook.hooker().intercept(frame);
            } catch (Throwable error) {
                if (hook.mode() != XposedInterface.ExceptionMode.PROTECTIVE || error == frame.failure) throw sneaky(error);
                Log.w(TAG, "hooker of " + origin + " threw; skipped", error);
                if (!frame.proceeded) return run(index + 1);
                if (frame.failure != null) throw sneaky(frame.failure);
                return frame.result;
            }
        }

        Object original() {
            try {
                origin.setAccessible(true);
                if (origin instanceof Method) return ((Method) origin).invoke(thisObject, args);
                thisObject = ((Constructor<?>) origin).newInstance(args);
                return null;
            } catch (InvocationTargetException error) {
                throw sneaky(error.getCause());
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(error);
            }
        }
    }

    private static final class Frame implements XposedInterface.Chain {
        final Call call;
        final int index;
        boolean proceeded;
        Object result;
        Throwable failure;

        Frame(Call call, int index) {
            this.call = call;
            this.index = index;
        }

        @Override
        public Object proceed() {
            proceeded = true;
            failure = null;
            try {
                result = call.run(index + 1);
                return result;
            } catch (Throwable error) {
                failure = error;
                throw sneaky(error);
            }
        }

        @Override public Object getThisObject() { return call.thisObject; }

        @Override public Object getArg(int index) { return call.args[index]; }

        @Override public List<Object> getArgs() { return Collections.unmodifiableList(Arrays.asList(call.args)); }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneaky(Throwable error) throws T {
        throw (T) error;
    }
}
