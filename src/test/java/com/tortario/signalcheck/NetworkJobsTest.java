/*
 * Drives the main screen's network features end to end under Robolectric, pointing the app's
 * external-IP, owner-lookup and diagnostics preferences at a LocalServer on a loopback port. Each
 * test launches the main screen with readings fed in, then acts through the UI: tapping the IP
 * line, or opening the send dialog from the About menu. It polls with await, because the app's
 * work runs on real background threads whose results reach the UI only once the main looper is
 * idled. Accepted reports land as files in the temporary reports directory, failed ones as .scp
 * files under SignalCheck on external storage, and the assertions inspect both folders.
 */
package com.tortario.signalcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.LocalServer;

// External IP line, IP owner, and diagnostics reports, against the replacement server in stubs/server
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
    private Context app;
    /**
     * Directory the server writes received reports into; the tests expect one file per accepted
     * report and read its contents back.
     */
    private File reports;
    /**
     * Replaced mid-test by a new instance when a test restarts the server, so tearDown stops
     * whichever instance is current.
     */
    private LocalServer server;
    /**
     * URL root built from the port the server reports after starting; every preference URL below
     * is derived from it.
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        TestDb.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppHost.PERMISSIONS);
        reports = Files.createTempDirectory("reports").toFile();
        server = new LocalServer(0, reports);
        server.start();
        // The port is read only after start, since the base URL, and so every request the app
        // makes here, depends on it.
        base = "http://127.0.0.1:" + server.port() + "/";
        // commit rather than apply writes the preferences synchronously, so the app already sees
        // these URLs when the activity launches.
        app.getSharedPreferences(app.getString(R.string.sharedprefsname), Context.MODE_PRIVATE).edit()
                .putBoolean("disclosure", true).putBoolean("show_external_ip", true)
                .putString("external_ip_url", base).putString("whois_url", base + "rest/ip/")
                .putString("diagnostics_url", base + "supportmail.php").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // Idles the main looper until the background work has done what is asked (real AsyncTask threads)
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 20 ms, about ten seconds in all; idling after each sleep
        // delivers whatever the background thread posted to the main thread, which is usually what
        // makes the condition true.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Turns a timeout into a failed assertion instead of letting the test continue on stale
        // state.
        assertTrue(done.getAsBoolean());
    }

    private Activity mainScreenWithData() throws Exception {
        Activity main = AppHost.launch();
        AppHost.startService();
        // Readings are fed after the service starts, so its telephony listener exists to receive
        // them; the idle then lets the screen show them.
        new Readings("stubs/readings/cdma-lte.properties").feed(app);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    // About -> Send Diagnostics; returns the send dialog
    private static AlertDialog sendDialog(Activity main) {
        // The About dialog's neutral button opens the send dialog, which then becomes the latest
        // dialog and is returned.
        shadowOf(main).clickMenuItem(R.id.menuAbout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first walk that collects EditTexts in layout order, so send's indexes 0 and 1 rely on
     * the username field coming before the reason field.
     */
    private static void editTexts(View v, List<EditText> found) {
        if (v instanceof EditText) {
            found.add((EditText) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) editTexts(((ViewGroup) v).getChildAt(i), found);
        }
    }

    // Fills in the username and the reason, then presses Send
    private static void send(AlertDialog dialog, String user, String message) {
        List<EditText> inputs = new ArrayList<>();
        // Searched from the decor view because the dialog's inputs live in its window, not in the
        // activity layout.
        editTexts(dialog.getWindow().getDecorView(), inputs);
        inputs.get(0).setText(user);
        inputs.get(1).setText(message);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * A missing folder makes listFiles return null; the empty array lets callers compare a count
     * of zero directly.
     */
    private static File[] saved() {
        File[] files = new File(Environment.getExternalStorageDirectory(), "SignalCheck").listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void ipLineShowsTheCallersAddressAndItsTapTheOwner() throws Exception {
        Activity main = mainScreenWithData();
        TextView ip = main.findViewById(R.id.valueIp);
        // Waits for the address fetch to fill the line; the loopback server sees the caller as
        // 127.0.0.1.
        await(() -> ip.getText().length() > 0);
        assertTrue(ip.isShown());
        assertEquals("127.0.0.1", ip.getText().toString());

        // Tapping the line starts the owner lookup under whois_url; the toast prefix "IP " marks
        // its answer.
        ip.performClick();
        await(() -> ShadowToast.getTextOfLatestToast().startsWith("IP "));
        assertEquals("IP owner: Internet Assigned Numbers Authority (SPECIAL-IPV4-LOOPBACK-IANA-RESERVED)",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendDiagnosticsPostsTheReportWithTheLog() throws Exception {
        Activity main = mainScreenWithData();
        send(sendDialog(main), "bob", "drops calls");
        // Both conditions are awaited because the report file can appear before the success toast
        // is posted on the main thread.
        await(() -> reports.list().length == 1 && "Diagnostic report sent successfully".equals(ShadowToast.getTextOfLatestToast()));
        // The body is URL-decoded first, so fields match as plain name=value text.
        String report = Uri.decode(new String(Files.readAllBytes(reports.listFiles()[0].toPath())));
        assertTrue(report.contains("UserProblem=drops calls"));
        // Only the first logcat line is compared, enough to show the log follows the LOGCAT marker
        // without matching the whole log.
        assertTrue(report.contains("\nLOGCAT:\n" + LogcatReader.readLogcat().split("\n")[0]));
        // A successful send leaves nothing behind in the save folder.
        assertEquals(0, saved().length);
    }

    @Test
    public void failedReportIsSavedAndSendSavedOnlyPostsItWhenTheServerIsBack() throws Exception {
        // With the server down before the send, the post fails and the report is expected to be
        // saved locally instead.
        server.stop();
        Activity main = mainScreenWithData();
        send(sendDialog(main), "bob", "no server");
        await(() -> saved().length == 1 && ShadowToast.getTextOfLatestToast().startsWith("Diagnostic report saved"));
        assertTrue(saved()[0].getName().endsWith(".scp"));
        assertEquals(0, reports.list().length);

        // Restarted on the same port, so the base URLs already stored in the preferences reach it
        // again.
        server = new LocalServer(server.port(), reports);
        server.start();
        AlertDialog dialog = sendDialog(main);
        // The neutral button's label carries the number of saved reports, here one.
        assertEquals("Send Saved Only (1)", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        await(() -> "1 cached diagnostic report(s) sent".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, saved().length);
        assertTrue(Uri.decode(new String(Files.readAllBytes(reports.listFiles()[0].toPath()))).contains("UserProblem=no server"));
    }

    @Test
    public void savedReportRefusedByTheServerIsKeptAndShownAsFailed() throws Exception {
        Activity main = mainScreenWithData();
        File dir = new File(Environment.getExternalStorageDirectory(), "SignalCheck");
        dir.mkdirs();
        // Seeds one saved report directly, without going through a failed send.
        Files.write(new File(dir, "diags_1.scp").toPath(), "UserProblem=refused".getBytes());
        // a path that answers 404 Not Found
        app.getSharedPreferences(app.getString(R.string.sharedprefsname), Context.MODE_PRIVATE).edit()
                .putString("diagnostics_url", base + "rest/ip/none").commit();
        // Pressing the neutral button sends only the saved reports, here to the path that answers
        // 404.
        sendDialog(main).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("Not Found"));
        assertEquals("Sending failed: Unable to send cached diagnostic report: (404) Not Found", ShadowToast.getTextOfLatestToast());
        // The refused report stays on disk, so the count is still one.
        assertEquals(1, saved().length);
    }
}
