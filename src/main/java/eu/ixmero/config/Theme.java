/*
 * Holds the theme values of a project; every field stays null until set, so unset can be told
 * apart from set. Only the base style, the custom flag and the two alarm icons have getters that
 * substitute static defaults; all other getters return null when unset. The class is observable,
 * and setCustom notifies listeners only on a real change. getResources gathers the raw image
 * fields so the caller can collect the files the theme names. Static defaults are not part of the
 * serialized form.
 */
package eu.ixmero.config;

import eu.ixmero.generic.ObservableBase;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;

/**
 * The look of a project: a base style, and when custom, the colours, flags and images set in the
 * config. Unset values stay null, and the getters return them as null unless a default is noted.
 */
public class Theme extends ObservableBase implements Serializable {
    /**
     * Changing this id makes themes serialized with the old id fail to deserialize.
     */
    private static final long serialVersionUID = -3332224446517788535L;

    /**
     * The two base styles; getBaseStyle falls back to DARK.
     */
    public enum ThemeMode {
        DARK,
        LIGHT,
    }

    /**
     * May be null when the constructor is given null; getBaseStyle then returns DARK.
     */
    private ThemeMode baseStyle;
    private static final ThemeMode defaultBaseStyle = ThemeMode.DARK;

    /**
     * False means that the base style is used as it is.
     */
    private Boolean custom;
    /**
     * Primitive default used while the boxed custom field is still null.
     */
    private static final boolean defaultCustom = false;

    // Colours
    private String backgroundColor;
    /**
     * Colours are kept as the strings they were given; this class neither parses nor checks them.
     */
    private String foregroundColor;
    private String primaryColor;
    private String secondaryColor;
    private String iconColor;
    private String textColor;
    private String dialogItemColor;
    private String navigationDotColor;
    private String dialogItemTextColor;
    private String dialogItemTextInverseColor;
    private String dialogItemBackgroundColor;
    private String dialogBackgroundColor;
    private String settingsItemNameColor;
    private String settingsItemSummaryColor;
    private String actionBarActiveItemColor;
    private String actionBarPassiveItemColor;
    private String actionBarActiveColor;
    private String actionBarPassiveColor;
    private String buttonActiveBorderColor;
    private String buttonPassiveBorderColor;
    private String buttonActiveInsideColor;
    private String buttonPassiveInsideColor;
    private String navigationBackgroundColor;
    private String navigationForegroundColor;
    private String headerBackgroundColor;
    private String headerForegroundColor;
    private String warningBackgroundColor;
    private String warningForegroundColor;
    private String schedulerBackgroundColor;
    private String schedulerForegroundColor;

    // Layout flags
    private Boolean iconFullColor;
    /**
     * Flags are boxed, so their getters return null when unset rather than false.
     */
    private Boolean schedulersScreen;
    private Boolean screenTabs;
    private Boolean dots;
    /**
     * A colour kept among the flags; ThemeProvider has no getter for it, so the custom check does
     * not apply to it.
     */
    private String dotsColor;
    private Boolean hmiWebMenu;

    // Images
    private String tabBarImage;
    private String usersIcon;
    private String backIcon;
    private String alarmIcon;
    /**
     * Returned by getAlarmIcon only when alarmIcon is null.
     */
    private static final String defaultAlarmIcon = "internal/bell_outline.svg";
    private String activeAlarmIcon;
    private static final String defaultActiveAlarmIcon = "internal/bell_ring.svg";
    /**
     * A colour, not an image, so getResources leaves it out.
     */
    private String alarmColor;

    /**
     * Only the base style is set; custom stays null, so isCustom is false until setCustom is
     * called.
     */
    public Theme(ThemeMode baseStyle) {
        super();
        this.baseStyle = baseStyle;
    }

    public ThemeMode getBaseStyle() {
        if (baseStyle == null) {
            return defaultBaseStyle;
        }
        return baseStyle;
    }

    public boolean isCustom() {
        if (custom == null) {
            return defaultCustom;
        }
        return custom;
    }

    public void setCustom(boolean custom) {
        // The argument is autoboxed before the comparison. The first call from null always counts
        // as a change and notifies, even when it sets false.
        if (!ObjectUtils.equals(this.custom, custom)) {
            this.custom = custom;
            notifyListeners();
        }
    }

