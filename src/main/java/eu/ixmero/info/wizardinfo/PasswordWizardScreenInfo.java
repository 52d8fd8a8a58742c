/*
 * Screen that picks, for each of six password targets (rainbow TCP, rainbow USB, admin, JSON, web
 * and FTP), how that password is set up: no change, manual or hub. Every target field may be null,
 * and its getter then reports NONE. Each setter notifies. hasSetupType checks all six getters for
 * a given mode.
 */
package eu.ixmero.info.wizardinfo;

import com.google.gson.annotations.SerializedName;

public class PasswordWizardScreenInfo extends WizardScreenInfo {

    /**
     * Setup modes, with the label that toString returns for display.
     */
    public enum PasswordSetupType {

        NONE("No change"),
        MANUAL("Manual"),
        HUB("Ixmero Hub");

        private final String text;

        PasswordSetupType(String text) {
            this.text = text;
        }

        public final String toString() {
            return text;
        }
        
    }
    
    /**
     * Gson reads and writes this field under the key rainbowSetupType, so stored data that uses
     * that key fills the TCP setting.
     */
    @SerializedName("rainbowSetupType")
    private PasswordSetupType rainbowTcpSetupType;
    private PasswordSetupType rainbowUsbSetupType;
    private PasswordSetupType adminSetupType;
    private PasswordSetupType jsonSetupType;
    private PasswordSetupType webSetupType;
    private PasswordSetupType ftpSetupType;
    
    public PasswordWizardScreenInfo(String name) {
        super(name);
    }

    /**
     * Goes through the getters, so unset targets count as NONE, and hasSetupType(NONE) is true
     * whenever any target is unset.
     */
    public boolean hasSetupType(PasswordSetupType type) {
        return getRainbowTcpSetupType() == type || getRainbowUsbSetupType() == type
                || getAdminSetupType() == type || getJsonSetupType() == type
                || getWebSetupType() == type || getFtpSetupType() == type;
    }
    
    public PasswordSetupType getRainbowTcpSetupType() {
        // An unset target reads as NONE; the other five getters follow the same rule.
        if (rainbowTcpSetupType == null)
            return PasswordSetupType.NONE;
        return rainbowTcpSetupType;
    }

    public void setRainbowTcpSetupType(PasswordSetupType rainbowTcpSetupType) {
        this.rainbowTcpSetupType = rainbowTcpSetupType;
        notifyChange();
    }

    public PasswordSetupType getAdminSetupType() {
        if (adminSetupType == null)
            return PasswordSetupType.NONE;
        return adminSetupType;
    }

    public void setAdminSetupType(PasswordSetupType adminSetupType) {
        this.adminSetupType = adminSetupType;
        notifyChange();
    }

    public PasswordSetupType getJsonSetupType() {
        if (jsonSetupType == null)
            return PasswordSetupType.NONE;
        return jsonSetupType;
    }

    public void setJsonSetupType(PasswordSetupType jsonSetupType) {
        this.jsonSetupType = jsonSetupType;
        notifyChange();
    }

    public PasswordSetupType getRainbowUsbSetupType() {
        if (rainbowUsbSetupType == null)
            return PasswordSetupType.NONE;
        return rainbowUsbSetupType;
    }

    public void setRainbowUsbSetupType(PasswordSetupType rainbowUsbSetupType) {
        this.rainbowUsbSetupType = rainbowUsbSetupType;
        notifyChange();
    }

    public PasswordSetupType getWebSetupType() {
        if (webSetupType == null)
            return PasswordSetupType.NONE;
        return webSetupType;
    }

    public void setWebSetupType(PasswordSetupType webSetupType) {
        this.webSetupType = webSetupType;
        notifyChange();
    }

    public PasswordSetupType getFtpSetupType() {
        if (ftpSetupType == null)
            return PasswordSetupType.NONE;
        return ftpSetupType;
    }

    public void setFtpSetupType(PasswordSetupType ftpSetupType) {
        this.ftpSetupType = ftpSetupType;
        notifyChange();
    }

}
