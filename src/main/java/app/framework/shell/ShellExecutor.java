package app.framework.shell;

import app.common.util.log.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a command line as this app's user and returns what it printed. The line is split into words
 * (a double-quoted part is one word) and run without a shell, so no part of it is expanded.
 */
public class ShellExecutor {
    private static final ShellExecutor INSTANCE = new ShellExecutor();

    public static ShellExecutor getInstance() {
        return INSTANCE;
    }

    /** The command's output and error lines, or null when it could not be run. */
    public String execute(String command) {
        try {
            List<String> words = new ArrayList<>();
            Matcher word = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(command);
            while (word.find()) {
                words.add(word.group(1) != null ? word.group(1) : word.group(2));
            }
            Process process = new ProcessBuilder(words).redirectErrorStream(true).start();
            StringBuilder output = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append('\n');
                }
            }
            process.waitFor();
            return output.toString();
        } catch (Exception e) {
            Logger.error("[ShellExecutor] (execute) Exception: " + e);
            return null;
        }
    }
}
