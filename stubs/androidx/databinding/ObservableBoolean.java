/*
 * Stand-in for androidx.databinding's ObservableBoolean: databinding-runtime is not served here,
 * databinding-common (which holds Observable) is. A boolean whose callbacks hear of each change.
 */
package androidx.databinding;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike the library class, this stub has no constructors taking a starting value or dependencies
 * and is not Parcelable, so it always starts false.
 */
public class ObservableBoolean implements Observable {
    private final List<OnPropertyChangedCallback> callbacks = new CopyOnWriteArrayList<>();
    private volatile boolean value;

    public boolean get() {
        return value;
    }

    /**
     * Notifies the callbacks only when the value changes.
     */
    public void set(boolean value) {
        if (this.value != value) {
            this.value = value;
            for (OnPropertyChangedCallback callback : callbacks) {
                callback.onPropertyChanged(this, 0);
            }
        }
    }

    @Override
    public void addOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void removeOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
        callbacks.remove(callback);
    }
}
