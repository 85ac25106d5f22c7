// Stand-in for the libsuperuser interactive root shell (not served by Maven Central). A stock
// device has no root: unless the system property "signalcheck.root" is "granted", open() reports
// a failed shell and returns null. With it, each command runs through "su -c" in a ProcessBuilder.
package eu.chainfire.libsuperuser;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class Shell {

    public static final int SHELL_EXEC_FAILED = -3;

    public interface OnShellOpenResultListener {
        void onOpenResult(boolean success, int reason);
    }

    public interface OnCommandResultListener {
        void onCommandResult(int commandCode, int exitCode, List<String> output);
    }

    public interface OnCommandLineListener {
        void onLine(String line);

        void onSTDERR(String line);

        void onCommandResult(int commandCode, int exitCode);
    }

    public static class Builder {
        private boolean useSU = false;
        private boolean wantSTDERR = true;

        public Builder useSU() {
            useSU = true;
            return this;
        }

        public Builder setWantSTDERR(boolean want) {
            wantSTDERR = want;
            return this;
        }

        public Builder setMinimalLogging(boolean minimal) {
            return this;
        }

        /**
         * This and setMinimalLogging have no effect here. In libsuperuser the watchdog closes the
         * shell when a command gives no output within the timeout.
         */
        public Builder setWatchdogTimeout(int seconds) {
            return this;
        }

        public Interactive open(OnShellOpenResultListener listener) {
            boolean rooted = !useSU || "granted".equals(System.getProperty("signalcheck.root"));
            if (listener != null) {
                listener.onOpenResult(rooted, rooted ? 0 : SHELL_EXEC_FAILED);
            }
            // Returns null when root is refused. libsuperuser's open returns a shell object either
            // way and reports the failure only through the listener.
            return rooted ? new Interactive(useSU, wantSTDERR) : null;
        }
    }

    public static class Interactive {
        private final boolean useSU;
        private final boolean wantSTDERR;
        private final Handler handler;
        private final List<Process> running = new ArrayList<>();
        private boolean closed = false;

        Interactive(boolean useSU, boolean wantSTDERR) {
            this.useSU = useSU;
            this.wantSTDERR = wantSTDERR;
            Looper looper = Looper.myLooper();
            handler = (looper != null) ? new Handler(looper) : null;
        }

        public void addCommand(String[] commands, int code, OnCommandResultListener listener) {
            run(commands, code, listener, null);
        }

        public void addCommand(String[] commands, int code, OnCommandLineListener listener) {
            run(commands, code, null, listener);
        }

        private void post(Runnable r) {
            if (handler != null) handler.post(r);
            else r.run();
        }

        /**
         * Each command gets its own process on a new thread. Commands can therefore run at the
         * same time, and no working folder or variable carries over from one to the next, unlike
         * the library's single queued shell.
         */
        private void run(final String[] commands, final int code, final OnCommandResultListener resultListener, final OnCommandLineListener lineListener) {
            if (closed) return;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final List<String> output = new ArrayList<>();
                    int exitCode;
                    try {
                        ProcessBuilder pb = useSU ? new ProcessBuilder("su", "-c", String.join("\n", commands))
                                : new ProcessBuilder("sh", "-c", String.join("\n", commands));
                        pb.redirectErrorStream(!wantSTDERR);
                        Process process = pb.start();
                        synchronized (running) { running.add(process); }
                        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            output.add(line);
                            final String l = line;
                            if (lineListener != null) post(new Runnable() { public void run() { lineListener.onLine(l); } });
                        }
                        if (wantSTDERR && lineListener != null) {
                            BufferedReader err = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                            while ((line = err.readLine()) != null) {
                                final String l = line;
                                post(new Runnable() { public void run() { lineListener.onSTDERR(l); } });
                            }
                        }
                        exitCode = process.waitFor();
                        synchronized (running) { running.remove(process); }
                    } catch (Exception e) {
                        exitCode = SHELL_EXEC_FAILED;
                    }
                    final int result = exitCode;
                    post(new Runnable() {
                        public void run() {
                            if (resultListener != null) resultListener.onCommandResult(code, result, output);
                            if (lineListener != null) lineListener.onCommandResult(code, result);
                        }
                    });
                }
            }).start();
        }

        public void kill() {
            closed = true;
            synchronized (running) {
                for (Process p : running) p.destroy();
                running.clear();
            }
        }

        /**
         * This and closeWhenIdle kill running commands at once. libsuperuser's versions wait for
         * queued commands to finish first.
         */
        public void close() {
            kill();
        }

        public void closeWhenIdle() {
            kill();
        }
    }
}
