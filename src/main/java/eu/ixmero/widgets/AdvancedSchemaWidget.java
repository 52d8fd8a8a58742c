/*
 * Renders an SVG schema whose content follows device state. Parts can be hidden by visibility
 * rules, text elements can be filled with device state through [[uid]] placeholders, and regions
 * can map a touch point to an action target. loadSvg and unloadSvg keep a count of showing views,
 * and the SVG bytes are held only while that count is above zero. attach subscribes stateListener
 * to every device the rules reference. Each change marks the document dirty, so the next
 * getDocument reparses the bytes and reapplies all rules. getSvg turns that document into a sized
 * string, which it caches for repeated requests of the same size. findActionTarget reads the same
 * rebuilt document.
 */
package eu.ixmero.widgets;

import eu.ixmero.cloudaccess.api2.CloudResource;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.devices.DeviceGroup;
import eu.ixmero.devices.StateListener;
import eu.ixmero.devices.StateUpdateMode;
import eu.ixmero.devices.TopologyItem;
import eu.ixmero.devices.hardware.scheduler.Scheduler;
import eu.ixmero.devices.primitive.Device;
import eu.ixmero.info.TopologyInfo;
import eu.ixmero.info.Visibility;
import eu.ixmero.info.widgetinfo.AdvancedSchemaWidgetInfo;
import eu.ixmero.info.widgetinfo.WidgetInfo;
import eu.ixmero.localization.Translator;
import eu.ixmero.resourcemanagment.ResourceCache;
import eu.ixmero.utils.Log;
import eu.ixmero.utils.SvgConverter;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ObjectUtils;
import org.jdom2.Attribute;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Text;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;
import org.xml.sax.InputSource;

public class AdvancedSchemaWidget extends Widget {
    /**
     * Raw SVG bytes from the resource cache. This is null while no view shows the widget or when
     * the resource is missing.
     */
    private byte[] svgData;
    /**
     * Parsed SVG with visibility and text rules already applied, replaced on each rebuild.
     */
    private Document document;
    /**
     * Set by setSvgData, by state changes and by failed builds, and cleared when getDocument
     * starts a rebuild. It is also the lock object that serializes rebuilds.
     */
    private final AtomicBoolean documentDirty = new AtomicBoolean(true);
    /**
     * The last converted SVG, together with the width and height it was produced for.
     */
    private String cachedSvg;
    private Integer cachedWidth;
    private Integer cachedHeight;
    /**
     * Size reported by the last SvgConverter result, or null when conversion returned nothing.
     */
    private Float scale;
    
    /**
     * The non-greedy group makes "[[a]] and [[b]]" yield "a" and then "b", not "a]] and [[b".
     */
    public static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\[\\[(.+?)]]");
    
    /**
     * Text overrides are applied only to elements with these tag names.
     */
    private static final List<String> TEXT_TAGS = Arrays.asList("text", "title", "tspan");
    

    /**
     * Maps each uid referenced by visibility rules, placeholders or action rules to its item.
     * getDocument evaluates visibility against this map and reads placeholder values from it.
     */
    private Map<String, TopologyItem> deviceItems = new ConcurrentHashMap<>();

    // SVG data is kept loaded only while at least one view shows this widget
    private int visibleViewCount;

    /**
     * Only marks the document stale and schedules a notification, so the SVG is rebuilt lazily
     * when next requested.
     */
    private StateListener stateListener = () -> {
        documentDirty.set(true);
        scheduleNotify(StateUpdateMode.CHANGE);
    };


    public AdvancedSchemaWidget(AdvancedSchemaWidgetInfo info) {
        super(info);
    }


    public final synchronized void loadSvg() {
        // Only the first showing view loads data. The count rises even when the resource is
        // missing, so every loadSvg needs a matching unloadSvg. For example, two loads leave the
        // count at 2 with one read, and only the second unload frees the data.
        if (visibleViewCount++ == 0) {
            ResourceCache cache = ResourceCache.getDefault();
            CloudResource resource = cache.findResource(((AdvancedSchemaWidgetInfo) this.getWidgetInfo()).getImage());
            if (resource == null) {
                Log.warn("Schema resource not found");
                return;
            }
            setSvgData(ResourceCache.getDefault().getResourceData(resource.getId(), false));
        }
    }
    
