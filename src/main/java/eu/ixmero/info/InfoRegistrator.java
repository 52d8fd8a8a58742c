/*
 * Keeps a set of InfoListener objects and fans change and dispose events out to them. The listener
 * set is transient and starts null, so initialize() has to run, including after deserialization,
 * before addListener takes effect. Until then, adds are dropped and every notify method returns
 * without doing anything.
 */
package eu.ixmero.info;

import eu.ixmero.utils.Log;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class InfoRegistrator implements InfoRegistratorInterface {
    /**
     * CopyOnWriteArraySet lets listeners add or remove themselves during a notifyChange loop
     * without a ConcurrentModificationException, since each loop walks a snapshot.
     */
    private transient Set<InfoListener> listeners;

    public void initialize() {
        if (listeners == null) {
            listeners = new CopyOnWriteArraySet<>();
        }
    }

    @Override
    public void addListener(InfoListener listener) {
        if (listener == null) {
            Log.warn("Adding null listener");
            return;
        }
        if (listeners != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(InfoListener listener) {
        if (listener == null) {
            Log.warn("Listener is null", new Exception());
            return;
        }
        if (listeners == null) {
            return;
        }
        listeners.remove(listener);
    }

    public void removeAllListeners() {
        if (listeners == null) {
            return;
        }
        listeners.clear();
    }

    @Override
    public boolean hasListeners() {
        if (listeners != null && !listeners.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Forwards an event about another object (info) instead of this one; a null change type is
     * reported as GENERAL.
     */
    protected void notifyChange(InfoRegistratorInterface info, ChangeType c) {
        if (listeners == null) {
            return;
        }

        for(InfoListener l : listeners) {
            l.onChange(info, c != null ? c : ChangeType.GENERAL);
        }
    }

    protected void notifyChange(ChangeType c) {
        if (listeners == null) {
            return;
        }

        for(InfoListener l : listeners) {
            l.onChange(this, c != null ? c : ChangeType.GENERAL);
        }
    }

    protected void notifyChange(InfoRegistratorInterface info) {
        if (listeners == null) {
            return;
        }

        for(InfoListener l : listeners) {
            l.onChange(info, ChangeType.GENERAL);
        }
    }

    public void notifyChange() {
        // The cast selects the ChangeType overload, which reports this object with type GENERAL.
        notifyChange((ChangeType)null);
    }

    protected void notifyDispose() {
        if (listeners == null) {
            return;
        }

        // iterate over a copy so listeners may unregister themselves while being notified
        for(InfoListener l : new ArrayList<>(listeners)) {
            l.onDispose(this);
        }
    }


}
