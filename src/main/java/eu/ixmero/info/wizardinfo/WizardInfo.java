/*
 * Root of a wizard: it wraps a DeviceGroupInfo tree whose wizard screens get a back reference to
 * this object. initialize must run before other calls. It initializes the root or creates one
 * named after the wizard, sets the wizard on every screen found in the tree, and registers a
 * listener that marks the wizard dirty and re-notifies. Iteration, renaming, and adding or
 * removing screens all go through the root.
 */
package eu.ixmero.info.wizardinfo;

import eu.ixmero.info.DeviceGroupInfo;
import eu.ixmero.info.Info;
import eu.ixmero.info.InfoListener;
import eu.ixmero.info.SecuredInfo;

import java.util.Iterator;
import java.util.Map;

/**
 *  WizardInfo is the root class containing all the wizard screens hierarchy
 */
public class WizardInfo extends SecuredInfo implements Iterable<Info> {

    private static final long serialVersionUID = -3431756801415712330L;

    public static final int LAST_VERSION = 0;
    public Integer version = 0;

    private DeviceGroupInfo root;
    private Map<String, String> connectionPrefs;

    // Change mark
    private transient boolean dirty = false;

    public WizardInfo(String name) {
        super(name);
    }

    @Override
    public void initialize() {
        super.initialize();

        // A root that already exists is initialized; otherwise a new root takes the wizard's name.
        if (root != null) {
            root.initialize();
        } else {
            root = new DeviceGroupInfo(getName());
        }

        // Walk the tree and set the back references to this wizard
        for (WizardScreenInfo wizardScreen : root.getAll(WizardScreenInfo.class)) {
            wizardScreen.setWizard(this);
        }

        // Listen to all changes and propagate them
        root.addListener(InfoListener.create((e) -> {
            dirty = true;
            notifyChange();
        }));
    }

    public boolean isDirty() {
        return dirty;
    }

    @Override
    public void setName(String name) {
        // Keeps the root's name equal to the wizard's; root is null until initialize has run.
        super.setName(name);
        root.setName(name);
    }

    @Override
    public Iterator<Info> iterator() {
        // Let the wizardinfo behave as its root
        return root.iterator();
    }

    public void addWizardScreen(WizardScreenInfo wizardScreenInfo) {
        root.addChild(wizardScreenInfo);
        // Sets the same back reference that initialize sets, so added screens match loaded ones.
        wizardScreenInfo.setWizard(this);
        notifyChange();
    }

    public void addWizardScreen(WizardScreenInfo wizardScreenInfo, int position) {
        root.addChild(wizardScreenInfo, position);
        wizardScreenInfo.setWizard(this);
        notifyChange();
    }

    public void removeWizardScreen(WizardScreenInfo wizardScreenInfo) {
        root.removeChild(wizardScreenInfo);
        notifyChange();
    }

    public void removeWizardScreen(int position) {
        // A position outside the direct children is ignored without notifying.
        if (position >= 0 && position < root.getDirectChildren().size()) {
            root.removeChild(position);
            notifyChange();
        }
    }

    public DeviceGroupInfo getRoot() {
        return root;
    }

    public Map<String, String> getConnectionPrefs() {
        return connectionPrefs;
    }

    public void setConnectionPrefs(Map<String, String> connectionPrefs) {
        this.connectionPrefs = connectionPrefs;
        notifyChange();
    }

}
