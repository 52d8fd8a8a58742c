package eu.ixmero.cloudaccess.api2;

import eu.ixmero.cloudaccess.Http;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.utils.AppIdentity;
import eu.ixmero.utils.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Software version related cloud API
 */
public class Version {

    /**
     * fetchVersion accepts only values from these lists. Anything else fails before a request is
     * made.
     */
    public static final List<String> BRANDS = Arrays.asList("ixmero", "ochsner", "oilon", "agroel");
    public static final List<String> SW_TYPES = Arrays.asList("app", "studio");
    public static final List<String> APP_PLATFORMS = Arrays.asList("android", "ios", "windows");
    public static final List<String> STUDIO_PLATFORMS = Arrays.asList("mac", "windows");
    public static final List<String> VERSION_TYPES = Arrays.asList("stable", "beta", "latest", "all");

    /** Returns the current source code version as a number. */
    public static int getCurrentVersionCode() {
        // "3.4.2" gives 3*10000 + 4*100 + 2 = 30402.
        return parseVersionCode("3.4.2");
    }

    /** Extracts a version code from a "major.minor.patch" string, 0 if it can't be parsed. */
    private static int parseVersionCode(String versionCode) {
        try {
            String[] parts = versionCode.split("\\.");
            // Minor and patch must stay below 100 to keep codes ordered: 3.4.100 would give 30500,
            // the same as 3.5.0. Missing parts, e.g. "3.4", or non-numeric parts fall to 0.
            return (Integer.valueOf(parts[0]) * 10000) + (Integer.valueOf(parts[1]) * 100) + Integer.valueOf(parts[2]);

        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Fetches all up-to-date available versions of the current software for the current platform.
     */
    public static VersionStatus fetchCurrentVersion() {
        // The brand is lowercased with Locale.US so it matches BRANDS whatever the default locale
        // is. When no platform matches, null is passed and fetchVersion returns a failed status.
        return fetchVersion(AppIdentity.getBrand().toString().toLowerCase(Locale.US),
                GlobalContext.isApp() ? "app" : "studio",
                GlobalContext.isAndroid() ? "android" :
                        SystemUtils.IS_OS_WINDOWS ? "windows" :
                                GlobalContext.isIos() ? "ios" :
                                        SystemUtils.IS_OS_MAC ? "mac" :
                                                null,
                "all");
    }

    /**
     * Fetches the up-to-date available versions of the software.
     * @param brand Brand name, one of BRANDS
     * @param swType Software type (app|studio)
     * @param platform Platform (for app: android|ios|windows, for studio: mac|windows)
     * @param versionType Version type (stable|beta|latest|all)
     * @return Up-to-date available versions
     */
    private static VersionStatus fetchVersion(String brand, String swType, String platform, String versionType) {

        try {
            // && binds before ||, so each platform is checked only against the list for its own
            // software type. For example, "ios" is valid for app but not for studio.
            if(!BRANDS.contains(brand) ||
                    !SW_TYPES.contains(swType) ||
                    ObjectUtils.equals(swType, "app") && !APP_PLATFORMS.contains(platform) ||
                    ObjectUtils.equals(swType, "studio") && !STUDIO_PLATFORMS.contains(platform) ||
                    !VERSION_TYPES.contains(versionType))
                throw new IllegalArgumentException("Invalid argument.");

            // Every placeholder value has passed the list checks above.
            String url = "https://portal.example/2/version/{brand}/{swType}/{platform}/{versionType}"
                    .replace("{brand}", brand)
                    .replace("{swType}", swType)
                    .replace("{platform}", platform)
                    .replace("{versionType}", versionType);

            String res = Http.request(url, null, null);

            if(res == null)
                throw new IOException("Unable to connect to the Sample Server");

            return GlobalContext.gson.fromJson(res, VersionStatus.class);

        } catch (Exception e) {
            Log.error("Can't get version info for " + brand + "/" + swType + "/" + platform + "/" + versionType, e);

            return new VersionStatus(false, e.getMessage());
        }
    }
}
