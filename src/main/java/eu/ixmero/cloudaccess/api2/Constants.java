/*
 * Holds settings computed at class load for the portal API. The base URL is the current host when
 * running in the cloud under the portal's domain, and the main portal URL otherwise. Log upload is
 * enabled only when the build is not debug, not cloud and not mobile.
 */
package eu.ixmero.cloudaccess.api2;

import eu.ixmero.context.GlobalContext;
import eu.ixmero.utils.ClassChecker;

public class Constants {

    public static final String THIS_SERVER_CLOUD_URL = GlobalContext.isCloud() && ClassChecker.getHost().endsWith(".acmeportal.example") ?
            "https://" + ClassChecker.getHost() + "/2/" : "https://acmeportal.example/2/";

    public static final boolean CLOUD_LOGS_ENABLED = !GlobalContext.isDebug() &&
            !GlobalContext.isCloud() &&
            !GlobalContext.getMobile();
}
