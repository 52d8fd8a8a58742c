/*
 * Screen that holds five binary files, kept as gzip-compressed strings through
 * GzipSerializationUtils so that they are stored as text. Each setter compresses its bytes and
 * notifies, and each getter decompresses on every call. It also holds a requireGuidsMatch flag,
 * and the static extractGuid reads a UUID line out of a file's bytes.
 */
package eu.ixmero.info.wizardinfo;

import eu.ixmero.utils.GzipSerializationUtils;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoaderWizardScreenInfo extends WizardScreenInfo {

    /**
     * These hold the compressed string form, not raw bytes; read and write them only through the
     * byte accessors.
     */
    private String bspFile, applicationFile, mappingFile, hmiFile, webHmiFile;
    private Boolean requireGuidsMatch;

    public LoaderWizardScreenInfo(String name) {
        super(name);
    }

    public byte[] getBspFile() {
        return GzipSerializationUtils.decompressToBytes(bspFile);
    }

    public void setBspFile(byte[] bspFile) {
        this.bspFile = GzipSerializationUtils.compressToString(bspFile);
        notifyChange();
    }

    public byte[] getApplicationFile() {
        return GzipSerializationUtils.decompressToBytes(applicationFile);
    }

    public void setApplicationFile(byte[] applicationFile) {
        this.applicationFile = GzipSerializationUtils.compressToString(applicationFile);
        notifyChange();
    }

    public byte[] getMappingFile() {
        return GzipSerializationUtils.decompressToBytes(mappingFile);
    }

    public void setMappingFile(byte[] mappingFile) {
        this.mappingFile = GzipSerializationUtils.compressToString(mappingFile);
        notifyChange();
    }

    public byte[] getHmiFile() {
        return GzipSerializationUtils.decompressToBytes(hmiFile);
    }

    public void setHmiFile(byte[] hmiFile) {
        this.hmiFile = GzipSerializationUtils.compressToString(hmiFile);
        notifyChange();
    }

    public byte[] getWebHmiFile() {
        return GzipSerializationUtils.decompressToBytes(webHmiFile);
    }

    public void setWebHmiFile(byte[] webHmiFile) {
        this.webHmiFile = GzipSerializationUtils.compressToString(webHmiFile);
        notifyChange();
    }

    public boolean getRequireGuidsMatch() {
        // An unset flag reads as false.
        if (requireGuidsMatch == null) {
            return false;
        }
        return requireGuidsMatch;
    }

    public void setRequireGuidsMatch(Boolean requireGuidsMatch) {
        this.requireGuidsMatch = requireGuidsMatch;
        notifyChange();
    }

    /**
     * Decodes the bytes as UTF-8 and returns the text after the first line-initial "UUID=",
     * upper-cased with Locale.US so the result does not depend on the default locale. MULTILINE
     * lets ^ and $ match at each line. For example, "NAME=x\nUUID=ab-cd" gives "AB-CD". It returns
     * null when no such line exists.
     */
    public static String extractGuid(byte[] guidBuff) {
        Pattern pattern = Pattern.compile("^UUID=(.*)$", Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(new String(guidBuff, StandardCharsets.UTF_8));
        String guid = null;
        if (matcher.find()) {
            guid = matcher.group(1).toUpperCase(Locale.US);
        }
        return guid;
    }
}
