/*
 * Screen holding SVG data, kept as a gzip-compressed string through GzipSerializationUtils; the
 * setter compresses and notifies, and the getter decompresses on every call.
 */
package eu.ixmero.info.wizardinfo;

import eu.ixmero.utils.GzipSerializationUtils;

public class StickerWizardScreenInfo extends WizardScreenInfo {

    private String svgData;

    public StickerWizardScreenInfo(String name) {
        super(name);
    }

    public void setSvgData(byte[] svgData) {
        this.svgData = GzipSerializationUtils.compressToString(svgData);
        notifyChange();
    }

    public byte[] getSvgData() {
        return GzipSerializationUtils.decompressToBytes(svgData);
    }

}
