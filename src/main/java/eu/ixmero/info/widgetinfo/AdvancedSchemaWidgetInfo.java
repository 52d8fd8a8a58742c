/*
 * Holds the configuration of an SVG schema widget: the image resource id and three maps keyed by
 * the id of an SVG element, for visibility rules, text overrides and click action rules.
 * initialize must run after construction or loading; it creates missing maps, builds the transient
 * listener and attaches it to each visibility rule set, so a rule change surfaces as a change of
 * this info. setController rewrites every device uid found in the three maps to the similar info
 * on another controller, then notifies once. getResources adds the image to the resources of the
 * base class.
 */
package eu.ixmero.info.widgetinfo;

import eu.ixmero.config.ProjectConfig;
import eu.ixmero.generic.ObservableBase;
import eu.ixmero.info.Info;
import eu.ixmero.info.Visibility;
import eu.ixmero.widgets.AdvancedSchemaWidget;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * An SVG schema from the config resources. Its rules are keyed by the id of the SVG element they
 * act on: visibility rules hide the element, text overrides relabel it ([[uid]] stands for the state
 * text of that device), and action rules name the device opened by a click on it.
 */
public class AdvancedSchemaWidgetInfo extends WidgetInfo {
    private static final long serialVersionUID = -3430766991425712590L;

    /**
     * The rules of one element. The highest priority applicable rule wins.
     */
    public static class ActionRules implements Serializable {
        private static final long serialVersionUID = -3430766991425712600L;

        /**
         * Private, yet setController writes rule targets directly, because an outer class may
         * reach the private members of its nested classes. Outside callers get only the read-only
         * view.
         */
        private List<ActionRule> rules = new ArrayList<>();

        public List<ActionRule> getRules() {
            return Collections.unmodifiableList(rules);
        }
    }

    /**
     * A click area in percent of the schema size, and the uid of the device it opens.
     */
    public static class ActionRule implements Serializable {
        private static final long serialVersionUID = -3430766991425712610L;

        /**
         * Device uid opened by a click on the area; setController may replace it.
         */
        private String target;
        /**
         * Compared between applicable rules of one element, where the highest priority wins.
         */
        private int priority;
        private float x;
        private float y;
        private float width;
        private float height;

        /**
         * True when the point lies in the area, borders included. Example: the area x 10, y 20,
         * width 30, height 40 covers 10..40 % of the width and 20..60 % of the height.
         */
        public boolean isApplicable(float xPercent, float yPercent) {
            return xPercent >= x && xPercent <= x + width && yPercent >= y && yPercent <= y + height;
        }

        public int getPriority() {
            return priority;
        }

        public String getTarget() {
            return target;
        }
    }

    /**
     * Resource id of the SVG image
     */
    private String image;

    /**
     * LinkedHashMap, as created in initialize, keeps the element ids in insertion order.
     */
    private Map<String, Visibility.Rules> visibilityRules;
    private Map<String, String> textOverrides;
    private Map<String, ActionRules> actionRules;

    /**
     * Not serialized, so initialize creates it again and attaches it to the rules.
     */
    private transient ObservableBase.ChangeListener rulesListener;

    public AdvancedSchemaWidgetInfo(String name) {
        super(name);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Read from a config without them, the maps are still created.
        if (visibilityRules == null)
            visibilityRules = new LinkedHashMap<>();
        if (textOverrides == null)
            textOverrides = new LinkedHashMap<>();
        if (actionRules == null)
            actionRules = new LinkedHashMap<>();
        if (rulesListener == null)
            rulesListener = (observable) -> notifyChange();
        // A rule change is reported as a change of this info.
        for (Visibility.Rules rules : visibilityRules.values()) {
            rules.initialize();
            rules.addListener(rulesListener);
        }
    }

    public String getImage() {
        return image;
    }

    public Map<String, Visibility.Rules> getAllVisibilityRules() {
        return Collections.unmodifiableMap(visibilityRules);
    }

    public Map<String, String> getAllTextOverrides() {
        return Collections.unmodifiableMap(textOverrides);
    }

    public Map<String, ActionRules> getAllActionRules() {
        return Collections.unmodifiableMap(actionRules);
    }

    /**
     * Moves the schema to another controller: every uid in its rules and texts is replaced by the
     * uid of the similar info on that controller. A uid without a similar info is kept.
     */
    public void setController(String newControllerUid, ProjectConfig config) {
        for (Visibility.Rules rules : visibilityRules.values()) {
            for (Visibility.Rule rule : rules.getRules()) {
                // setTargetUid is called only for a found uid that differs from the current one.
                String uid = findSimilarUid(rule.getTargetUid(), newControllerUid, config);
                if (uid != null && !uid.equals(rule.getTargetUid()))
                    rule.setTargetUid(uid);
            }
        }
        for (Map.Entry<String, String> textOverride : textOverrides.entrySet()) {
            String text = textOverride.getValue();
            if (text == null)
                continue;
            // A LinkedHashSet collects each uid once, even when the text repeats it, and
            // String.replace then rewrites every occurrence. Example: "[[a]] [[a]] [[b]]" yields
            // the uids a and b, and each is replaced everywhere.
            Set<String> uids = new LinkedHashSet<>();
            Matcher matcher = AdvancedSchemaWidget.PLACEHOLDER_PATTERN.matcher(text);
            while (matcher.find()) {
                uids.add(matcher.group(1));
            }
            for (String oldUid : uids) {
                text = text.replace("[[" + oldUid + "]]", "[[" + findSimilarUid(oldUid, newControllerUid, config) + "]]");
            }
            // Writing through Map.Entry.setValue changes the map in place; iterating while only
            // values change is allowed.
            textOverride.setValue(text);
        }
        for (ActionRules rules : actionRules.values()) {
            for (ActionRule rule : rules.rules) {
                // Assigned unconditionally; findSimilarUid returns the old uid when no other info
                // is found.
                rule.target = findSimilarUid(rule.target, newControllerUid, config);
            }
        }
        // A single notification covers all rewrites, even when no uid changed.
        notifyChange();
    }

    /**
     * Looks the uid up in the config, asks findSimilarInfo for the counterpart on the new
     * controller, and returns its uid only when a counterpart exists and is a different object;
     * otherwise the original uid comes back.
     */
    private String findSimilarUid(String uid, String newControllerUid, ProjectConfig config) {
        Info oldTarget = config.findInfo(uid);
        Info target = findSimilarInfo(oldTarget, config, newControllerUid);
        if (target != null && target != oldTarget)
            return target.getUid();
        return uid;
    }

    @Override
    public Collection<String> getResources() {
        // The LinkedHashSet drops duplicates and puts the image after the resources of the base
        // class.
        Set<String> resources = new LinkedHashSet<>(super.getResources());
        resources.add(image);
        return resources;
    }
}
