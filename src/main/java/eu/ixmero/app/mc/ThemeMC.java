/*
 * Publishes the current theme to the frontend as zero-argument "theme::" handlers, each answering
 * with one value read from ThemeProvider. Registration happens once, when MC's static initializer
 * calls init on every listed implementation; calling init again would log a duplicate warning for
 * each name. A null answer reaches the frontend as the MC.NULL marker through MC.handle.
 */
package eu.ixmero.app.mc;

import eu.ixmero.config.ThemeProvider;

/**
 * {@link ThemeProvider} wrapper for MC communication
 */
public class ThemeMC implements MC.Impl {

    @Override
    public void init() {
        // The base style is sent as its enum constant name, the same form MC.valueOf uses for
        // enums.
        MC.on("theme::baseStyle", () -> ThemeProvider.getTheme().getBaseStyle().name());
        // From here through the scheduler colors the provider getters are bound directly, with no
        // MC.valueOf conversion, unlike the theme flags further down.
        MC.on("theme::backgroundColor", ThemeProvider::getBackgroundColor);
        MC.on("theme::foregroundColor", ThemeProvider::getForegroundColor);
        MC.on("theme::primaryColor", ThemeProvider::getPrimaryColor);
        MC.on("theme::secondaryColor", ThemeProvider::getSecondaryColor);
        MC.on("theme::iconColor", ThemeProvider::getIconColor);
        MC.on("theme::textColor", ThemeProvider::getTextColor);
        MC.on("theme::dialogItemColor", ThemeProvider::getDialogItemColor);
        MC.on("theme::navigationDotColor", ThemeProvider::getNavigationDotColor);
        MC.on("theme::dialogItemTextColor", ThemeProvider::getDialogItemTextColor);
        MC.on("theme::dialogItemTextInverseColor", ThemeProvider::getDialogItemTextInverseColor);
        MC.on("theme::dialogItemBackgroundColor", ThemeProvider::getDialogItemBackgroundColor);
        MC.on("theme::dialogBackgroundColor", ThemeProvider::getDialogBackgroundColor);
        MC.on("theme::settingsItemNameColor", ThemeProvider::getSettingsItemNameColor);
        MC.on("theme::settingsItemSummaryColor", ThemeProvider::getSettingsItemSummaryColor);
        MC.on("theme::actionBarActiveItemColor", ThemeProvider::getActionBarActiveItemColor);
        MC.on("theme::actionBarPassiveItemColor", ThemeProvider::getActionBarPassiveItemColor);
        MC.on("theme::actionBarActiveColor", ThemeProvider::getActionBarActiveColor);
        MC.on("theme::actionBarPassiveColor", ThemeProvider::getActionBarPassiveColor);
        MC.on("theme::buttonActiveBorderColor", ThemeProvider::getButtonActiveBorderColor);
        MC.on("theme::buttonPassiveBorderColor", ThemeProvider::getButtonPassiveBorderColor);
        MC.on("theme::buttonActiveInsideColor", ThemeProvider::getButtonActiveInsideColor);
        MC.on("theme::buttonPassiveInsideColor", ThemeProvider::getButtonPassiveInsideColor);
        MC.on("theme::navigationBackgroundColor", ThemeProvider::getNavigationBackgroundColor);
        MC.on("theme::navigationForegroundColor", ThemeProvider::getNavigationForegroundColor);
        MC.on("theme::headerBackgroundColor", ThemeProvider::getHeaderBackgroundColor);
        MC.on("theme::headerForegroundColor", ThemeProvider::getHeaderForegroundColor);
        MC.on("theme::warningBackgroundColor", ThemeProvider::getWarningBackgroundColor);
        MC.on("theme::warningForegroundColor", ThemeProvider::getWarningForegroundColor);
        MC.on("theme::schedulerBackgroundColor", ThemeProvider::getSchedulerBackgroundColor);
        MC.on("theme::schedulerForegroundColor", ThemeProvider::getSchedulerForegroundColor);
        // These theme values pass through MC.valueOf: collections and maps become JSON, enums
        // their name, other objects their toString, and null stays null so MC.handle sends the
        // NULL marker.
        MC.on("theme::iconFullColor", () -> MC.valueOf(ThemeProvider.getTheme().getIconFullColor()));
        MC.on("theme::schedulersScreen", () -> MC.valueOf(ThemeProvider.getTheme().getSchedulersScreen()));
        MC.on("theme::screenTabs", () -> MC.valueOf(ThemeProvider.getTheme().getScreenTabs()));
        MC.on("theme::dots", () -> MC.valueOf(ThemeProvider.getTheme().getDots()));
        MC.on("theme::dotsColor", () -> MC.valueOf(ThemeProvider.getTheme().getDotsColor()));
        MC.on("theme::hmiWebMenu", () -> MC.valueOf(ThemeProvider.getTheme().getHmiWebMenu()));
        // The tab bar image is returned as the theme gives it, without MC.valueOf.
        MC.on("theme::tabBarImage", () -> ThemeProvider.getTheme().getTabBarImage());
    }
}
