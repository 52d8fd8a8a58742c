/*
 * Settings for a screen that holds a project id, a push flag, and, for both the hub id and the
 * JSON password, how the value is chosen (none, manual or hub) along with the manual value. Unset
 * fields read as defaults: false, NONE and an empty set. Setters store empty strings and empty
 * sets as null, and each setter notifies.
 */
package eu.ixmero.info.wizardinfo;

import java.util.HashSet;
import java.util.Set;

public class ConfigAndLicenseWizardScreenInfo extends WizardScreenInfo {

    /**
     * How a value is supplied; getters report NONE when no mode was set.
     */
    public enum ValueOverride {
        NONE,
        MANUAL,
        HUB
    }

    private String projectId;
    private Boolean pushToTp;

    private ValueOverride hubIdOverride;

    private ValueOverride jsonPasswordOverride;

    private String hubIdManualOverride;
    private String jsonPasswordManualOverride;

    private Set<String> tags;

    public ConfigAndLicenseWizardScreenInfo(String name) {
        super(name);
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
        notifyChange();
    }

    public boolean getPushToTp() {
        // An unset flag reads as false.
        if (pushToTp == null) {
            return false;
        }
        return pushToTp;
    }

    public void setPushToTp(Boolean pushToTp) {
        this.pushToTp = pushToTp;
        notifyChange();
    }

    public ValueOverride getHubIdOverride() {
        if (hubIdOverride == null) {
            return ValueOverride.NONE;
        }
        return hubIdOverride;
    }

    public void setHubIdOverride(ValueOverride hubIdOverride) {
        this.hubIdOverride = hubIdOverride;
        notifyChange();
    }

    public ValueOverride getJsonPasswordOverride() {
        if (jsonPasswordOverride == null) {
            return ValueOverride.NONE;
        }
        return jsonPasswordOverride;
    }

    public void setJsonPasswordOverride(ValueOverride jsonPasswordOverride) {
        this.jsonPasswordOverride = jsonPasswordOverride;
        notifyChange();
    }

    public String getHubIdManualOverride() {
        return hubIdManualOverride;
    }

    public void setHubIdManualOverride(String hubIdManualOverride) {
        // An empty string is stored as null, so the getter returns null for both an empty and a
        // missing manual value.
        this.hubIdManualOverride = (hubIdManualOverride == null || hubIdManualOverride.isEmpty()) ? null : hubIdManualOverride;
        notifyChange();
    }

    public String getJsonPasswordManualOverride() {
        return jsonPasswordManualOverride;
    }

    public void setJsonPasswordManualOverride(String jsonPasswordManualOverride) {
        // Same rule as the hub id: an empty password text is kept as null.
        this.jsonPasswordManualOverride = (jsonPasswordManualOverride == null || jsonPasswordManualOverride.isEmpty()) ? null : jsonPasswordManualOverride;
        notifyChange();
    }

    /**
     * When unset, a new empty set is returned on each call, so changes to it are lost; callers
     * must store tags through setTags.
     */
    public Set<String> getTags() {
        if (tags == null) {
            return new HashSet<>();
        }
        return tags;
    }

    public void setTags(Set<String> tags) {
        // An empty set is stored as null; getTags turns null back into an empty set.
        this.tags = (tags == null || !tags.isEmpty()) ? tags : null;
        notifyChange();
    }
}
