/*
 * Main screen of the signal monitor. It starts the background signal service, and the location
 * service if enabled, then redraws its rows each time that service sends a local "UPDATED"
 * broadcast. The reported texts, meter levels and site identifiers are copied into views and
 * fields. Which radio rows are visible is then worked out from those new values plus the display
 * preferences, and the CDMA panel or the GSM panel is shown according to what the service reports.
 * Fields such as the site IDs, the last location and the note text box are shared between the
 * receiver, the note dialogs and several AsyncTasks, which geocode coordinates, fetch the external
 * IP or query whois. The update receiver lives from onResume to onPause, while the shortcut
 * receivers live from onCreate until exitApp or onDestroy, and the preference listener until exitApp.
 */
package com.tortario.signalcheck;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ar.com.daidalos.afiledialog.FileChooserDialog;
import ar.com.daidalos.afiledialog.FileChooserLabels;

import com.intentfilter.androidpermissions.PermissionManager;
import com.intentfilter.androidpermissions.models.DeniedPermission;
import com.intentfilter.androidpermissions.models.DeniedPermissions;
import com.splunk.mint.Mint;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SignalCheckActivity extends AppCompatActivity
{
	/**
	 * Tag used by every Log call in this activity and in its inner tasks, so all of their output
	 * can be filtered together.
	 */
	private static final String APPTAG = "SignalCheckProActivity";

	// Views
	private TextViewScp networkValue, gNetworkValue, cdmaTitle, cdmaValue, evdoTitle, evdoValue, gsmTitle, gsmValue, lteTitle, lteValue, nrTitle, nrValue, wifiTitle, wifiValue;
	/**
	 * Each g-prefixed view is written with the same value as its plain twin on every broadcast.
	 * Its visibility, though, is only managed inside the gsmActive branch of the receiver.
	 */
	private TextViewScp gLteTitle, gLteValue, gNrTitle, gNrValue, gWifiTitle, gWifiValue;
	/**
	 * Progress values come straight from the broadcast extras, with missing extras read as 0. The
	 * visibility rules later read getProgress() back and treat 0 or less as no signal.
	 */
	private ProgressBar cdmaMeter, evdoMeter, gsmMeter, lteMeter, nrMeter, wifiMeter;
	private ProgressBar gLteMeter, gNrMeter, gWifiMeter;
	private TextViewScp diagnosticsValue, timelocValue, gTimelocValue;
	/**
	 * Only one of these three scroll views is visible at a time. Diagnostics is shown while
	 * diagnosticsShown is true; otherwise GSM is shown when gsmActive is true, and CDMA in every
	 * other case.
	 */
	private ScrollView cdmaScroll, gsmScroll, diagnosticsScroll;
	private RelativeLayout cdmaLayout, gsmLayout, diagnosticsLayout;
	private TextViewScp cdmaBslView, ipValue, gIpValue;
	/**
	 * Every status icon has a twin for the other panel, and each setter below changes both, so the
	 * two panels never disagree.
	 */
	private ImageButton locServiceIcon, gLocServiceIcon;
	private ImageButton logSitesIcon, gLogSitesIcon;
	private ImageButton logTrailsIcon, gLogTrailsIcon;
	private ImageButton noCallsIcon, gNoCallsIcon;
	private ImageButton wifiCallingIcon, gWifiCallingIcon;
	private Button resetButton, gResetButton;
	/**
	 * Thin accent lines, tinted with a provider color when the accentcolor preference is
	 * "provider" and hidden otherwise.
	 */
	private View lteLine, gLteLine, nrLine, gNrLine, cdmaLine, gsmLine;
	private ActionBar actionBar;
	/**
	 * Shared by whichever note dialog opened last. The Save handlers and NoteGeocodeTask read and
	 * write this field rather than a copy kept by the dialog, so opening a new dialog redirects
	 * them to the new text box.
	 */
	private EditText noteEdit;

	// Variables for broadcast receivers
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Shortcut receivers registered in onCreate and unregistered in exitApp and onDestroy. Each one listens
	 * for its own action string, and the menu sends those same actions.
	 */
	private ShortcutBandMode bandModeShortcut;
	private ShortcutData dataShortcut;
	private ShortcutDebug debugShortcut;
	private ShortcutRadioInfo radioInfoShortcut;
	private SignalCheckReset resetReceiver;

	// Internal variables
	private static final int sdkVersion = Build.VERSION.SDK_INT;	// Device SDK version
	/**
	 * Compared with the stored cl_version in onCreate to decide whether the change log is due, and
	 * placed in the subject of every diagnostics report.
	 */
	private static final String versionCode = String.valueOf(46210);
	/**
	 * lastCdmaLat and lastCdmaLong hold the tower coordinates already handled, so the BSL lookup
	 * runs only when the tower position changes. Setting them to 0 forces the next valid broadcast
	 * to look the address up again.
	 */
	private double cdmaLat, cdmaLong, lastCdmaLat, lastCdmaLong;	// Tower coordinates and previous
	/**
	 * cdmaBid starts at -1, so the BSL condition (cdmaBid >= 0) fails until the first broadcast
	 * supplies a value; from then on a missing extra becomes 0. geocodeFailures is only logged.
	 */
	private int geocodeFailures, cdmaSid, cdmaNid, cdmaBid = -1, gsmLac, gsmCid, gsmPsc, lteBand;
	/**
	 * layoutPadding is parsed from main_layout_padding in onResume. The two colors are replaced by
	 * every broadcast, with 0 when the extra is missing.
	 */
	private int layoutPadding, providerColor, provider1xColor;		// Theme values
	/**
	 * The last known position, copied from each broadcast. The Here buttons of the note dialogs
	 * geocode it, and the CDMA dialog disables Here when it is not a valid coordinate.
	 */
	private double locLat, locLong;									// Current location
	/**
	 * Flags overwritten by every broadcast, which decide row visibility and the panel shown.
	 * diagnosticsEnabled is set false in onCreate and only gates the Diagnostics menu item.
	 */
	private boolean signalActive, gsmActive, is800, lteActive, nrActive, validLteSite, diagnosticsEnabled;
	/**
	 * billingOpened and preferencesOpened stop onStop from exiting while those screens are open.
	 * needsRestart is raised by the preference listener and consumed in onResume.
	 */
	private boolean diagnosticsShown, billingOpened, needsRestart;
	private boolean dataConnected, preferencesOpened;
	/**
	 * The site notes come from getStringExtra and are null when the extra is absent. That is why
	 * the BSL hiding check tests cdmaSiteNote for null before its length.
	 */
	private String diagnosticsText, netType, bslText = "", towerAddress = "", cdmaSiteNote = "", gsmSiteNote = "", lteSiteNote = "";
	/**
	 * These defaults only last until the first broadcast. After that, a broadcast without the
	 * label extras leaves lteLabel and nrLabel null.
	 */
	private String appName, buildDate, activePlmn = "", lteGci = "", secondaryGci = "", lteGciDisplay, lteLabel = "LTE", nrLabel = "5G-NR";
	/**
	 * Shown in onCreate until an update arrives. It is dismissed by the receiver, by onPause and
	 * by exitApp, whichever comes first.
	 */
	private ProgressDialog waitDialog;
	/**
	 * Written by CdmaGeocodeTask on its worker thread and handed to onPostExecute through
	 * GeocodeResult.address.
	 */
	private Address cdmaAddress;
	/**
	 * launchIntent is rebuilt by each menu case that opens a system screen; it holds no state
	 * between those cases.
	 */
	private Intent serviceIntent, locServiceIntent, launchIntent;
	private SharedPreferences prefs;
	/**
	 * Kept in a field because SharedPreferences holds change listeners only weakly. An anonymous
	 * listener with no strong reference could be garbage collected and stop firing.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Created once in onCreate and used by the startup prompts, the note dialogs and every Logs
	 * menu action.
	 */
	private SiteLogger logDatabase;
	/**
	 * Created when the tower coordinates change, or on demand by Clear BSL Cache, so it is null
	 * until one of those happens.
	 */
	private BslCache bslCache;
	/**
	 * Wraps the runtime permission request. Every log-file and diagnostics action goes through its
	 * checkPermissions callback.
	 */
	private PermissionManager permissionManager;

	/**
	 * Shows a file chooser over the SignalCheck folder on external storage. After the user
	 * confirms a file, the current log database is backed up and then replaced by the chosen file,
	 * and each step's result string is shown as a toast. The import menu case calls this only
	 * after storage permission has been granted.
	 */
	@SuppressLint("MissingPermission")
	private void importDatabase()
	{
		// Get the count of existing logs, to include in the import warning
		int logCount = logDatabase.countRows("sites_cdma") + logDatabase.countRows("sites_gsm") + logDatabase.countRows("sites_lte") + logDatabase.countRows("trails_cdma") + logDatabase.countRows("trails_gsm") + logDatabase.countRows("trails_lte");

		// The warning includes the total row count of the three site tables and three trail
		// tables, so the user sees how many entries the import would replace.
		FileChooserLabels scsProperties = new FileChooserLabels();
		scsProperties.messageConfirmSelection = "Importing: $file_name"
		+ "\n\nAre you SURE you want to do this?"
		+ " ALL site and trail entries will be replaced. This includes all user notes."
		+ "\n\nThe existing log database (" + logCount + " entries) will be backed up before importing."
		+ "\n\nSignalCheck will attempt to verify that this is a valid sqlite database with the proper structure, "
		+ "but users should be aware that an invalid file may produce unpredictable results.";
		scsProperties.labelConfirmYesButton = "Import";
		scsProperties.labelConfirmNoButton = "Cancel";

		// Show a file chooser dialog
		FileChooserDialog FileOpenDialog = new FileChooserDialog(this);
		FileOpenDialog.setTitle("Import database");
		// setFilter takes a regular expression: ".*db" matches any name ending in "db", such as
		// "logs.db", and also a name like "mydb" that has no dot.
		FileOpenDialog.setFilter(".*db");	// Pattern to match db files
		FileOpenDialog.loadFolder(Environment.getExternalStorageDirectory() + "/SignalCheck/");
		FileOpenDialog.setLabels(scsProperties);
		FileOpenDialog.setShowConfirmation(true, false);	// Confirm selection, not creation
		FileOpenDialog.show();
		FileOpenDialog.addListener(new FileChooserDialog.OnFileSelectedListener() {
			@Override
			public void onFileSelected(Dialog source, File file)
			{
				// The backup runs before the import so the entries being replaced can be
				// recovered. Both calls return message strings, shown one after the other.
				source.dismiss();
				showToast(logDatabase.backupLogDatabase());		// Backup current logs
				showToast(logDatabase.importDatabase(file));	// Import the selected DB
			}

			@Override
			public void onFileSelected(Dialog source, File file, String absPath)
			{
				// Called when a new file name is entered; shows the created file name
				source.dismiss();
				Toast.makeText(source.getContext(), "File created: " + file.getName() + "/" + absPath, Toast.LENGTH_LONG).show();
			}
		});
	}
	/**
	 * Counts the log entries flagged by countClearB41Sites and offers to delete them. The
	 * prompt_clwr flag decides whether onCreate calls this again: it stays true only for "Ask me
	 * later", and becomes false after either other button or when the count is zero.
	 */
	private void promptRemoveMisidentifiedSites()
	{
		int clwrCount = logDatabase.countClearB41Sites();
		if (clwrCount > 0)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(appName);
			builder.setMessage("Previous versions of SignalCheck misidentified some Sprint LTE band 41 sites. This issue has been resolved in this version." +
			"\n\nThere are " + clwrCount + " entries in your Site Log that appear to be Sprint B41 sites formerly owned by Clearwire that may not be accurate. " +
			"It is recommended that you delete all of these entries to ensure reliable data from this point forward." +
			"\n\nWould you like to automatically remove these entries? You will not be prompted again unless you choose 'Ask me later'.");
			builder.setNegativeButton("Do not remove", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					// Keeps the entries and turns the prompt off, so it is never shown again.
					prefsEditor.putBoolean("prompt_clwr", false).apply();
				}
			});
			builder.setNeutralButton("Ask me later", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					prefsEditor.putBoolean("prompt_clwr", true).apply();
				}
			});
			builder.setPositiveButton("Yes, remove", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					showToast(logDatabase.deleteClearB41Sites());
					prefsEditor.putBoolean("prompt_clwr", false).apply();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		else
		{
			// With nothing to clean up, the prompt is turned off permanently, and later launches
			// skip the count query.
			prefsEditor.putBoolean("prompt_clwr", false).apply();
		}
	}
	/**
	 * Confirmation dialog around deleteDuplicateGciSites. The caller builds the warning, including
	 * the count, and only calls this when duplicates exist.
	 */
	private void promptCleanupDuplicateGcis(String warning)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Cleanup Duplicate LTE GCIs");
		builder.setMessage(warning);
		builder.setNegativeButton("Cancel", null);
		builder.setPositiveButton("Remove Duplicate GCI Entries", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				showToast(logDatabase.deleteDuplicateGciSites());
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	/**
	 * The same confirmation pattern for LTE rows with null GCIs. It is used both by the one-time
	 * prompt in onCreate and by the Logs menu.
	 */
	private void promptCleanupNullGcis(String warning)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Cleanup Null LTE GCIs");
		builder.setMessage(warning);
		builder.setNegativeButton("Cancel", null);
		builder.setPositiveButton("Remove Null GCI Entries", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				showToast(logDatabase.deleteNullGciSites());
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	/**
	 * Opens an editable note for one CDMA site, filled with the existing note. Save trims the text
	 * and stores it under sid/nid/bid. Here replaces the text with the geocoded address of the
	 * current location without closing the dialog.
	 */
	private void showCdmaNoteDialog(final int sid, final int nid, final int bid, String note)
	{
		LinearLayout container = new LinearLayout(this);
		container.setOrientation(LinearLayout.VERTICAL);
		// Reassigning the shared field points Save and NoteGeocodeTask at this dialog's text box.
		noteEdit = new EditText(this);
		// Text input with the first letter of each word capitalised automatically.
		noteEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		if (note != null)
			noteEdit.append(note);
		container.addView(noteEdit);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The BID appears in decimal and in hex. For example sid 4183, nid 2, bid 4660 gives
		// "4183/2/4660 (x1234)".
		builder.setTitle("Enter note for CDMA 1X site " + sid + "/" + nid + "/" + bid + " (x" + String.format("%X", bid) + "):");
		builder.setView(container);
		builder.setNegativeButton("Cancel", null);
		// Registered with a null listener only so that the button exists; its real handler is
		// attached in onShow.
		builder.setNeutralButton("Here", null);
		builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				String note = noteEdit.getText().toString().trim();
				// sid, nid and bid are the final parameters captured when the dialog opened. A
				// broadcast arriving while the user types cannot change which site the note is
				// saved under.
				logDatabase.saveCdmaUserNote(sid, nid, bid, note);
			}
		});
		final AlertDialog dialog = builder.create();
		// Allow the "Here" neutral button to refresh the site location
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface iface)
			{
				// Dialog buttons exist only once the dialog is shown, so the handler is attached
				// here. A View.OnClickListener set directly on the button replaces the dialog's
				// default handling. The dialog therefore stays open while the lookup fills the
				// text box.
				Button neutralButton = ((AlertDialog) iface).getButton(AlertDialog.BUTTON_NEUTRAL);
				neutralButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view)
					{
						noteEdit.setText("Getting your location..");
						noteEdit.setSelection(noteEdit.getText().length());
						// Uses the location fields as they are at click time. The formatted
						// address or an error text arrives later in noteEdit, through
						// NoteGeocodeTask.onPostExecute.
						new NoteGeocodeTask().execute(locLat, locLong);
					}
				});
			}
		});
		// Opens the soft keyboard together with the dialog so typing can start at once.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dialog.show();
		// Disable the neutral "Here" button if no location is available on initialization
		Log.d(APPTAG, "currentLatLong=[" + locLat + "," + locLong + "]");
		// getButton has to come after show(), because the buttons are created on first show. An
		// invalid latitude or longitude leaves Here disabled for the life of this dialog.
		if (!AppUtil.isValidLatitude(locLat) || !AppUtil.isValidLongitude(locLong))
			dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
	}
	/**
	 * GSM counterpart of the CDMA note dialog, keyed by PLMN, LAC, CID and PSC.
	 */
	private void showGsmNoteDialog(final String plmn, final int lac, final int cid, final int psc, String note)
	{
		LinearLayout container = new LinearLayout(this);
		container.setOrientation(LinearLayout.VERTICAL);
		noteEdit = new EditText(this);
		noteEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		if (note != null)
			noteEdit.append(note);
		container.addView(noteEdit);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The PSC is shown as at least three zero-padded hex digits, so psc 10 appears as "x00A".
		builder.setTitle("Enter note for GSM site " + plmn + "/" + lac + "/" + cid + "/" + psc + " (x" + String.format("%03X", psc) + "):");
		builder.setView(container);
		builder.setNegativeButton("Cancel", null);
		builder.setNeutralButton("Here", null);
		builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				String note = noteEdit.getText().toString().trim();
				logDatabase.saveGsmUserNote(plmn, lac, cid, psc, note);
			}
		});
		// Declared as Dialog, so each AlertDialog-specific call below needs a cast.
		final Dialog dialog = builder.create();
		// Allow the "Here" neutral button to refresh the site location
		((AlertDialog) dialog).setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface iface)
			{
				Button neutralButton = ((AlertDialog) iface).getButton(AlertDialog.BUTTON_NEUTRAL);
				neutralButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view)
					{
						noteEdit.setText("Getting your location..");
						noteEdit.setSelection(noteEdit.getText().length());
						new NoteGeocodeTask().execute(locLat, locLong);
					}
				});
			}
		});
		// Replaces the listener above; the "Here" button shows a wait message while looking up the location
		((AlertDialog) dialog).setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface iface)
			{
				Button neutralButton = ((AlertDialog) iface).getButton(AlertDialog.BUTTON_NEUTRAL);
				neutralButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view)
					{
						noteEdit.setText("Please wait..");
						noteEdit.setSelection(noteEdit.getText().length());
						new NoteGeocodeTask().execute(locLat, locLong);
					}
				});
			}
		});

		// Unlike the CDMA dialog, this one never disables Here when the location is invalid.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dialog.show();
	}
	/**
	 * LTE note dialog. plmn, gci and secondaryGci key the saved note, while lteGciDisplay only
	 * shapes the title.
	 */
	private void showLteNoteDialog(final String plmn, final String gci, final String secondaryGci, String note, String lteGciDisplay)
	{
		LinearLayout container = new LinearLayout(this);
		container.setOrientation(LinearLayout.VERTICAL);
		noteEdit = new EditText(this);
		noteEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		if (note != null)
			noteEdit.append(note);
		container.addView(noteEdit);

		// Strip the display prefix; mask the last two digits if the GCI display contains "-" or the GCI
		String displayGci;
		// lteGciDisplay must be non-null and at least 5 characters long, or 7 in the masked
		// branch, or substring throws. Example: "ABCDE12345678" with no "-" and without the gci
		// gives "12345678"; with either present it gives "123456xx".
		if (!lteGciDisplay.contains("-") && !lteGciDisplay.contains(gci))
			displayGci = lteGciDisplay.substring(5);
		else
			displayGci = lteGciDisplay.substring(5, lteGciDisplay.length() - 2) + "xx";

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Enter note for LTE site " + displayGci + ":");
		builder.setView(container);
		builder.setNegativeButton("Cancel", null);
		builder.setNeutralButton("Here", null);
		builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				String note = noteEdit.getText().toString().trim();
				// Saved under the PLMN and both GCIs captured when the dialog opened, not under
				// the values of any later broadcast.
				logDatabase.saveLteUserNote(plmn, gci, secondaryGci, note);
			}
		});
		final Dialog dialog = builder.create();
		// Allow the "Here" neutral button to refresh the site location
		((AlertDialog) dialog).setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface iface)
			{
				Button neutralButton = ((AlertDialog) iface).getButton(AlertDialog.BUTTON_NEUTRAL);
				neutralButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view)
					{
						noteEdit.setText("Getting your location..");
						noteEdit.setSelection(noteEdit.getText().length());
						new NoteGeocodeTask().execute(locLat, locLong);
					}
				});
			}
		});
		// Replaces the listener above; the "Here" button shows a wait message while looking up the location
		((AlertDialog) dialog).setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface iface)
			{
				Button neutralButton = ((AlertDialog) iface).getButton(AlertDialog.BUTTON_NEUTRAL);
				neutralButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view)
					{
						noteEdit.setText("Please wait..");
						noteEdit.setSelection(noteEdit.getText().length());
						new NoteGeocodeTask().execute(locLat, locLong);
					}
				});
			}
		});

		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dialog.show();
	}

	/**
	 * Handles each UPDATED broadcast from the service. Texts and meter levels are written first,
	 * because the visibility rules below read them back from the views (getProgress, getText)
	 * rather than from the intent. Missing extras become 0, false or null.
	 */
	private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{

			networkValue.setText(intent.getStringExtra("textViewNetworkValue"));
			gNetworkValue.setText(intent.getStringExtra("textViewNetworkValue"));

			cdmaValue.setText(intent.getStringExtra("textViewCdmaValue"));
			cdmaMeter.setProgress(intent.getIntExtra("meterCdmaValue", 0));

			evdoValue.setText(intent.getStringExtra("textViewEvdoValue"));
			evdoMeter.setProgress(intent.getIntExtra("meterEvdoValue", 0));

			gsmValue.setText(intent.getStringExtra("textViewGsmValue"));
			gsmMeter.setProgress(intent.getIntExtra("meterGsmValue", 0));

			lteValue.setText(intent.getStringExtra("textViewLteValue"));
			lteMeter.setProgress(intent.getIntExtra("meterLteValue", 0));

			nrValue.setText(intent.getStringExtra("textViewNrValue"));
			nrMeter.setProgress(intent.getIntExtra("meterNrValue", 0));

			wifiValue.setText(intent.getStringExtra("textViewWifiValue"));
			wifiMeter.setProgress(intent.getIntExtra("meterWifiValue", 0));


			gLteValue.setText(intent.getStringExtra("textViewLteValue"));
			gLteMeter.setProgress(intent.getIntExtra("meterLteValue", 0));

			gNrValue.setText(intent.getStringExtra("textViewNrValue"));
			gNrMeter.setProgress(intent.getIntExtra("meterNrValue", 0));

			gWifiValue.setText(intent.getStringExtra("textViewWifiValue"));
			gWifiMeter.setProgress(intent.getIntExtra("meterWifiValue", 0));

			// Kept for the diagnostics view and for the Send Diagnostics report. Both read this
			// field rather than the intent.
			diagnosticsText = intent.getStringExtra("textViewDiagnosticsValue");
			gsmActive = intent.getBooleanExtra("isGsm", false);
			is800 = intent.getBooleanExtra("is800", false);
			lteActive = intent.getBooleanExtra("isLte", false);
			nrActive = intent.getBooleanExtra("isNr", false);
			signalActive = intent.getBooleanExtra("signalActive", false);
			netType = intent.getStringExtra("netType");
			lteBand = intent.getIntExtra("lteBand", 0);
			lteLabel = intent.getStringExtra("lteLabel");
			nrLabel = intent.getStringExtra("nrLabel");

			timelocValue.setText(intent.getStringExtra("textViewTimelocValue"));
			gTimelocValue.setText(intent.getStringExtra("textViewTimelocValue"));

			// Site log data
			cdmaLat = intent.getDoubleExtra("cdmaLat", 0);
			cdmaLong = intent.getDoubleExtra("cdmaLong", 0);
			cdmaSid = intent.getIntExtra("cdmaSid", 0);
			cdmaNid = intent.getIntExtra("cdmaNid", 0);
			cdmaBid = intent.getIntExtra("cdmaBid", 0);
			// activePlmn can become null here. editGsmNote checks it explicitly, while editLteNote
			// relies on the service's validLteSite flag.
			activePlmn = intent.getStringExtra("activePlmn");
			gsmLac = intent.getIntExtra("gsmLac", 0);
			gsmCid = intent.getIntExtra("gsmCid", 0);
			gsmPsc = intent.getIntExtra("gsmPsc", 0);
			lteGci = intent.getStringExtra("lteGci");
			secondaryGci = intent.getStringExtra("secondaryGci");
			cdmaSiteNote = intent.getStringExtra("cdmaSiteNote");
			gsmSiteNote = intent.getStringExtra("gsmSiteNote");
			lteSiteNote = intent.getStringExtra("lteSiteNote");
			// The site fields above stay valid only until the next broadcast. The edit handlers
			// read them at tap time and pass them to the dialogs as final values.
			validLteSite = intent.getBooleanExtra("validLteSite", false);

			// Mobile network sharing icon
			setNoCallsIconVisible(intent.getBooleanExtra("callsAvailable", false));

			// Location service data
			locLat = intent.getDoubleExtra("locLat", 0);		// Last known location
			locLong = intent.getDoubleExtra("locLong", 0);

			// Wi-Fi Calling icon
			setWifiCallingIconVisible(intent.getBooleanExtra("wifiCalling", false));

			// GCI display text from the service
			lteGciDisplay = intent.getStringExtra("lteGciDisplay");

			// Provider accent colors
			providerColor = intent.getIntExtra("providerColor", 0);
			// provider1xColor tints only the 1X line; providerColor tints the LTE, NR and GSM
			// lines.
			provider1xColor = intent.getIntExtra("provider1xColor", 0);

			// Determine how to hide CDMA/EVDO (if enabled in preferences)
			String hideDisconnected = prefs.getString("hide_disconnected", "all");
			// mobileRowShown starts false on every broadcast and becomes true when the 1X, EV-DO or
			// LTE branch shows its row.
			boolean mobileRowShown = false;
			// hide_disconnected defaults to "all", which hides a row whose meter reads 0 or less.
			// "disabled" hides a row only when its text starts with "Disabled", and "wifi" affects
			// only the Wi-Fi checks; any other value shows the row. Example: "all" with cdmaMeter
			// at 0 hides 1X even if its text is not empty.
			if ((cdmaMeter.getProgress() <= 0 && "all".equals(hideDisconnected)) || ("disabled".equals(hideDisconnected) && cdmaValue.getText().toString().startsWith("Disabled")))
			{
				cdmaTitle.setVisibility(View.GONE);
				cdmaMeter.setVisibility(View.GONE);
				cdmaValue.setVisibility(View.GONE);
				cdmaLine.setVisibility(View.GONE);
			}
			else
			{
				// Check user preference to hide 1X while LTE is active
				if (!prefs.getBoolean("hide_1x_with_lte", false) || (lteMeter.getProgress() <= 0 && gLteMeter.getProgress() <= 0))
				{
					// Reached when hide_1x_with_lte is off, or when both LTE meters read 0 or
					// less. With the option on and lteMeter at 40, the 1X row is hidden instead.
					mobileRowShown = true;
					// is800 comes from the broadcast and only changes the row title.
					if (is800)
						cdmaTitle.setText("1X 800");
					else
						cdmaTitle.setText("1xRTT");
					cdmaTitle.setVisibility(View.VISIBLE);
					// show_signal_meters (default true) toggles only the meter; the title and
					// value stay visible. The same rule repeats for every row below.
					if (prefs.getBoolean("show_signal_meters", true)) {
						cdmaMeter.setVisibility(View.VISIBLE);
					} else {
						cdmaMeter.setVisibility(View.GONE);
					}
					cdmaValue.setVisibility(View.VISIBLE);
					// Set accent or just hide if mobile has connection
					if (prefs.getString("accentcolor", "provider").equals("provider"))
					{
						cdmaLine.setBackgroundColor(provider1xColor);
						cdmaLine.setVisibility(View.VISIBLE);
					}
					else
					{
						cdmaLine.setVisibility(View.GONE);
					}
				}
				else
				{
					cdmaTitle.setVisibility(View.GONE);
					cdmaMeter.setVisibility(View.GONE);
					cdmaValue.setVisibility(View.GONE);
					cdmaLine.setVisibility(View.GONE);
				}
			}

			// EV-DO follows the same hide rule as 1X but ignores the hide_1x_with_lte option.
			if ((evdoMeter.getProgress() <= 0 && "all".equals(hideDisconnected)) || ("disabled".equals(hideDisconnected) && evdoValue.getText().toString().startsWith("Disabled")))
			{
				evdoTitle.setVisibility(View.GONE);
				evdoMeter.setVisibility(View.GONE);
				evdoValue.setVisibility(View.GONE);
			}
			else
			{
				// Display EHRPD if reported by network type, rather than EVDO
				if (networkValue.getText().toString().contains("eHRPD") || networkValue.getText().toString().contains("LTE"))
					evdoTitle.setText("eHRPD");
				else
					evdoTitle.setText("EV-DO");
				evdoTitle.setVisibility(View.VISIBLE);
				if (prefs.getBoolean("show_signal_meters", true)) {
					evdoMeter.setVisibility(View.VISIBLE);
				} else {
					evdoMeter.setVisibility(View.GONE);
				}
				evdoValue.setVisibility(View.VISIBLE);
				// A visible EV-DO row counts as a mobile row, so the generic Mobile fallback is
				// not used.
				mobileRowShown = true;
			}

			// Under "all", LTE is judged by the lteActive flag from the broadcast, not by its
			// meter. An active LTE row therefore stays visible even when its meter reads 0.
			if ((!lteActive && "all".equals(hideDisconnected)) || ("disabled".equals(hideDisconnected) && lteValue.getText().toString().startsWith("Disabled")))
			{
				lteTitle.setVisibility(View.GONE);
				lteMeter.setVisibility(View.GONE);
				lteValue.setVisibility(View.GONE);
				lteLine.setVisibility(View.GONE);
			}
			else
			{
				lteTitle.setText(lteLabel);
				lteTitle.setVisibility(View.VISIBLE);
				if (prefs.getBoolean("show_signal_meters", true)) {
					lteMeter.setVisibility(View.VISIBLE);
				} else {
					lteMeter.setVisibility(View.GONE);
				}
				lteValue.setVisibility(View.VISIBLE);
				mobileRowShown = true;
				// Colorize the LTE line with provider colors; hide if not available
				if (lteActive && prefs.getString("accentcolor", "provider").equals("provider"))
				{
					lteLine.setBackgroundColor(providerColor);
					lteLine.setVisibility(View.VISIBLE);
				}
				else
				{
					lteLine.setVisibility(View.GONE);
				}
			}

			// && binds tighter than ||, so this reads as ((NR inactive or meter 0 or less) and
			// "all") or ("disabled" and the text starts with "Disabled"). Example: nrActive true
			// with nrMeter at 0 under "all" hides the row.
			if ((!nrActive || nrMeter.getProgress() <= 0) && "all".equals(hideDisconnected) || ("disabled".equals(hideDisconnected) && nrValue.getText().toString().startsWith("Disabled")))
			{
				nrTitle.setVisibility(View.GONE);
				nrMeter.setVisibility(View.GONE);
				nrValue.setVisibility(View.GONE);
				nrLine.setVisibility(View.GONE);
			}
			else
			{
				nrTitle.setText(nrLabel);
				nrTitle.setVisibility(View.VISIBLE);
				if (prefs.getBoolean("show_signal_meters", true)) {
					nrMeter.setVisibility(View.VISIBLE);
				} else {
					nrMeter.setVisibility(View.GONE);
				}
				nrValue.setVisibility(View.VISIBLE);
				// Colorize the NR line with provider colors; hide if not available
				if (nrActive && prefs.getString("accentcolor", "provider").equals("provider"))
				{
					nrLine.setBackgroundColor(providerColor);
					nrLine.setVisibility(View.VISIBLE);
				}
				else
				{
					nrLine.setVisibility(View.GONE);
				}
			}

			// Always display Wi-Fi metrics unless hidden or disabled (based on user preference)
			if ((wifiMeter.getProgress() <= 0 && ("all".equals(hideDisconnected) || "wifi".equals(hideDisconnected))) || ("disabled".equals(hideDisconnected) && wifiValue.getText().toString().startsWith("Disabled")))
			{
				wifiTitle.setVisibility(View.GONE);
				wifiMeter.setVisibility(View.GONE);
				wifiValue.setVisibility(View.GONE);
			}
			else
			{
				wifiTitle.setVisibility(View.VISIBLE);
				if (prefs.getBoolean("show_signal_meters", true)) {
					wifiMeter.setVisibility(View.VISIBLE);
				} else {
					wifiMeter.setVisibility(View.GONE);
				}
				wifiValue.setVisibility(View.VISIBLE);
			}

			// Keep a Mobile row if no 1X, EV-DO or LTE row is shown; remove accent color
			if (!mobileRowShown)
			{
				// The row keeps whatever value and meter level the broadcast gave the CDMA views;
				// only the title and the accent line change.
				cdmaTitle.setText("Mobile");
				cdmaTitle.setVisibility(View.VISIBLE);
				if (prefs.getBoolean("show_signal_meters", true)) {
					cdmaMeter.setVisibility(View.VISIBLE);
				} else {
					cdmaMeter.setVisibility(View.GONE);
				}
				cdmaValue.setVisibility(View.VISIBLE);
				cdmaLine.setVisibility(View.GONE);
			}

			// Inside this block the GSM title becomes netType only when the network text starts
			// with "Connected to" and neither LTE nor NR is active. The g-prefixed LTE, NR and
			// Wi-Fi rows are updated only while GSM is active; otherwise they keep their last
			// visibility.
			if (gsmActive)
			{
				if (networkValue.getText().toString().startsWith("Connected to") && !lteActive && !nrActive)
					gsmTitle.setText(netType);
				else
					gsmTitle.setText("GSM");
				// Reads as (no NR and no LTE) or a GSM meter above 0. The GSM row hides only when
				// LTE or NR is active and its meter reads 0 or less.
				if (!nrActive && !lteActive || (gsmMeter.getProgress() > 0))
				{
					gsmTitle.setVisibility(View.VISIBLE);
					if (prefs.getBoolean("show_signal_meters", true)) {
						gsmMeter.setVisibility(View.VISIBLE);
					} else {
						gsmMeter.setVisibility(View.GONE);
					}
					gsmValue.setVisibility(View.VISIBLE);
					// Set accent or just hide if mobile has connection
					if (prefs.getString("accentcolor", "provider").equals("provider"))
					{
						gsmLine.setBackgroundColor(providerColor);
						gsmLine.setVisibility(View.VISIBLE);
					}
					else
					{
						gsmLine.setVisibility(View.GONE);
					}
				}
				else
				{
					gsmTitle.setVisibility(View.GONE);
					gsmMeter.setVisibility(View.GONE);
					gsmValue.setVisibility(View.GONE);
					gsmLine.setVisibility(View.GONE);
				}

				// The GSM-panel LTE row follows lteActive alone; hide_disconnected does not apply
				// to it.
				if (lteActive)
				{
					gLteTitle.setText(lteLabel);
					gLteTitle.setVisibility(View.VISIBLE);
					if (prefs.getBoolean("show_signal_meters", true)) {
						gLteMeter.setVisibility(View.VISIBLE);
					} else {
						gLteMeter.setVisibility(View.GONE);
					}
					gLteValue.setVisibility(View.VISIBLE);
					// Colorize the LTE line with provider colors; hide if not available
					if (prefs.getString("accentcolor", "provider").equals("provider"))
					{
						gLteLine.setBackgroundColor(providerColor);
						gLteLine.setVisibility(View.VISIBLE);
					}
					else
					{
						gLteLine.setVisibility(View.GONE);
					}
				}
				else
				{
					gLteTitle.setVisibility(View.GONE);
					gLteMeter.setVisibility(View.GONE);
					gLteValue.setVisibility(View.GONE);
					gLteLine.setVisibility(View.GONE);
				}

				// Same grouping as the main NR check, applied to the GSM-panel meter and text.
				if ((!nrActive || gNrMeter.getProgress() <= 0) && "all".equals(hideDisconnected) || ("disabled".equals(hideDisconnected) && gNrValue.getText().toString().startsWith("Disabled")))
				{
					gNrTitle.setVisibility(View.GONE);
					gNrMeter.setVisibility(View.GONE);
					gNrValue.setVisibility(View.GONE);
					gNrLine.setVisibility(View.GONE);
				}
				else
				{
					gNrTitle.setText(nrLabel);
					gNrTitle.setVisibility(View.VISIBLE);
					if (prefs.getBoolean("show_signal_meters", true)) {
						gNrMeter.setVisibility(View.VISIBLE);
					} else {
						gNrMeter.setVisibility(View.GONE);
					}
					gNrValue.setVisibility(View.VISIBLE);
					// Colorize the NR line with provider colors; hide if not available
					if (nrActive && prefs.getString("accentcolor", "provider").equals("provider"))
					{
						gNrLine.setBackgroundColor(providerColor);
						gNrLine.setVisibility(View.VISIBLE);
					}
					else
					{
						gNrLine.setVisibility(View.GONE);
					}
				}

				// Hide Wi-Fi unless preference set to display
				if ((gWifiMeter.getProgress() <= 0 && ("all".equals(hideDisconnected) || "wifi".equals(hideDisconnected))) || ("disabled".equals(hideDisconnected) && gWifiValue.getText().toString().startsWith("Disabled")))
				{
					gWifiTitle.setVisibility(View.GONE);
					gWifiMeter.setVisibility(View.GONE);
					gWifiValue.setVisibility(View.GONE);
				}
				else
				{
					gWifiTitle.setVisibility(View.VISIBLE);
					if (prefs.getBoolean("show_signal_meters", true)) {
						gWifiMeter.setVisibility(View.VISIBLE);
					} else {
						gWifiMeter.setVisibility(View.GONE);
					}
					gWifiValue.setVisibility(View.VISIBLE);
				}


			}

			// A Wi-Fi signal on either panel clears dataConnected first, and an Active status
			// below may set it again. A broadcast without a data status keeps the previous value
			// unless Wi-Fi cleared it.
			if (wifiMeter.getProgress() > 0 || gWifiMeter.getProgress() > 0)
				dataConnected = false;

			// Each status sets a colored subtitle and, unless alt_actionbar_icon is on, a matching
			// action bar icon. Only "Active" sets dataConnected to true.
			if (intent.getStringExtra("statusDataConnection") != null)
			{
				if ("Active".equals(intent.getStringExtra("statusDataConnection")))
				{
					// The "&" test comes first, because a combined activity value may also contain
					// "Sending" or "Receiving" and would otherwise match those branches. An Active
					// status requires statusDataActivity to be present, since contains is called
					// on it directly.
					if (intent.getStringExtra("statusDataActivity").contains("&"))
					{
						actionBar.setSubtitle(Html.fromHtml("<font color=\"#00FF00\">Mobile Data: Send & Rcvg</font>"));
						if (!prefs.getBoolean("alt_actionbar_icon", false))
							actionBar.setIcon(com.tortario.signalcheck.R.drawable.ab_grayblue);
						dataConnected = true;
					}
					else if (intent.getStringExtra("statusDataActivity").contains("Sending"))
					{
						actionBar.setSubtitle(Html.fromHtml("<font color=\"#00FF00\">Mobile Data: Sending</font>"));
						if (!prefs.getBoolean("alt_actionbar_icon", false))
							actionBar.setIcon(com.tortario.signalcheck.R.drawable.ab_grayblueleft);
						dataConnected = true;
					}
					else if (intent.getStringExtra("statusDataActivity").contains("Receiving"))
					{
						actionBar.setSubtitle(Html.fromHtml("<font color=\"#00FF00\">Mobile Data: Receiving</font>"));
						if (!prefs.getBoolean("alt_actionbar_icon", false))
							actionBar.setIcon(com.tortario.signalcheck.R.drawable.ab_grayblueright);
						dataConnected = true;
					}
					else if (intent.getStringExtra("statusDataActivity").contains("Active"))
					{
						actionBar.setSubtitle(Html.fromHtml("<font color=\"#00FF00\">Mobile Data: Active</font>"));
						if (!prefs.getBoolean("alt_actionbar_icon", false))
							actionBar.setIcon(com.tortario.signalcheck.R.drawable.ab_graygray);
						dataConnected = true;
					}
					else
					{
						actionBar.setSubtitle(Html.fromHtml("<font color=\"#00FF00\">Mobile Data: Idle</font>"));
						if (!prefs.getBoolean("alt_actionbar_icon", false))
							actionBar.setIcon(com.tortario.signalcheck.R.drawable.ab_dkgraydkgray);
						dataConnected = true;
					}
				}
				else if ("Connecting".equals(intent.getStringExtra("statusDataConnection")))
				{
					actionBar.setSubtitle(Html.fromHtml("<font color=\"#FFFF00\">Mobile Data: Connecting</font>"));
					if (!prefs.getBoolean("alt_actionbar_icon", false))
						actionBar.setIcon(com.tortario.signalcheck.R.drawable.ab_yellowgray);
					dataConnected = false;
				}
				else if ("Suspended".equals(intent.getStringExtra("statusDataConnection")))
				{
					actionBar.setSubtitle(Html.fromHtml("<font color=\"#FFFF00\">Mobile Data: Suspended</font>"));
					if (!prefs.getBoolean("alt_actionbar_icon", false))
						actionBar.setIcon(com.tortario.signalcheck.R.drawable.ab_yellow);
					dataConnected = false;
				}
				else if ("Unregistered".equals(intent.getStringExtra("statusDataConnection")))
				{
					actionBar.setSubtitle(Html.fromHtml("<font color=\"#FF0000\">Mobile Data: Unregistered</font>"));
					if (!prefs.getBoolean("alt_actionbar_icon", false))
						actionBar.setIcon(com.tortario.signalcheck.R.drawable.ab_red);
					dataConnected = false;
				}
				else
				{
					// Any status text not named above is shown as Inactive in red.
					actionBar.setSubtitle(Html.fromHtml("<font color=\"#FF0000\">Mobile Data: Inactive</font>"));
					if (!prefs.getBoolean("alt_actionbar_icon", false))
						actionBar.setIcon(com.tortario.signalcheck.R.drawable.ab_red);
					dataConnected = false;
				}
			}

			// Try to get the external IP if enabled in settings
			if (dataConnected)
			{
				// Each qualifying broadcast starts a new ExternalIpTask, so while mobile data is
				// up the IP refreshes at the broadcast rate.
				if (prefs.getBoolean("show_external_ip", false))
					new ExternalIpTask().execute();
			}
			else
			{
				// Clearing the IP fields also makes a later showIpProvider send an empty address,
				// which WhoisTask rejects without a network request.
				ipValue.setText("");
				gIpValue.setText("");
			}

			// Hide progress dialog
			if (waitDialog != null)
				waitDialog.dismiss();

			// Display CDMA or GSM status as needed
			if (diagnosticsShown)
			{
				// The diagnostics text is rebuilt on every broadcast from the latest
				// diagnosticsText plus a fresh logcat read.
				String logcatContents = LogcatReader.readLogcat();
				diagnosticsValue.setText(diagnosticsText + "\nLOGCAT:\n" + logcatContents);
				cdmaScroll.setVisibility(View.GONE);
				gsmScroll.setVisibility(View.GONE);
				diagnosticsScroll.setVisibility(View.VISIBLE);
			}
			else
			{
				diagnosticsScroll.setVisibility(View.GONE);
				// The panel follows the gsmActive flag from this broadcast, the same rule used by
				// onBackPressed and the Diagnostics toggle.
				if (gsmActive)
				{
					cdmaScroll.setVisibility(View.GONE);
					gsmScroll.setVisibility(View.VISIBLE);
				}
				else
				{
					gsmScroll.setVisibility(View.GONE);
					cdmaScroll.setVisibility(View.VISIBLE);
					// If service active, check geocoding prefs, draw BSL text if available in cache
					if (intent.getBooleanExtra("signalActive", false) && prefs.getBoolean("geocode_cdma_enabled", true) && cdmaBid >= 0 && cdmaSid > 0 && AppUtil.isValidLatitude(cdmaLat) && AppUtil.isValidLongitude(cdmaLong)
							&& cdmaValue.getText().toString().startsWith("RSSI") && cdmaValue.getVisibility() == View.VISIBLE)
					{
						// Only refresh view if tower lat/long changed
						if (((lastCdmaLat - cdmaLat) != 0) || ((lastCdmaLong - cdmaLong) != 0))
						{
							// Set the view non-clickable while loading
							cdmaBslView.setClickable(false);
							cdmaBslView.setVisibility(View.VISIBLE);
							// Placeholder shown until the cache or the geocoder supplies an
							// address.
							cdmaBslView.setText(Html.fromHtml("BSL: <u>Click for map..</u>"));

							// Set click action
							final Handler handler = new Handler();
							cdmaBslView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view)
								{
									handler.postDelayed(new Runnable() {
										@Override
										public void run()
										{
											try
											{
												Intent intent = new Intent(Intent.ACTION_VIEW);
												// Reads cdmaLat, cdmaLong, cdmaBid and bslText when
												// the view is tapped, not when the listener was set,
												// so the map shows the latest tower. Example: 39.1,
												// -94.5, bid 1234 and text "Main St" give
												// geo:39.1,-94.5?q=39.1,-94.5 ([1234] Main St).
												Uri uri = Uri.parse("geo:" + cdmaLat + "," + cdmaLong + "?q=" + cdmaLat + "," + cdmaLong + " ([" + cdmaBid + "] " + bslText + ")");
												intent.setData(uri);
												startActivity(intent);
											}
											catch (Exception e)
											{
												// Reached when no installed app handles geo: URIs,
												// among other launch failures.
												Log.e(APPTAG, "Error launching mapping app.", e);
												Toast.makeText(getApplicationContext(), "Unable to launch default mapping app.", Toast.LENGTH_SHORT).show();
											}
										}
									}, 200);    // Delay to show menu selection highlight
								}
							});

							// Set CDMA lat/long (to prevent unnecessary BSL refresh)
							lastCdmaLat = cdmaLat;
							// Stored before the lookup starts, so later broadcasts for the same
							// tower skip it. CdmaGeocodeTask sets both back to 0 on failure so
							// that a retry can happen.
							lastCdmaLong = cdmaLong;

							// Load the BSL cache
							bslCache = new BslCache(getApplicationContext());

							// Try to get the text from the cache if available
							bslText = bslCache.lookupAddress(cdmaLat, cdmaLong);
							// A cache hit shows the address immediately. A miss starts
							// CdmaGeocodeTask, whose onPostExecute fills the view and saves the
							// address to the cache.
							if (bslText != null && bslText.length() > 0)
							{
								cdmaBslView.setText(Html.fromHtml("BSL: <u>" + bslText + "</u>"));
							}
							else
							{
								// Look up the tower address in the background
								new CdmaGeocodeTask().execute(cdmaLat, cdmaLong);
							}
						}

						// Hide the BSL text if the user opted to hide it for sites with saved notes
						if (prefs.getBoolean("geocode_cdma_hide", true) && cdmaSiteNote != null && cdmaSiteNote.length() > 0)
							cdmaBslView.setVisibility(View.GONE);
					}
					else
					{
						// Set CDMA lat/long (to prevent unnecessary BSL refresh)
						lastCdmaLat = 0;
						lastCdmaLong = 0;

						// Whenever the CDMA conditions fail, the BSL line is hidden and emptied.
						// The coordinates above were zeroed, so the next valid tower is looked up
						// again even if it is the same one.
						cdmaBslView.setVisibility(View.GONE);
						cdmaBslView.setText("");
					}
				}

			}

		}
	};

	// Show a long toast
	private void showToast(String text)
	{
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}
	// Show a long toast from any context, such as a receiver's permission callback
	public static void showMessage(Context context, String text)
	{
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
	// Method to restart the activity
	private void restartActivity()
	{
		// Reuses the launching intent so the new instance starts the same way. Code after the
		// caller's call still runs on this instance, because finish() only schedules the teardown.
		Intent intent = getIntent();
		finish(); // finish to avoid stacking instances
		startActivity(intent);
	}
	// Methods to handle visibility of site logging, location service, and wifi calling icons
	@SuppressLint("NewApi")
	private void setNoCallsIconVisible(boolean visible)
	{
		// The caller passes callsAvailable, so this icon appears only when calls are reported
		// unavailable. INVISIBLE keeps its space in the layout.
		if (visible)
		{
			noCallsIcon.setVisibility(View.INVISIBLE);
			gNoCallsIcon.setVisibility(View.INVISIBLE);
		}
		else
		{
			noCallsIcon.setVisibility(View.VISIBLE);
			gNoCallsIcon.setVisibility(View.VISIBLE);
		}

	}
	@SuppressLint("NewApi")
	private void setLocServiceIconState(boolean on)
	{
		// From SDK 11 on, the off state dims the icon to 20% opacity instead of hiding it, so it
		// stays in view but faint.
		if (sdkVersion >= 11)
		{
			if (on)
			{
				locServiceIcon.setAlpha(1.0f);
				gLocServiceIcon.setAlpha(1.0f);
			}
			else
			{
				locServiceIcon.setAlpha(0.2f);
				gLocServiceIcon.setAlpha(0.2f);
			}
		}
		else
		{
			if (on)
			{
				locServiceIcon.setVisibility(View.VISIBLE);
				gLocServiceIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				locServiceIcon.setVisibility(View.INVISIBLE);
				gLocServiceIcon.setVisibility(View.INVISIBLE);
			}
		}
	}
	@SuppressLint("NewApi")
	private void setLogSitesIconState(boolean on)
	{
		// The same dim-or-hide behaviour as the location service icon.
		if (sdkVersion >= 11)
		{
			if (on)
			{
				logSitesIcon.setAlpha(1.0f);
				gLogSitesIcon.setAlpha(1.0f);
			}
			else
			{
				logSitesIcon.setAlpha(0.2f);
				gLogSitesIcon.setAlpha(0.2f);
			}
		}
		else
		{
			if (on)
			{
				logSitesIcon.setVisibility(View.VISIBLE);
				gLogSitesIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				logSitesIcon.setVisibility(View.INVISIBLE);
				gLogSitesIcon.setVisibility(View.INVISIBLE);
			}
		}
	}
	@SuppressLint("NewApi")
	private void setLogTrailsIconState(boolean on)
	{
		// The same two display modes, chosen by this method's own SDK threshold.
		if (sdkVersion >= 999)
		{
			if (on)
			{
				logTrailsIcon.setAlpha(1.0f);
				gLogTrailsIcon.setAlpha(1.0f);
			}
			else
			{
				logTrailsIcon.setAlpha(0.2f);
				gLogTrailsIcon.setAlpha(0.2f);
			}
		}
		else
		{
			if (on)
			{
				logTrailsIcon.setVisibility(View.VISIBLE);
				gLogTrailsIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				logTrailsIcon.setVisibility(View.INVISIBLE);
				gLogTrailsIcon.setVisibility(View.INVISIBLE);
			}
		}
	}
	private void setWifiCallingIconVisible(boolean on)
	{
		// This icon is not persistent, and is only shown when in use with other state icons
		if (on)
		{
			wifiCallingIcon.setVisibility(View.VISIBLE);
			gWifiCallingIcon.setVisibility(View.VISIBLE);
		}
		else
		{
			wifiCallingIcon.setVisibility(View.INVISIBLE);
			gWifiCallingIcon.setVisibility(View.INVISIBLE);
		}
	}
	// Show the change log
	private void showChangeLog()
	{
		// Prep static text for html support in dialog
		Spanned changelog = Html.fromHtml(getString(R.string.changelog));
		// Linkify adds clickable spans for plain URLs on top of any anchors in the HTML. The
		// message view needs LinkMovementMethod for them to respond, and that view only exists
		// after show().
		SpannableString spanText = new SpannableString(changelog);
		Linkify.addLinks(spanText, Linkify.WEB_URLS);

		// Show the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(appName + " Recent Changes");
		builder.setMessage(spanText);
		builder.setNegativeButton("Close", null);
		AlertDialog dialog = builder.create();
		dialog.show();

		((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());	//important! enables links
	}
	/**
	 * Shuts the whole app down. It stops both services, clears notifications, removes the
	 * receivers and the listener registered in onCreate, and marks the widget as service-off. It
	 * then ends the process, so nothing may use this instance afterwards.
	 */
	private void exitApp()
	{
		stopService(locServiceIntent);
		stopService(serviceIntent);

		// Cancel all notifications created for the app that haven't been dismissed
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancelAll();

		// Unregister the local broadcast receivers
		localBroadcastManager.unregisterReceiver(bandModeShortcut);
		localBroadcastManager.unregisterReceiver(dataShortcut);
		localBroadcastManager.unregisterReceiver(debugShortcut);
		localBroadcastManager.unregisterReceiver(radioInfoShortcut);
		localBroadcastManager.unregisterReceiver(resetReceiver);

		// Unregister the preferences listener
		prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);

		// The widget is redrawn from the gray layout with its service-off view made visible.
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.widgetgray_layout);
		ComponentName thisWidget = new ComponentName(this, SignalCheckWidgetProvider.class);
		views.setViewVisibility(R.id.widgetServiceOff, View.VISIBLE);
		AppWidgetManager.getInstance(this).updateAppWidget(thisWidget, views);

		// Dismiss dialog after all other services are stopped
		if (waitDialog != null)
			waitDialog.dismiss();

		MyApplication.releaseServices();

		// Close the app
		Mint.closeSession(getApplication());

		finish();
		// System.exit(0) ends the process right after finish(), so nothing after this line runs.
		System.exit(0);
	}
	/**
	 * Packs the report into one URL-encoded query string, using Uri.Builder only for its encoding,
	 * and hands it to SendDiagnosticsTask. RetryDiagnosticsTask starts with false at the same
	 * time, whereas the Send Saved Only button starts it with true.
	 */
	private void sendDiagnostics(String user, String message, String diags)
	{
		// Separator lines frame the diagnostics so they stand apart inside the report.
		diags = "-\n===================="
		+ "\n" + diags
		+ "\n====================\n";
		Uri diagUri = new Uri.Builder()
		.appendQueryParameter("email", "diagnostics@mail.example")
		.appendQueryParameter("subject", "[SDR][" + versionCode + "][" + sdkVersion + "][" + user + "] " + message)
		.appendQueryParameter("Submitted", DateFormat.getDateTimeInstance().format(new Date()))
		.appendQueryParameter("User", user)
		.appendQueryParameter("UserProblem", message)
		.appendQueryParameter("diagnostics", diags)
		.build();

		// getEncodedQuery returns the key=value pairs joined by "&", each value percent-encoded.
		// Example subject for user "bob", message "drops", SDK 29: "[SDR][46210][29][bob] drops".
		String diagStr = diagUri.getEncodedQuery();
		Toast.makeText(getApplicationContext(), "Sending diagnostics...", Toast.LENGTH_LONG).show();
		new SendDiagnosticsTask(this.getApplicationContext()).execute(diagStr);
		new RetryDiagnosticsTask(this.getApplicationContext()).execute(false);
	}
	/**
	 * Sends a fixed broadcast only when both the brand and the device match the check. On any
	 * other device nothing happens and no message is shown.
	 */
	private void requestPrlUpdate(Context context)
	{
		// Only supported on the hammerhead device
		if ("google".equals(Build.BRAND) && "hammerhead".equals(Build.DEVICE))
		{
			try
			{
				Bundle extras = new Bundle();
				extras.putString("recv.arg1", "./DMAcc/sprint");
				extras.putInt("recv.what", 32);
				Intent intent = new Intent("recv.msg");
				intent.putExtras(extras);
				context.sendBroadcast(intent);
			}
			catch (Exception ex)
			{
				Log.e(APPTAG, "Exception launching hammerhead PRL update: " + ex);
				Toast.makeText(getApplicationContext(), "PRL shortcut not available on this device.", Toast.LENGTH_SHORT).show();
			}
		}
	}
	/**
	 * Shown only on SDK 24 and later, on brands other than the one excluded, while the modem
	 * commands option is on. "Ask me later" keeps prompt_modem true so onCreate asks again; the
	 * other buttons set it false, and the positive one also turns enable_modem_commands off.
	 */
	private void promptDisableModemRoot()
	{
		if (sdkVersion >= 24 && !"samsung".equalsIgnoreCase(Build.BRAND) && prefs.getBoolean("enable_modem_commands", false))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(appName);
			builder.setMessage("This device appears to be able to obtain LTE frequency data natively, however the option to use a custom root method to query the modem is enabled. " +
			"It is recommended that you disable this method, as it is slower and consumes more system resources." +
			"\n\nWould you like to disable the root method? This setting can be configured at any time by going to Preferences > General Settings > Enable Modem Commands.");
			builder.setNegativeButton("Do not disable root method", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					prefsEditor.putBoolean("prompt_modem", false).apply();
				}
			});
			builder.setNeutralButton("Ask me later", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					prefsEditor.putBoolean("prompt_modem", true).apply();
				}
			});
			builder.setPositiveButton("Yes, disable root method", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					Toast.makeText(getApplicationContext(), "Disabled modem root commands method", Toast.LENGTH_LONG).show();
					prefsEditor.putBoolean("enable_modem_commands", false).apply();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Takes a View so it can serve as a click handler; the menu cases pass null because the view
	 * is never read.
	 */
	public void doConnectionReset(View view)
	{
		// Send the reset intent to SignalCheckService
		localBroadcastManager.sendBroadcast(new Intent("com.tortario.signalcheck.Reset"));
	}

	/**
	 * Opens the CDMA note only when the 1X value shows an RSSI reading and notes are not locked. A
	 * site is valid when SID is positive and either BID is positive, or BID is 0 with NID from 500
	 * to 506. So sid 4183, nid 503, bid 0 passes, while nid 2, bid 0 is refused with a toast.
	 */
	public void editCdmaNote(View view)
	{
		// Open site editor dialog if valid site data is set
		if (cdmaValue.getText().toString().startsWith("RSSI") && !prefs.getBoolean("lock_site_notes", false))
		{
			if (cdmaSid > 0 && (cdmaBid > 0 || (cdmaBid == 0 && cdmaNid >= 500 && cdmaNid <= 506)))
				showCdmaNoteDialog(cdmaSid, cdmaNid, cdmaBid, cdmaSiteNote);
			else
			{
				Log.w(APPTAG, "CDMA 1X site [" + cdmaSid + ":" + cdmaNid + ":" + cdmaBid + "] invalid; cannot edit site note.");
				Toast.makeText(getApplicationContext(), "CDMA 1X site data is invalid or missing; cannot edit site note.", Toast.LENGTH_SHORT).show();
			}
		}
	}
	/**
	 * Needs an RSSI reading, unlocked notes, positive LAC and CID, and a PLMN longer than four
	 * characters. "310120" passes; a null or four-character PLMN is refused.
	 */
	public void editGsmNote(View view)
	{
		// Open site editor dialog if valid site data is set
		if (gsmValue.getText().toString().startsWith("RSSI") && !prefs.getBoolean("lock_site_notes", false))
		{
			if ((gsmLac > 0 && gsmCid > 0) && (activePlmn != null && activePlmn.length() > 4))
				showGsmNoteDialog(activePlmn, gsmLac, gsmCid, gsmPsc, gsmSiteNote);
			else
			{
				Log.w(APPTAG, "GSM site [" + activePlmn + ":" + gsmLac + ":" + gsmCid + "] invalid; cannot edit site note.");
				Toast.makeText(getApplicationContext(), "GSM site data is invalid or missing; cannot edit site note.", Toast.LENGTH_SHORT).show();
			}
		}

	}
	/**
	 * Needs the LTE value to begin with RSRP and the validLteSite flag from the last broadcast.
	 * The IDs and display text passed on are that broadcast's values.
	 */
	public void editLteNote(View view)
	{
		// Open site editor dialog if valid site data is set
		if (lteValue.getText().toString().startsWith("RSRP") && !prefs.getBoolean("lock_site_notes", false))
		{
			if (validLteSite)
				showLteNoteDialog(activePlmn, lteGci, secondaryGci, lteSiteNote, lteGciDisplay);
			else
			{
				Log.w(APPTAG, "LTE site [" + activePlmn + ":" + lteGci + "] invalid; cannot edit site note.");
				Toast.makeText(getApplicationContext(), "LTE PLMN or GCI is invalid or missing; cannot edit site note.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * When notes are locked the tap does nothing; otherwise a fixed message is shown.
	 */
	public void editNrNote(View view)
	{
		// NR site notes are not supported
		if (!prefs.getBoolean("lock_site_notes", false))
		{
			Toast.makeText(getApplicationContext(), "5G-NR site notes and logging not supported yet.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Back first leaves the diagnostics view, returning to the panel chosen by gsmActive. Only
	 * when diagnostics is not shown does Back reach the default handling. onPrepareOptionsMenu
	 * later resyncs the menu check mark from diagnosticsShown.
	 */
	@Override
    public void onBackPressed()
    {
    	if (diagnosticsShown)
    	{
			diagnosticsShown = false;
    		diagnosticsScroll.setVisibility(View.GONE);
			if (gsmActive)
				gsmScroll.setVisibility(View.VISIBLE);
			else
				cdmaScroll.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		super.onBackPressed();
    	}
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
    /**
     * Sets up preferences, starts the services, creates the log helper, registers the shortcut
     * receivers and the preference listener, runs the one-time startup prompts and looks up every
     * view. The update receiver is registered in onResume instead, and onResume also starts the
     * services again.
     */
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
        // Set shared preferences and editor
        String prefsName = getString(com.tortario.signalcheck.R.string.sharedprefsname);
        // Preferences are read before super.onCreate; this only needs the Context, which is
        // already attached at this point.
        prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        prefsEditor = prefs.edit();

		super.onCreate(savedInstanceState);

		Mint.initAndStartSession(this.getApplication(), "MINT_API_KEY");
		appName = getString(com.tortario.signalcheck.R.string.blc_app_name);
		// The build date is a fixed timestamp, formatted in the device's default date style for
		// the About dialog.
		buildDate = SimpleDateFormat.getDateInstance().format(1599769064477L);

		diagnosticsEnabled = false;
		serviceIntent = new Intent(this, SignalCheckService.class);
		locServiceIntent = new Intent(this, SignalCheckLocService.class);

		// Show a wait dialog until the first update arrives
		waitDialog = ProgressDialog.show(this, null, "Waiting for update...", true, true);

		// Start the background service
		if (sdkVersion >= 26)
			startForegroundService(serviceIntent);
		else
			startService(serviceIntent);

		// Start the location service if enabled in settings
		if (prefs.getBoolean("enable_location_service", false))
			startService(locServiceIntent);

		// Initialize the site/trail logger
		logDatabase = new SiteLogger(this);

		// Listen for preferences changes
		prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			// A change to either key sets needsRestart. The next onResume consumes it by
			// restarting the activity, while other keys are re-read directly by onResume or the
			// receiver.
			@Override
			public void onSharedPreferenceChanged(SharedPreferences changedPrefs, String key) {
			// Set boolean if changed preference should restart the activity
			if ("textcolorint".equals(key) || "alt_actionbar_icon".equals(key))
				needsRestart = true;
			}
		};
		// Unregistered only in exitApp, so the listener keeps running while the activity is in the
		// background.
		prefs.registerOnSharedPreferenceChangeListener(prefsListener);

        // Initialize the permission manager
		permissionManager = PermissionManager.getInstance(getApplicationContext());


		setContentView(com.tortario.signalcheck.R.layout.activity_layout);
		setContentView(com.tortario.signalcheck.R.layout.activity_layout);

		cdmaLayout = (RelativeLayout) findViewById(com.tortario.signalcheck.R.id.relativeLayoutCdma);
		gsmLayout = (RelativeLayout) findViewById(com.tortario.signalcheck.R.id.relativeLayoutGsm);
		diagnosticsLayout = (RelativeLayout) findViewById(com.tortario.signalcheck.R.id.relativeLayoutDiags);


		// alt_actionbar_icon picks between the launcher icon and the status icon, which the
		// receiver later swaps for each data state.
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		if (prefs.getBoolean("alt_actionbar_icon", false))
			actionBar.setIcon(com.tortario.signalcheck.R.mipmap.ic_launcher);
		else
			actionBar.setIcon(com.tortario.signalcheck.R.drawable.ab_graygray);

		// Retrieve a local broadcast manager instance and create listeners
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		bandModeShortcut = new ShortcutBandMode();
		dataShortcut = new ShortcutData();
		debugShortcut = new ShortcutDebug();
		radioInfoShortcut = new ShortcutRadioInfo();
		resetReceiver = new SignalCheckReset();
        // Each receiver answers one action string. The menu sends these same actions, so those
        // menu items only work while the receivers are registered.
        localBroadcastManager.registerReceiver(bandModeShortcut, new IntentFilter("com.tortario.signalcheck.BandMode"));
        localBroadcastManager.registerReceiver(dataShortcut, new IntentFilter("com.tortario.signalcheck.Data"));
        localBroadcastManager.registerReceiver(debugShortcut, new IntentFilter("com.tortario.signalcheck.Debug"));
        localBroadcastManager.registerReceiver(radioInfoShortcut, new IntentFilter("com.tortario.signalcheck.RadioInfo"));
        localBroadcastManager.registerReceiver(resetReceiver, new IntentFilter("com.tortario.signalcheck.Reset"));

		// Show the change log if this is a new install or version update
        if (!prefs.getString("cl_version", "0").equals(versionCode))
        {
            // On a fresh install the default "0" differs from versionCode, so the change log also
            // appears on first launch. Each new version also turns the location warning back on.
            prefsEditor.putString("cl_version", versionCode).apply();
            prefsEditor.putBoolean("hide_location_warning", false).apply();	// Reactivate location warning
			showChangeLog();
        }

        // Prompt the user to remove possible Sprint B41 sites, UNLESS the previous prompt was cancelled
		if (prefs.getBoolean("prompt_clwr", true))
            promptRemoveMisidentifiedSites();

		// Check for null LTE GCIs UNLESS the previous prompt was cancelled;
		// skip if every row is null, which points to a corrupted database
		if (logDatabase.countNullGciSites() > 0 && prefs.getBoolean("prompt_gcinulls", true) && logDatabase.countNullGciSites() != logDatabase.countRows("sites_lte"))
		{
			// Example: 3 null-GCI rows out of 10 LTE rows triggers the prompt, while 10 out of 10
			// is skipped. countNullGciSites runs again for the message, so the number shown is
			// current.
			promptCleanupNullGcis("Previous versions of SignalCheck saved some Site Logger entries without a valid GCI. This behavior has been adjusted in this version." +
			"\n\nThere are " + logDatabase.countNullGciSites() + " LTE entries in your Site Log with null GCIs. It is recommended that you delete all of these entries to ensure reliable data from this point forward." +
			"\n\nWould you like to automatically remove these entries? You will not be prompted again, but can force a cleanup by selecting 'Logs > Clear Data' from the menu.");
			// The flag is cleared as soon as the dialog is shown, so this prompt appears only once
			// whichever button is pressed.
			prefsEditor.putBoolean("prompt_gcinulls", false).apply();
		}

		// Prompt user to disable root method if device offers native LTE frequency data
		if (prefs.getBoolean("prompt_modem", true))
			promptDisableModemRoot();

		// Check location settings if user hasn't turned off the warning
		if (!prefs.getBoolean("hide_location_warning", false))
		{
			// Starts false, so a failure to read the provider state also leads to the prompt.
			boolean isLocationEnabled = false;
			LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			try
			{
				isLocationEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			}
			catch (Exception ex)
			{
				Log.e(APPTAG, "Exception checking mobile location services status... " + ex);
			}

			// Prompt user to enable location service
			if (!isLocationEnabled)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(appName);
				builder.setMessage("Mobile network location services appear to be disabled or unavailable on this device." +
				"\n\nSome devices require mobile network location services to retrieve mobile signal data. " +
				"If you experience problems with SignalCheck, try enabling these services." +
				"\n\nClick \"Check settings\" below to update your location source settings.");
				builder.setPositiveButton("Check settings", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						try
						{
							Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(intent);
						}
						catch (Exception ex)
						{
							Log.e(APPTAG, "Exception launching location settings screen: " + ex);
							Toast.makeText(getApplicationContext(), "Location Settings not available on this device.", Toast.LENGTH_SHORT).show();
						}
					}
				});
				builder.setNeutralButton("Don't prompt again", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						prefsEditor.putBoolean("hide_location_warning", true).apply();
					}
				});
				builder.setNegativeButton("Cancel", null);
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}

		// Find the text views by their IDs
		networkValue = (TextViewScp) findViewById(com.tortario.signalcheck.R.id.valueNetwork);
		// Every view field stays null until these lookups. The receiver and onResume assume they
		// are set, which holds because both run after onCreate.
		gNetworkValue = (TextViewScp) findViewById(com.tortario.signalcheck.R.id.valueGNetwork);

		cdmaTitle = (TextViewScp) findViewById(com.tortario.signalcheck.R.id.labelCdma);
		cdmaValue = (TextViewScp) findViewById(com.tortario.signalcheck.R.id.valueCdma);
		cdmaMeter = (ProgressBar) findViewById(com.tortario.signalcheck.R.id.meterCdma);
		evdoTitle = (TextViewScp) findViewById(com.tortario.signalcheck.R.id.labelEvdo);
		evdoValue = (TextViewScp) findViewById(com.tortario.signalcheck.R.id.valueEvdo);
		evdoMeter = (ProgressBar) findViewById(com.tortario.signalcheck.R.id.meterEvdo);

		gsmTitle = (TextViewScp) findViewById(com.tortario.signalcheck.R.id.labelGsm);
		gsmValue = (TextViewScp) findViewById(com.tortario.signalcheck.R.id.valueGsm);
		gsmMeter = (ProgressBar) findViewById(com.tortario.signalcheck.R.id.meterGsm);
		lteTitle = (TextViewScp) findViewById(com.tortario.signalcheck.R.id.labelLte);
		lteValue = (TextViewScp) findViewById(com.tortario.signalcheck.R.id.valueLte);
		lteMeter = (ProgressBar) findViewById(com.tortario.signalcheck.R.id.meterLte);
		nrTitle = (TextViewScp) findViewById(com.tortario.signalcheck.R.id.labelNr);
		nrValue = (TextViewScp) findViewById(com.tortario.signalcheck.R.id.valueNr);
		nrMeter = (ProgressBar) findViewById(com.tortario.signalcheck.R.id.meterNr);
		wifiTitle = (TextViewScp) findViewById(com.tortario.signalcheck.R.id.labelWifi);
		wifiValue = (TextViewScp) findViewById(com.tortario.signalcheck.R.id.valueWifi);
		wifiMeter = (ProgressBar) findViewById(com.tortario.signalcheck.R.id.meterWifi);

		gLteTitle = (TextViewScp) findViewById(com.tortario.signalcheck.R.id.labelGLte);
		gLteValue = (TextViewScp) findViewById(com.tortario.signalcheck.R.id.valueGLte);
		gLteMeter = (ProgressBar) findViewById(com.tortario.signalcheck.R.id.meterGLte);
		gNrTitle = (TextViewScp) findViewById(com.tortario.signalcheck.R.id.labelGNr);
		gNrValue = (TextViewScp) findViewById(com.tortario.signalcheck.R.id.valueGNr);
		gNrMeter = (ProgressBar) findViewById(com.tortario.signalcheck.R.id.meterGNr);
		gWifiTitle = (TextViewScp) findViewById(com.tortario.signalcheck.R.id.labelGWifi);
		gWifiValue = (TextViewScp) findViewById(com.tortario.signalcheck.R.id.valueGWifi);
		gWifiMeter = (ProgressBar) findViewById(com.tortario.signalcheck.R.id.meterGWifi);

		diagnosticsValue = (TextViewScp) findViewById(com.tortario.signalcheck.R.id.valueDiagnostics);
		cdmaScroll = (ScrollView) findViewById(com.tortario.signalcheck.R.id.scrollViewCdma);
		gsmScroll = (ScrollView) findViewById(com.tortario.signalcheck.R.id.scrollViewGsm);
		diagnosticsScroll = (ScrollView) findViewById(com.tortario.signalcheck.R.id.scrollViewDiagnostics);

		cdmaBslView = (TextViewScp) findViewById(com.tortario.signalcheck.R.id.cdmaBsl);
		locServiceIcon = (ImageButton) findViewById(com.tortario.signalcheck.R.id.iconLocService);
		gLocServiceIcon = (ImageButton) findViewById(com.tortario.signalcheck.R.id.iconGLocService);
		logSitesIcon = (ImageButton) findViewById(com.tortario.signalcheck.R.id.iconLogSites);
		gLogSitesIcon = (ImageButton) findViewById(com.tortario.signalcheck.R.id.iconGLogSites);
		logTrailsIcon = (ImageButton) findViewById(com.tortario.signalcheck.R.id.iconLogTrails);
		gLogTrailsIcon = (ImageButton) findViewById(com.tortario.signalcheck.R.id.iconGLogTrails);
		noCallsIcon = (ImageButton) findViewById(com.tortario.signalcheck.R.id.iconNoCalls);
		gNoCallsIcon = (ImageButton) findViewById(com.tortario.signalcheck.R.id.iconGNoCalls);
		timelocValue = (TextViewScp) findViewById(com.tortario.signalcheck.R.id.valueTimeloc);
		gTimelocValue = (TextViewScp) findViewById(com.tortario.signalcheck.R.id.valueGTimeloc);
		resetButton = (Button) findViewById(com.tortario.signalcheck.R.id.buttonReset);
		gResetButton = (Button) findViewById(com.tortario.signalcheck.R.id.buttonGReset);
		ipValue = (TextViewScp) findViewById(com.tortario.signalcheck.R.id.valueIp);
		gIpValue = (TextViewScp) findViewById(com.tortario.signalcheck.R.id.valueGIp);
		wifiCallingIcon = (ImageButton) findViewById(com.tortario.signalcheck.R.id.iconWifiCalling);
		gWifiCallingIcon = (ImageButton) findViewById(com.tortario.signalcheck.R.id.iconGWifiCalling);

		lteLine = findViewById(com.tortario.signalcheck.R.id.lineLte);
		gLteLine = findViewById(com.tortario.signalcheck.R.id.lineGLte);
		nrLine = findViewById(com.tortario.signalcheck.R.id.lineNr);
		gNrLine = findViewById(com.tortario.signalcheck.R.id.lineGNr);
		cdmaLine = findViewById(com.tortario.signalcheck.R.id.lineCdma);
		gsmLine = findViewById(com.tortario.signalcheck.R.id.lineGsm);
	}
	  
    /**
     * Builds the menu, hiding an item by making it both invisible and disabled. Diagnostics is
     * hidden while diagnosticsEnabled is false, and the action bar Reset unless
     * config_reset_button is "actionbar" or "both". The PRL item is hidden on other devices, and
     * the two manufacturer-specific items on other brands. Check marks are set separately in
     * onPrepareOptionsMenu.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
    	// Inflate the menu
        getMenuInflater().inflate(com.tortario.signalcheck.R.menu.activity_menu, menu);
        // Show Diagnostics menu if enabled
        MenuItem menuItem = menu.findItem(com.tortario.signalcheck.R.id.menuDiagnostics);
    	if (diagnosticsEnabled)
    	{
    		menuItem.setVisible(true);
    		menuItem.setEnabled(true);
    	}
    	else
    	{
    		menuItem.setVisible(false);
    		menuItem.setEnabled(false);
    	}
    	// Set the preferences menu intent
        Intent menuIntent = new Intent(this, SignalCheckEditPrefsActivity.class);
        // Attaching the intent lets the Preferences case simply start item.getIntent().
        menu.findItem(com.tortario.signalcheck.R.id.menuPreferences).setIntent(menuIntent);
        // Show or hide the Reset button depending on preferences
        MenuItem itemReset = menu.findItem(com.tortario.signalcheck.R.id.actionReset);
		if ("actionbar".equals(prefs.getString("config_reset_button", "screen")) || "both".equals(prefs.getString("config_reset_button", "screen")))
        {
            itemReset.setVisible(true);
            itemReset.setEnabled(true);
        }
        else
        {
            itemReset.setVisible(false);
            itemReset.setEnabled(false);
        }
    	// Show Request PRL Update menu if the device is a hammerhead
        MenuItem menuPRL = menu.findItem(com.tortario.signalcheck.R.id.menuPRL);
        // Only the device name is checked here, while requestPrlUpdate also requires the brand.
        if ("hammerhead".equals(android.os.Build.DEVICE))
    	{
            menuPRL.setVisible(true);
            menuPRL.setEnabled(true);
    	}
    	else
    	{
            menuPRL.setVisible(false);
            menuPRL.setEnabled(false);
    	}

        // Show Samsung menu items if the device manufacturer is Samsung
    	MenuItem menuSHidden = menu.findItem(com.tortario.signalcheck.R.id.menuSamsungHidden);
    	MenuItem menuSNetwork = menu.findItem(com.tortario.signalcheck.R.id.menuSamsungNetwork);
    	if (Build.MANUFACTURER.equalsIgnoreCase("samsung"))
    	{
            menuSHidden.setVisible(true);
            menuSHidden.setEnabled(true);
            menuSNetwork.setVisible(true);
            menuSNetwork.setEnabled(true);
    	}
    	else
    	{
    		menuSHidden.setVisible(false);
    		menuSHidden.setEnabled(false);
    		menuSNetwork.setVisible(false);
    		menuSNetwork.setEnabled(false);
    	}

		super.onCreateOptionsMenu(menu);
		return true;
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			case com.tortario.signalcheck.R.id.actionLocService:
				// The check mark and enable_location_service flip together, and the service and
				// icons follow. onPrepareOptionsMenu restores the check from the preference each
				// time the menu opens.
				if (item.isChecked())
				{
					item.setChecked(false);
					prefsEditor.putBoolean("enable_location_service", false).apply();
					stopService(locServiceIntent);
					setLocServiceIconState(false);
					Log.d(APPTAG, "Stopping scLocService.");
				}
				else
				{
					item.setChecked(true);
					prefsEditor.putBoolean("enable_location_service", true).apply();
					startService(locServiceIntent);
					setLocServiceIconState(true);
					Log.d(APPTAG, "Starting scLocService.");
				}
				return true;
			case com.tortario.signalcheck.R.id.actionReset:
				doConnectionReset(null);
				return true;
			case com.tortario.signalcheck.R.id.actionLogSites:
				// This case only records the choice in log_sites and updates both icons; the trail
				// case below does the same with log_trails.
				if (item.isChecked())
				{
					item.setChecked(false);
					setLogSitesIconState(false);
					prefsEditor.putBoolean("log_sites", false).apply();
				}
				else
				{
					item.setChecked(true);
					setLogSitesIconState(true);
					prefsEditor.putBoolean("log_sites", true).apply();
				}

				return true;
			case com.tortario.signalcheck.R.id.actionLogTrails:
				if (item.isChecked())
				{
					item.setChecked(false);
					setLogTrailsIconState(false);
					prefsEditor.putBoolean("log_trails", false).apply();
				}
				else
				{
					item.setChecked(true);
					setLogTrailsIconState(true);
					prefsEditor.putBoolean("log_trails", true).apply();
				}

				return true;
			case com.tortario.signalcheck.R.id.menuAbout:
				// Builds the About dialog and a Send Diagnostics dialog together. The send dialog
				// is created now but only shown from the About dialog's neutral button, and only
				// after storage permission is granted.
				LinearLayout container = new LinearLayout(this);
				container.setOrientation(LinearLayout.VERTICAL);
				final TextView labelUsername = new TextView(this);
				labelUsername.setText("\nPlease enter a known username or e-mail address to associate with this report if a reply is needed:");
				container.addView(labelUsername);
				final EditText inputUsername = new EditText(this);
				inputUsername.setSingleLine();
				// The last username sent is remembered in diag_username and filled in here.
				inputUsername.append(prefs.getString("diag_username", ""));
				container.addView(inputUsername);
				final TextView labelMessage = new TextView(this);
				labelMessage.setText("\nExplain the reason for this report:");
				container.addView(labelMessage);
				final EditText inputMessage = new EditText(this);
				inputMessage.setSingleLine();
				container.addView(inputMessage);

				AlertDialog.Builder sendBuilder = new AlertDialog.Builder(this);
				sendBuilder.setTitle("Send Diagnostics");
				sendBuilder.setMessage("This will send a snapshot of technical information to the app developer. Nothing that would identify your specific device is included."
				+ "\n\n'Send' submits a new report and any saved reports that failed to send. 'Send Saved Only' only submits saved reports.");
				sendBuilder.setView(container);
				sendBuilder.setNegativeButton("Cancel", null);
				// A null listener here; the real handler is attached in onShow so the button can
				// work without the default dismiss.
				sendBuilder.setNeutralButton("Send Saved Only", null);
				sendBuilder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						// Submit the current report plus any pending reports
						String diagnosticUser = inputUsername.getText().toString().trim();
						String diagnosticMessage = inputMessage.getText().toString().trim();
						prefsEditor.putString("diag_username", diagnosticUser).apply();
						// The logcat snapshot is appended to the field itself, not to a copy. It
						// stays there until the next broadcast overwrites diagnosticsText.
						diagnosticsText += "\nLOGCAT:\n" + LogcatReader.readLogcat();
						sendDiagnostics(diagnosticUser, diagnosticMessage, diagnosticsText);
					}
				});
				final AlertDialog sendDialog = sendBuilder.create();
				// Allow the "Send Saved Only" neutral button to send only pending reports
				sendDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface iface)
					{
						Button neutralButton = ((AlertDialog) iface).getButton(AlertDialog.BUTTON_NEUTRAL);
						neutralButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view)
							{
								// This handler replaces the dialog's own, so it has to dismiss the
								// dialog itself.
								sendDialog.dismiss();
								Toast.makeText(getApplicationContext(), "Sending cached diagnostics...", Toast.LENGTH_LONG).show();
								new RetryDiagnosticsTask(getApplicationContext()).execute(true);
							}
						});
					}
				});

				// Version name and build date
				String message = "Version "
						+ "4.621"
						+ " (" + buildDate + ")\n" + getString(R.string.about_text);

				// Combines the version, build date and about text. The URLs become clickable once
				// the movement method is set after show().
				SpannableString spanText = new SpannableString(message);
				Linkify.addLinks(spanText, Linkify.WEB_URLS);


				// Prep title with VIP trophies and stars
				// - 1 trophy per subscription count
				// - 1 star per 10 contributions
				SpannableString title = SpannableString.valueOf(appName);
				// Example: vip_sub 2 and vip_contrib 25 give two trophies and two stars, since 25
				// * 0.1 = 2.5 and the loop runs for i = 1 and 2. A vip_contrib of 9 gives no star.
				int vip_sub = prefs.getInt("vip_sub", 0);
				int vip_contrib = prefs.getInt("vip_contrib", 0);
				if (vip_sub > 0 || vip_contrib > 0)
				{
					String trophies = "";
					String stars = "";
					for (int i = 1; i <= vip_sub; i++)
					{
						trophies += "\uD83C\uDFC6";
					}
					for (int i = 1; i <= (vip_contrib * 0.1); i++)
					{
						stars += "\u2B50";
					}
					// Html.fromHtml renders the colored VIP tag. Without any VIP counts the title
					// stays the plain app name.
					title = SpannableString.valueOf(Html.fromHtml(appName + " <font color=\"#FFDD00\">VIP</font> " + trophies + stars));
				}

				// Show the dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(title);
				builder.setMessage(spanText);
				builder.setNegativeButton("Close", null);
				builder.setNeutralButton("Send Diagnostics", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						// The send dialog can only be reached through this storage permission
						// check.
						permissionManager.checkPermissions(Collections.singleton(permission.WRITE_EXTERNAL_STORAGE), new PermissionManager.PermissionRequestListener()
								{
									@Override
									@SuppressLint("MissingPermission")
									public void onPermissionGranted()
									{
										// Display the dialog and disable the neutral button if no diagnostics are pending
										sendDialog.show();
										// The buttons exist only after show(), so the pending
										// count is applied afterwards. With no saved reports the
										// neutral button is disabled and labelled "(0)".
										final int pendingCount = RetryDiagnosticsTask.listPendingReports().size();
										if (pendingCount == 0)
										{
											sendDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
											sendDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setText("Send Saved Only (0)");
										}
										else
										{
											sendDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setText("Send Saved Only (" + pendingCount + ")");
										}
									}

									@Override
									public void onPermissionDenied(DeniedPermissions denied)
									{
										// Both branches show the same toast. shouldShowRationale
										// only changes the log text, separating a plain denial
										// from a permanent one.
										for (DeniedPermission p : denied)
										{
											if (p.shouldShowRationale())
											{
												Log.w(APPTAG, "Storage permission denied, Send Diagnostics blocked");
												showToast(getString(com.tortario.signalcheck.R.string.perm_denied_storage));
											}
											else
											{
												Log.w(APPTAG, "Storage permission permanently denied, Send Diagnostics blocked");
												showToast(getString(com.tortario.signalcheck.R.string.perm_denied_storage));
											}
										}
									}
								}
						);
					}
				});


				AlertDialog dialog = builder.create();
				dialog.show();

				((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());	//important! enables links
				return true;
			case com.tortario.signalcheck.R.id.menuAppSettings:
				try
				{
					launchIntent = new Intent();
					launchIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					// The package: URI points the settings screen at this app's own details page.
					launchIntent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
					startActivity(launchIntent);
				}
				catch(SecurityException x)
				{
					Log.e(APPTAG, "SecurityException launching App Settings: " + x);
					Toast.makeText(getApplicationContext(), "App Settings: Permission denied.", Toast.LENGTH_SHORT).show();
				}
				catch (Exception ex)
				{
					Log.e(APPTAG, "Exception launching App Settings: " + ex);
					Toast.makeText(getApplicationContext(), "App Settings not available on this device.", Toast.LENGTH_SHORT).show();
				}
				return true;
			case com.tortario.signalcheck.R.id.menuBandMode:
				// The band mode, data and radio info warnings only forward an action to the
				// matching shortcut receiver once the user confirms.
				AlertDialog.Builder bm_builder = new AlertDialog.Builder(this);
				bm_builder.setTitle("Warning");
				bm_builder.setMessage("Changing band mode settings could permanently disable your device!"
				+ "\n\n" + "Do not use these options unless you absolutely know what you are doing.");
				bm_builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						localBroadcastManager.sendBroadcast(new Intent("com.tortario.signalcheck.BandMode"));
					}
				});
				bm_builder.setNegativeButton("Cancel", null);
				bm_builder.show();
				return true;
			case com.tortario.signalcheck.R.id.menuBattery:
				try
				{
					launchIntent = new Intent(Intent.ACTION_MAIN);
					launchIntent.setClassName("com.android.settings", "com.android.settings.BatteryInfo");
					startActivity(launchIntent);
				}
				catch(SecurityException x)
				{
					Log.e(APPTAG, "SecurityException launching Battery Info: " + x);
					Toast.makeText(getApplicationContext(), "Battery Info: Permission denied.", Toast.LENGTH_SHORT).show();
				}
				catch (Exception ex)
				{
					Log.e(APPTAG, "Exception launching Battery Info: " + ex);
					Toast.makeText(getApplicationContext(), "Battery Info not available on this device.", Toast.LENGTH_SHORT).show();
				}
				return true;
			case com.tortario.signalcheck.R.id.menuData:
				AlertDialog.Builder sd_builder = new AlertDialog.Builder(this);
				sd_builder.setTitle("Warning");
				sd_builder.setMessage("Changing system settings could permanently disable your device!"
				+ "\n\n" + "Do not use these options unless you absolutely know what you are doing.");
				sd_builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						localBroadcastManager.sendBroadcast(new Intent("com.tortario.signalcheck.Data"));
					}
				});
				sd_builder.setNegativeButton("Cancel", null);
				sd_builder.show();
				return true;
			case com.tortario.signalcheck.R.id.menuDebug:
				localBroadcastManager.sendBroadcast(new Intent("com.tortario.signalcheck.Debug"));
				return true;
			case com.tortario.signalcheck.R.id.menuDiagnostics:
				// Swaps the diagnostics view in place of the active panel. While diagnosticsShown
				// is true, the receiver refreshes its text on every broadcast.
				if (item.isChecked())
				{
					item.setChecked(false);
					diagnosticsShown = false;
                    diagnosticsValue.setText("");
					diagnosticsScroll.setVisibility(View.GONE);
					if (gsmActive)
					{
	                    gsmScroll.setVisibility(View.VISIBLE);
					}
					else
					{
	                    cdmaScroll.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					item.setChecked(true);
					diagnosticsShown = true;
                    gsmScroll.setVisibility(View.GONE);
                    cdmaScroll.setVisibility(View.GONE);
                    diagnosticsScroll.setVisibility(View.VISIBLE);
					diagnosticsValue.setText(diagnosticsText + "\nLOGCAT:\n" + LogcatReader.readLogcat());
				}
				return true;
			case com.tortario.signalcheck.R.id.menuExit:
				exitApp();
				return true;
			case com.tortario.signalcheck.R.id.menuHelp:
				// Prep static text for html support in dialog
				Spanned helpText = Html.fromHtml(getString(R.string.helpscreen));
				SpannableString helpSpanText = new SpannableString(helpText);
				Linkify.addLinks(helpSpanText, Linkify.WEB_URLS);

				// Show the dialog
				AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
				helpBuilder.setTitle(appName + " Help");
				helpBuilder.setMessage(helpSpanText);
				helpBuilder.setNegativeButton("Close", null);
				// Change Log reopens the same dialog that onCreate shows after a version change.
				helpBuilder.setNeutralButton("Change Log", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						showChangeLog();
					}
				});
				AlertDialog helpDialog = helpBuilder.create();
				helpDialog.show();

				((TextView)helpDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());	//important! enables links
				return true;
			case com.tortario.signalcheck.R.id.menuMobileNetworks:
				try
				{
					launchIntent = new Intent(Intent.ACTION_MAIN);
					// Below SDK 16 the mobile network screen is opened through a different class
					// in the phone package.
					if (sdkVersion < 16)
						launchIntent.setClassName("com.android.phone", "com.android.phone.Settings");
					else
						launchIntent.setClassName("com.android.phone", "com.android.phone.MobileNetworkSettings");
					startActivity(launchIntent);
				}
				catch(SecurityException x)
				{
					Log.e(APPTAG, "SecurityException launching Mobile Network Settings: " + x);
					Toast.makeText(getApplicationContext(), "Mobile Network Settings: Permission denied.", Toast.LENGTH_SHORT).show();
				}
				catch (Exception ex)
				{
					Log.e(APPTAG, "Exception launching Mobile Network Settings: " + ex);
					Toast.makeText(getApplicationContext(), "Mobile Network Settings not available on this device.", Toast.LENGTH_SHORT).show();
				}
				return true;
			case com.tortario.signalcheck.R.id.menuLogsClearBSL:
				AlertDialog.Builder builder_clearbsl = new AlertDialog.Builder(this);
				builder_clearbsl.setTitle("Clear BSL Cache");
				builder_clearbsl.setMessage("Are you SURE you want to do this?"
				+ " All cached BSL entries will be permanently deleted from this device, and should only be done if you are experiencing a problem."
				+ " If the Base Station Geocoding option is enabled, the cache will be automatically rebuilt as 1X sites are discovered.");
				builder_clearbsl.setNegativeButton("Cancel", null);
				builder_clearbsl.setPositiveButton("Clear BSL Cache", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The cache is only loaded once a 1X site was seen
						if (bslCache == null)
							bslCache = new BslCache(getApplicationContext());
						// Shows the result string returned by the cache.
						showToast(bslCache.deleteCache());
					}
				});
				AlertDialog clearDbDialog = builder_clearbsl.create();
				clearDbDialog.show();
				return true;
			case com.tortario.signalcheck.R.id.menuLogsClearSites:
				AlertDialog.Builder builder_clearsites = new AlertDialog.Builder(this);
				builder_clearsites.setTitle("Clear Site Log");
				builder_clearsites.setMessage("Are you SURE you want to do this? All site log entries AND USER NOTES will be permanently deleted from the active database!");
				builder_clearsites.setNegativeButton("Cancel", null);
				builder_clearsites.setPositiveButton("Clear Site Log", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						showToast(logDatabase.deleteAllRows("sites"));
					}
				});
				AlertDialog clearSitesDialog = builder_clearsites.create();
				clearSitesDialog.show();
				return true;
			case com.tortario.signalcheck.R.id.menuLogsClearTrails:
				AlertDialog.Builder builder_cleartrails = new AlertDialog.Builder(this);
				builder_cleartrails.setTitle("Clear Trail Log");
				builder_cleartrails.setMessage("Are you SURE you want to do this? All trail log entries will be permanently deleted from the active database!");
				builder_cleartrails.setNegativeButton("Cancel", null);
				builder_cleartrails.setPositiveButton("Clear Trail Log", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						showToast(logDatabase.deleteAllRows("trails"));
					}
				});
				AlertDialog clearTrailsDialog = builder_cleartrails.create();
				clearTrailsDialog.show();
				return true;
			case com.tortario.signalcheck.R.id.menuLogsDeleteAll:
				// Permission is checked before the confirmation dialog, so after a denial the
				// dialog never appears.
				permissionManager.checkPermissions(Collections.singleton(permission.WRITE_EXTERNAL_STORAGE), new PermissionManager.PermissionRequestListener()
						{
							@Override
							@SuppressLint("MissingPermission")
							public void onPermissionGranted()
							{
								// SignalCheckActivity.this is needed because "this" here would be
								// the anonymous listener.
								AlertDialog.Builder builder_deletelogs = new AlertDialog.Builder(SignalCheckActivity.this);
								builder_deletelogs.setTitle("Delete All Logs");
								builder_deletelogs.setMessage("Are you SURE you want to do this? The active log database will be permanently deleted from this device, and ALL site and trail entries will be cleared, including USER NOTES!");
								builder_deletelogs.setNegativeButton("Cancel", null);
								builder_deletelogs.setPositiveButton("Delete All Logs", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id)
									{
										showToast(logDatabase.deleteLogDatabase());
									}
								});
								AlertDialog deleteLogsDialog = builder_deletelogs.create();
								deleteLogsDialog.show();
							}

							@Override
							public void onPermissionDenied(DeniedPermissions denied)
							{
								for (DeniedPermission p : denied)
								{
									if (p.shouldShowRationale())
									{
										Log.w(APPTAG, "Storage permission denied, menuLogsDeleteAll blocked");
										showToast(getString(com.tortario.signalcheck.R.string.perm_denied_storage));
									}
									else
									{
										Log.w(APPTAG, "Storage permission denied, menuLogsDeleteAll blocked");
										showToast(getString(com.tortario.signalcheck.R.string.perm_denied_storage));
									}
								}
							}
						}
				);
				return true;
			case com.tortario.signalcheck.R.id.menuLogsBackupDB:
				permissionManager.checkPermissions(Collections.singleton(permission.WRITE_EXTERNAL_STORAGE), new PermissionManager.PermissionRequestListener()
						{
							@Override
							@SuppressLint("MissingPermission")
							public void onPermissionGranted()
							{
								// Backup the log database
								showToast(logDatabase.backupLogDatabase());
							}

							@Override
							public void onPermissionDenied(DeniedPermissions denied)
							{
								for (DeniedPermission p : denied)
								{
									if (p.shouldShowRationale())
									{
										Log.w(APPTAG, "Storage permission denied, menuLogsBackupDB blocked");
										showToast(getString(R.string.perm_denied_storage));
									}
									else
									{
										Log.w(APPTAG, "Storage permission permanently denied, menuLogsBackupDB blocked");
										showToast(getString(R.string.perm_denied_storage));
									}
								}
							}
						}
				);
				return true;
			case com.tortario.signalcheck.R.id.menuLogsImportDB:
				// The chooser is opened only once storage permission is granted, because it
				// browses external storage.
				permissionManager.checkPermissions(Collections.singleton(permission.WRITE_EXTERNAL_STORAGE), new PermissionManager.PermissionRequestListener()
						{
							@Override
							public void onPermissionGranted()
							{
								// Import a log database
								importDatabase();
							}

							@Override
							public void onPermissionDenied(DeniedPermissions denied)
							{
								for (DeniedPermission p : denied)
								{
									if (p.shouldShowRationale())
									{
										Log.w(APPTAG, "Storage permission denied, chooseImportFile() blocked");
										showToast(getString(com.tortario.signalcheck.R.string.perm_denied_storage));
									}
									else
									{
										Log.w(APPTAG, "Storage permission permanently denied, chooseImportFile() blocked");
										showToast(getString(com.tortario.signalcheck.R.string.perm_denied_storage));
									}
								}
							}
						}
				);
				return true;
			case com.tortario.signalcheck.R.id.menuLogsCleanupGciDupes:
				// Only prompt to delete if duplicates are found
				if (logDatabase.countDuplicateGciSites() > 0)
				{
					// The count is queried again for the message, so the number shown is current
					// when the dialog opens.
					promptCleanupDuplicateGcis("Are you SURE you want to do this?" +
					"\n\nAll " + logDatabase.countDuplicateGciSites() + " LTE entries with duplicate GCIs will be permanently deleted from this device.");
				}
				else
				{
					Toast.makeText(getApplicationContext(), "No LTE entries with duplicate GCIs are logged.", Toast.LENGTH_LONG).show();
				}
				return true;
			case com.tortario.signalcheck.R.id.menuLogsCleanupGciNulls:
				// Only prompt to delete if nulls are found
				if (logDatabase.countNullGciSites() > 0)
				{
					promptCleanupNullGcis("Are you SURE you want to do this?" +
					"\n\nAll " + logDatabase.countNullGciSites() + " LTE entries with null GCIs will be permanently deleted from this device.");
				}
				else
					{
						Toast.makeText(getApplicationContext(), "No LTE entries with null GCIs are logged.", Toast.LENGTH_LONG).show();
					}
				return true;
			case com.tortario.signalcheck.R.id.menuLogsExportSites:
				permissionManager.checkPermissions(Collections.singleton(permission.WRITE_EXTERNAL_STORAGE), new PermissionManager.PermissionRequestListener()
						{
							@Override
							@SuppressLint("MissingPermission")
							public void onPermissionGranted()
							{
								LogExporter logExporter = new LogExporter(getApplicationContext());
								logExporter.execute(getApplicationContext());
							}

							@Override
							public void onPermissionDenied(DeniedPermissions denied)
							{
								for (DeniedPermission p : denied)
								{
									if (p.shouldShowRationale())
									{
										Log.w(APPTAG, "Storage permission denied, menuLogsExportSites blocked");
										showToast(getString(com.tortario.signalcheck.R.string.perm_denied_storage));
									}
									else
									{
										Log.w(APPTAG, "Storage permission permanently denied, menuLogsExportSites blocked");
										showToast(getString(com.tortario.signalcheck.R.string.perm_denied_storage));
									}
								}
							}
						}
				);
				return true;
			case com.tortario.signalcheck.R.id.menuLogsStats:
				// Last import time for since-import comparison
				long importTimestamp = prefs.getLong("imported_log_timestamp", 0);

				// Get the current date for 30-day reporting
				long timeNow = System.currentTimeMillis();
				// 30 days back from now in epoch milliseconds: 30 * 86,400,000 = 2,592,000,000 ms
				// subtracted from the current time.
				long calMonth = timeNow - TimeUnit.DAYS.toMillis(30);

				// Log database contents
				String totalEntries = "<b>Site Log</b>";
				totalEntries += "<br>CDMA 1X Entries: " + logDatabase.countRows("sites_cdma");
				totalEntries += "<br>GSM Entries: " + logDatabase.countRows("sites_gsm");
				totalEntries += "<br>LTE Entries: " + logDatabase.countRows("sites_lte");
				totalEntries += "<br>LTE Duplicate GCIs: " + logDatabase.countDuplicateGciSites();
				totalEntries += "<br>LTE Null GCIs: " + logDatabase.countNullGciSites();

				// Log count of updated entries since last 30 days
				String entries30Days = "<b>Updated Sites Last 30 Days</b>";
				entries30Days += "<br>CDMA Entries: " + logDatabase.countUpdatedEntries("sites_cdma", calMonth);
				entries30Days += "<br>GSM Entries: " + logDatabase.countUpdatedEntries("sites_gsm", calMonth);
				entries30Days += "<br>LTE Entries: " + logDatabase.countUpdatedEntries("sites_lte", calMonth);

				// Log count of updated entries since last import
				String entriesSinceImport;
				// Text starting with "Unknown" means no import time is known. Otherwise the counts
				// use imported_log_timestamp, which defaults to 0 and would then count every
				// updated row.
				if (logDatabase.getLastImportTime().startsWith("Unknown"))
				{
					entriesSinceImport = "<b>Last Log Import Date</b>";
					entriesSinceImport += "<br>" + "Unknown";
				}
				else
				{
					entriesSinceImport = "<b>Updated Sites Since Last Import<br>(" + logDatabase.getLastImportTime() + ")</b>";
					entriesSinceImport += "<br>CDMA Entries: " + logDatabase.countUpdatedEntries("sites_cdma", importTimestamp);
					entriesSinceImport += "<br>GSM Entries: " + logDatabase.countUpdatedEntries("sites_gsm", importTimestamp);
					entriesSinceImport += "<br>LTE Entries: " + logDatabase.countUpdatedEntries("sites_lte", importTimestamp);
				}

				// Assemble output into one string
				String stringStats = totalEntries + "<br><br>" + entries30Days + "<br><br>" + entriesSinceImport;

				// Build and show the dialog
				AlertDialog.Builder builder_logStats = new AlertDialog.Builder(this);
				builder_logStats.setTitle("Logger Statistics");
				// Html.fromHtml renders the <b> and <br> tags built above.
				builder_logStats.setMessage(Html.fromHtml(stringStats));
				builder_logStats.setNegativeButton("Close", null);
				AlertDialog logStatsDialog = builder_logStats.create();
				logStatsDialog.show();
				return true;
			case com.tortario.signalcheck.R.id.menuLogsExportTrails:
			case com.tortario.signalcheck.R.id.menuLogsViewSites:
			case com.tortario.signalcheck.R.id.menuLogsViewTrails:
				return true;
			case com.tortario.signalcheck.R.id.menuPRL:
				requestPrlUpdate(getApplicationContext());
				return true;
			case com.tortario.signalcheck.R.id.menuPreferences:
				// preferencesOpened and billingOpened stop onStop from exiting the app while those
				// screens cover this one. onResume clears both when the user comes back.
				preferencesOpened = true;
				startActivity(item.getIntent());
				return true;
			case com.tortario.signalcheck.R.id.menuPurchase:
				billingOpened = true;
				startActivity(new Intent(this, BillingActivity.class));
				return true;
			case com.tortario.signalcheck.R.id.menuRadio:
				AlertDialog.Builder ri_builder = new AlertDialog.Builder(this);
				ri_builder.setTitle("Warning");
				ri_builder.setMessage("Changing radio settings could permanently disable your device!"
				+ "\n\n" + "Do not use these options unless you absolutely know what you are doing.");
				ri_builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						localBroadcastManager.sendBroadcast(new Intent("com.tortario.signalcheck.RadioInfo"));
					}
				});
				ri_builder.setNegativeButton("Cancel", null);
				ri_builder.show();
				return true;
			case com.tortario.signalcheck.R.id.menuReset:
				doConnectionReset(null);
				return true;
			case com.tortario.signalcheck.R.id.menuSamsungHidden:
				// Sends the platform secret-code broadcast with a fixed code. What answers it
				// depends on the device, so failures only produce a toast.
				AlertDialog.Builder secret_builder = new AlertDialog.Builder(this);
				secret_builder.setTitle("Warning");
				secret_builder.setMessage("Changing hidden settings could permanently disable your device!"
				+ "\n\n" + "Do not use these options unless you absolutely know what you are doing.");
				secret_builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try
						{
							Intent intent = new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://IOTHIDDENMENU"));
							sendBroadcast(intent);
						}
						catch(SecurityException x)
						{
							Log.e(APPTAG, "SecurityException launching Hidden Menu: " + x);
							Toast.makeText(getApplicationContext(), "Hidden Menu: Permission denied.", Toast.LENGTH_SHORT).show();
						}
						catch(Exception x)
						{
							Log.e(APPTAG, "Exception launching Hidden Menu: " + x);
							Toast.makeText(getApplicationContext(), "No Hidden Menu screens are available.", Toast.LENGTH_SHORT).show();
						}
					}
				});
				secret_builder.setNegativeButton("Cancel", null);
				secret_builder.show();
				return true;
			case com.tortario.signalcheck.R.id.menuSamsungNetwork:
				AlertDialog.Builder sb_builder = new AlertDialog.Builder(this);
				sb_builder.setTitle("Warning");
				sb_builder.setMessage("Changing band settings could permanently disable your device!"
				+ "\n\n" + "Do not use these options unless you absolutely know what you are doing.");
				sb_builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try
						{
							Intent intent = new Intent(Intent.ACTION_MAIN);
							intent.setClassName("com.samsung.android.app.telephonyui", "com.samsung.android.app.telephonyui.hiddennetworksetting.MainActivity");
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
						catch(SecurityException x)
						{
							Log.e(APPTAG, "SecurityException launching Samsung Network Settings: " + x);
							Toast.makeText(getApplicationContext(), "Samsung Network Settings: Permission denied.", Toast.LENGTH_SHORT).show();
						}
						catch (Exception ex)
						{
							Log.e(APPTAG, "Exception launching Samsung Network Settings: " + ex);
							Toast.makeText(getApplicationContext(), "Samsung Network Settings not available on this device.", Toast.LENGTH_SHORT).show();
						}
					}
				});
				sb_builder.setNegativeButton("Cancel", null);
				sb_builder.show();
				return true;
			case com.tortario.signalcheck.R.id.menuTest:
				return true;
			case com.tortario.signalcheck.R.id.menuWifi:
				try
				{
					launchIntent = new Intent(Intent.ACTION_MAIN);
					launchIntent.setClassName("com.android.settings", "com.android.settings.wifi.WifiInfo");
					startActivity(launchIntent);
				}
				catch(SecurityException x)
				{
					Log.e(APPTAG, "SecurityException launching Wi-Fi Info: " + x);
					Toast.makeText(getApplicationContext(), "Wi-Fi Info: Permission denied.", Toast.LENGTH_SHORT).show();
				}
				catch (Exception ex)
				{
					Log.e(APPTAG, "Exception launching Wi-Fi Info: " + ex);
					Toast.makeText(getApplicationContext(), "Wi-Fi Info not available on this device.", Toast.LENGTH_SHORT).show();
				}
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Pairs with onResume. The update receiver is removed so hidden views stop being redrawn, and
	 * the wait dialog is dismissed so it is not left on a paused window. The try block tolerates a
	 * receiver that was never registered.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		// Notify the application, dismiss the wait dialog if still visible
		MyApplication.activityPaused();
		if (waitDialog != null)
			waitDialog.dismiss();
		// Unregister the broadcast receiver
		try
		{
			localBroadcastManager.unregisterReceiver(networkReceiver);
		}
		catch(Exception e)
		{
			// Receiver was not registered
		}
	}

	/**
	 * Runs before every menu display and syncs the check marks from diagnosticsShown and three
	 * preferences, so changes made elsewhere, such as in Preferences, are reflected.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
    	// Set the diagnostics value
    	if (diagnosticsShown)
    		menu.findItem(com.tortario.signalcheck.R.id.menuDiagnostics).setChecked(true);
    	else
    		menu.findItem(com.tortario.signalcheck.R.id.menuDiagnostics).setChecked(false);
		
    	// Check location service options in the options menu
    	if (prefs.getBoolean("enable_location_service", false))
    		menu.findItem(com.tortario.signalcheck.R.id.actionLocService).setChecked(true);
    	else
    		menu.findItem(com.tortario.signalcheck.R.id.actionLocService).setChecked(false);

    	// Check site logging options in the options menu
    	if (prefs.getBoolean("log_sites", false))
    		menu.findItem(com.tortario.signalcheck.R.id.actionLogSites).setChecked(true);
    	else
    		menu.findItem(com.tortario.signalcheck.R.id.actionLogSites).setChecked(false);

    	// Check trail logging options in the options menu
    	if (prefs.getBoolean("log_trails", false))
    		menu.findItem(com.tortario.signalcheck.R.id.actionLogTrails).setChecked(true);
    	else
    		menu.findItem(com.tortario.signalcheck.R.id.actionLogTrails).setChecked(false);
		
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	/**
	 * Reapplies the display preferences and clears values and labels so no reading from before the
	 * pause is shown. It then starts the services and registers the update receiver last, so the
	 * first broadcast after resume lands on views already reset.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		// Notify the application
		MyApplication.activityResumed();
		MyApplication.refreshServices();
		preferencesOpened = false;
		billingOpened = false;


		// Restart the activity if a display preference changed
		if (needsRestart)
		{
			// Cleared before restarting so the new instance's onResume does not restart again.
			needsRestart = false;
			restartActivity();
		}

		// Set theme colors
		int backgroundIntTab = prefs.getInt("bgcolorintab", 0xFF000000);
        actionBar.setBackgroundDrawable(new ColorDrawable(backgroundIntTab));
        if (prefs.contains("textcolorintab"))
        {
        	int colorint = prefs.getInt("textcolorintab", 0x00FFFFFF);
    		// The mask drops the alpha byte because the HTML color needs six hex digits:
    		// 0xFF3366CC becomes "#3366CC".
    		String hexColor = String.format("#%06X", (0xFFFFFF & colorint));
        	actionBar.setTitle(Html.fromHtml("<font color=\"" + hexColor + "\">" + appName + "</font>"));
        }
        else
        {
        	actionBar.setTitle(appName);
        }
		int backgroundInt = prefs.getInt("bgcolorint", 0xFF000000);
		getWindow().setBackgroundDrawable(new ColorDrawable(backgroundInt));
		// The same padding goes on both sides of all three panels, and requestLayout makes each
		// change take effect.
		layoutPadding = AppUtil.safeInt(prefs.getString("main_layout_padding", "0"));
    	cdmaLayout.setPadding(layoutPadding, 0, layoutPadding, 0);
        cdmaLayout.requestLayout();
    	gsmLayout.setPadding(layoutPadding, 0, layoutPadding, 0);
    	gsmLayout.requestLayout();
    	diagnosticsLayout.setPadding(layoutPadding, 0, layoutPadding, 0);
    	diagnosticsLayout.requestLayout();

		// Clear all the value fields in case a new network is connecting; reset the labels
		networkValue.setText("");
		gNetworkValue.setText("");
		cdmaValue.setText("");
		// Titles return to their defaults, and the receiver rewrites them from each broadcast.
		cdmaTitle.setText("Mobile");
		evdoValue.setText("");
		gsmValue.setText("");
		gsmTitle.setText("GSM");
		lteValue.setText("");
		lteTitle.setText("LTE");
		nrValue.setText("");
		nrTitle.setText("5G-NR");
		gLteValue.setText("");
		gLteTitle.setText("LTE");
		gNrValue.setText("");
		gNrTitle.setText("5G-NR");
		wifiValue.setText("");
		gWifiValue.setText("");

		invalidateOptionsMenu();

		// Set screen orientation
		if (prefs.getBoolean("enable_orientation_sensor", false))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		
		// Keep the screen on if enabled
		if (prefs.getBoolean("keep_screen_on", true))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Set timestamp/location visibility
		if (prefs.getBoolean("show_timestamp", false) || prefs.getBoolean("show_location", false))
		{
			timelocValue.setVisibility(View.VISIBLE);
			gTimelocValue.setVisibility(View.VISIBLE);
		}
		else
		{
			timelocValue.setVisibility(View.GONE);
			gTimelocValue.setVisibility(View.GONE);
		}

		// Set IP address visibility based on visibility option
		if (prefs.getBoolean("show_external_ip", false))
		{
			ipValue.setVisibility(View.VISIBLE);
			gIpValue.setVisibility(View.VISIBLE);
		}
		else
		{
			ipValue.setVisibility(View.GONE);
			gIpValue.setVisibility(View.GONE);
		}


		// Show the location service icon if enabled in settings
		if (prefs.getBoolean("enable_location_service", false))
			setLocServiceIconState(true);
		else
			setLocServiceIconState(false);

		// Show the site and trail logger icons if enabled in preferences
		if (prefs.getBoolean("log_sites", false))
			setLogSitesIconState(true);
		else
			setLogSitesIconState(false);

		if (prefs.getBoolean("log_trails", false))
			setLogTrailsIconState(true);
		else
			setLogTrailsIconState(false);

		// Hide the reset button if disabled or displayed in action bar
		if ("screen".equals(prefs.getString("config_reset_button", "screen")) || "both".equals(prefs.getString("config_reset_button", "screen")))
		{
			// The on-screen Reset buttons show for "screen" or "both", the opposite rule to the
			// action bar item. With "both", all of them are shown.
			resetButton.setVisibility(View.VISIBLE);
			gResetButton.setVisibility(View.VISIBLE);
		}
		else
		{
			resetButton.setVisibility(View.GONE);
			gResetButton.setVisibility(View.GONE);
		}
		
		// Start the main service
		if (sdkVersion >= 26)
			startForegroundService(serviceIntent);
		else
			startService(serviceIntent);

		// Start the location service if enabled in preferences
		if (prefs.getBoolean("enable_location_service", false))
			startService(locServiceIntent);

		// Register the broadcast receiver
		localBroadcastManager.registerReceiver(networkReceiver, new IntentFilter("com.tortario.signalcheck.UPDATED"));
	}

	/**
	 * When the background service preference is off, leaving this screen ends the app, unless the
	 * user only moved to Preferences or Billing. exitApp then also stops the services.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Exit the app if the background process and other activities are both not running
		if (!prefs.getBoolean("enable_background_service", true) && !preferencesOpened && !billingOpened)
			exitApp();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A new instance registers its own shortcut receivers in onCreate
		localBroadcastManager.unregisterReceiver(bandModeShortcut);
		localBroadcastManager.unregisterReceiver(dataShortcut);
		localBroadcastManager.unregisterReceiver(debugShortcut);
		localBroadcastManager.unregisterReceiver(radioInfoShortcut);
		localBroadcastManager.unregisterReceiver(resetReceiver);
	}
	public void showIpProvider(View view)
	{
		// Run a whois on the external IP
		String address = ipValue.getText().toString();
		Toast.makeText(getApplicationContext(), "Querying IP " + address + "..", Toast.LENGTH_LONG).show();
		WhoisTask whoisTask = new WhoisTask();
		whoisTask.execute(address);
	}

	/**
	 * Reads the public IP as the first line from the checkip service on a worker thread and writes
	 * it to both IP fields. Any failure leaves the result at 0.0.0.0.
	 */
	class ExternalIpTask extends AsyncTask<Void, Void, String>
	{
		@Override
		protected String doInBackground(Void... params)
		{
			// The fallback value starts with "0", so WhoisTask refuses to query it later.
			String extIp = "0.0.0.0";
			try
			{
				URL url = new URL(prefs.getString("external_ip_url", "https://checkip.amazonaws.com"));

				try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream())))
				{
					extIp = in.readLine();
				}
				Log.d(APPTAG, "External IP: " + extIp);
			}
			catch (UnknownHostException e)
			{
				Log.w(APPTAG, "Unable to read external IP: No network connection");
			}
			catch (Exception e)
			{
				Log.e(APPTAG, "Exception obtaining external IP: " + e);
			}
			return extIp;
		}

		@Override
		protected void onPostExecute(String extIp)
		{
			ipValue.setText(extIp);
			gIpValue.setText(extIp);
		}
	}
	/**
	 * Downloads the whois record for the address and pulls the organisation (or customer) name and
	 * the network name out of the XML with plain string searches. The result is a single line for
	 * a toast. Each extraction has its own try, so one missing tag does not stop the others.
	 */
	private class WhoisTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... address)
		{
    		String whoisData = "", owner = "", netName = "";
    		String extIp = address[0];
    		if (!extIp.isEmpty() && !extIp.startsWith("0"))
    		{
	            try
	            {
	                URL url = new URL(prefs.getString("whois_url", "https://whois.arin.net/rest/ip/") + extIp);
	                String inputLine;
	                try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream())))
	                {
	                    while ((inputLine = in.readLine()) != null)
	                        whoisData += inputLine;
	                }
	                
	                owner = "";
	                try
            		{
	                	int startIndex, endIndex;
	                	// +8 skips "<orgRef" (7 characters) and the space after it, and " name="
	                	// plus 7 skips past the opening quote. Example: <orgRef handle="X"
	                	// name="Acme">...</orgRef> gives owner "Acme".
	                	startIndex = whoisData.indexOf("<orgRef") + 8;
	                	endIndex = whoisData.indexOf("</orgRef>");
	                	owner = whoisData.substring(startIndex, endIndex);
	                	startIndex = owner.indexOf(" name=") + 7;
	                	endIndex = owner.indexOf("\">");
	                	owner = owner.substring(startIndex, endIndex);
            		}
            		catch (Exception ex)
            		{
            			Log.e(APPTAG, "Whois organization error: " + ex);
            		}
            		
            		// A missing orgRef makes indexOf return -1, so the substring calls throw and
            		// owner stays empty. The customerRef element is then tried the same way.
            		if (owner.isEmpty())
            		{
            			try
                		{
    	                	int startIndex, endIndex;
    	                	// +13 skips "<customerRef" (12 characters) and the following space.
    	                	startIndex = whoisData.indexOf("<customerRef") + 13;
    	                	endIndex = whoisData.indexOf("</customerRef>");
    	                	owner = whoisData.substring(startIndex, endIndex);
    	                	startIndex = owner.indexOf(" name=") + 7;
    	                	endIndex = owner.indexOf("\">");
    	                	owner = owner.substring(startIndex, endIndex);
                		}
                		catch (Exception ex)
                		{
                			Log.e(APPTAG, "Whois customer error: " + ex);
                		}
            		}
            		
            		try
            		{
            			int startIndex, endIndex;
	                	// The first <name> element in the response becomes the network name in
	                	// parentheses. If it is missing, the result has no suffix.
	                	startIndex = whoisData.indexOf("<name>") + 6;
	                	endIndex = whoisData.indexOf("</name>");
	                	netName = whoisData.substring(startIndex, endIndex);
	                	netName = " (" + netName + ")";
            		}
            		catch (Exception ex)
            		{
            			Log.e(APPTAG, "Whois name error: " + ex);
            		}
	                
            		// Example result: "IP owner: Acme (NET-EXAMPLE)". If owner extraction failed,
            		// the text after "IP owner: " is empty.
            		owner = "IP owner: " + owner + netName;
            		Log.d(APPTAG, "Whois " + owner);
					return owner;
	            }
	            catch (ConnectException ex)
	            {
	                Log.e(APPTAG, "Whois error: " + ex);
					return "IP query error: Unable to connect to server";
	            }
				catch (FileNotFoundException ex)
				{
					// HttpURLConnection reports a 404 status as FileNotFoundException when the
					// stream is opened.
					Log.e(APPTAG, "Whois error: " + ex);
					return "IP query error: Unrecognized address";
				}
	            catch (IOException ex)
	            {
	                // Caught after its subclasses ConnectException and FileNotFoundException,
	                // because Java rejects a catch for a subclass placed after its superclass.
	                Log.e(APPTAG, "Whois error: " + ex);
					return "IP query error: Error connecting to server";
	            }
	            catch (Exception ex)
	            {
	                Log.e(APPTAG, "Whois error: " + ex);
					return "IP query error";
	            }
    		}
			// Reached only for addresses rejected by the check above.
			return "IP query error: Invalid address";
		}

		@Override
		protected void onPostExecute(String result)
		{
			Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Carries the geocoded coordinates together with the address, so onPostExecute caches the
	 * address under the coordinates actually looked up, even if the fields have moved on.
	 */
	private static class GeocodeResult {
		double latitude, longitude;
		android.location.Address address;
	}
	/**
	 * Reverse-geocodes the tower coordinates to one address; onPostExecute formats it, caches it
	 * and shows it on the BSL line. doInBackground also writes activity fields from the worker
	 * thread: cdmaAddress and, on failure, lastCdmaLat and lastCdmaLong set to 0 so the next
	 * broadcast retries.
	 */
	private class CdmaGeocodeTask extends AsyncTask<Double, Void, GeocodeResult>
	{
		@Override
		protected SignalCheckActivity.GeocodeResult doInBackground(Double... coordsCdma)
		{
			GeocodeResult result = new GeocodeResult();
			try
			{
				// Look up the tower address from its coordinates
				List<Address> gpsAddresses = new Geocoder(getApplicationContext(), Locale.getDefault()).getFromLocation(coordsCdma[0], coordsCdma[1], 1);
				result.latitude = coordsCdma[0];
				result.longitude = coordsCdma[1];
				// At most one result is requested, so only the first address is used.
				if (!gpsAddresses.isEmpty())
					cdmaAddress = gpsAddresses.get(0);
				else
					cdmaAddress = null;
			}
			catch (IOException ex)
			{
				Log.e(APPTAG, "I/O error launching GeocodeCdma.. probably can't connect to address server.");
				cdmaAddress = null;
				// Zeroing both makes the receiver's change check true again on the next valid
				// broadcast.
				lastCdmaLat = 0;
				lastCdmaLong = 0;
			}
			catch (NullPointerException ex)
			{
				Log.e(APPTAG, "Exception launching GeocodeCdma.. lat:" + cdmaLat + ", long:" + cdmaLong + ".", ex);
				cdmaAddress = null;
				lastCdmaLat = 0;
				lastCdmaLong = 0;
			}
			// Set result.address for onPostExecute to handle toast/text
			result.address = cdmaAddress;
			return result;
		}

		@Override
		protected void onPostExecute(GeocodeResult result)
		{
			// geocodeFailures is reset whenever a result object arrives, even one whose address is
			// null.
			if (result != null)
			{
				// Reset the failure count
				geocodeFailures = 0;

				try
				{
					// Extract street address from coordinates
					String firstLine = result.address.getAddressLine(0).trim();
					String street = firstLine.split(",")[0].trim();
					// With a second address line, the full first line is joined to the part of the
					// second line before its first comma. With one line, its first two
					// comma-separated parts are used: "123 Main St, Springfield, ST 00000" becomes
					// "123 Main St, Springfield". A null address, or a single line with no comma,
					// throws and is only logged.
					if (result.address.getMaxAddressLineIndex() > 0)
					{
						String secondLine = result.address.getAddressLine(1);
						secondLine = secondLine.split(",")[0].trim();
						towerAddress = firstLine + ", " + secondLine;
					}
					else
					{
						towerAddress = street + ", " + firstLine.split(",")[1].trim();
					}
					// The map link label reads bslText
					bslText = towerAddress;

					// Save the address to the cache, if not default coordinates
					if (result.latitude != 0 && result.longitude != 0)
						bslCache.saveAddress(result.latitude, result.longitude, towerAddress);

					cdmaBslView.setText(Html.fromHtml("BSL: <b><u>" + towerAddress + "</u></b>"));
				}
				catch (Exception e)
				{
					Log.e(APPTAG, "towerLoc address is invalid: " + e + "\n-----Cause: " + e.getCause());
				}
			}
			else
			{
				geocodeFailures += 1;
				Log.e(APPTAG, "towerLoc=NULL.. is there a server problem? Fails: " + geocodeFailures);
			}
		}
	}
	/**
	 * Runs the same lookup for the user's own location, but the formatted address replaces the
	 * text of whichever note dialog last set noteEdit. Failures show as "Location unavailable!" in
	 * that text box, and no tower fields are touched.
	 */
	private class NoteGeocodeTask extends AsyncTask<Double, Void, GeocodeResult>
	{
		@Override
		protected SignalCheckActivity.GeocodeResult doInBackground(Double... coordsLoc)
		{
			GeocodeResult result = new GeocodeResult();
			android.location.Address addressLoc = null;
			try
			{
				List<Address> gpsAddresses = new Geocoder(getApplicationContext(), Locale.getDefault()).getFromLocation(coordsLoc[0], coordsLoc[1], 1);
				result.latitude = coordsLoc[0];
				result.longitude = coordsLoc[1];
				if (!gpsAddresses.isEmpty())
					addressLoc = gpsAddresses.get(0);
			}
			catch (IOException ex)
			{
				Log.e(APPTAG, "I/O error launching GeocodeNote.. probably can't connect to address server.");
			}
			catch (NullPointerException ex)
			{
				Log.e(APPTAG, "Exception launching GeocodeNote.. lat:" + cdmaLat + ", long:" + cdmaLong + ".", ex);
			}
			// Set result.address for onPostExecute to handle toast/text
			result.address = addressLoc;
			return result;
		}

		@Override
		protected void onPostExecute(GeocodeResult result)
		{
			// The result is always the object built in doInBackground. A missing address shows up
			// below as an exception from getAddressLine.
			if (result != null)
			{
				// Reset the failure count
				geocodeFailures = 0;

				try
				{
					// Extract street address from coordinates
					String firstLine = result.address.getAddressLine(0).trim();
					String street = firstLine.split(",")[0].trim();
					String noteAddress;
					if (result.address.getMaxAddressLineIndex() > 0)
					{
						String secondLine = result.address.getAddressLine(1);
						secondLine = secondLine.split(",")[0].trim();
						noteAddress = firstLine + ", " + secondLine;
					}
					else
					{
						noteAddress = street + ", " + firstLine.split(",")[1].trim();
					}

					// Moves the cursor to the end so further typing appends to the address.
					noteEdit.setText(noteAddress);
					noteEdit.setSelection(noteEdit.getText().length());
				}
				catch (Exception e)
				{
					Log.e(APPTAG, "coordsLoc address invalid: " + e);
					// A null address, from no match or a lookup error, ends up here through the
					// exception on getAddressLine.
					noteEdit.setText("Location unavailable!");
				}
			}
			else
			{
				geocodeFailures += 1;
				Log.e(APPTAG, "coordsLoc=NULL.. is there a server problem? Fails: " + geocodeFailures);
				noteEdit.setText("Location unavailable!");
				noteEdit.setSelection(noteEdit.getText().length());
			}
		}
	}
}
