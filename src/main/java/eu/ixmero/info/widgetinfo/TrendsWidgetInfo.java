/*
 * Holds the chart settings of a controller widget: a list of trends, each with an address, a
 * label, an optional precision and optional limits, plus a flag for showing alarms. initialize
 * makes sure the list exists, and getTrends exposes it only read-only.
 */
package eu.ixmero.info.widgetinfo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Trends of one controller shown in a chart, optionally together with its alarms.
 */
public class TrendsWidgetInfo extends WidgetWithControllerInfo {
    private static final long serialVersionUID = -3430766991425712570L;

    /**
     * One trend of the chart, found by its address at the controller. Precision and limits may be
     * null: then the values are not rounded or not cut.
     */
    public static class TrendInfo implements Serializable {
        private static final long serialVersionUID = -3430766991425712580L;

        /**
         * The fields are public and have no setters, so code holding a TrendInfo can change it
         * directly, even though the list that contains it is read-only.
         */
        public String address;
        public String label;
        public Double precision;
        public BigDecimal lowLimit;
        public BigDecimal highLimit;
    }

    private List<TrendInfo> trends;

    /**
     * Null makes getShowAlarms return false.
     */
    private Boolean showAlarms;
    private static final boolean defaultShowAlarms = false;

    public TrendsWidgetInfo(String name) {
        super(name);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Read from a config without trends, the list is still created.
        if (trends == null)
            trends = new ArrayList<>();
    }

    public List<TrendInfo> getTrends() {
        return Collections.unmodifiableList(trends);
    }

    public boolean getShowAlarms() {
        if (showAlarms == null)
            return defaultShowAlarms;
        return showAlarms;
    }
}
