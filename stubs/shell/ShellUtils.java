/*
 * Plain stand-in for the root-shell library's helpers (not on Maven Central).
 */
package shell;

import root.RootShell;

public final class ShellUtils {
    private ShellUtils() {
    }

    // Closes the shells opened through RootShell.getShell
    public static void finish() {
        RootShell.closeAll();
    }
}