    public final synchronized void unloadSvg() {
        // An unmatched unload is logged and ignored, which keeps the count from going negative.
        if (visibleViewCount == 0) {
            Log.error(new StringBuilder("Invalid visible view count ").append(visibleViewCount).append(" of ").append(this.getName()).toString());
            return;
        }

        if (--visibleViewCount == 0) {
            // When the last view leaves, the bytes, document and caches are all dropped.
            setSvgData((byte[])null);
        }
    }


    @Override
    protected final void attach(DeviceGroup tree) {
        super.attach(tree);

        // Visibility targets are resolved with findItemByUid, so groups as well as devices can
        // drive visibility.
        for (Visibility.Rules vRules : ((AdvancedSchemaWidgetInfo) this.getWidgetInfo()).getAllVisibilityRules().values()) {
            for (Visibility.Rule vRule : vRules.getRules()) {
                TopologyItem t = tree.findItemByUid(vRule.getTargetUid());
                if (t != null) {
                    t.addListener(false, StateUpdateMode.CHANGE, stateListener);
                    deviceItems.put(vRule.getTargetUid(), t);
                }
            }
        }
        for (Map.Entry<String, String> textOverride : ((AdvancedSchemaWidgetInfo) this.getWidgetInfo()).getAllTextOverrides().entrySet()) {
            if (textOverride.getValue() == null || textOverride.getValue().isEmpty())
                continue;

            Matcher matcher = PLACEHOLDER_PATTERN.matcher(textOverride.getValue());
            while (matcher.find()) {
                String deviceUid;
                if (matcher.groupCount() > 0)
                    deviceUid = matcher.group(1);
                else
                    continue;
                if (deviceUid == null)
                    continue;
                // A uid already subscribed through a visibility rule is not given a second
                // listener.
                if (deviceItems.containsKey(deviceUid))
                    continue;
                TopologyItem t = tree.findItemByUid(deviceUid);
                if (t == null)
                    continue;
                t.addListener(false, StateUpdateMode.CHANGE, stateListener);
                deviceItems.put(deviceUid, t);
            }
        }
        
        for (AdvancedSchemaWidgetInfo.ActionRules arules : ((AdvancedSchemaWidgetInfo) this.getWidgetInfo()).getAllActionRules().values()) {
            for (AdvancedSchemaWidgetInfo.ActionRule arule : arules.getRules()) {
                // Action targets are resolved with findDeviceByUid and subscribed in the same way.
                TopologyItem t = tree.findDeviceByUid(arule.getTarget());
                if (t != null) {
                    t.addListener(false, StateUpdateMode.CHANGE, stateListener);
                    deviceItems.put(arule.getTarget(), t);
                }
            }
        }
        
        
        // Whenever the widget reports CHANGE, and only once the context is ready and tracing is
        // off, every referenced device with state except schedulers re-sends its state.
        this.addListener(false, StateUpdateMode.CHANGE, () -> {
            if (!GlobalContext.getReady())
                return;
            if (GlobalContext.trace)
                return;

            for (TopologyItem ti : deviceItems.values()) {
                if (ti instanceof Device) {
                    if (((Device<?>) ti).hasState() && !(ti instanceof Scheduler))
                        ((Device<?>) ti).sendState(true, false);
                }
            }
        });
        
    }


    @Override
    public final void dispose() {
        super.dispose();
        // Unsubscribes every referenced item and forgets them, so later rebuilds see no device
        // state.
        for (TopologyItem t : deviceItems.values()) {
            t.removeListener(StateUpdateMode.CHANGE, stateListener);
        }
        deviceItems.clear();
    }


    @Override
    public final void collectDevices(Collection<Device<?>> collectedDevices) {
        super.collectDevices(collectedDevices);
        // Adds every device referenced by any rule.
        for (TopologyItem ti : deviceItems.values()) {
            ti.collectDevices(collectedDevices);
        }
    }
    

