/*
 * Exercises the storage helpers directly under Robolectric, without the main screen: SiteLogger
 * saving, merging and querying LTE sites and notes, backup and import through DbFileUtil and
 * SiteLogger, the BSL address cache, the provider table, and the GeoUtil distance and bearing
 * maths. setUp runs before each test, calling TestDb.reset and then building a new SiteLogger on
 * the application context.
 */
package com.tortario.signalcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private Context context;
    private SiteLogger logger;

    @Before
    public void setUp() throws Exception {
        TestDb.reset();
        context = RuntimeEnvironment.getApplication();
        logger = new SiteLogger(context);
    }

    /**
     * Builds an LTE row with a fixed PLMN (310120), TAC (7), channel (8665) and time (1000), so
     * tests vary only the GCI, PCI, RSRP and device position; TAC 7 is what getLteNoteByPciTac
     * later matches.
     */
    private static SiteLogger.LteSiteRow lte(String gci, int pci, int rsrp, double lat, double lng) {
        SiteLogger.LteSiteRow row = new SiteLogger.LteSiteRow();
        row.lastTime = 1000;
        row.plmn = "310120";
        row.gci = gci;
        row.pci = pci;
        row.tac = 7;
        row.dlChannel = 8665;
        row.rsrp = rsrp;
        row.deviceLatitude = lat;
        row.deviceLongitude = lng;
        return row;
    }

    @Test
    public void lteSiteIsSavedThenUpdatedWithTheStrongerReading() {
        // Three saves of one GCI: the first returns "new" and the later ones "existing". RSRP goes
        // -110, -90, -100 and the stored value stays -90, the strongest. The device latitude
        // follows the last save (41.0), and the table still holds a single row.
        assertEquals("new", logger.saveLteSite(lte("0A1B2C01", 101, -110, 0, 0), null));
        assertEquals("existing", logger.saveLteSite(lte("0A1B2C01", 101, -90, 40.0, -75.0), null));
        assertEquals("existing", logger.saveLteSite(lte("0A1B2C01", 101, -100, 41.0, -76.0), null));
        SiteLogger.LteSiteRow row = logger.queryLteSite("310120", "0A1B2C01");
        assertEquals(-90, row.rsrp);
        assertEquals(41.0, row.deviceLatitude, 0.0);
        assertEquals(1, logger.countRows("sites_lte"));
        // 311490 shares its LTE sites with 310120
        assertTrue(logger.queryLteSite("311490", "0A1B2C01").rowId > 0);
    }

    @Test
    public void notesAreFoundBySiteNeighbourAndKeys() {
        logger.saveLteSite(lte("0A1B2C01", 101, -90, 40.0, -75.0), null);
        logger.saveLteSite(lte("0A1B2C02", 102, -90, 40.0, -75.0), null);
        // Two sectors, GCIs ending 01 and 02, are logged at the same position, and the note is
        // saved through sector 01 with a null third argument.
        assertEquals("existing", logger.saveLteUserNote("310120", "0A1B2C01", null, "Water tower"));
        // the note goes to every sector of the site
        assertEquals("Water tower", logger.getLteNoteByGci("310120", "0A1B2C02"));
        // A PCI and TAC pair finds the note too, but the same PCI with TAC 0 gives null, so both
        // keys must match.
        assertEquals("Water tower", logger.getLteNoteByPciTac("310120", 102, 7));
        assertNull(logger.getLteNoteByPciTac("310120", 102, 0));
        // neighbour 0.1 degree north: about 6.9 mi, bearing 180 from the device
        assertEquals("Water tower [6.91 mi 180]", logger.getLteNeighborNote("310120", 101, 40.1, -75.0));
        // Worked number for the line above: 0.1 degree of latitude at 69.09 miles per degree is
        // 6.909, shown as 6.91. A device at 45.0, five degrees away, gets an empty string instead
        // of a hint.
        assertEquals("", logger.getLteNeighborNote("310120", 101, 45.0, -75.0));

        logger.saveCdmaUserNote(4183, 5, 1234, "Hilltop");
        assertEquals("Hilltop", logger.getCdmaSiteNote(4183, 5, 1234));
        // An unmatched CDMA key gives an empty string, unlike the LTE PCI and TAC lookup, which
        // gives null.
        assertEquals("", logger.getCdmaSiteNote(4183, 5, 999));
    }

    @Test
    public void backupImportsBackAndCorruptFileIsRefused() throws Exception {
        logger.saveLteSite(lte("0A1B2C01", 101, -90, 40.0, -75.0), null);
        // Copies the live database file found through the helper's path. copyFile reports "ok" on
        // success; the last assertion shows it returns an error text naming FileNotFoundException,
        // instead of throwing, when the source is missing.
        String path = SiteDatabaseHelper.getInstance(context).getReadableDatabase().getPath();
        File backup = new File(context.getCacheDir(), "backup.db");
        assertEquals("ok", DbFileUtil.copyFile(new File(path), backup));
        assertEquals(1, DbFileUtil.countDbEntries(backup));

        // Empties the sites tables, so the later count of 1 can only come from the import.
        logger.deleteAllRows("sites");
        assertEquals(0, logger.countRows("sites_lte"));
        assertEquals("Database with 1 entries imported successfully.", logger.importDatabase(backup));
        // The count goes through a new SiteLogger made after TestDb.reset, so the imported row
        // must outlast the logger that imported it.
        TestDb.reset();
        assertEquals(1, new SiteLogger(context).countRows("sites_lte"));

        File junk = new File(context.getCacheDir(), "junk.db");
        try (FileWriter out = new FileWriter(junk)) {
            out.write("not a database");
        }
        // A text file is not a readable database: countDbEntries reports -1, and importDatabase
        // returns the failure message.
        assertEquals(-1, DbFileUtil.countDbEntries(junk));
        assertEquals("Database import failed: File corrupt or improperly structured.", logger.importDatabase(junk));
        assertTrue(DbFileUtil.copyFile(new File(context.getCacheDir(), "missing.db"), backup).contains("FileNotFoundException"));
    }

    @Test
    public void bslCacheStoresAddressesAndDeletes() {
        BslCache cache = new BslCache(context);
        // An address not yet cached reads as an empty string, not null.
        assertEquals("", cache.lookupAddress(40.5, -75.25));
        cache.saveAddress(40.5, -75.25, "1 Main St");
        assertEquals("1 Main St", cache.lookupAddress(40.5, -75.25));
        assertEquals(1, cache.countEntries());
        assertEquals("Successfully deleted BSL Cache.", cache.deleteCache());
    }

    @Test
    public void providerTableIsLoadedAndLookedUp() {
        ProviderDatabase providers = new ProviderDatabase(context);
        // Forced load. Lookups then key on a column name, either mccmnc or sid, and an unknown
        // value gives null.
        assertTrue(providers.createProviderDatabase(true));
        assertEquals("Sprint", providers.lookupValue("mccmnc", 310120));
        assertEquals("Verizon", providers.lookupValue("sid", 4183));
        assertNull(providers.lookupValue("sid", 1));
        assertEquals("Sprint", providers.lookupName("00000000"));
        int sids = providers.countProviders("sid");
        assertTrue(sids > 0);
        // not forced: the loaded table stays
        assertTrue(providers.createProviderDatabase(false));
        assertEquals(sids, providers.countProviders("sid"));
    }

    @Test
    public void geoDistanceAndBearing() {
        // One degree of latitude along a meridian is 111.19 km, or 69.09 miles. Bearings come back
        // as whole degrees: 90 for due east and 270 for due west.
        assertEquals(111.19, GeoUtil.distanceKm(0, 0, 1, 0), 0.01);
        assertEquals(69.09, GeoUtil.distanceMiles(0, 0, 1, 0), 0.01);
        assertEquals(90, GeoUtil.bearingDegrees(0, 0, 0, 1));
        assertEquals(270, GeoUtil.bearingDegrees(0, 0, 0, -1));
    }
}
