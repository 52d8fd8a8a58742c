/*
 * Answers branding questions by asking AppVariant for the current variant. That variant is
 * recomputed from GlobalContext.projectId on every call, so the answers follow any change of that
 * id at once. Several methods are aliases that return exactly what another method returns.
 */
package eu.ixmero.utils;

import java.util.Arrays;
import java.util.Locale;

/**
 * Branding questions, all answered from the current AppVariant. OTS is the Ochsner variant.
 */
public final class AppIdentity {

    public static AppVariant getBrand() {
        return AppVariant.getInstance();
    }

    /**
     * Folder under %AppData% (or ~/Library/Application Support) for the app's data: its app id.
     */
    public static String getFolderName() {
        return AppVariant.getInstance().value;
    }

    public static boolean isOtsApp() {
        return AppVariant.isActive(AppVariant.OCHSNER);
    }

    /** Same as isOtsApp. */
    public static boolean isOtsMode() {
        return isOtsApp();
    }

    /** Same as isOtsApp. */
    public static boolean isApp() {
        return isOtsApp();
    }

    /**
     * Feedback carries the OTS user only in the OTS app.
     */
    public static boolean shouldSendUser() {
        return isOtsApp();
    }

    /**
     * Any variant other than IXMERO.
     */
    public static boolean isBranded() {
        // IXMERO is also the fallback for an unknown projectId, so an unrecognised id counts as
        // unbranded.
        return !AppVariant.isActive(AppVariant.IXMERO);
    }

    /** Same as isBranded. */
    public static boolean isRebranded() {
        return isBranded();
    }

    /**
     * True when the configuration's customer is this variant's customer.
     */
    public static boolean belongsToCompany(final String customer) {
        // The comparison ignores case, so "IXMERO" matches the IXMERO variant's "ixmero", and a
        // null customer gives false.
        return AppVariant.getInstance().customerId.equalsIgnoreCase(customer);
    }

    /**
     * App name: "Homebase" for IXMERO, else the variant's name, e.g. "Ochsner".
     */
    public static String getIdentity() {
        if (!isRebranded()) {
            return "Homebase";
        }
        String name = AppVariant.getInstance().name();
        // Only the first letter of the constant's name stays upper case, so REMAK gives "Remak".
        // Locale.US keeps the lower-casing independent of the default locale.
        return name.charAt(0) + name.substring(1).toLowerCase(Locale.US);
    }

    /**
     * Label of a cloud connection through the Siemens IC cloud.
     */
    public static String getCloudAddress() {
        return "Siemens IC Cloud";
    }

    /**
     * Label of a cloud connection through the hub cloud.
     */
    public static String getLocalAddress() {
        return "Hubline Cloud";
    }

    public static boolean isAnyOf(final AppVariant[] variants) {
        // getInstance() is evaluated once for the search. An empty array gives false, and a null
        // array throws NullPointerException.
        return Arrays.asList(variants).contains(AppVariant.getInstance());
    }

    /**
     * Text shown for a value that is not available.
     */
    public static String notAvailableText() {
        return "N/A";
    }
}
