/*
 * Widget info that owns a list of named presets, each a list of pairs of a device uid and a string
 * value. initialize fills a missing list with an empty one and then initializes every preset, so
 * it must run before getPresets; both getters hand out read-only views.
 */
package eu.ixmero.info.deviceinfo;

import eu.ixmero.generic.Pair;
import eu.ixmero.info.NamedInfo;
import eu.ixmero.info.widgetinfo.WidgetInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Widget info holding a list of presets. Each preset sets several devices to given values at once.
 */
public class AdvancedPresetsInfo extends WidgetInfo {

    private static final long serialVersionUID = -3430766991425713521L;

    /**
     * Null until initialize, which also initializes each preset.
     */
    private List<AdvancedPresetInfo> presets;

    public AdvancedPresetsInfo(String name) {
        super(name);
    }

    @Override
    public void initialize() {
        super.initialize();
        if (presets == null)
            presets = new ArrayList<>();
        for (AdvancedPresetInfo preset : presets) {
            preset.initialize();
        }
    }

    /**
     * The view wraps the live list, so callers can't modify it but do see later changes; before
     * initialize the list is null and wrapping it fails with a NullPointerException.
     */
    public List<AdvancedPresetInfo> getPresets() {
        return Collections.unmodifiableList(presets);
    }

    /**
     * One preset: pairs of a device uid and the value, as a string, that the device is set to.
     */
    public static class AdvancedPresetInfo extends NamedInfo {

        private static final long serialVersionUID = -3430766991425714632L;

        private List<Pair<String, String>> values;

        public AdvancedPresetInfo(String name) {
            super(name);
        }

        /**
         * A preset read without values gives an empty list.
         */
        public List<Pair<String, String>> getValues() {
            if (values == null)
                return Collections.emptyList();
            return Collections.unmodifiableList(values);
        }
    }
}
