/*
 * Starts each task on its own new thread, with no pooling, so every call costs one thread.
 */
package eu.ixmero.utils;

public final class Async {

    /**
     * Runs the task on a new daemon thread and returns at once; nothing waits for it.
     */
    public static void run(final Runnable runnable) {
        Thread thread = new Thread(runnable, "Async");
        // A daemon thread does not keep the JVM from exiting, so a task that is still running is
        // cut off at exit.
        thread.setDaemon(true);
        thread.start();
    }
}
