/*
 * One log record in the form uploaded to the portal, with the log4j level stored as a string and
 * the throwable turned into stack-trace text by Log.getStackTrace.
 */
package eu.ixmero.cloudaccess.api2;

import eu.ixmero.utils.Log;

import org.apache.log4j.Level;

public class CloudLog {

    public Long time;
    public String level;
    public String message;
    public String exception;
    public Log.Source source;

    public CloudLog(Level level, Long time, String message, Throwable e, Log.Source source) {
        // level must not be null, since toString is called on it here.
        this.level = level.toString();
        this.time = time;
        this.message = message;
        this.exception = Log.getStackTrace(e);
        this.source = source;
    }

}
