/*
 * Wraps one log4j logger named "eu.ixmero" in static level methods. A static block sets the logger
 * up once, attaching a console appender that the verbose flag turns on and off. Every method
 * passes this class's name as the caller class, so log4j reports where the real caller is, not
 * Log. Appenders attached through addAppender receive events whatever the console flag says. A
 * BatchAppender queues records and ships them from a daemon timer, or as soon as a full batch is
 * waiting.
 */
package eu.ixmero.utils;

import eu.ixmero.cloudaccess.api2.CloudLog;
import eu.ixmero.context.GlobalContext;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

/**
 * Static logging over log4j. The console appender is set up here, so no log4j.properties is
 * needed. Console output follows GlobalContext.getEnabled() (the verbose flag); added appenders
 * get every event at or above their own threshold.
 */
public final class Log {

    /**
     * log4j skips the stack frames of this class when it looks for the caller, so location details
     * name the calling code.
     */
    private static final String FQCN = Log.class.getName();

    private static final Logger LOGGER = Logger.getLogger("eu.ixmero");

    static {
        ConsoleAppender console = new ConsoleAppender(new PatternLayout("%d{yyyy-MM-dd HH:mm:ss.SSS} %-5p [%t] %m%n"));
        console.addFilter(new Filter() {
            @Override
            public int decide(LoggingEvent event) {
                // The flag is checked for each event, so switching the verbose flag takes effect
                // at once without reconfiguring log4j.
                return GlobalContext.getEnabled() ? Filter.NEUTRAL : Filter.DENY;
            }
        });
        LOGGER.addAppender(console);
        // DEBUG lets every level through the logger, and each appender's filter or threshold does
        // the rest of the filtering.
        LOGGER.setLevel(Level.DEBUG);
        // Without additivity, events do not also reach appenders on the root logger from any other
        // log4j setup.
        LOGGER.setAdditivity(false);
    }

    private Log() {
    }

    public static void debug(String message) {
        LOGGER.log(FQCN, Level.DEBUG, message, null);
    }

    public static void debug(String message, Throwable t) {
        LOGGER.log(FQCN, Level.DEBUG, message, t);
    }

    public static void info(Object message) {
        LOGGER.log(FQCN, Level.INFO, message, null);
    }

    public static void info(String message, Throwable t) {
        LOGGER.log(FQCN, Level.INFO, message, t);
    }

    public static void warn(Object message) {
        LOGGER.log(FQCN, Level.WARN, message, null);
    }

    public static void warn(Throwable t) {
        // The message is the throwable's toString, such as "java.io.IOException: timeout", and the
        // stack trace follows.
        LOGGER.log(FQCN, Level.WARN, String.valueOf(t), t);
    }

    public static void warn(String message, Throwable t) {
        LOGGER.log(FQCN, Level.WARN, message, t);
    }

    public static void error(Object message) {
        LOGGER.log(FQCN, Level.ERROR, message, null);
    }

    public static void error(Throwable t) {
        LOGGER.log(FQCN, Level.ERROR, String.valueOf(t), t);
    }

    public static void error(String message, Throwable t) {
        LOGGER.log(FQCN, Level.ERROR, message, t);
    }

    /**
     * For failures that should never happen; logged at FATAL.
     */
    public static void wtf(String message) {
        LOGGER.log(FQCN, Level.FATAL, message, null);
    }

    /**
     * Logs the throwable with its stack trace at ERROR.
     */
    public static void exception(Throwable t) {
        LOGGER.log(FQCN, Level.ERROR, String.valueOf(t), t);
    }

