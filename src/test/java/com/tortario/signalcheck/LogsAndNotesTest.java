/*
 * Drives the main screen and the logging service together under Robolectric. setUp grants the
 * app's permissions, runs AsyncTasks inline and turns on site and trail logging. It then launches
 * the main activity, starts the service, broadcasts a device location and feeds the CDMA and LTE
 * readings file, so every test starts from the sites and trails that pass logged. Tests click rows
 * and menu items, press dialog buttons, and check toasts, database rows, exported files and
 * started activities. Meanwhile GeocoderAnswer replaces the Geocoder, so address lookups return a
 * line the test sets.
 */
package com.tortario.signalcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.os.Environment;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LogsAndNotesTest.GeocoderAnswer.class)
public class LogsAndNotesTest {
    private Application app;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        TestDb.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppHost.PERMISSIONS);
        // AsyncTasks run at once; their results arrive when the main looper idles
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // the service logs sites and trails; each pass runs even when the signal has not changed
        prefs().edit().putBoolean("disclosure", true).putBoolean("log_sites", true).putBoolean("log_trails", true)
                .putBoolean("use_stale_workaround", true).commit();
        main = AppHost.launch();
        AppHost.startService();
        // Sent before the readings are fed, so the first pass already has a device position to
        // use.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.tortario.signalcheck.location")
                .putExtra("locLat", 40.01).putExtra("locLong", -75.01).putExtra("locAcc", 5.0));
        idle();
        feed("stubs/readings/cdma-lte.properties");
    }

    /**
     * Loads a readings resource into the app through Readings, then idles so the work it causes
     * has finished before the test looks.
     */
    private void feed(String readings) throws Exception {
        new Readings(readings).feed(app);
        idle();
    }

    // Another pass of the service over the radio as it stands
    private void pass() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Setting the strength the manager already reports leaves the radio state as it was but
        // makes the shadow hand it to its listeners again. With the stale workaround on, that is
        // enough for a new pass.
        shadowOf(telephony).setSignalStrength(telephony.getSignalStrength());
        idle();
    }

    /**
     * Runs everything on the main looper that is due now, including AsyncTask results, since setUp
     * makes their background part run at once.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.sharedprefsname), Context.MODE_PRIVATE);
    }

    private void menu(int id) {
        shadowOf(main).clickMenuItem(id);
        idle();
    }

    /**
     * Text of the latest dialog's message view; works only while that dialog is an androidx
     * AlertDialog, as dialog() requires.
     */
    private static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * First EditText in the latest dialog's view tree, which is the note field of the site note
     * dialogs.
     */
    private static EditText note() {
        return findView(dialog().getWindow().getDecorView(), EditText.class);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * The cast fails if the latest dialog is another type, such as the framework AlertDialog the
     * import chooser opens, which chooseImport reads through ShadowAlertDialog instead.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that starts at the view itself and visits children in index order. It
     * returns the first match, or null when the tree holds none.
     */
    private static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void cdmaNoteIsFilledHereSavedForTheSiteAndShownOnLaterPasses() throws Exception {
        // Set before the click, so the neutral button has an address to fill in. The expected note
        // drops the last comma part: "100 Main St, Springfield, ST 00000" becomes "100 Main St,
        // Springfield".
        GeocoderAnswer.address("100 Main St, Springfield, ST 00000");
        main.findViewById(R.id.valueCdma).performClick();
        idle();
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("100 Main St, Springfield", note().getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        // Stored under the CDMA keys 4183, 5 and 1234, which come from the readings fed in setUp.
        assertEquals("100 Main St, Springfield", new SiteLogger(app).getCdmaSiteNote(4183, 5, 1234));
        // The row text shows the note only after a pass, so one is run before the check.
        pass();
        assertTrue(text(R.id.valueCdma).contains("Note: 100 Main St, Springfield"));

        // a blank note clears it
        main.findViewById(R.id.valueCdma).performClick();
        idle();
        // Spaces alone count as blank: saving them removes the note, and the row goes back to its
        // placeholder text.
        note().setText("  ");
        press(DialogInterface.BUTTON_POSITIVE);
        pass();
        assertTrue(text(R.id.valueCdma).contains("Note: (None, click to add)"));
    }

    @Test
    public void lteAndGsmNotesAreSavedAndShownAsNeighbourHintsLockBlocksEditingNrIsNotSupported() throws Exception {
        main.findViewById(R.id.valueLte).performClick();
        idle();
        note().setText("Water tower");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Water tower", new SiteLogger(app).getLteNoteByGci("310120", "0A1B2C01"));
        pass();
        assertTrue(text(R.id.valueLte).contains("Note: Water tower [01]"));
        // another sector serves; the noted one (PCI 101, TAC 7) is heard as a neighbour
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The serving cell is now PCI 102 with TAC 7. The neighbour is PCI 101 with its CI
        // unavailable, and lteCell gives it an unavailable TAC too, so the hint can rest only on
        // its PCI. The expected line shows PCI 101, band 25 for EARFCN 8665, RSRP -100 and the
        // note.
        List<CellInfo> cells = Arrays.asList(lteCell(true, 169552898, 102), lteCell(false, Integer.MAX_VALUE, 101));
        shadowOf(telephony).setAllCellInfo(cells);
        // Both lists are set so the polled cell info and the callback path see the same cells.
        shadowOf(telephony).setCallbackCellInfos(cells);
        pass();
        assertTrue(text(R.id.valueLte).contains("101 B25 (-100): Water tower"));

        // Switches the radio to the WCDMA readings, so the GSM row has a serving cell to attach a
        // note to.
        feed("stubs/readings/wcdma.properties");
        main.findViewById(R.id.valueGsm).performClick();
        idle();
        note().setText("Rooftop");
        press(DialogInterface.BUTTON_POSITIVE);
        pass();
        assertTrue(text(R.id.valueGsm).contains("Note: Rooftop"));

        // With notes locked, a click opens no dialog, so the latest dialog stays the same object.
        prefs().edit().putBoolean("lock_site_notes", true).commit();
        Dialog last = ShadowDialog.getLatestDialog();
        main.findViewById(R.id.valueGsm).performClick();
        assertSame(last, ShadowDialog.getLatestDialog());
        prefs().edit().putBoolean("lock_site_notes", false).commit();
        // NR rows take no notes; the click only raises a toast.
        main.findViewById(R.id.valueNr).performClick();
        assertEquals("5G-NR site notes and logging not supported yet.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statisticsCountTheSitesTheServiceLogged() {
        // Counts come from setUp's single pass: one CDMA site, one LTE site and no GSM. With no
        // import made yet, the date reads Unknown.
        menu(R.id.menuLogsStats);
        String stats = message();
        assertTrue(stats.contains("CDMA 1X Entries: 1\nGSM Entries: 0\nLTE Entries: 1"));
        assertTrue(stats.contains("Updated Sites Last 30 Days\nCDMA Entries: 1"));
        assertTrue(stats.contains("Last Log Import Date\nUnknown"));
    }

    @Test
    public void clearSitesAndClearTrailsEmptyTheirTables() {
        SiteLogger logs = new SiteLogger(app);
        assertTrue(logs.countRows("trails_lte") > 0);
        // The 2 in the toast is the CDMA site plus the LTE site. Trails are checked as non-empty
        // first, so their count of 0 below shows the clear worked.
        menu(R.id.menuLogsClearSites);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Successfully deleted all 2 entries from sites", ShadowToast.getTextOfLatestToast());
        assertEquals(0, logs.countRows("sites_cdma") + logs.countRows("sites_lte"));
        menu(R.id.menuLogsClearTrails);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, logs.countRows("trails_cdma") + logs.countRows("trails_lte"));
    }

    @Test
    public void deleteAllRemovesTheLogDatabase() {
        menu(R.id.menuLogsDeleteAll);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Successfully deleted all logs.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new SiteLogger(app).countRows("sites_lte"));
    }

    @Test
    public void backupThenImportRestoresTheLogAfterBackingUpAndRefusesAFileThatIsNoDatabase() throws Exception {
        // Backup writes one file into the SignalCheck folder of external storage, and the toast
        // names its path.
        menu(R.id.menuLogsBackupDB);
        String toast = ShadowToast.getTextOfLatestToast();
        File folder = new File(Environment.getExternalStorageDirectory(), "SignalCheck");
        File[] backups = folder.listFiles();
        assertEquals(1, backups.length);
        assertEquals("Log database backed up to " + backups[0].getPath(), toast);
        // kept under another name: the backup made before the import may take the same name within a second
        File saved = new File(folder, "saved_log.db");
        assertTrue(backups[0].renameTo(saved));
        SiteLogger logs = new SiteLogger(app);
        logs.deleteAllRows("sites");

        // The import makes a backup of its own first, hence two files afterwards. Its message
        // counts 2 entries, CDMA and LTE, of which one is in sites_lte.
        chooseImport(saved);
        assertEquals("Database with 2 entries imported successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, logs.countRows("sites_lte"));
        assertEquals(2, folder.listFiles().length);

        File notes = new File(folder, "notes.db");
        try (FileWriter out = new FileWriter(notes)) {
            out.write("not a database");
        }
        // A file that is not a database is refused, and the log restored above stays as it was.
        chooseImport(notes);
        assertEquals("Database import failed: File corrupt or improperly structured.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, logs.countRows("sites_lte"));
    }

    @Test
    public void gciCleanupsRemoveDuplicateAndNullGciEntries() {
        // Rows are inserted straight into the table: one under PLMN 310260 with the GCI the
        // service logged for 310120, then, because values is reused, one under 310260 with a null
        // GCI and PCI 7. Traced: the duplicate cleanup deletes both rows that share the GCI (2),
        // and the null cleanup deletes the third (1), leaving 0.
        SiteLogger logs = new SiteLogger(app);
        SQLiteDatabase db = SiteDatabaseHelper.getInstance(app).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("plmn", "310260");
        values.put("gci", "0A1B2C01");
        db.insert("sites_lte", null, values);
        values.putNull("gci");
        values.put("pci", 7);
        db.insert("sites_lte", null, values);

        menu(R.id.menuLogsCleanupGciDupes);
        assertTrue(message().contains("All 2 LTE entries with duplicate GCIs"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Deleted 2 duplicate GCI entries.", ShadowToast.getTextOfLatestToast());
        // Run again with no duplicates left, the menu shows a toast instead of a confirmation
        // dialog.
        menu(R.id.menuLogsCleanupGciDupes);
        assertEquals("No LTE entries with duplicate GCIs are logged.", ShadowToast.getTextOfLatestToast());
        menu(R.id.menuLogsCleanupGciNulls);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Deleted 1 null GCI entries.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, logs.countRows("sites_lte"));
    }

    @Test
    public void exportWritesTheThreeSiteLogsAsCsv() throws Exception {
        menu(R.id.menuLogsExportSites);
        idle();
        String[] lines = ShadowToast.getTextOfLatestToast().split("\n");
        assertTrue(lines[0].startsWith("CDMA site log exported to SignalCheck/"));
        File lte = new File(Environment.getExternalStorageDirectory(), lines[2].substring(lines[2].indexOf("SignalCheck/")));
        List<String> csv = Files.readAllLines(lte.toPath());
        // One LTE site is logged, so the file holds its first line plus one row, with the GCI as
        // it was logged.
        assertEquals(2, csv.size());
        assertTrue(csv.get(1).contains(",310120,0A1B2C01,101,7,8665,"));
    }

    @Test
    public void decimalGciExportAlsoTakesLteSitesWithoutGci() throws Exception {
        // Decimal style is set before the export. A site with no GCI is added directly, and the
        // file then has three lines, so that site is exported too, while the logged site's GCI
        // appears as 169552897.
        prefs().edit().putString("lte_cellid_style", "decimal").commit();
        ContentValues noGci = new ContentValues();
        noGci.put("plmn", "310120");
        noGci.put("pci", 212);
        SiteDatabaseHelper.getInstance(app).getWritableDatabase().insert("sites_lte", null, noGci);
        menu(R.id.menuLogsExportSites);
        idle();
        String[] lines = ShadowToast.getTextOfLatestToast().split("\n");
        assertTrue(lines[2], lines[2].startsWith("LTE site log exported to SignalCheck/"));
        File lte = new File(Environment.getExternalStorageDirectory(), lines[2].substring(lines[2].indexOf("SignalCheck/")));
        List<String> csv = Files.readAllLines(lte.toPath());
        assertEquals(3, csv.size());
        assertTrue(csv.get(1).contains(",310120,169552897,101,7,8665,"));
    }

    @Test
    public void baseStationAddressComesFromTheGeocoderIsCachedAndOpensTheMap() throws Exception {
        GeocoderAnswer.address("1 Tower Rd, Hilltown, ST 00000");
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        CdmaCellLocation tower = new CdmaCellLocation();
        // 40.0, -75.0 in quarter seconds
        tower.setCellLocationData(1234, 576000, -1080000, 4183, 5);
        shadowOf(telephony).setCellLocation(tower);
        pass();
        TextView bsl = main.findViewById(R.id.cdmaBsl);
        // The label drops the last comma part of the geocoder's line, and the cache stores that
        // shortened text at the tower's coordinates.
        assertEquals("BSL: 1 Tower Rd, Hilltown", bsl.getText().toString());
        assertEquals("1 Tower Rd, Hilltown", new BslCache(app).lookupAddress(40.0, -75.0));
        bsl.performClick();
        // Advances the main looper clock by 300 ms and runs what falls due in that time, before
        // the test reads the activity the click started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent map = shadowOf(app).getNextStartedActivity();
        // The map URI puts the tower position in both the geo part and the query, labelled with
        // the base station ID in brackets and the short address.
        assertEquals("geo:40.0,-75.0?q=40.0,-75.0 ([1234] 1 Tower Rd, Hilltown)", map.getData().toString());

        menu(R.id.menuLogsClearBSL);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Successfully deleted BSL Cache.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new BslCache(app).countEntries());
    }

    // Picks a file in the import chooser and confirms it
    private void chooseImport(File file) {
        menu(R.id.menuLogsImportDB);
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView list = findView(chooser.getWindow().getDecorView(), ListView.class);
        // Clicks the chooser entry whose text equals the file name; the chooser lists names, not
        // paths.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (file.getName().equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
            }
        }
        idle();
        // The confirmation is a framework AlertDialog, so dialog() would fail its cast.
        // ShadowAlertDialog returns it instead, and its positive button starts the import.
        android.app.AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Registered cells get TAC 7; the others get Integer.MAX_VALUE, the platform's unavailable
     * value. Every cell is in PLMN 310120 on EARFCN 8665 with the same signal values, RSRP -100
     * among them.
     */
    private static CellInfo lteCell(boolean registered, int ci, int pci) {
        return CellInfoLteBuilder.newBuilder().setRegistered(registered)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("310").setMnc("120").setCi(ci).setPci(pci)
                        .setTac(registered ? 7 : Integer.MAX_VALUE).setEarfcn(8665).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-100).setRsrq(-10).setRssnr(50).setRssi(-80).build())
                .build();
    }

    /** Answers every address lookup of the app's own Geocoder instances. */
    @Implements(Geocoder.class)
    public static class GeocoderAnswer {
        /**
         * Shared by every instance and every test. It starts empty, so lookups find no address
         * until address() is called, and afterwards it keeps the last address set.
         */
        static List<Address> answer = new ArrayList<>();

        static void address(String line) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, line);
            answer = Collections.singletonList(address);
        }

        /**
         * Makes Geocoder.isPresent answer true.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Ignores the coordinates and the result limit, and returns the same list on every call.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return answer;
        }
    }
}
