/*
 * Plain stand-in for the root-shell library (not on Maven Central). A stock device has no root, so
 * access counts as granted only when the system property "signalcheck.root" is "granted"
 * (a Robolectric run: -Dsignalcheck.root=granted or System.setProperty). See RootShell.
 */
package root;

public final class RootAccess {
    public static final String PROPERTY = "signalcheck.root";

    private RootAccess() {
    }

    public static boolean isRootAvailable() {
        return "granted".equals(System.getProperty(PROPERTY));
    }
}
