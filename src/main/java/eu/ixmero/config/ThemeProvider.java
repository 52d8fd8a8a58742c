/*
 * Gives the front end the theme of the active configuration, reading GlobalContext.config again on
 * every call so that it follows configuration changes. Without a configuration or style it falls
 * back to one shared dark theme. Every colour getter goes through customColor, which hides colours
 * while the theme is not custom.
 */
package eu.ixmero.config;

import eu.ixmero.context.GlobalContext;

import java.util.function.Function;

/**
 * Theme of the active configuration for the front end. Without a configuration the default dark
 * theme is used.
 */
public class ThemeProvider {

    /**
     * Shared by every call without a style; its custom field is null, so it is never custom and
     * every colour getter returns null with it.
     */
    private static final Theme DEFAULT_THEME = new Theme(Theme.ThemeMode.DARK);

    private ThemeProvider() {
    }

    public static Theme getTheme() {
        // Read once so that the null check and the return use the same configuration even if
        // GlobalContext.config changes in between.
        ProjectConfig config = GlobalContext.config;
        // A configuration without a style also falls back to the default.
        if (config != null && config.getStyle() != null) {
            return config.getStyle();
        }
        return DEFAULT_THEME;
    }

    /**
     * A theme that is not custom uses its base style as it is, so it gives no colours.
     */
    private static String customColor(Function<Theme, String> color) {
        // Each getter looks the theme up again rather than keeping it.
        Theme theme = getTheme();
        // Example: a custom theme with no primary colour also gives null, so null means either not
        // custom or unset.
        return theme.isCustom() ? color.apply(theme) : null;
    }

    /**
     * Like every getter below, null when the theme is not custom or the colour is unset.
     */
    public static String getBackgroundColor() {
        return customColor(Theme::getBackgroundColor);
    }

    public static String getForegroundColor() {
        return customColor(Theme::getForegroundColor);
    }

    public static String getPrimaryColor() {
        return customColor(Theme::getPrimaryColor);
    }

    public static String getSecondaryColor() {
        return customColor(Theme::getSecondaryColor);
    }

    public static String getIconColor() {
        return customColor(Theme::getIconColor);
    }

    public static String getTextColor() {
        return customColor(Theme::getTextColor);
    }

    public static String getDialogItemColor() {
        return customColor(Theme::getDialogItemColor);
    }

    public static String getNavigationDotColor() {
        return customColor(Theme::getNavigationDotColor);
    }

    public static String getDialogItemTextColor() {
        return customColor(Theme::getDialogItemTextColor);
    }

    public static String getDialogItemTextInverseColor() {
        return customColor(Theme::getDialogItemTextInverseColor);
    }

    public static String getDialogItemBackgroundColor() {
        return customColor(Theme::getDialogItemBackgroundColor);
    }

    public static String getDialogBackgroundColor() {
        return customColor(Theme::getDialogBackgroundColor);
    }

    public static String getSettingsItemNameColor() {
        return customColor(Theme::getSettingsItemNameColor);
    }

    public static String getSettingsItemSummaryColor() {
        return customColor(Theme::getSettingsItemSummaryColor);
    }

    public static String getActionBarActiveItemColor() {
        return customColor(Theme::getActionBarActiveItemColor);
    }

    public static String getActionBarPassiveItemColor() {
        return customColor(Theme::getActionBarPassiveItemColor);
    }

    public static String getActionBarActiveColor() {
        return customColor(Theme::getActionBarActiveColor);
    }

    public static String getActionBarPassiveColor() {
        return customColor(Theme::getActionBarPassiveColor);
    }

    public static String getButtonActiveBorderColor() {
        return customColor(Theme::getButtonActiveBorderColor);
    }

    public static String getButtonPassiveBorderColor() {
        return customColor(Theme::getButtonPassiveBorderColor);
    }

    public static String getButtonActiveInsideColor() {
        return customColor(Theme::getButtonActiveInsideColor);
    }

    public static String getButtonPassiveInsideColor() {
        return customColor(Theme::getButtonPassiveInsideColor);
    }

    public static String getNavigationBackgroundColor() {
        return customColor(Theme::getNavigationBackgroundColor);
    }

    public static String getNavigationForegroundColor() {
        return customColor(Theme::getNavigationForegroundColor);
    }

    public static String getHeaderBackgroundColor() {
        return customColor(Theme::getHeaderBackgroundColor);
    }

    public static String getHeaderForegroundColor() {
        return customColor(Theme::getHeaderForegroundColor);
    }

    public static String getWarningBackgroundColor() {
        return customColor(Theme::getWarningBackgroundColor);
    }

    public static String getWarningForegroundColor() {
        return customColor(Theme::getWarningForegroundColor);
    }

    public static String getSchedulerBackgroundColor() {
        return customColor(Theme::getSchedulerBackgroundColor);
    }

    public static String getSchedulerForegroundColor() {
        return customColor(Theme::getSchedulerForegroundColor);
    }
}
