// Stand-in for Icepick (frankiesardo/icepick, icepick.Injector), which no registry serves: the base classes of the
// generated A$$Icepick helpers (Object for activities/fragments, View for views) and the Helper they use to put and
// get each field in the Bundle under "<helper class name>.<field>".
package icepick;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class Injector {

    public static class Helper {
        private final String baseKey;
        /**
         * The map is kept but never read in this stub, and its Bundler type declares no methods;
         * in Icepick, the Helper uses these bundlers to save and restore fields that name a custom
         * Bundler.
         */
        private final Map<String, Bundler<?>> bundlers;

        public Helper(String baseKey, Map<String, Bundler<?>> bundlers) {
            this.baseKey = baseKey;
            this.bundlers = bundlers;
        }

        private String key(String name) {
            return baseKey + name;
        }

        /** The state of the view's superclass, wrapped by putParent. */
        @SuppressWarnings("unchecked")
        public <T extends Parcelable> T getParent(Bundle state) {
            return (T) state.getParcelable(key("$$SUPER"));
        }

        /** A new Bundle for the view's fields that carries the superclass's state. */
        public Bundle putParent(Parcelable parent) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(key("$$SUPER"), parent);
            return bundle;
        }

        public boolean getBoolean(Bundle state, String name) {
            return state.getBoolean(key(name));
        }

        public void putBoolean(Bundle state, String name, boolean value) {
            state.putBoolean(key(name), value);
        }

        public Boolean getBoxedBoolean(Bundle state, String name) {
            return state.containsKey(key(name)) ? Boolean.valueOf(state.getBoolean(key(name))) : null;
        }

        public void putBoxedBoolean(Bundle state, String name, Boolean value) {
            if (value != null) {
                state.putBoolean(key(name), value);
            }
        }

        public int getInt(Bundle state, String name) {
            return state.getInt(key(name));
        }

        public void putInt(Bundle state, String name, int value) {
            state.putInt(key(name), value);
        }

        public Integer getBoxedInt(Bundle state, String name) {
            return state.containsKey(key(name)) ? Integer.valueOf(state.getInt(key(name))) : null;
        }

        public void putBoxedInt(Bundle state, String name, Integer value) {
            if (value != null) {
                state.putInt(key(name), value);
            }
        }

        public long getLong(Bundle state, String name) {
            return state.getLong(key(name));
        }

        public void putLong(Bundle state, String name, long value) {
            state.putLong(key(name), value);
        }

        public float getFloat(Bundle state, String name) {
            return state.getFloat(key(name));
        }

        public void putFloat(Bundle state, String name, float value) {
            state.putFloat(key(name), value);
        }

        public double getDouble(Bundle state, String name) {
            return state.getDouble(key(name));
        }

        public void putDouble(Bundle state, String name, double value) {
            state.putDouble(key(name), value);
        }

        public String getString(Bundle state, String name) {
            return state.getString(key(name));
        }

        public void putString(Bundle state, String name, String value) {
            state.putString(key(name), value);
        }

        public Bundle getBundle(Bundle state, String name) {
            return state.getBundle(key(name));
        }

        public void putBundle(Bundle state, String name, Bundle value) {
            state.putBundle(key(name), value);
        }

        @SuppressWarnings("unchecked")
        public <T extends Parcelable> T getParcelable(Bundle state, String name) {
            return (T) state.getParcelable(key(name));
        }

        public void putParcelable(Bundle state, String name, Parcelable value) {
            state.putParcelable(key(name), value);
        }

        public <T extends Parcelable> ArrayList<T> getParcelableArrayList(Bundle state, String name) {
            return state.getParcelableArrayList(key(name));
        }

        public void putParcelableArrayList(Bundle state, String name, ArrayList<? extends Parcelable> value) {
            state.putParcelableArrayList(key(name), value);
        }

        @SuppressWarnings("unchecked")
        public <T extends Serializable> T getSerializable(Bundle state, String name) {
            return (T) state.getSerializable(key(name));
        }

        public void putSerializable(Bundle state, String name, Serializable value) {
            state.putSerializable(key(name), value);
        }
    }

    /** Saves and restores the @State fields of an activity or fragment in its instance-state Bundle. */
    public static class Object<T> extends Injector {
        public void restore(T target, Bundle state) {
        }

        public void save(T target, Bundle state) {
        }
    }

    /** Saves and restores the @State fields of a view around the state of its superclass. */
    public static class View<T> extends Injector {
        public Parcelable restore(T target, Parcelable state) {
            return state;
        }

        public Parcelable save(T target, Parcelable state) {
            return state;
        }
    }
}
