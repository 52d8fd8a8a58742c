/*
 * Runs a supplier and, only if it throws StackOverflowError, runs it once more on a new thread
 * that requests a 64 MiB stack, while the calling thread blocks in join. The retry's result or its
 * non-overflow failure is passed back through two AtomicReferences that the new thread writes and
 * the caller reads after join.
 */
package eu.ixmero.utils;

import eu.ixmero.function.Supplier;
import java.util.concurrent.atomic.AtomicReference;

public final class StackSafeExecutor {

    public static <T> T runSafely(final Supplier<T> supplier, final T defaultRetVal, final String voteDescription) {
        try {
            return supplier.get();
        } catch (StackOverflowError e) {
            // Starts as defaultRetVal and is replaced only when the retry returns normally, so a
            // second overflow yields defaultRetVal.
            AtomicReference<T> retValReference = new AtomicReference<>(defaultRetVal);
            AtomicReference<Throwable> throwableReference = new AtomicReference<>();

            Thread safeThread = new Thread(null, () -> {
                // Logging is wrapped because it can overflow too; such an overflow is swallowed so
                // the retry still runs.
                try {
                    Log.warn("Stack overflow on original thread at level " + e.getStackTrace().length + " for " + voteDescription + ", trying again in this safe thread");
                    Log.stackTrace(e);
                } catch (StackOverflowError exLog) {
                }

                try {
                    retValReference.set(supplier.get());
                } catch (StackOverflowError ex) {
                    try {
                        Log.error("Stack overflow on safe thread at level " + ex.getStackTrace().length + " for " + voteDescription + " in new thread, returning false");

                        Log.error(Log.stackTrace(ex));
                    } catch (StackOverflowError exLog) {
                        return;
                    }
                } catch (Throwable ex) {
                    // Any other failure is stored here and rethrown on the caller's thread,
                    // wrapped in a RuntimeException.
                    throwableReference.set(ex);
                }
            }, "Stack overflow error safe thread", 64 * 1024 * 1024);

            safeThread.start();

            try {
                safeThread.join();
            } catch (InterruptedException ex) {
            }

            if (throwableReference.get() != null) {
                throw new RuntimeException(throwableReference.get());
            }

            return retValReference.get();
        }
    }
}