    /**
     * Clears every derived value and marks the data dirty, so the next getDocument parses the new
     * bytes and the next getSvg reconverts.
     */
    private void setSvgData(byte[] data) {
        svgData = data;
        document = null;
        cachedSvg = null;
        cachedWidth = null;
        cachedHeight = null;
        documentDirty.set(true);
    }

    private Document getDocument() {
        try {
            if (svgData == null)
                return null;
            synchronized (documentDirty) {
                // Checked again under the lock, because unloadSvg can clear the bytes between the
                // first check and acquiring the lock.
                if (svgData == null)
                    return null;
                // getAndSet clears the flag before parsing. A state change during the rebuild
                // therefore sets it again and forces another rebuild later.
                if (documentDirty.getAndSet(false)) {
                    SAXBuilder builder = new SAXBuilder();
                    // External entities and DTDs resolve to nothing
                    builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
                    Document d = builder.build(new ByteArrayInputStream(svgData));

                    AdvancedSchemaWidgetInfo info = (AdvancedSchemaWidgetInfo) getWidgetInfo();
                    // Elements whose rule evaluates to hidden are removed from the tree. As a
                    // result, findActionTarget later ignores actions tied to hidden elements.
                    for (Map.Entry<String, Visibility.Rules> rule : info.getAllVisibilityRules().entrySet()) {
                        boolean visible = Visibility.evaluateVisibility(info.getName() + "/" + rule.getKey(), rule.getValue(), deviceItems);
                        if (visible)
                            continue;
                        Element e = findElementById(d, rule.getKey());
                        if (e != null)
                            e.getParent().removeContent(e);
                    }
                    for (Map.Entry<String, String> rule : info.getAllTextOverrides().entrySet()) {
                        String value = rule.getValue();
                        if (value == null || value.isEmpty())
                            continue;
                        // Translation runs before placeholders are filled, so device state text is
                        // inserted into the translated string.
                        value = Translator.translate(value);
                        Element e = findElementById(d, rule.getKey());
                        if (e != null && TEXT_TAGS.contains(e.getName())) {
                            Matcher matcher = PLACEHOLDER_PATTERN.matcher(value);
                            while (matcher.find()) {
                                String deviceUid;
                                if (matcher.groupCount() > 0)
                                    deviceUid = matcher.group(1);
                                else
                                    continue;
                                // A uid that is unknown or not a Device becomes "?". For example,
                                // "Temp [[t1]]" becomes "Temp 21 °C" when t1's state text is "21
                                // °C". replace substitutes every occurrence of that placeholder.
                                TopologyItem topologyItem = deviceItems.get(deviceUid);
                                String valueCurrent = topologyItem instanceof Device ? ((Device<?>)topologyItem).getTranslatedStateText() : null;
                                value = value.replace("[[" +deviceUid+ "]]", valueCurrent != null ? valueCurrent : "?");
                            }

                            // An element without children gets the whole value as its text.
                            // Otherwise the first non-blank text node, or the first child element
                            // if no such text node comes earlier, receives the value, and all
                            // other content is removed. For example, in
                            // <text>Label<tspan>x</tspan></text> the text "Label" is replaced and
                            // the tspan is dropped.
                            if (e.getChildren().isEmpty())
                                e.setText(value);
                            else {
                                boolean done = false;
                                Iterator<Content> itr = e.getContent().iterator();
                                while (itr.hasNext()) {
                                    Content c = itr.next();
                                    if (c instanceof Text) {
                                        if (!done && !((Text) c).getText().trim().isEmpty()) {
                                            ((Text) c).setText(value);
                                            done = true;
                                        }
                                        else
                                            itr.remove();
                                    }
                                    else if (c instanceof Element) {
                                        if (!done) {
                                            ((Element) c).setText(value);
                                            done = true;
                                        }
                                        else
                                            itr.remove();
                                    }
                                    else
                                        itr.remove();
                                }
                            }
                        }
                    }
                    
                    document = d;
                    // Clearing the cached string makes the next getSvg reconvert from this new
                    // document.
                    cachedSvg = null;
                    cachedWidth = null;
                    cachedHeight = null;
                }
            }
            return document;
        }
        catch (Exception e) {
            Log.error(e);
            // A failed parse or rule pass re-marks the data dirty, so the next call retries, and
            // returns null for this call.
            documentDirty.set(true);
            return null;
        }
    }

