/*
 * Loads a properties file of readings and, in one feed call, pushes it into Robolectric's
 * telephony shadows: operator and network type, a service state with an NR data registration when
 * nr. keys exist, and the data state. It then adds cell location, cell infos and per-technology
 * signal strengths for each key prefix present (cdma., gsm., wcdma., lte., nr.). Missing integer
 * keys read as 0 through get, so a file needs only the fields of its technologies. The finished
 * cell list goes to the shadow both as all-cell info and as the callback infos.
 */
package com.tortario.signalcheck;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.AccessNetworkConstants;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthNr;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityNrBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.CellSignalStrengthNrBuilder;
import org.robolectric.shadows.NetworkRegistrationInfoTestBuilder;
import org.robolectric.shadows.CellSignalStrengthWcdmaBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

// Test host: plays the radio. Gives the readings of a file under stubs/readings to Robolectric's
// telephony shadows; the signal strength comes last, since it is what wakes the service's listener.
final class Readings {
    /**
     * Raw string values; get and has read them, while MCC and MNC are read directly because the
     * builders take them as strings.
     */
    final Properties values = new Properties();

    Readings(String file) throws IOException {
        // FileReader resolves the path against the working directory, so "stubs/readings/..." only
        // opens when tests run from the module root.
        try (Reader in = new FileReader(file)) {
            values.load(in);
        }
    }

    int get(String key) {
        // Absent keys give 0, and a present non-integer value throws NumberFormatException; a file
        // with no cdma.nid yields 0 for it.
        return Integer.parseInt(values.getProperty(key, "0"));
    }

    boolean has(String prefix) {
        // True when any key starts with the prefix, so a single lte. key is enough to add an LTE
        // cell.
        return values.stringPropertyNames().stream().anyMatch(k -> k.startsWith(prefix));
    }

