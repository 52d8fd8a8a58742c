/*
 * Sets up the desktop host and backs the app's global hooks with desktop services: links, files,
 * clipboard, trend export, SVG-to-PNG rendering, preferences, translations and forwarding of MC
 * calls to native code. init must run first. It fills GlobalContext, and it sets the instance
 * directory before it builds Preferences, whose constructor reads the preference file from that
 * directory. svgToPng registers Batik codecs and fonts on its first call, then renders a JDOM SVG
 * to a Base64 PNG that fits the requested box. exportTrendsOds writes trend items into an hourly
 * sheet and a per-minute sheet, using writeRow for each bucket.
 */
package eu.ixmero.platform.win;

import com.google.gson.Gson;

import eu.ixmero.app.Application;
import eu.ixmero.app.bootstrap.AppBootstrap;
import eu.ixmero.app.mc.MC;
import eu.ixmero.app.mc.TranslationsMC;
import eu.ixmero.cloudaccess.api2.CloudLogs;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.controller.Controller;
import eu.ixmero.localization.Translator;
import eu.ixmero.trends.TrendItem2;
import eu.ixmero.utils.AppIdentity;
import eu.ixmero.utils.AppVariant;
import eu.ixmero.utils.Base64Util;
import eu.ixmero.utils.GzipSerializationUtils;
import eu.ixmero.utils.Log;
import eu.ixmero.utils.NumberUtils;
import eu.ixmero.utils.SvgConverter;

import java.awt.Desktop;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.batik.anim.dom.SVGDOMImplementation;
import org.apache.batik.bridge.EmbededExternalResourceSecurity;
import org.apache.batik.bridge.ExternalResourceSecurity;
import org.apache.batik.bridge.NoLoadScriptSecurity;
import org.apache.batik.bridge.ScriptSecurity;
import org.apache.batik.bridge.UserAgent;
import org.apache.batik.ext.awt.image.URLImageCache;
import org.apache.batik.ext.awt.image.codec.imageio.ImageIOJPEGRegistryEntry;
import org.apache.batik.ext.awt.image.codec.imageio.ImageIOPNGImageWriter;
import org.apache.batik.ext.awt.image.codec.imageio.ImageIOPNGRegistryEntry;
import org.apache.batik.ext.awt.image.codec.imageio.PNGTranscoderImageIOWriteAdapter;
import org.apache.batik.ext.awt.image.spi.ImageTagRegistry;
import org.apache.batik.ext.awt.image.spi.ImageWriterRegistry;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.apache.batik.util.ParsedURL;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;
import org.odftoolkit.odfdom.dom.style.OdfStyleFamily;
import org.odftoolkit.odfdom.dom.style.props.OdfParagraphProperties;
import org.odftoolkit.odfdom.dom.style.props.OdfTableCellProperties;
import org.odftoolkit.odfdom.dom.style.props.OdfTextProperties;
import org.odftoolkit.odfdom.incubator.doc.number.OdfNumberDateStyle;
import org.odftoolkit.odfdom.incubator.doc.office.OdfOfficeAutomaticStyles;
import org.odftoolkit.odfdom.incubator.doc.style.OdfStyle;
import org.odftoolkit.odfdom.type.Color;
import org.odftoolkit.simple.SpreadsheetDocument;
import org.odftoolkit.simple.style.StyleTypeDefinitions;
import org.odftoolkit.simple.table.Cell;
import org.odftoolkit.simple.table.Column;
import org.odftoolkit.simple.table.Row;
import org.odftoolkit.simple.table.Table;
import org.w3c.dom.svg.SVGDocument;

public class Windows {
    /**
     * Relative path, so it resolves against the process working directory; in debug builds it
     * points into the build output tree instead of the packaged resources.
     */
    private static final String FONTS_DIR = GlobalContext.isDebug() ? "build/windows/x64/Debug/Runner/res/data/flutter_assets/fonts/" : "res/data/flutter_assets/fonts/";