    /**
     * Serializes the rule-applied document without sizing. It returns null when there is no
     * document or when output fails.
     */
    public final String getSvgString() {
        try {
            Document d = getDocument();
            if (d == null)
                return null;
            XMLOutputter outputter = new XMLOutputter();
            return outputter.outputString(d);
        }
        catch (Exception e) {
            Log.warn(e);
        }
        return null;
    }


    public final synchronized void setSize(Integer width, Integer height) {
        // A size equal to the cached one changes nothing. This method never stores the size,
        // because cachedWidth and cachedHeight change only in getSvg.
        if (ObjectUtils.equals(width, cachedWidth) && ObjectUtils.equals(height, cachedHeight))
            return;
        // With no size cached yet, listeners are told META right away. Otherwise the notification
        // is scheduled.
        if (cachedWidth == null || cachedHeight == null)
            notifyListeners(StateUpdateMode.META);
        else
            scheduleNotify(StateUpdateMode.META);
    }

    public final synchronized String getSvg(Integer width, Integer height) {
        // Reconversion is considered unless a complete cache exists and both arguments are null.
        if (cachedSvg == null || this.cachedWidth == null || this.cachedHeight == null || width != null || height != null) {
            // Reconverts when the document is dirty, nothing is cached, or the requested size
            // differs. For example, a repeated getSvg(100, 50) on a clean document returns the
            // cached string.
            if (documentDirty.get() || this.cachedSvg == null || !ObjectUtils.equals(width, this.cachedWidth) || !ObjectUtils.equals(height, this.cachedHeight)) {
                SvgConverter.ConversionResult result = SvgConverter.convert(getDocument(), width, height);
                this.cachedSvg = result != null ? result.getData() : null;
                scale = result != null ? result.getSize() : null;
                this.cachedWidth = width;
                this.cachedHeight = height;
            }
        }
        else if (documentDirty.get()) {
            notifyListeners(StateUpdateMode.META);
        }

        return cachedSvg;
    }

    public final Float getScale() {
        // Null until a conversion has succeeded.
        return scale;
    }

    /**
     * Among the rules that apply at the given percentage point and whose element still exists in
     * the current document, picks the one with the highest priority. On equal priority the later
     * rule wins, since only a strictly higher current priority skips a rule. For example,
     * applicable rules with priorities 1 and 3 yield the target of priority 3.
     */
    public final String findActionTarget(float xPercent, float yPercent) {
        Document d = getDocument();
        if (d == null)
            return null;

        String actionTarget = null;
        int prio = Integer.MIN_VALUE;

        for (Map.Entry<String, AdvancedSchemaWidgetInfo.ActionRules> arules : ((AdvancedSchemaWidgetInfo) getWidgetInfo()).getAllActionRules().entrySet()) {
            for (AdvancedSchemaWidgetInfo.ActionRule arule : arules.getValue().getRules()) {
                if (!arule.isApplicable(xPercent, yPercent))
                    continue;
                if (prio > arule.getPriority())
                    continue;

                Element e = findElementById(d, arules.getKey());
                if (e == null)
                    continue;

                actionTarget = arule.getTarget();
                prio = arule.getPriority();
            }
        }
        return actionTarget;
    }


    /**
     * Walks every element in document order and returns the first one whose id attribute equals
     * the given id. It returns null when nothing matches or when the walk fails.
     */
    private static Element findElementById(Document d, String id) {
        try {
            for (Element e : d.getDescendants(Filters.element())) {
                Attribute a = e.getAttribute("id");
                if (a == null)
                    continue;
                if (id.equals(a.getValue()))
                    return e;
            }
        }
        catch (Exception e) {
            Log.warn("Cannot find element with id " + id, e);
        }
        return null;
    }



    @Override
    public final WidgetInfo getWidgetInfo() {
        // Both accessors return the same info, cast to AdvancedSchemaWidgetInfo.
        return (AdvancedSchemaWidgetInfo) super.getWidgetInfo();
    }


    @Override
    public final TopologyInfo getInfo() {
        return (AdvancedSchemaWidgetInfo) super.getWidgetInfo();
    }
}
