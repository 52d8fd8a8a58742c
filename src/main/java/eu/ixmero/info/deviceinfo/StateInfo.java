/*
 * Base type for a displayable state with a label, color, icon and read-only flag, which notifies
 * registered listeners whenever one of these values changes. Subclasses supply makeCopy, and the
 * copy constructor copies the four values but starts with an empty listener set. initialize must
 * run after deserialization, because the listener set is transient.
 */
package eu.ixmero.info.deviceinfo;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;

public abstract class StateInfo implements Serializable {

    private static final long serialVersionUID = -6215371948869028893L;

    private String label;
    private boolean isReadonly;
    private String icon;
    private String color;

    /**
     * Null after deserialization until initialize recreates it; addListener, removeListener and
     * fireStateInfoChanged all need it to be set.
     */
    private transient Set<Listener> listeners = new HashSet<>();

    public StateInfo(String label) {
        this.label = label;
    }

    public StateInfo(String label, String color, String icon, boolean isReadonly) {
        this(label);
        this.color = color;
        this.icon = icon;
        this.isReadonly = isReadonly;
    }

    /**
     * Listeners are not copied; the copy gets the empty set from the field initializer.
     */
    protected StateInfo(StateInfo stateInfo) {
        this.label = stateInfo.label;
        this.isReadonly = stateInfo.isReadonly;
        this.icon = stateInfo.icon;
        this.color = stateInfo.color;
    }

    public abstract StateInfo makeCopy();

    public void initialize() {
        if (this.listeners == null) {
            this.listeners = new HashSet<>();
        }
    }


    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        // Labels are stored trimmed, so setting " Eco " over "Eco" counts as no change and fires
        // nothing.
        if (label != null) {
            label = label.trim();
        }
        if (!ObjectUtils.equals(this.label, label)) {
            this.label = label;
            fireStateInfoChanged();
        }
    }

    public boolean isReadonly() {
        return this.isReadonly;
    }

    public void setReadonly(boolean isReadonly) {
        if (this.isReadonly != isReadonly) {
            this.isReadonly = isReadonly;
            fireStateInfoChanged();
        }
    }

    public String getIcon() {
        return this.icon;
    }

    public void setIcon(String icon) {
        if (!ObjectUtils.equals(this.icon, icon)) {
            this.icon = icon;
            fireStateInfoChanged();
        }
    }

    public String getColor() {
        return this.color;
    }

    public void setColor(String color) {
        if (!ObjectUtils.equals(this.color, color)) {
            this.color = color;
            fireStateInfoChanged();
        }
    }

    public void addListener(Listener changedEmmiter) {
        // Adding the same listener twice keeps a single registration.
        if (listeners.contains(changedEmmiter)) {
            return;
        }
        listeners.add(changedEmmiter);
    }

    public void removeListener(Listener changedEmmiter) {
        if (!listeners.contains(changedEmmiter)) {
            return;
        }
        listeners.remove(changedEmmiter);
    }

    protected void fireStateInfoChanged() {
        // Each listener receives this instance; the call order follows the HashSet and is not
        // fixed.
        listeners.forEach(s -> s.stateInfoChanged(StateInfo.this));
    }

    @Override
    public String toString() {
        // Returns the label, which may be null.
        return getLabel();
    }

    public interface Listener {
        void stateInfoChanged(StateInfo state);
    }
}
