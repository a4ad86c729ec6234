// Stand-in for Icepick (frankiesardo/icepick, icepick.Icepick), which no registry serves: finds the generated
// helper of the target's class (class name + "$$Icepick", walking up the superclasses, none for framework classes)
// and lets it save or restore the target's @State fields.
package icepick;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public final class Icepick {
    private static final Map<Class<?>, Injector> INJECTORS = new HashMap<>();
    private static final Injector.Object<java.lang.Object> NO_OP_OBJECT = new Injector.Object<>();
    private static final Injector.View<java.lang.Object> NO_OP_VIEW = new Injector.View<>();

    private Icepick() {
    }

    public static <T> void saveInstanceState(T target, Bundle state) {
        Injector.Object<T> injector = objectInjector(target);
        injector.save(target, state);
    }

    public static <T> void restoreInstanceState(T target, Bundle state) {
        Injector.Object<T> injector = objectInjector(target);
        injector.restore(target, state);
    }

    public static <T extends View> Parcelable saveInstanceState(T target, Parcelable state) {
        Injector.View<T> injector = viewInjector(target);
        return injector.save(target, state);
    }

    public static <T extends View> Parcelable restoreInstanceState(T target, Parcelable state) {
        Injector.View<T> injector = viewInjector(target);
        return injector.restore(target, state);
    }

    @SuppressWarnings("unchecked")
    private static <T> Injector.Object<T> objectInjector(T target) {
        Injector injector = injectorFor(target.getClass());
        return injector != null ? (Injector.Object<T>) injector : (Injector.Object<T>) NO_OP_OBJECT;
    }

    @SuppressWarnings("unchecked")
    private static <T> Injector.View<T> viewInjector(T target) {
        Injector injector = injectorFor(target.getClass());
        return injector != null ? (Injector.View<T>) injector : (Injector.View<T>) NO_OP_VIEW;
    }

    /** The generated helper for cls or its nearest superclass that has one; null when none has. */
    private static synchronized Injector injectorFor(Class<?> cls) {
        if (cls == null) {
            return null;
        }
        if (INJECTORS.containsKey(cls)) {
            return INJECTORS.get(cls);
        }
        String name = cls.getName();
        Injector injector;
        if (name.startsWith("android.") || name.startsWith("androidx.") || name.startsWith("java.")) {
            injector = null;
        } else {
            try {
                Class<?> helper = Class.forName(name + "$$Icepick", true, cls.getClassLoader());
                injector = (Injector) helper.getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                injector = injectorFor(cls.getSuperclass());
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Unable to create the state helper of " + name, e);
            }
        }
        INJECTORS.put(cls, injector);
        return injector;
    }
}