    /**
     * Gets the resources used by the theme: its images and icons.
     * @return
     *          the collection of resources, which may contain null
     */
    public Collection<String> getResources() {
        // LinkedHashSet keeps the order below and merges duplicates, nulls included. Example:
        // usersIcon and backIcon both a.svg and the rest unset give [null, a.svg].
        Set<String> resources = new LinkedHashSet<>();
        resources.add(tabBarImage);
        resources.add(usersIcon);
        resources.add(backIcon);
        // The raw fields are read here, not the getters, so the default bells are never listed.
        resources.add(alarmIcon);
        resources.add(activeAlarmIcon);
        return resources;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getForegroundColor() {
        return foregroundColor;
    }

    public String getPrimaryColor() {
        return primaryColor;
    }

    public String getSecondaryColor() {
        return secondaryColor;
    }

    public String getIconColor() {
        return iconColor;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getDialogItemColor() {
        return dialogItemColor;
    }

    public String getNavigationDotColor() {
        return navigationDotColor;
    }

    public String getDialogItemTextColor() {
        return dialogItemTextColor;
    }

    public String getDialogItemTextInverseColor() {
        return dialogItemTextInverseColor;
    }

    public String getDialogItemBackgroundColor() {
        return dialogItemBackgroundColor;
    }

    public String getDialogBackgroundColor() {
        return dialogBackgroundColor;
    }

    public String getSettingsItemNameColor() {
        return settingsItemNameColor;
    }

    public String getSettingsItemSummaryColor() {
        return settingsItemSummaryColor;
    }

    public String getActionBarActiveItemColor() {
        return actionBarActiveItemColor;
    }

    public String getActionBarPassiveItemColor() {
        return actionBarPassiveItemColor;
    }

    public String getActionBarActiveColor() {
        return actionBarActiveColor;
    }

    public String getActionBarPassiveColor() {
        return actionBarPassiveColor;
    }

    public String getButtonActiveBorderColor() {
        return buttonActiveBorderColor;
    }

    public String getButtonPassiveBorderColor() {
        return buttonPassiveBorderColor;
    }

    public String getButtonActiveInsideColor() {
        return buttonActiveInsideColor;
    }

    public String getButtonPassiveInsideColor() {
        return buttonPassiveInsideColor;
    }

    public String getNavigationBackgroundColor() {
        return navigationBackgroundColor;
    }

    public String getNavigationForegroundColor() {
        return navigationForegroundColor;
    }

    public String getHeaderBackgroundColor() {
        return headerBackgroundColor;
    }

    public String getHeaderForegroundColor() {
        return headerForegroundColor;
    }

    public String getWarningBackgroundColor() {
        return warningBackgroundColor;
    }

    public String getWarningForegroundColor() {
        return warningForegroundColor;
    }

    public String getSchedulerBackgroundColor() {
        return schedulerBackgroundColor;
    }

    public String getSchedulerForegroundColor() {
        return schedulerForegroundColor;
    }

    /**
     * Null when unset; callers choose the default.
     */
    public Boolean getIconFullColor() {
        return iconFullColor;
    }

    public Boolean getSchedulersScreen() {
        return schedulersScreen;
    }

    public Boolean getScreenTabs() {
        return screenTabs;
    }

    public Boolean getDots() {
        return dots;
    }

    public String getDotsColor() {
        return dotsColor;
    }

    public Boolean getHmiWebMenu() {
        return hmiWebMenu;
    }

    public String getTabBarImage() {
        return tabBarImage;
    }

    public String getUsersIcon() {
        return usersIcon;
    }

    public String getBackIcon() {
        return backIcon;
    }

    /**
     * Unset gives the bell shown when there is no alarm.
     */
    public String getAlarmIcon() {
        // The default is returned only for null; an empty string is returned as it is.
        if (alarmIcon == null) {
            return defaultAlarmIcon;
        }
        return alarmIcon;
    }

    /**
     * Unset gives the ringing bell shown while alarms are active.
     */
    public String getActiveAlarmIcon() {
        if (activeAlarmIcon == null) {
            return defaultActiveAlarmIcon;
        }
        return activeAlarmIcon;
    }

    /**
     * No default: null when unset.
     */
    public String getAlarmColor() {
        return alarmColor;
    }
}
