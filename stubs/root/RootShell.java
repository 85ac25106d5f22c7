/*
 * Plain stand-in for the root-shell library (not on Maven Central). Each command line is run with
 * ProcessBuilder through "su -c" (root, where an su binary exists on the device) or "sh -c", and
 * recorded, so a test can see which commands reached the shell (executedCommands()). A root shell
 * is refused unless RootAccess grants it.
 */
package root;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import shell.ShellCommand;

public class RootShell {
    private static final List<String> executed = new ArrayList<>();
    private static final String[] SU_PATHS = {"/system/xbin/su", "/system/bin/su", "/sbin/su"};
    private static RootShell rootShell, userShell;

    private final String shellBinary;
    private final int timeoutSeconds;

    private RootShell(String shellBinary, int timeoutSeconds) {
        this.shellBinary = shellBinary;
        this.timeoutSeconds = timeoutSeconds;
    }

    public static RootShell getShell(boolean root) throws IOException {
        return getShell(root, 5);
    }

    // timeoutSeconds: how long runCommand waits for each command line to finish
    public static synchronized RootShell getShell(boolean root, int timeoutSeconds) throws IOException {
        if (!root) {
            if (userShell == null) userShell = new RootShell("sh", timeoutSeconds);
            return userShell;
        }
        if (!RootAccess.isRootAvailable()) throw new IOException("Root access denied");
        if (rootShell == null) {
            String su = "sh";
            for (String path : SU_PATHS) {
                if (new File(path).canExecute()) su = path;
            }
            rootShell = new RootShell(su, timeoutSeconds);
        }
        return rootShell;
    }

    // Runs the command's lines in order; output and the last exit code are stored in the command
    public ShellCommand runCommand(ShellCommand command) throws IOException {
        for (String line : command.commands) {
            synchronized (executed) {
                executed.add(line);
            }
            Process process = new ProcessBuilder(shellBinary, "-c", line).redirectErrorStream(true).start();
            try {
                if (process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    for (String out; (out = reader.readLine()) != null; ) {
                        command.output.add(out);
                    }
                    command.exitCode = process.exitValue();
                }
            } catch (InterruptedException e) {
                throw new IOException("Interrupted running: " + line, e);
            }
        }
        return command;
    }

    // Forgets the open shells; the next getShell opens new ones
    public static synchronized void closeAll() {
        rootShell = null;
        userShell = null;
    }

    public static List<String> executedCommands() {
        synchronized (executed) {
            return new ArrayList<>(executed);
        }
    }
}
