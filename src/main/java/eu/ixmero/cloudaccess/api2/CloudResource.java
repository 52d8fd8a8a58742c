/*
 * Portal resource such as an icon, image, document, wizard or project, with its path, name,
 * extension, timestamps and content. The content arrives in the encoded string field, which maps
 * to the JSON key data. getData decodes it once through GzipSerializationUtils into a byte array
 * and then drops the encoded form, while clearData discards both forms. Setters return this so
 * calls can be chained, and equality and hashing depend only on the id.
 */
package eu.ixmero.cloudaccess.api2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import eu.ixmero.utils.GzipSerializationUtils;

import java.io.Serializable;

public class CloudResource implements Serializable, Cloneable {

    private static final long serialVersionUID = -5527923437731633601L;

    @Expose private String id;
    @Expose private ResourceType type;
    @Expose private String path;
    @Expose private String name;
    @Expose private String extension;
    /**
     * Decoded content cache, filled by getData from dataEncoded.
     */
    private byte[] dataInternal;
    @Expose @SerializedName("data") private String dataEncoded;
    @Expose private Long created;
    @Expose private Long modified;

    /**
     * Each type lists a file-dialog description, a short readable word and the file extensions it
     * covers; for example, IMAGE covers png and jpg.
     */
    public enum ResourceType {
        ICON ("Vector images (*.svg)", "vector", "svg"),
        IMAGE ("Bitmap images (*.png, *.jpg)", "bitmap", "png", "jpg"),
        DOCUMENT ("Documents (*.pdf)", "document", "pdf"),
        WIZARD ("Acme wizards (*.ihw)", "wizard", "ihw"),
        PROJECT ("Acme projects (*.ihp)", "project", "ihp");

        private String[] extensions;
        private String description;
        private String readable;

        ResourceType(String description, String readable, String... extensions) {
            this.extensions = extensions;
            this.description = description;
            this.readable = readable;
        }
    }

    public final String getId() {
        return id;
    }

    public final ResourceType getType() {
        return type;
    }

    public final CloudResource setType(ResourceType type) {
        this.type = type;
        return this;
    }

    public final String getPath() {
        return path;
    }

    public final CloudResource setPath(String path) {
        this.path = path;
        return this;
    }

    public final String getName() {
        return name;
    }

    public final CloudResource setName(String name) {
        this.name = name;
        return this;
    }

    public final String getExtension() {
        return extension;
    }

    public final CloudResource setExtension(String extension) {
        this.extension = extension;
        return this;
    }

    public final byte[] getData() {
        // Decoding runs only on the first call; later calls return the cached bytes, and null is
        // returned when neither form is present.
        if (dataInternal == null && dataEncoded != null) {
            // Data was received, but it is not cached yet: cache the data
            dataInternal = GzipSerializationUtils.decompressToBytes(dataEncoded);
            // Clearing the encoded string once the bytes exist leaves dataInternal as the only
            // stored form.
            dataEncoded = null;
        }

        return dataInternal;
    }

    public final void clearData() {
        dataInternal = null;
        dataEncoded = null;
    }

    public final Long getCreated() {
        return created;
    }

    public final CloudResource setCreated(Long created) {
        this.created = created;
        return this;
    }

    public Long getModified() {
        return modified;
    }

    public final CloudResource setModified(Long modified) {
        this.modified = modified;
        return this;
    }

    @Override
    public String toString() {
        // Skips null parts: path "a", name "b" and extension "svg" give "a/b.svg"; a name "b"
        // alone gives "b"; all three null give an empty string.
        String result = "";

        if (path != null)
            result += path + "/";
        if (name != null)
            result += name;
        if (extension != null)
            result += "." + extension;

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof CloudResource)) {
            return false;
        }

        // Compares ids only, so two resources with the same id are equal even when their content
        // differs; the id must be non-null here and in hashCode.
        return id.equals(((CloudResource) obj).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
