/*
 * Screen of touch panel options: prepare, rotation, install, beta and device owner. The fields are
 * package-private and may be null, meaning unset. Getters then give defaults: prepare false,
 * rotation LANDSCAPE, install true, beta false, device owner false. Setters take primitives or
 * enums and notify.
 */
package eu.ixmero.info.wizardinfo;

public class TouchPanelWizardScreenInfo extends WizardScreenInfo {

    /**
     * Each constant pairs the rotation string kept in rotation with a display label.
     */
    public enum SamkoonRotation {

        LANDSCAPE("180", "Landscape"),
        PORTRAIT_L("270", "Portrait L"),
        PORTRAIT_R("90", "Portrait R");
        
        
        /**
         * Public so callers read the rotation string directly; toString returns only the label.
         */
        public final String rotation;
        private String text;

        SamkoonRotation(String rotation, String text) {
            this.rotation = rotation;
            this.text = text;
        }

        public final String toString() {
            return text;
        }
    }

    Boolean prepare;
    SamkoonRotation samkoonRotation;
    Boolean install;
    Boolean beta;
    Boolean deviceOwner;

    public TouchPanelWizardScreenInfo(String name) {
        super(name);
    }

    public boolean prepareEnabled() {
        if (prepare == null)
            return false;
        return prepare;
    }

    public void prepareEnable(boolean enabled) {
        this.prepare = enabled;
        notifyChange();
    }

    public SamkoonRotation getRotation() {
        if (samkoonRotation == null)
            return SamkoonRotation.LANDSCAPE;
        return samkoonRotation;
    }

    public void setRotation(SamkoonRotation samkoonRotation) {
        this.samkoonRotation = samkoonRotation;
        notifyChange();
    }

    public boolean installEnabled() {
        // Unlike the other flags, install reads as true when unset.
        if (install == null)
            return true;
        return install;
    }

    public void installEnable(boolean enabled) {
        this.install = enabled;
        notifyChange();
    }

    public boolean isBeta() {
        if (beta == null)
            return false;
        return beta;
    }

    public void setBeta(boolean enabled) {
        this.beta = enabled;
        notifyChange();
    }

    public boolean isDeviceOwner() {
        if (deviceOwner == null)
            return false;
        return deviceOwner;
    }

    public void setDeviceOwner(boolean enabled) {
        this.deviceOwner = enabled;
        notifyChange();
    }

}
