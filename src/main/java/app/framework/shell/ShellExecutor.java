package app.framework.shell;

import app.common.util.log.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Runs a shell command line as this app's user and returns what it printed.
 */
public class ShellExecutor {
    private static final ShellExecutor INSTANCE = new ShellExecutor();

    public static ShellExecutor getInstance() {
        return INSTANCE;
    }

    /** The command's output and error lines, or null when it could not be run. */
    public String execute(String command) {
        try {
            Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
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
