/*
 * Uploads application log records to the portal's logs endpoint. A single Log.BatchAppender hands
 * batches to sendBatch and is registered through registerUploadingLogger only when cloud logging
 * is enabled. sendBatch picks an auth token from GlobalContext, calls sendLogs and reports
 * failures to the appender as IOException. sendLogs posts the records with the token both in the
 * URL and in an X-Auth-Token header, and reports every error as an unsuccessful LogsStatus.
 */
package eu.ixmero.cloudaccess.api2;

import eu.ixmero.cloudaccess.Http;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.utils.IdCodes;
import eu.ixmero.utils.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Level;

public class CloudLogs {

    private static final Level MIN_LEVEL = Level.INFO;

    /**
     * One shared instance, so registerUploadingLogger and flush act on the same appender.
     */
    private static final Log.BatchAppender UPLOADING_LOGGER = new Log.BatchAppender(
            10000, 60000, 1000,
            MIN_LEVEL
    ) {
        @Override
        protected final void sendBatch(List<CloudLog> batch) throws IOException {
            // GlobalContext.locale is tried first, then GlobalContext.version; if neither is set,
            // the batch fails with "Not activated yet".
            String token = GlobalContext.locale;
            if (token == null) {
                token = GlobalContext.version;
            }

            if (token == null) {
                throw new IOException("Not activated yet");
            }

            LogsStatus status = sendLogs(token, batch);

            if (!status.isSuccess()) {
                throw new IOException(status.getMessage());
            }
        }
    };

    public static LogsStatus sendLogs(String token, List<CloudLog> logs) {
        try {
            // The token must pass either the UUID check or the C-prefixed check, and a null or
            // empty log list is rejected before any request is made.
            if (
                    (!IdCodes.isUuid(token) && !IdCodes.isCPrefixed(token)) ||
                    (logs == null) ||
                    logs.isEmpty()
            ) throw new IllegalArgumentException("Invalid argument.");

            String url = "https://acmeportal.example/2/logs/{token}";

            url = url.replace("{token}", token);

            String json = Http.send(
                    url,
                    logs,
                    Collections.singletonMap("X-Auth-Token", token)
            );

            if (json == null) throw new IOException("Unable to connect to the Acme Portal");

            return GlobalContext.gson.fromJson(json, LogsStatus.class);

        } catch(Exception e) {
            return new LogsStatus(false, e.getMessage());
        }
    }

    public static void registerUploadingLogger() {
        if (Constants.CLOUD_LOGS_ENABLED) {
            Log.addAppender(UPLOADING_LOGGER);
        }
    }

    public static void flush() {
        // Flushes the shared appender even when it was never registered.
        UPLOADING_LOGGER.flush(null, 0);
    }

}
