/*
 * Registers general application handlers on MC: the version and debug flag, configuration state,
 * the clipboard, readiness flags, feedback sending, opening links and files, notification
 * permission and library license data. Each handler answers with a string, and booleans are
 * converted through MC.valueOf. Completion of UI startup is signalled to any thread waiting on
 * MC.lock.
 */
package eu.ixmero.app.mc;

import eu.ixmero.cloudaccess.api2.CloudApiStatus;
import eu.ixmero.cloudaccess.api2.CloudLogs;
import eu.ixmero.cloudaccess.api2.Feedback;
import eu.ixmero.cloudaccess.api2.Version;
import eu.ixmero.cloudaccess.api2.VersionStatus;
import eu.ixmero.config.ConfigUtils;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.function.ThrowingConsumer;
import eu.ixmero.utils.AppIdentity;
import eu.ixmero.utils.ClassChecker;
import eu.ixmero.utils.IdCodes;
import eu.ixmero.utils.LibraryDatabase;
import eu.ixmero.utils.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GCMC implements MC.Impl {
    @Override
    public void init() {
        MC.on("gc::version", () -> "3.4.2");
        MC.on("gc::isDebug", () -> MC.valueOf(GlobalContext.isDebug()));
        MC.on("gc::hasConfig", () -> MC.valueOf(GlobalContext.config != null));
        MC.on("gc::configId", () -> IdCodes.formatId(GlobalContext.version));
        MC.on("gc::clipboard", GlobalContext::getClipboard);
        MC.on("gc::setClipboard", (ThrowingConsumer<String>) GlobalContext::setClipboard);
        MC.on("gc::ready", () -> MC.valueOf(GlobalContext.getReady()));
        // Only the exact MC.TRUE string sets ready; any other value clears it.
        MC.on("gc::setReady", value -> {
            GlobalContext.setReady(MC.TRUE.equals(value));
        });
        MC.on("gc::stableUpdate", GCMC::stableUpdate);
        // Pending cloud logs are flushed before sending. The user from the configuration is
        // attached only when AppIdentity.shouldSendUser allows it, and the answer is the success
        // flag of the returned status.
        MC.on("gc::feedback", message -> {
            Log.info("FEEDBACK: " + message);
            CloudLogs.flush();

            CloudApiStatus status = Feedback.sendFeedback(GlobalContext.locale, null, AppIdentity.shouldSendUser() ? ConfigUtils.getOtsUser() : null, null, message, false);
            Log.info(status);
            return MC.valueOf(status.isSuccess());
        });
        // Unlike the plain variant, this passes the caller's reply, email and partner through and
        // sets the final flag to true.
        MC.on("gc::feedbackWithReply", (reply, email, partner, message) -> {
            Log.info("FEEDBACK: reply, " + reply + ", " + email + ", " + partner + ", " + message);
            CloudLogs.flush();

            CloudApiStatus status = Feedback.sendFeedback(GlobalContext.locale, reply, email, partner, message, true);
            Log.info(status);
            return MC.valueOf(status.isSuccess());
        });
        MC.on("gc::openUrl", (String url) -> MC.valueOf(GlobalContext.openLink(url)));
        MC.on("gc::openFile", (String path) -> MC.valueOf(GlobalContext.openFile(path)));
        MC.on("gc::userAgent", ClassChecker::getUserAgent);
        // The unsynchronized check makes repeat calls return early. The flag is set and waiters on
        // MC.lock are woken while that lock is held, as notifyAll requires.
        MC.on("gc::setUiStartupFinished", () -> {
            if (GlobalContext.uiReady)
                return;

            synchronized (MC.lock) {
                GlobalContext.uiReady = true;

                Log.info("UI startup finished");
                MC.lock.notifyAll();
            }
        });
        MC.on("gc::openPlatformAppSettings", GlobalContext::runStopHook);
        MC.on("gc::notificationPermission", () -> MC.valueOf(GlobalContext.hasNotificationPermission()));
        MC.on("gc::requestNotificationPermission", () -> MC.valueOf(GlobalContext.requestNotificationPermission()));
        MC.on("libraries::licenses", GCMC::getLicenses);
        MC.on("libraries::app", () -> MC.valueOf(LibraryDatabase.getAppLibraries()));
    }

    /**
     * Keys are each license constant's toString and values are a two-item list of its name and
     * text; HashMap gives no key order.
     */
    private static String getLicenses() {
        Map<String, List<String>> jsonKeys = new HashMap<>();
        for(LibraryDatabase.License license : LibraryDatabase.License.values()) {
            jsonKeys.put(license.toString(), Arrays.asList(license.name, license.text));
        }

        return MC.valueOf(jsonKeys);
    }

    /**
     * Answers with the serialized version status only when a newer stable version exists, and with
     * MC.FALSE otherwise.
     */
    private static String stableUpdate() {
        VersionStatus status = Version.fetchCurrentVersion();

        return status.isNewerStableVersionAvailable() ? MC.valueOf(status) : MC.FALSE;
    }
}