    void feed(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        ShadowTelephonyManager radio = shadowOf(telephony);
        radio.setNetworkOperator(values.getProperty("network.operator", ""));
        radio.setNetworkOperatorName(values.getProperty("network.operatorName", ""));
        // The SIM operator copies the network operator fields.
        radio.setSimOperator(values.getProperty("network.operator", ""));
        radio.setSimOperatorName(values.getProperty("network.operatorName", ""));
        // One value serves both as the voice network type and as the data network type.
        radio.setNetworkType(get("network.type"));
        radio.setDataNetworkType(get("network.type"));
        ServiceState state = new ServiceState();
        state.setState(get("service.state"));
        if (has("nr.")) {
            // the NR state the service reads from the data registration
            NetworkRegistrationInfo registration = NetworkRegistrationInfoTestBuilder.newBuilder()
                    .setDomain(NetworkRegistrationInfo.DOMAIN_PS).setTransportType(AccessNetworkConstants.TRANSPORT_TYPE_WWAN)
                    .setRegistrationState(NetworkRegistrationInfo.REGISTRATION_STATE_HOME).build();
            // Read only here inside the nr. branch; a missing nr.state sets 0.
            registration.setNrState(get("nr.state"));
            state.addNetworkRegistrationInfo(registration);
        }
        radio.setServiceState(state);
        radio.setDataState(TelephonyManager.DATA_CONNECTED);
        radio.setDataActivity(TelephonyManager.DATA_ACTIVITY_INOUT);
        // the shadow keeps the data state without telling the listener: tell it, as the radio does
        if (radio.getListener() != null) {
            radio.getListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED);
            radio.getListener().onDataActivity(TelephonyManager.DATA_ACTIVITY_INOUT);
        }
        List<CellInfo> cells = new ArrayList<>();
        List<CellSignalStrength> strengths = new ArrayList<>();
        if (has("cdma.")) {
            // Phone type is set per block, so a file with both cdma. and gsm. keys ends as GSM
            // because that block runs second.
            radio.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
            CdmaCellLocation location = new CdmaCellLocation();
            // Integer.MAX_VALUE fills base latitude and longitude, the value CdmaCellLocation uses
            // for an unknown position.
            location.setCellLocationData(get("cdma.bid"), Integer.MAX_VALUE, Integer.MAX_VALUE, get("cdma.sid"), get("cdma.nid"));
            radio.setCellLocation(location);
            // One strength carries both 1x and EV-DO fields; the EV-DO ones read 0 when the file
            // has no evdo. keys.
            strengths.add(new CellSignalStrengthCdma(get("cdma.dbm"), get("cdma.ecio"), get("evdo.dbm"), get("evdo.ecio"), get("evdo.snr")));
        }
        if (has("gsm.")) {
            radio.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
            GsmCellLocation location = new GsmCellLocation();
            location.setLacAndCid(get("gsm.lac"), get("gsm.cid"));
            location.setPsc(get("gsm.psc"));
            radio.setCellLocation(location);
        }
        if (has("wcdma.")) {
            // RSSI and RSCP both take wcdma.dbm, and Ec/No is fixed at -5 whatever the file holds.
            android.telephony.CellSignalStrengthWcdma wcdma = CellSignalStrengthWcdmaBuilder.newBuilder()
                    .setRssi(get("wcdma.dbm")).setRscp(get("wcdma.dbm")).setEcno(-5).build();
            strengths.add(wcdma);
            // The WCDMA cell is registered only when no LTE keys exist, and its MCC/MNC fall back
            // to the lte. values when the wcdma. ones are absent.
            cells.add(CellInfoWcdmaBuilder.newBuilder().setRegistered(!has("lte."))
                    .setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setLac(get("gsm.lac")).setCid(get("gsm.cid"))
                            .setPsc(get("gsm.psc")).setUarfcn(get("wcdma.uarfcn")).setMcc(values.getProperty("wcdma.mcc", values.getProperty("lte.mcc")))
                            .setMnc(values.getProperty("wcdma.mnc", values.getProperty("lte.mnc"))).build())
                    .setCellSignalStrength(wcdma).build());
        }
        if (has("lte.")) {
            // RSSI is derived as RSRP plus 20: an lte.rsrp of -100 gives an RSSI of -80.
            android.telephony.CellSignalStrengthLte lte = CellSignalStrengthLteBuilder.newBuilder().setRsrp(get("lte.rsrp"))
                    .setRsrq(get("lte.rsrq")).setRssnr(get("lte.rssnr")).setRssi(get("lte.rsrp") + 20).build();
            // Inserted at index 0 so the registered LTE cell comes ahead of any WCDMA cell added
            // earlier.
            cells.add(0, CellInfoLteBuilder.newBuilder().setRegistered(true)
                    .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc(values.getProperty("lte.mcc"))
                            .setMnc(values.getProperty("lte.mnc")).setCi(get("lte.ci")).setPci(get("lte.pci"))
                            .setTac(get("lte.tac")).setEarfcn(get("lte.earfcn")).build())
                    .setCellSignalStrength(lte).build());
            strengths.add(lte);
        }
        if (has("nr.")) {
            CellSignalStrengthNr nr = CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(get("nr.ssrsrp"))
                    .setSsRsrq(get("nr.ssrsrq")).setSsSinr(get("nr.sssinr")).build();
            cells.add(CellInfoNrBuilder.newBuilder().setRegistered(true)
                    .setCellIdentity(CellIdentityNrBuilder.newBuilder().setMcc(values.getProperty("nr.mcc"))
                            .setMnc(values.getProperty("nr.mnc")).setNci(Long.parseLong(values.getProperty("nr.nci")))
                            .setPci(get("nr.pci")).setTac(get("nr.tac")).setNrarfcn(get("nr.arfcn")).build())
                    .setCellSignalStrength(nr).build());
            strengths.add(nr);
        }
        // One list serves as both the queried cell info and the callback infos, so the two agree.
        radio.setAllCellInfo(cells);
        radio.setCallbackCellInfos(cells);
        radio.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(strengths).build());
    }
}
