/*
 * Runs a script through cscript on Windows as a child process. Stdin is fed from an optional
 * handler thread, and merged stdout and stderr are streamed line by line to an output callback.
 * Named parameters become /key:value arguments. run records the thread it executes on, and that
 * thread's interrupt status or the cancelled flag is checked before starting and before waiting.
 * Once past the Windows check, the process is destroyed forcibly and onFinished is called at each
 * of the three exits, so subclasses can hook completion there.
 */
package eu.ixmero.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;

import eu.ixmero.context.GlobalContext;
import eu.ixmero.function.Consumer;

public class ScriptRunner implements Runnable {

    private File directory;
    private String scriptPath;
    private List<String> arguments;
    private Consumer<BufferedWriter> stdinHandler;
    private Consumer<String> outputHandler;
    private boolean waitForExit;
    
    private Process process;
    /**
     * Volatile so a value written from another thread is seen by the checks in run; inside this
     * class it is set only when waiting is interrupted.
     */
    private volatile boolean cancelled = false;
    private Thread runThread;

    public ScriptRunner(final File directory, final String scriptPath, final Map<String, String> arguments, final Consumer<BufferedWriter> stdinHandler,
                        final Consumer<String> outputHandler, final boolean waitForExit) {
        this(directory, scriptPath, toArgumentList(arguments), stdinHandler, outputHandler, waitForExit);
    }

    private static List<String> toArgumentList(final Map<String, String> params) {
        final List<String> args = new ArrayList<>(params.size());
        for (final Map.Entry<String, String> p : params.entrySet()) {
            // The quote characters are part of the argument text itself. For example, mode=fast
            // becomes "/mode:fast" with the quotes included, in the map's iteration order.
            args.add("\"/" + p.getKey() + ":" + p.getValue() + "\"");
        }
        return args;
    }

    private ScriptRunner(final File directory, final String scriptPath, final List<String> arguments, final Consumer<BufferedWriter> stdinHandler,
                         final Consumer<String> outputHandler, final boolean waitForExit) {
        this.directory = directory;
        this.scriptPath = scriptPath;
        this.arguments = arguments;
        this.stdinHandler = stdinHandler;
        this.outputHandler = outputHandler;
        this.waitForExit = waitForExit;
    }

    @Override
    public void run() {
        // Thrown before anything else, so on other systems onFinished is never called.
        if (!SystemUtils.IS_OS_WINDOWS)
            throw new UnsupportedOperationException("This script is only available on Windows");

        runThread = Thread.currentThread();

        int exitCode = -1;

        try {
            // Run VBS Script
            final ProcessBuilder proc = new ProcessBuilder();
            // Merging stderr into stdout lets the single reader thread drain both streams, so the
            // child cannot block on an unread error pipe.
            proc.redirectErrorStream(true);
            proc.directory(directory);

            List<String> command = Arrays.asList(new String[]{System.getenv("WINDIR") + "\\" +
                    (GlobalContext.isProgramFiles86() ? "SysWOW64" : "System32") + "\\cscript",
                    new File(scriptPath).getAbsolutePath()});

            if (arguments != null) {
                // Arrays.asList is fixed-size, so it is copied before addAll, which would
                // otherwise throw UnsupportedOperationException.
                command = new ArrayList<>(command);
                command.addAll(arguments);
            }

            Log.info("VBS command: " + GlobalContext.gson.toJson(arguments));

            String cmdString = "";

            // Builds a quoted copy for logging only; null parts print as empty quotes, and the
            // process receives the unquoted list.
            for (final String p : command) {
                cmdString += "\"" + (p != null ? p : "") + "\" ";
            }

            Log.info("VBS command: " + cmdString);

            // calls the script
            proc.command(command);

            // A cancellation seen here launches nothing and leaves exitCode at -1, so the later
            // checks report it as cancelled.
            if (!cancelled && !runThread.isInterrupted()) {

                process = proc.start();

                // reads output
                final BufferedReader inStream = new BufferedReader(new InputStreamReader(
                        process.getInputStream()));

                if (stdinHandler != null) {
                    final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(process
                            .getOutputStream()));

                    // Writing runs on its own thread so a handler that blocks on a full pipe does
                    // not stop output from being read.
                    new Thread(() -> stdinHandler.accept(writer)).start();
                }

                // The loop ends when the process closes its output, so the callback receives every
                // line up to exit unless the stream fails first.
                final Thread readerThread = new Thread(() -> {
                    try {
                        String data = "";
                        while ((data = inStream.readLine()) != null) {
                            if (outputHandler != null) {
                                outputHandler.accept(data);
                            }
                        }
                    } catch (final Exception ex) {
                        Log.warn("Script output reading error: ", ex);
                    }
                });

                readerThread.start();

                Log.info("[" + scriptPath + "] Script started");

                if (!runThread.isInterrupted() && !cancelled) {
                    // Interrupting runThread here throws InterruptedException, which is caught
                    // below and sets cancelled.
                    exitCode = process.waitFor();

                    // Without this join, the output callback may still be receiving lines after
                    // run returns.
                    if (waitForExit) readerThread.join();
                }
            }

        } catch (final InterruptedException ex) {
            // script got interrupted
            cancelled = true;

            Log.info("[" + scriptPath + "] Script execution interrupted", ex);

        } catch (final Exception ex) {
            // script caused exceptions
            Log.error("[" + scriptPath + "] Script run error", ex);

        } finally {
            // Runs on every path, including after interruption or errors, so the child is not left
            // running.
            if(process != null) process.destroyForcibly();
        }

        // The cancelled flag matters here because the InterruptedException from waitFor clears the
        // thread's interrupt status.
        if (runThread.isInterrupted() || cancelled) {
            Log.warn("[" + scriptPath + "] Script cancelled");
            onFinished();
            return;
        }

        // Also reached with -1 when an exception stopped the run before waitFor returned.
        if (exitCode != 0) {
            Log.warn("[" + scriptPath + "] Script finished with error " + exitCode);
            onFinished();
            return;
        }

        Log.info("[" + scriptPath + "] Script finished successfully");
        onFinished();
    }

    protected void onFinished() {
    }
}
