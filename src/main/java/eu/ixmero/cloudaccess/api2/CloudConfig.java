/*
 * Serializable description of a project configuration stored in the cloud: ID, customer, feature
 * set, modification time and the configuration itself as a JSON string. getConfig parses that
 * string lazily into a ProjectConfig on its first call and caches the result in transient fields.
 * Those fields are therefore empty again after Java deserialization, and the next getConfig call
 * parses the string anew.
 */
package eu.ixmero.cloudaccess.api2;

import eu.ixmero.config.ConfigTypeAdapter;
import eu.ixmero.config.ProjectConfig;
import eu.ixmero.utils.Log;

import java.io.Serializable;
import java.util.Set;

public class CloudConfig implements Serializable {

    public enum Feature {
        DEVELOPMENT,
        SHARED
    }

    private static final long serialVersionUID = 1226804225915324461L;

    private String id;
    private String customer;
    private Set<Feature> features;
    private String data;
    private Long modified;

    /**
     * Set once getConfig has tried to parse, so parsing runs at most once per instance; when data
     * is null, config stays null.
     */
    private transient boolean configLoaded;
    private transient ProjectConfig config;

    public final String getId() {
        return this.id;
    }

    public final String getCustomer() {
        return this.customer;
    }

    public final String getData() {
        return this.data;
    }

    public final ProjectConfig getConfig() {
        if (!this.configLoaded) {
            if (this.data != null) {
                try {
                    this.config = (ProjectConfig) new ConfigTypeAdapter().fromJson(this.data);
                } catch (Exception e) {
                    Log.error("Deserialization error", e);
                    // A parse failure caches an empty ProjectConfig flagged DESERIALIZATION_ERROR
                    // instead of throwing, so callers always get an object when data was present.
                    this.config = new ProjectConfig();
                    this.config.addFlag(ProjectConfig.CompatibilityFlag.DESERIALIZATION_ERROR);
                }
            }
            this.configLoaded = true;
        }
        return this.config;
    }

    public final Long getModified() {
        return this.modified;
    }

    public final Set<Feature> getFeatures() {
        return this.features;
    }

}
