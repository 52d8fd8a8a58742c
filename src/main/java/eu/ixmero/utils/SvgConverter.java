/*
 * Converts an SVG document to PNG by delegating to the object returned by
 * GlobalContext.getInfoProvider(). Any exception is logged as a warning and turned into a null
 * result, so callers must check for null.
 */
package eu.ixmero.utils;

import eu.ixmero.context.GlobalContext;
import org.jdom2.Document;

public final class SvgConverter {

    public interface SvgToPngConverter {
        ConversionResult svgToPng(Document svg, Integer width, Integer height);
    }

    public static ConversionResult convert(Document svg, Integer width, Integer height) {
        try {
            return GlobalContext.getInfoProvider().svgToPng(svg, width, height);
        } catch (Exception e) {
            Log.warn(e);
            return null;
        }
    }

    /**
     * Fields are set only by the constructor, and either may be null.
     */
    public static final class ConversionResult {
        private String data;
        private Float size;

        public ConversionResult(final String data, final Float size) {
            this.data = data;
            this.size = size;
        }

        public final String getData() {
            return data;
        }

        public final Float getSize() {
            return size;
        }
    }
}
