/*
 * Lists the app variants with their app id and customer name. The current variant is found by
 * matching GlobalContext.projectId against each app id. The lookup is not cached, so every call
 * walks the constants.
 */
package eu.ixmero.utils;

import eu.ixmero.context.GlobalContext;

/**
 * The branded variants of the app. value is the variant's app id, which GlobalContext.projectId
 * holds; customerId is the customer name that the variant's configurations carry.
 */
public enum AppVariant {
    IXMERO("eu.ixmero.app", "ixmero"),
    AGROEL("cz.agroel.app", "agroel"),
    OILON("com.oilon.easyace", "oilon"),
    OCHSNER("com.ochsner.app", "ochsner"),
    REMAK("cz.remak.app", "remak");

    public final String value;
    public final String customerId;

    AppVariant(final String value, final String customerId) {
        this.value = value;
        this.customerId = customerId;
    }

    /**
     * The variant whose value equals GlobalContext.projectId; IXMERO when none does.
     */
    public static AppVariant getInstance() {
        for (AppVariant variant : values()) {
            // equals is called on the constant's value, so a null projectId matches nothing and
            // yields IXMERO.
            if (variant.value.equals(GlobalContext.projectId)) {
                return variant;
            }
        }
        return IXMERO;
    }

    public static boolean isActive(final AppVariant variant) {
        // Identity comparison is enough for enum constants.
        return getInstance() == variant;
    }

    /** Same as isActive. */
    public static boolean isCurrent(final AppVariant variant) {
        return isActive(variant);
    }

    /** Same as isActive. */
    public static boolean isVariant(final AppVariant variant) {
        return isActive(variant);
    }
}
