/*
 * Plain stand-in for the root-shell library's command (not on Maven Central): the command lines to
 * run in a RootShell, and after the run their output lines and the last exit code (-1: not finished).
 */
package shell;

import java.util.ArrayList;
import java.util.List;

public class ShellCommand {
    public final int id;
    public final String[] commands;
    public final List<String> output = new ArrayList<>();
    public int exitCode = -1;

    public ShellCommand(String[] commands, int id) {
        this.id = id;
        this.commands = commands;
    }

    public ShellCommand(int id, String... commands) {
        this(commands, id);
    }
}
