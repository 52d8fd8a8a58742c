// Stand-in for the app's host, the Flutter front end and its Windows runner, used to run the app on
// this machine: a console program that starts the back end with Windows.init(appId, args) as the
// runner does, prints every back-end -> UI call of the MC bridge, and plays the front end's calls
// from lines typed on stdin.
//
//   java standin.Console [args...]      app id: IXMERO_APP_ID (system property or environment)
//
// Input, one call a line:  group::verb arg1 arg2 ...
//   The arguments are joined with MC.DELIMITER; none at all sends "". A lone - sends MC.NULL.
//   "a b" keeps its spaces (\" and \\ inside quotes), "-" is a plain dash. An empty argument is
//   dropped by the bridge's split, so send - where a value is missing.
// Output:  UI <- method arg   for each back-end -> UI call,   -> result   for each typed call.
// It ends at end of input, or with lifecycle::exit.
//
// The instance folder is the working directory: outside Windows and macOS Windows.init sets none,
// and the code then reads app.pref and configs/ from the working directory.
package standin;

import eu.ixmero.app.mc.MC;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.platform.win.Windows;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Console {

    public static void main(String[] args) throws IOException {
        String appId = System.getProperty("IXMERO_APP_ID", System.getenv("IXMERO_APP_ID"));
        if (appId == null || appId.isEmpty())
            appId = "eu.ixmero.app";

        start(appId, args, (method, arg, callback) -> System.out.println("UI <- " + method + " " + oneLine(arg)));

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            List<String> words = words(line);
            if (words.isEmpty())
                continue;
            String arg = String.join(MC.DELIMITER, words.subList(1, words.size()));
            System.out.println("-> " + oneLine(MC.handle(words.get(0), arg)));
        }
        // Lets the app's delayed save of its preferences (1 s after a change) finish first.
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            // exits anyway
        }
        System.exit(0);
    }

    /** Starts the back end as the runner does, with the given invoker in place of the native mcCall. */
    public static void start(String appId, String[] args, MC.MethodInvoker invoker) {
        Windows.init(appId, args);
        if (GlobalContext.getInstanceId() == null)
            GlobalContext.setInstanceId(new File("").getAbsolutePath());

        // Replaces the runner's invoker (native mcCall) before the UI is ready, so that is never reached.
        MC.setMethodInvoker(invoker);
        MC.handle("gc::setUiStartupFinished", "");
    }

    /** Splits a typed line at blanks; "..." is one word, a lone unquoted - is MC.NULL. */
    private static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"') {
                StringBuilder word = new StringBuilder();
                i++;
                while (i < line.length() && line.charAt(i) != '"') {
                    if (line.charAt(i) == '\\' && i + 1 < line.length())
                        i++;
                    word.append(line.charAt(i++));
                }
                i++;
                words.add(word.toString());
            } else {
                int start = i;
                while (i < line.length() && !Character.isWhitespace(line.charAt(i)))
                    i++;
                String word = line.substring(start, i);
                words.add(word.equals("-") ? MC.NULL : word);
            }
        }
        return words;
    }

    private static String oneLine(String s) {
        return s == null ? "null" : s.replace("\r", "\\r").replace("\n", "\\n");
    }
}