    /**
     * Starts false and becomes true only once init has run.
     */
    private static boolean isWindows;

    public Windows() {
        super();
    }

    /**
     * Implemented by the native host; init routes every MC method invocation through it.
     */
    private native static void mcCall(String str1, String str2);

    public static boolean isWindows() {
        return isWindows;
    }

    /**
     * Must run before any other GlobalContext user, since it installs the project id, instance
     * directory and all desktop hooks that later code calls.
     */
    public static void init(String appId, String[] args) {
        Windows.isWindows = true;
        // Verbose logging is on if either "--verbose" or "-v" appears anywhere in the arguments.
        GlobalContext.setEnabled(ArrayUtils.contains(args, "--verbose") || ArrayUtils.contains(args, "-v"));
        // Locked when any argument remains beyond the verbose flag: with {"-v"} the count 1 is not
        // above 1, so it stays unlocked; with {"-v", "x"} it is locked.
        GlobalContext.setLocked(args.length > (GlobalContext.getEnabled() ? 1 : 0));
        CloudLogs.registerUploadingLogger();
        // Known application ids choose their branding variant; any other id, including an empty
        // one, falls back to IXMERO.
        switch (appId) {
            case "cz.agroel.app": GlobalContext.projectId = AppVariant.AGROEL.value; break;
            case "com.oilon.easyace": GlobalContext.projectId = AppVariant.OILON.value; break;
            default: GlobalContext.projectId = AppVariant.IXMERO.value; break;
        }
        Log.info("Branding: " + AppIdentity.getBrand().name() + " (" + appId + ")");
        MC.init();
        // Must come before the Preferences constructor, whose load reads the preference file from
        // this directory.
        GlobalContext.setInstanceId(getAppDataDirectory());
        GlobalContext.setLinkOpener(url -> Desktop.getDesktop().browse(new URI(url)));
        GlobalContext.setFileOpener(path -> Desktop.getDesktop().open(new File(path)));
        // Returns null when the system clipboard holds no plain-text content.
        GlobalContext.setClipboardGetter(() -> {
            Clipboard file = Toolkit.getDefaultToolkit().getSystemClipboard();
            if (file.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
                return (String) file.getData(DataFlavor.stringFlavor);
            }
            return null;
        });
        GlobalContext.setClipboardSetter((str) -> {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(str), null);
        });
        GlobalContext.setTrendExporter(Windows::exportTrendsOds);
        GlobalContext.setInfoProvider(Windows::svgToPng);
        // Empties Batik's URL image cache and image tag cache, so images referenced by SVGs are
        // decoded afresh.
        GlobalContext.setStartHook(() -> {
            URLImageCache.getDefaultCache().flush();
            ImageTagRegistry.getRegistry().flushCache();
        });
        GlobalContext.application = new Preferences();
        TranslationsMC.setDeviceLanguage(Locale.getDefault().getLanguage());
        TranslationsMC.initTranslations();
        // Only the two strings reach native code; the callback argument is dropped, so no result
        // flows back through it.
        MC.setMethodInvoker((str1, str2, MCCallback) -> {
            mcCall(str1, str2);
        });
        // Bootstrap starts only in locked mode, i.e. when extra arguments were passed.
        if (GlobalContext.getLocked()) {
            AppBootstrap.start(args);
        }
    }

    // SVG to PNG conversion

    public final static int PNG_SIZE_MIN = 128;
    /**
     * Requested widths and heights are clamped into this range by svgToPng; a null size becomes
     * the default below.
     */
    public final static int PNG_SIZE_MAX = 4096;

    public final static int PNG_SIZE_DEFAULT = 1024;

    /**
     * Set only inside the synchronized initializer, after codecs and fonts are registered.
     */
    public static boolean svgToPngInitialized = false;

    /**
     * Synchronized so concurrent first conversions register codecs and fonts only once; later
     * calls return at once.
     */
    public synchronized static void initializeSvgToPng() {
        if (svgToPngInitialized) return;

        // Register image handlers to correctly decode JPEG and PNG images.
        ImageTagRegistry.getRegistry().register(new ImageIOJPEGRegistryEntry());
        ImageTagRegistry.getRegistry().register(new ImageIOPNGRegistryEntry());
        ImageWriterRegistry.getInstance().register(new ImageIOPNGImageWriter());

        // Register fonts.
        List<String> fonts = Arrays.asList(
                "Roboto/Roboto-Light.ttf", "Roboto/Roboto-LightItalic.ttf", "Roboto/Roboto-Regular.ttf", "Roboto/Roboto-Italic.ttf", "Roboto/Roboto-Medium.ttf", "Roboto/Roboto-MediumItalic.ttf",
                "RobotoMono/RobotoMono-Light.ttf", "RobotoMono/RobotoMono-Regular.ttf", "RobotoMono/RobotoMono-Medium.ttf",
                "NotoSans/NotoSans-Light.ttf", "NotoSans/NotoSans-LightItalic.ttf", "NotoSans/NotoSans-Regular.ttf", "NotoSans/NotoSans-Italic.ttf", "NotoSans/NotoSans-Medium.ttf", "NotoSans/NotoSans-MediumItalic.ttf",
                "NotoSansSymbols/NotoSansSymbols-Light.ttf", "NotoSansSymbols/NotoSansSymbols-Regular.ttf", "NotoSansSymbols/NotoSansSymbols-Medium.ttf",
                "NotoEmoji/NotoEmoji-Regular.ttf"
        );
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // A missing or unreadable font file is logged and skipped; the rest still register and
        // initialization still completes.
        for (String f : fonts) {
            try {
                Font font = Font.createFont(Font.TRUETYPE_FONT, new File(FONTS_DIR, f));
                ge.registerFont(font);
            } catch (Exception e) {
                Log.warn("Could not register font " + f, e);
            }
        }
        ge.getAvailableFontFamilyNames();

        svgToPngInitialized = true;
    }

    /**
     * Returns null on any failure, including missing width/height attributes or an unparsable
     * viewBox; otherwise Base64 PNG plus the aspect ratio w/h.
     */
    public static SvgConverter.ConversionResult svgToPng(Document svg, Integer width, Integer height) {
        try {
            initializeSvgToPng();

            if (width == null) width = PNG_SIZE_DEFAULT;
            // E.g. a requested width of 50 becomes 128 and 10000 becomes 4096.
            width = NumberUtils.clamp(width, PNG_SIZE_MIN, PNG_SIZE_MAX);
            if (height == null) height = PNG_SIZE_DEFAULT;
            height = NumberUtils.clamp(height, PNG_SIZE_MIN, PNG_SIZE_MAX);

            Element root = svg.getRootElement();

            float origW;
            float origH;

            // Fix document (add viewBox if missing).
            if (root.getAttribute("viewBox") == null) {
                // Unit suffixes are stripped and the number is taken as is, so "200px", "200in"
                // and "200mm" all give 200. A missing attribute throws, and the method returns
                // null.
                origW = Float.parseFloat(root.getAttributeValue("width").replace("px", "").replace("in", "").replace("mm", ""));
                origH = Float.parseFloat(root.getAttributeValue("height").replace("px", "").replace("in", "").replace("mm", ""));
                root.setAttribute("viewBox", "0 0 " + origW + " " + origH);
            } else {
                String viewBoxAttr = root.getAttributeValue("viewBox");
                // Splits on whitespace. Fields 2 and 3 are width and height, so "0 0 100 50" gives
                // 100 by 50.
                String[] viewBox = StringUtils.split(viewBoxAttr);
                origW = Float.parseFloat(viewBox[2]);
                origH = Float.parseFloat(viewBox[3]);
            }
            // Height-to-width ratio of the source drawing, e.g. 100x50 gives 0.5.
            float logoRatio = origH / origW;

            float w;
            float h;

            // Fit image size to requested size.
            if (logoRatio > (float) height / width) {
                h = height;
                w = (int) Math.ceil(h / logoRatio);
            } else {
                w = width;
                h = (int) Math.ceil(w * logoRatio);
            }

            // PNGTranscoder with a custom user agent, writing its output through the ImageIO PNG
            // adapter that pairs with the writer registered in initializeSvgToPng.
            ImageTranscoder t = new PNGTranscoder() {
                @Override
                protected UserAgent createUserAgent() {
                    return new SvgUserAgent();
                }

                @Override
                public void writeImage(BufferedImage img, TranscoderOutput output) throws TranscoderException {
                    (new PNGTranscoderImageIOWriteAdapter()).writeImage(this, img, output);
                }

                // Scripts are never loaded, external resources are limited to embedded ones, and a
                // broken link is logged and replaced by an empty SVG document so the render
                // continues.
                final class SvgUserAgent extends SVGAbstractTranscoderUserAgent {
                    @Override
                    public ScriptSecurity getScriptSecurity(String scriptType, ParsedURL scriptURL, ParsedURL docURL) {
                        return new NoLoadScriptSecurity(scriptType);
                    }

                    @Override
                    public ExternalResourceSecurity getExternalResourceSecurity(ParsedURL resourceURL, ParsedURL docURL) {
                        return new EmbededExternalResourceSecurity(resourceURL);
                    }

                    @Override
                    public SVGDocument getBrokenLinkDocument(org.w3c.dom.Element e, String url, String message) {
                        Log.warn("SVG: " + message + " in " + url);
                        return (SVGDocument) SVGDOMImplementation.getDOMImplementation().createDocument(
                                "http://www.w3.org/2000/svg", "svg", null);
                    }
                }
            };
            t.addTranscodingHint(PNGTranscoder.KEY_WIDTH, w);
            t.addTranscodingHint(PNGTranscoder.KEY_HEIGHT, h);
            // 25.4 / 72 ≈ 0.353 mm per pixel, i.e. 72 pixels per inch.
            t.addTranscodingHint(PNGTranscoder.KEY_PIXEL_UNIT_TO_MILLIMETER, 1f / 72f * 25.4f);
            // The JDOM document is serialized again here, so a viewBox added above is part of what
            // Batik parses.
            TranscoderInput _in = new TranscoderInput(IOUtils.toInputStream(new XMLOutputter().outputString(svg), StandardCharsets.UTF_8));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            TranscoderOutput _out = new TranscoderOutput(out);
            long ts = System.currentTimeMillis();
            t.transcode(_in, _out);
            new StringBuilder("Transcoding of SVG to PNG ").append((int) w).append("x").append((int) h).append(" in ")
                    .append(System.currentTimeMillis() - ts).append("ms");
            // Aspect ratio is width over height of the rendered image, e.g. 1024x512 gives 2.0.
            return new SvgConverter.ConversionResult(new String(Base64Util.encode(out.toByteArray())), w / h);
        } catch (Exception e) {
            Log.warn("Could not transcode SVG to PNG", e);
            return null;
        }
    }

    // Preferences

    private static final class Preferences implements Application {
        /**
         * One shared editor whose puts write straight into the live map; nothing is staged, and
         * commit only schedules a write to disk.
         */
        private final Application.Editor editor;
        /**
         * ConcurrentHashMap, so storing a null value throws NullPointerException.
         */
        private Map<String, Object> values;
        /**
         * True while a delayed save is pending; read and written only under the Preferences
         * monitor.
         */
        private boolean dirty = false;
        private Preferences() {
            load();
            editor = new Application.Editor() {
                @Override
                public Application.Editor putString(String key, String value) {
                    values.put(key, value);
                    return this;
                }
                @Override
                public Application.Editor putStringSet(String key, Set<String> value) {
                    values.put(key, value);
                    return this;
                }
                @Override
                public Application.Editor putLong(String key, long value) {
                    values.put(key, value);
                    return this;
                }
                @Override
                public Application.Editor putBoolean(String key, boolean value) {
                    values.put(key, value);
                    return this;
                }
                @Override
                public Application.Editor remove(String key) {
                    values.remove(key);
                    return this;
                }
                @Override
                public boolean commit() {
                    synchronized (Preferences.this) {
                        if (!dirty) {
                            dirty = true;
                            (new Thread(() -> {
                                try {
                                    // An interrupt only ends the wait early; the save still runs.
                                    Thread.sleep(1000);
                                } catch (InterruptedException ignored) {
                                }
                                save();
                            }, "Preferences delayed save")).start();
                        }
                    }
                    return true;
                }
            };
        }
        @Override
        public Map<String, ?> asMap() {
            // Read-only view of the live map, not a snapshot; later edits show through it.
            return Collections.unmodifiableMap(values);
        }
        @Override
        public String getString(String key, String defValue) {
            if (values.get(key) instanceof String) return (String) values.get(key);
            else return defValue;
        }
        @Override
        public Set<String> getStringSet(String key, Set<String> defValues) {
            // After a reload, Gson returns JSON arrays as lists, so any Collection is accepted and
            // copied into a new HashSet the caller may modify.
            if (values.get(key) instanceof Collection) return new HashSet<>((Collection<String>) values.get(key));
            else return defValues;
        }
        @Override
        public long getLong(String key, long defValue) {
            // Gson reads numbers in an untyped map as Double, so values loaded from disk arrive as
            // Double and are converted here; longs above 2^53 may lose precision after a reload.
            if (values.get(key) instanceof Number) return ((Number) values.get(key)).longValue();
            else return defValue;
        }
        @Override
        public boolean getBoolean(String key, boolean defValue) {
            if (values.get(key) instanceof Boolean) return (Boolean) values.get(key);
            else return defValue;
        }
        @Override
        public boolean contains(String key) {
            return values.containsKey(key);
        }
        @Override
        public Application.Editor edit() {
            return editor;
        }
        /**
         * Called only from the constructor. A missing file, unreadable content or JSON null leaves
         * an empty map, and the error is logged.
         */
        private synchronized void load() {
            if (dirty) {
                Log.warn("Saving uncommitted changes before load");
                save();
            }
            try {
                File file = new File(GlobalContext.getInstanceId(), "app.pref");
                String json = GzipSerializationUtils.readStringFromFile(file.getAbsolutePath(), null);
                // Raw map type; value types come from Gson's defaults: String, Double, Boolean,
                // List or nested maps.
                values = new Gson().fromJson(json, ConcurrentHashMap.class);
                if (values == null) {
                    throw new Exception("First start?");
                }
            } catch (Exception e) {
                Log.error("Could not load app preferences", e);
                values = new ConcurrentHashMap<>();
            }
        }
        /**
         * Clears dirty first, so a commit during the write schedules a new save rather than being
         * lost.
         */
        public synchronized void save() {
            dirty = false;
            try {
                File file = new File(GlobalContext.getInstanceId(), "app.pref");
                File file1 = new File(file.getAbsolutePath() + ".tmp");
                long size = 0;
                // Writes to a temporary file and copies it over the real one only on success, so a
                // failed write leaves the previous file intact.
                if (GzipSerializationUtils.writeStringToFile(file1.getAbsolutePath(), new Gson().toJson(values))) {
                    size = FileUtils.sizeOf(file1);
                    FileUtils.copyFile(file1, file);
                    FileUtils.deleteQuietly(file1);
                } else {
                    Log.error("Could not save app preferences");
                }
                // Integer KB, e.g. 3000 bytes shows as 2KB.
                Log.info("Preferences saved (" + (size / 1024) + "KB)");
            } catch (Exception | Error e) {
                Log.error("Could not save app preferences", e);
            }
        }
    }

    // ODS export

    public static void exportTrendsOds(Controller component, String outputFile, List<String> types, Map<String, String> typeNames, NavigableSet<TrendItem2> items) throws Exception {
        // Sheet 0 gets hourly buckets and sheet 1 per-minute buckets of the same items; both are
        // named after the translated component name.
        SpreadsheetDocument doc = SpreadsheetDocument.newSpreadsheetDocument();
        String sheetName1 = Translator.translate(component.getInfo().getName()) + " - hours";
        String sheetName2 = Translator.translate(component.getInfo().getName()) + " - minutes";
        // Removes the new document's default sheet, so the two appended sheets take indexes 0 and
        // 1, matching the bucket choice in the loop below.
        doc.removeSheet(0);
        doc.appendSheet(sheetName1);
        doc.appendSheet(sheetName2);
        // Create date time cell format.
        OdfOfficeAutomaticStyles automaticStyles = doc.getContentDom().getOrCreateAutomaticStyles();
        OdfNumberDateStyle dateTimeStyle = new OdfNumberDateStyle(doc.getContentDom(), "yyyy-MM-dd hh:mm", "dateTimeStyle", null);
        automaticStyles.appendChild(dateTimeStyle);
        // Create table styles.
        OdfStyle headersStyle = automaticStyles.newStyle(OdfStyleFamily.TableCell);
        headersStyle.setProperty(OdfTableCellProperties.Border, "0.01cm solid #c0c0c0");
        headersStyle.setProperty(OdfTableCellProperties.WrapOption, "wrap");
        headersStyle.setProperty(OdfTableCellProperties.BackgroundColor, "#EEEEEE");
        headersStyle.setProperty(OdfTableCellProperties.VerticalAlign, "top");
        headersStyle.setProperty(OdfParagraphProperties.TextAlign, "center");
        headersStyle.setProperty(OdfTextProperties.FontWeight, "bold");
        headersStyle.setProperty(OdfTextProperties.FontSize, "10pt");
        // The header style is the default for column 0, the timestamp column, and this data style
        // formats those dates.
        headersStyle.setStyleDataStyleNameAttribute("dateTimeStyle");
        OdfStyle bodyStyle = automaticStyles.newStyle(OdfStyleFamily.TableCell);
        bodyStyle.setProperty(OdfTableCellProperties.Border, "0.01cm solid #c0c0c0");
        bodyStyle.setProperty(OdfTableCellProperties.WrapOption, "wrap");
        bodyStyle.setProperty(OdfTableCellProperties.VerticalAlign, "top");
        bodyStyle.setProperty(OdfParagraphProperties.TextAlign, "center");
        bodyStyle.setProperty(OdfTextProperties.FontWeight, "regular");
        bodyStyle.setProperty(OdfTextProperties.FontSize, "10pt");
        // Populate sheets.
        for (int i = 0; i < doc.getSheetCount(); i++) {
            Table sheet = doc.getSheetByIndex(i);
            // Bucket width in milliseconds: 3,600,000 is one hour.
            long I = 3600000;
            if (i != 0) I = 60000; // every minute in sheet 1

            // Create headers.
            for (int col = 0; col < types.size() + 1; col++) {
                Column column = sheet.getColumnByIndex(col);
                column.setWidth(col == 0 ? 40 : 30);
                column.setDefaultCellStyle(col == 0 ? headersStyle : bodyStyle);
                Row row = sheet.getRowByIndex(0);
                row.getOdfElement();
                Cell cell = sheet.getCellByPosition(col, 0);
                cell.setTextWrapped(true);
                cell.setCellBackgroundColor(Color.valueOf("#EEEEEE"));
                cell.setStringValue(col == 0 ? "" : typeNames.get(types.get(col - 1)));
                cell.setVerticalAlignment(StyleTypeDefinitions.VerticalAlignmentType.TOP);
                cell.setHorizontalAlignment(StyleTypeDefinitions.HorizontalAlignmentType.CENTER);
                cell.setFont(new org.odftoolkit.simple.style.Font("Arial", StyleTypeDefinitions.FontStyle.BOLD, 10));
            }

            // Create body.
            int row = 1;
            // Starts one bucket before the first item, so the first item always opens a bucket. An
            // empty item set makes first() throw, and the export fails before saving.
            long prevTS = items.first().getTimestamp() / I - 1;
            Map<String, Object> valuesCache = new HashMap<>();
            // One UTC calendar, reused by writeRow for every row, so bucket starts are in UTC.
            Calendar _ts = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            for (TrendItem2 item : items) {
                // Bucket index, e.g. 7,380,000 ms / 3,600,000 = 2, the hour starting at 02:00.
                long nowTS = item.getTimestamp() / I;
                if (nowTS > prevTS) {
                    // A row is written when a new bucket starts, and for the last bucket after the
                    // loop, if at least one value was collected. Within a bucket the last value per point wins.
                    if (!valuesCache.isEmpty()) {
                        // New row.
                        writeRow(sheet, row, _ts, prevTS * I, types, valuesCache);
                        valuesCache.clear();
                        row++;
                    }
                }
                // Null values are skipped and don't advance prevTS. Trace, hourly: A=1 at 00:10,
                // A=2 at 00:50, B=3 at 01:05 gives a row at 00:00 with A=2 when B arrives, then a
                // final row at 01:00 with B=3.
                if (item.getValue() != null) {
                    // Update value in cache.
                    valuesCache.put(item.getPoint(), item.getValue());
                    prevTS = nowTS;
                }
            }
            if (!valuesCache.isEmpty()) {
                writeRow(sheet, row, _ts, prevTS * I, types, valuesCache);
            }
        }

        // Save document.
        doc.save(outputFile);
    }

    /**
     * Writes one row: the start of its bucket, then the cached value of each point that has one.
     */
    private static void writeRow(Table sheet, int row, Calendar ts, long bucketStart, List<String> types, Map<String, Object> valuesCache) {
        // Column 0 always gets the bucket start. Points with no cached value leave their cells
        // empty.
        Cell cell = sheet.getCellByPosition(0, row);
        ts.setTimeInMillis(bucketStart);
        cell.setDateTimeValue(ts);
        for (int col = 0; col < types.size(); col++) {
            if (valuesCache.containsKey(types.get(col))) {
                cell = sheet.getCellByPosition(col + 1, row);
                Object value = valuesCache.get(types.get(col));
                // Booleans and numbers keep their cell types; anything else is stored as its
                // string form.
                if (value instanceof Boolean) cell.setBooleanValue((boolean) value);
                else if (value instanceof Number) cell.setDoubleValue(((Number) value).doubleValue());
                else cell.setStringValue(value + "");
            }
        }
    }

    // Application data directory retrieval

    private static String getAppDataDirectory() {
        // Windows uses the AppData environment variable and macOS uses ~/Library/Application
        // Support; any other OS gets null, so the preference file path becomes relative to the
        // working directory.
        String path = null;
        if (SystemUtils.IS_OS_WINDOWS) {
            path = System.getenv("AppData");
        } else if (SystemUtils.IS_OS_MAC) {
            path = System.getProperty("user.home") + "/Library/Application Support";
        } else {
            return null;
        }
        File file = new File(path, AppIdentity.getFolderName());
        // A plain file with the folder's name is deleted so the directory can be created. mkdir
        // creates only the last level, and the path is returned whether or not it succeeded.
        if (file.isFile()) file.delete();
        if (!file.exists()) file.mkdir();
        return file.getAbsolutePath();
    }
}
