package com.tortario.signalcheck;

/**
 * Helpers to translate NR-ARFCN (5G frequency channel numbers) into
 * frequencies, NR bands and band labels.
 */
public class NrArfcnUtils {
    /** Get corresponding center frequency in MHz for an ARFCN, or 0 if unknown. */
    public static double arfcnToFrequencyMhz(int arfcn) {
        // Frequencies are in MHz (not kHz or Hz)
        double frequencyMhzBase = 0.0; // Frequency in MHz
        // Rate of the matching range, in MHz per ARFCN step; it stays 0 for unknown input, so the
        // result is 0.
        double scale = 0.0; // Scale to convert from ARFCN to frequency (EG 0.005)
        int arfcnBase = 0; // ARFCN base
        // Zero, negative and values above 3279165 keep all three terms at 0, so the return is 0.0
        // MHz.
        if (arfcn > 0) { // Use valid ARFCNs only
            // Low range starts at ARFCN 0 and 0 MHz, so base and offset stay 0. For example 632628
            // is past it, while 422000 * 0.005 = 2110 MHz.
            if (arfcn <= 599999) { // Range 0MHz to 3000MHz
                scale = 0.005; // Scale arfcn to 0.005MHz steps
            } else if (arfcn <= 2016666) { // Range 3000MHz to 24250MHz
                scale = 0.015; // Scale arfcn to 0.015MHz steps
                frequencyMhzBase = 3000; // Base 3000MHz
                arfcnBase = 600000; // ARFCN base 600000
            } else if (arfcn <= 3279165) { // Range 24250.08MHz to 100000MHz
                scale = 0.060; // Scale arfcn to 0.060MHz steps
                frequencyMhzBase = 24250.08; // Base 24250.08MHz
                arfcnBase = 2016667; // ARFCN base 2016667
            }
        }
        // Each range is linear from its own base, so every tier needs its matching base frequency
        // and base ARFCN.
        return frequencyMhzBase + (scale * (arfcn - arfcnBase));
    }

    /** Get corresponding NR band for an ARFCN, or 0 if unknown. */
    public static int arfcnToBand(int arfcn) {
        // Checks run in order and the first match wins, so an ARFCN in two ranges gets the earlier
        // band. 422000-434000 returns 1, never 66, and 620000-653333 returns 77, never 78.
        if (arfcn > 0) {
            if (arfcn >= 422000 && arfcn <= 434000) return 1;
            if (arfcn >= 361000 && arfcn <= 376000) return 3;
            if (arfcn >= 173800 && arfcn <= 178800) return 5;
            if (arfcn >= 524000 && arfcn <= 538000) return 7;
            if (arfcn >= 151600 && arfcn <= 160600) return 28;
            if (arfcn >= 514000 && arfcn <= 524000) return 38;
            if (arfcn >= 460000 && arfcn <= 480000) return 40;
            // 524000 lies in 7, 38 and 41, and the earlier check returns 7.
            if (arfcn >= 499200 && arfcn <= 537999) return 41;
            if (arfcn >= 422000 && arfcn <= 440000) return 66;
            if (arfcn >= 123400 && arfcn <= 130400) return 71;
            if (arfcn >= 286400 && arfcn <= 303400) return 75;
            if (arfcn >= 620000 && arfcn <= 680000) return 77;
            if (arfcn >= 620000 && arfcn <= 653333) return 78;
            if (arfcn >= 693334 && arfcn <= 733333) return 79;
            // mmWave bands
            if (arfcn >= 2054166 && arfcn <= 2104165) return 257;
            // 2054166-2070832 is in both 257 and 258, and 257 is checked first. 2070833-2084999
            // falls in 257 before 261 is reached.
            if (arfcn >= 2016667 && arfcn <= 2070832) return 258;
            if (arfcn >= 2229166 && arfcn <= 2279165) return 260;
            if (arfcn >= 2070833 && arfcn <= 2084999) return 261;
        }
        // Also returned for non-positive ARFCNs and any value outside the listed ranges.
        return 0;
    }

    /**
     * Returns a short label for a band as returned by arfcnToBand, or "" for 0, negative or
     * unlisted bands.
     */
    public static String bandToLabel(int band) {
        if (band > 0) {
            if (band == 1) return "2100"; // Name is 2100 MHz band
            if (band == 3) return "1800"; // Name is 1800 MHz band
            if (band == 5) return "850";  // Name is 850 MHz band
            if (band == 7) return "2600"; // Name is 2600 MHz band
            if (band == 28) return "700"; // Name is 700 MHz band
            // Bands 7, 38 and 41 share the label "2600", and 257 and 261 share "28GHz", so the
            // label alone does not identify the band.
            if (band == 38) return "2600";// Name is 2600 MHz band
            if (band == 40) return "2300";// Name is 2300 MHz band
            if (band == 41) return "2600";// Name is 2600 MHz band
            if (band == 66) return "AWS"; // Name is AWS band
            if (band == 71) return "600"; // Name is 600 MHz band
            if (band == 75) return "1500";// Name is 1500 MHz band
            if (band == 77) return "3700";// Name is 3700 MHz band
            if (band == 78) return "3500";// Name is 3500 MHz band
            if (band == 79) return "4700";// Name is 4700 MHz band
            if (band == 257) return "28GHz"; // Name is 28GHz mmWave band
            if (band == 258) return "26GHz"; // Name is 26GHz mmWave band
            if (band == 260) return "39GHz"; // Name is 39GHz mmWave band
            if (band == 261) return "28GHz"; // Name is 28GHz mmWave band
        }
        return ""; // No name
    }

}