    /**
     * Returns the stack trace as printed by printStackTrace; nothing is logged.
     */
    public static String stackTrace(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Same as stackTrace, but null gives null.
     */
    public static String getStackTrace(Throwable t) {
        return t == null ? null : stackTrace(t);
    }

    public static void addAppender(BatchAppender appender) {
        LOGGER.addAppender(appender);
    }

    /**
     * Origin of a log record sent to the cloud.
     */
    public enum Source {
        BACKEND
    }

    /**
     * Collects log events as CloudLog records and hands them to sendBatch in batches: every period
     * ms, and as soon as batchSize records are queued. At most maxQueueSize records are kept; the
     * oldest are dropped first. A batch that fails to send goes back to the queue and is tried
     * again after the next period.
     */
    public abstract static class BatchAppender extends AppenderSkeleton {

        private final int maxQueueSize;
        private final int period;
        private final int batchSize;

        private final LinkedList<CloudLog> queue = new LinkedList<>();
        private final AtomicBoolean sending = new AtomicBoolean(false);
        private long nextTry = 0;
        private Timer timer;

        public BatchAppender(int maxQueueSize, int period, int batchSize, Level threshold) {
            this.maxQueueSize = maxQueueSize;
            this.period = period;
            this.batchSize = batchSize;
            setThreshold(threshold);
        }

        /**
         * Sends one batch; an IOException keeps the batch queued.
         */
        protected abstract void sendBatch(List<CloudLog> batch) throws IOException;

        @Override
        protected void append(LoggingEvent event) {
            ThrowableInformation info = event.getThrowableInformation();
            CloudLog log = new CloudLog(event.getLevel(), event.getTimeStamp(), event.getRenderedMessage(),
                    info != null ? info.getThrowable() : null, Source.BACKEND);
            synchronized (queue) {
                // The timer is created on the first event, under the queue lock, so two first
                // events on different threads start only one timer. It is a daemon, so it does not
                // block exit.
                if (timer == null) {
                    timer = new Timer("Cloud logs upload", true);
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The periodic call passes no record and a minimum of 0. It therefore
                            // sends whatever is queued and skips the nextTry wait.
                            flush(null, 0);
                        }
                    }, period, period);
                }
            }
            // An event starts a send only when batchSize records are waiting: with batchSize 50,
            // the 50th queued record starts it.
            flush(log, batchSize);
        }

        /**
         * Queues the record, when not null, then sends the queue in batches if it holds at least
         * minSize records. Records logged while sending, e.g. by sendBatch itself, are only
         * queued, for the next flush. flush(null, 0) sends everything queued now.
         */
        public void flush(CloudLog log, int minSize) {
            int count;
            synchronized (queue) {
                if (log != null) {
                    queue.add(log);
                    // Trimming from the front keeps the newest maxQueueSize records.
                    while (queue.size() > maxQueueSize) {
                        queue.removeFirst();
                    }
                    // After a failed send, new records wait for the next period.
                    if (System.currentTimeMillis() < nextTry) {
                        return;
                    }
                }
                if (queue.isEmpty() || queue.size() < minSize) {
                    return;
                }
                // count limits this flush to the records present now, so records added during the
                // send wait for a later flush.
                count = queue.size();
            }
            // Only one thread sends at a time. A flush that loses the race returns and leaves its
            // record in the queue.
            if (!sending.compareAndSet(false, true)) {
                return;
            }
            try {
                while (count > 0) {
                    List<CloudLog> batch;
                    synchronized (queue) {
                        if (queue.isEmpty()) {
                            return;
                        }
                        // Trace: with count 120 and batchSize 50 the loop sends 50, then 50, then
                        // 20.
                        batch = new ArrayList<>(queue.subList(0, Math.min(Math.min(batchSize, count), queue.size())));
                        queue.subList(0, batch.size()).clear();
                    }
                    count -= batch.size();
                    try {
                        sendBatch(batch);
                    } catch (IOException e) {
                        synchronized (queue) {
                            // The failed batch goes back to the front, so the order is kept.
                            // Trimming afterwards can drop its oldest records if new ones arrived
                            // in the meantime.
                            queue.addAll(0, batch);
                            while (queue.size() > maxQueueSize) {
                                queue.removeFirst();
                            }
                            nextTry = System.currentTimeMillis() + period;
                        }
                        return;
                    }
                }
            } finally {
                // Reset in finally, so an unchecked exception from sendBatch cannot leave sending
                // stuck at true and block every later flush.
                sending.set(false);
            }
        }

        @Override
        public void close() {
            synchronized (queue) {
                if (timer != null) {
                    // Cancelled under the same lock that guards the timer's creation in append.
                    timer.cancel();
                    timer = null;
                }
            }
            closed = true;
        }

        @Override
        public boolean requiresLayout() {
            // Records are built straight from the event, so no layout is needed.
            return false;
        }
    }
}
