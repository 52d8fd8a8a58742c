/*
 * Holds one wizard screen's link to its owning wizard and the uid of the screen that follows it.
 * Setting the next uid calls notifyChange, and the wizard back-reference is transient, so Java
 * serialization skips it.
 */
package eu.ixmero.info.wizardinfo;

import eu.ixmero.info.NamedInfo;

public abstract class WizardScreenInfo extends NamedInfo {

    protected transient WizardInfo wizard;
    private String nextScreenUid;

    protected WizardScreenInfo(String uid) {
        super(uid);
        setWizard(wizard);
    }

    public void setWizard(WizardInfo wizard) {
        this.wizard = wizard;
    }

    public String getNextScreenUid() {
        return nextScreenUid;
    }

    public void setNextScreenUid(String nextScreenUid) {
        this.nextScreenUid = nextScreenUid;
        notifyChange();
    }

    public WizardInfo getWizard() {
        return wizard;
    }
}
