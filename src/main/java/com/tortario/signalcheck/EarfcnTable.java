/*
 * Converts an LTE channel number (EARFCN) into a downlink frequency in MHz, a band number, and a
 * short band label, each by walking an ordered chain of upper-bound comparisons. Both frequency
 * methods pick the first range whose upper bound is at or above the input, take that range's base
 * frequency and starting channel, and add 0.1 MHz per channel step. bandForEarfcn uses exactly the
 * same upper bounds as earfcnToFrequency, so its result lines up with that method and can be
 * passed to bandLabel. normalizeEarfcn shifts some input ranges into the numbering that
 * earfcnToFrequencyExtended expects; there are no fields, so the methods can be called in any
 * order.
 */
package com.tortario.signalcheck;

/**
 * Static EARFCN ↔ band/frequency lookup table.
 *
 * All methods are side-effect-free and safe to call from any thread.
 */
public class EarfcnTable {

    /**
     * Compute the downlink centre frequency for a given LTE EARFCN.
     *
     * Formula: F<sub>DL</sub> = F<sub>DL_low</sub> +
     *          0.1 × (EARFCN − EARFCN<sub>offset</sub>)
     *
     * @param earfcn the E-UTRA Absolute Radio Frequency Channel Number
     * @return frequency in MHz, or 0.0 if the EARFCN is out of range
     */
    public static double earfcnToFrequency(int earfcn) {
        double freqLow = 0.0;
        int earfcnOffset = 0;

        // The branches are tested in ascending order of upper bound, so each needs only its upper
        // limit and the previous branch implies the lower one; reordering them would send channels
        // to the wrong range. Inputs at or below 0 keep the base at 0, and inputs above 262143
        // match no branch, so both give 0.0. For example, 1300 passes the 599 and 1199 tests and
        // stops at 1949, giving 1805 + 0.1 × (1300 − 1200) = 1815.0 MHz.
        if (earfcn <= 0) { freqLow = 0.0; earfcnOffset = 0; }
        else if (earfcn <= 599) { freqLow = 2110.0; earfcnOffset = 0; }
        else if (earfcn <= 1199) { freqLow = 1930.0; earfcnOffset = 600; }
        else if (earfcn <= 1949) { freqLow = 1805.0; earfcnOffset = 1200; }
        else if (earfcn <= 2399) { freqLow = 2110.0; earfcnOffset = 1950; }
        else if (earfcn <= 2649) { freqLow = 869.0; earfcnOffset = 2400; }
        else if (earfcn <= 3449) { freqLow = 2620.0; earfcnOffset = 2750; }
        else if (earfcn <= 3799) { freqLow = 925.0; earfcnOffset = 3450; }
        else if (earfcn <= 4149) { freqLow = 1844.9; earfcnOffset = 3800; }
        else if (earfcn <= 4749) { freqLow = 2110.0; earfcnOffset = 4150; }
        else if (earfcn <= 4949) { freqLow = 1475.9; earfcnOffset = 4750; }
        else if (earfcn <= 5179) { freqLow = 729.0; earfcnOffset = 5010; }
        else if (earfcn <= 5279) { freqLow = 746.0; earfcnOffset = 5180; }
        else if (earfcn <= 5379) { freqLow = 758.0; earfcnOffset = 5280; }
        else if (earfcn <= 5849) { freqLow = 734.0; earfcnOffset = 5730; }
        else if (earfcn <= 5999) { freqLow = 860.0; earfcnOffset = 5850; }
        else if (earfcn <= 6149) { freqLow = 875.0; earfcnOffset = 6000; }
        else if (earfcn <= 6449) { freqLow = 791.0; earfcnOffset = 6150; }
        else if (earfcn <= 6599) { freqLow = 1495.9; earfcnOffset = 6450; }
        else if (earfcn <= 7399) { freqLow = 3510.0; earfcnOffset = 6600; }
        else if (earfcn <= 7699) { freqLow = 2180.0; earfcnOffset = 7500; }
        else if (earfcn <= 8039) { freqLow = 1525.0; earfcnOffset = 7700; }
        else if (earfcn <= 8689) { freqLow = 1930.0; earfcnOffset = 8040; }
        else if (earfcn <= 9039) { freqLow = 859.0; earfcnOffset = 8690; }
        else if (earfcn <= 9209) { freqLow = 852.0; earfcnOffset = 9040; }
        else if (earfcn <= 9659) { freqLow = 758.0; earfcnOffset = 9210; }
        else if (earfcn <= 9769) { freqLow = 717.0; earfcnOffset = 9660; }
        else if (earfcn <= 9869) { freqLow = 2350.0; earfcnOffset = 9770; }
        else if (earfcn <= 9919) { freqLow = 462.5; earfcnOffset = 9870; }
        else if (earfcn <= 10359) { freqLow = 1452.0; earfcnOffset = 9920; }
        else if (earfcn <= 36199) { freqLow = 1900.0; earfcnOffset = 36000; }
        else if (earfcn <= 36349) { freqLow = 2010.0; earfcnOffset = 36200; }
        else if (earfcn <= 36949) { freqLow = 1850.0; earfcnOffset = 36350; }
        else if (earfcn <= 37549) { freqLow = 1930.0; earfcnOffset = 36950; }
        else if (earfcn <= 37749) { freqLow = 1910.0; earfcnOffset = 37550; }
        else if (earfcn <= 38249) { freqLow = 2570.0; earfcnOffset = 37750; }
        else if (earfcn <= 38649) { freqLow = 1880.0; earfcnOffset = 38250; }
        else if (earfcn <= 39649) { freqLow = 2300.0; earfcnOffset = 38650; }
        else if (earfcn <= 41589) { freqLow = 2496.0; earfcnOffset = 39650; }
        else if (earfcn <= 43589) { freqLow = 3400.0; earfcnOffset = 41590; }
        else if (earfcn <= 45589) { freqLow = 3600.0; earfcnOffset = 43590; }
        else if (earfcn <= 46589) { freqLow = 703.0; earfcnOffset = 45590; }
        else if (earfcn <= 46789) { freqLow = 1447.0; earfcnOffset = 46590; }
        else if (earfcn <= 54539) { freqLow = 5150.0; earfcnOffset = 46790; }
        else if (earfcn <= 55239) { freqLow = 5855.0; earfcnOffset = 54540; }
        else if (earfcn <= 56739) { freqLow = 3550.0; earfcnOffset = 55240; }
        else if (earfcn <= 59089) { freqLow = 1432.0; earfcnOffset = 58240; }
        else if (earfcn <= 59139) { freqLow = 1427.0; earfcnOffset = 59090; }
        else if (earfcn <= 66435) { freqLow = 2110.0; earfcnOffset = 65536; }
        else if (earfcn <= 67335) { freqLow = 2110.0; earfcnOffset = 66436; }
        else if (earfcn <= 67535) { freqLow = 738.0; earfcnOffset = 67336; }
        else if (earfcn <= 67835) { freqLow = 753.0; earfcnOffset = 67536; }
        else if (earfcn <= 68335) { freqLow = 2570.0; earfcnOffset = 67836; }
        else if (earfcn <= 68585) { freqLow = 1995.0; earfcnOffset = 68336; }
        else if (earfcn <= 68935) { freqLow = 617.0; earfcnOffset = 68586; }
        else if (earfcn <= 68985) { freqLow = 461.0; earfcnOffset = 68936; }
        else if (earfcn <= 69465) { freqLow = 1475.0; earfcnOffset = 69036; }
        else if (earfcn <= 70315) { freqLow = 1432.0; earfcnOffset = 69466; }
        else if (earfcn <= 70365) { freqLow = 1427.0; earfcnOffset = 70316; }
        else if (earfcn <= 256143) { freqLow = 5150.0; earfcnOffset = 255144; }
        else if (earfcn <= 262143) { freqLow = 5725.0; earfcnOffset = 260894; }

        // Every matched branch sets a positive base, so this test only separates matched from
        // unmatched input. For example, 6300 falls in the 6449 range and gives 791 + 0.1 × (6300 −
        // 6150) = 806.0 MHz. The result is not rounded, so it can carry binary floating-point
        // error from the 0.1 factor; callers comparing frequencies should allow a small tolerance.
        if (freqLow > 0) return freqLow + 0.1 * (earfcn - earfcnOffset);
        return 0.0;
    }

    /**
     * Compute a frequency using the second table, which also covers
     * EARFCNs 10360 – 27809 and 131072 – 134001.
     *
     * @param earfcn LTE EARFCN
     * @return frequency in MHz, or 0.0 if out of range
     */
    public static double earfcnToFrequencyExtended(int earfcn) {
        // As in earfcnToFrequency, a base left at 0.0 marks input that no range matched.
        double freqLow = 0.0;
        int earfcnOffset = 0;

        // This is the same ascending upper-bound ladder as the first table, but with the
        // 18000–27809 and 131072–134001 ranges, which normalizeEarfcn maps inputs into. For
        // example, 300 normalizes to 18300, which stops at the 18599 branch and gives 1920 + 0.1 ×
        // (18300 − 18000) = 1950.0 MHz. Likewise, 131500 gives 1920 + 0.1 × (131500 − 131072) =
        // 1962.8 MHz.
        if (earfcn <= 0) { freqLow = 0.0; earfcnOffset = 0; }
        else if (earfcn <= 9769) { freqLow = 717.0; earfcnOffset = 9660; }
        else if (earfcn <= 10359) { freqLow = 1452.0; earfcnOffset = 9920; }
        else if (earfcn <= 18599) { freqLow = 1920.0; earfcnOffset = 18000; }
        else if (earfcn <= 19199) { freqLow = 1850.0; earfcnOffset = 18600; }
        else if (earfcn <= 19949) { freqLow = 1710.0; earfcnOffset = 19200; }
        else if (earfcn <= 20399) { freqLow = 1710.0; earfcnOffset = 19950; }
        else if (earfcn <= 20649) { freqLow = 824.0; earfcnOffset = 20400; }
        else if (earfcn <= 21449) { freqLow = 2500.0; earfcnOffset = 20750; }
        else if (earfcn <= 21799) { freqLow = 880.0; earfcnOffset = 21450; }
        else if (earfcn <= 22149) { freqLow = 1749.9; earfcnOffset = 21800; }
        else if (earfcn <= 22749) { freqLow = 1710.0; earfcnOffset = 22150; }
        else if (earfcn <= 22949) { freqLow = 1427.9; earfcnOffset = 22750; }
        else if (earfcn <= 23179) { freqLow = 699.0; earfcnOffset = 23010; }
        else if (earfcn <= 23279) { freqLow = 777.0; earfcnOffset = 23180; }
        else if (earfcn <= 23379) { freqLow = 788.0; earfcnOffset = 23280; }
        else if (earfcn <= 23849) { freqLow = 704.0; earfcnOffset = 23730; }
        else if (earfcn <= 23999) { freqLow = 815.0; earfcnOffset = 23850; }
        else if (earfcn <= 24149) { freqLow = 830.0; earfcnOffset = 24000; }
        else if (earfcn <= 24449) { freqLow = 832.0; earfcnOffset = 24150; }
        else if (earfcn <= 24599) { freqLow = 1447.9; earfcnOffset = 24450; }
        else if (earfcn <= 25399) { freqLow = 3410.0; earfcnOffset = 24600; }
        else if (earfcn <= 25699) { freqLow = 2000.0; earfcnOffset = 25500; }
        else if (earfcn <= 26039) { freqLow = 1626.5; earfcnOffset = 25700; }
        else if (earfcn <= 26689) { freqLow = 1850.0; earfcnOffset = 26040; }
        else if (earfcn <= 27039) { freqLow = 814.0; earfcnOffset = 26690; }
        else if (earfcn <= 27209) { freqLow = 807.0; earfcnOffset = 27040; }
        else if (earfcn <= 27659) { freqLow = 703.0; earfcnOffset = 27210; }
        else if (earfcn <= 27759) { freqLow = 2305.0; earfcnOffset = 27660; }
        else if (earfcn <= 27809) { freqLow = 452.5; earfcnOffset = 27760; }
        else if (earfcn <= 36199) { freqLow = 1900.0; earfcnOffset = 36000; }
        else if (earfcn <= 36349) { freqLow = 2010.0; earfcnOffset = 36200; }
        else if (earfcn <= 36949) { freqLow = 1850.0; earfcnOffset = 36350; }
        else if (earfcn <= 37549) { freqLow = 1930.0; earfcnOffset = 36950; }
        else if (earfcn <= 37749) { freqLow = 1910.0; earfcnOffset = 37550; }
        else if (earfcn <= 38249) { freqLow = 2570.0; earfcnOffset = 37750; }
        else if (earfcn <= 38649) { freqLow = 1880.0; earfcnOffset = 38250; }
        else if (earfcn <= 39649) { freqLow = 2300.0; earfcnOffset = 38650; }
        else if (earfcn <= 41589) { freqLow = 2496.0; earfcnOffset = 39650; }
        else if (earfcn <= 43589) { freqLow = 3400.0; earfcnOffset = 41590; }
        else if (earfcn <= 45589) { freqLow = 3600.0; earfcnOffset = 43590; }
        else if (earfcn <= 46589) { freqLow = 703.0; earfcnOffset = 45590; }
        else if (earfcn <= 46789) { freqLow = 1447.0; earfcnOffset = 46590; }
        else if (earfcn <= 54539) { freqLow = 5150.0; earfcnOffset = 46790; }
        else if (earfcn <= 55239) { freqLow = 5855.0; earfcnOffset = 54540; }
        else if (earfcn <= 56739) { freqLow = 3550.0; earfcnOffset = 55240; }
        else if (earfcn <= 59089) { freqLow = 1432.0; earfcnOffset = 58240; }
        else if (earfcn <= 59139) { freqLow = 1427.0; earfcnOffset = 59090; }
        else if (earfcn <= 67535) { freqLow = 738.0; earfcnOffset = 67336; }
        else if (earfcn <= 68335) { freqLow = 2570.0; earfcnOffset = 67836; }
        else if (earfcn <= 70315) { freqLow = 1432.0; earfcnOffset = 69466; }
        else if (earfcn <= 70365) { freqLow = 1427.0; earfcnOffset = 70316; }
        else if (earfcn <= 131971) { freqLow = 1920.0; earfcnOffset = 131072; }
        else if (earfcn <= 132671) { freqLow = 1710.0; earfcnOffset = 131972; }
        else if (earfcn <= 132971) { freqLow = 698.0; earfcnOffset = 132672; }
        else if (earfcn <= 133121) { freqLow = 1695.0; earfcnOffset = 132972; }
        else if (earfcn <= 133471) { freqLow = 663.0; earfcnOffset = 133122; }
        else if (earfcn <= 133521) { freqLow = 451.0; earfcnOffset = 133472; }
        else if (earfcn <= 134001) { freqLow = 1427.0; earfcnOffset = 133572; }
        else if (earfcn <= 256143) { freqLow = 5150.0; earfcnOffset = 255144; }
        else if (earfcn <= 262143) { freqLow = 5725.0; earfcnOffset = 260894; }

        if (freqLow > 0) return freqLow + 0.1 * (earfcn - earfcnOffset);
        return 0.0;
    }

    /**
     * Determine the LTE band number for a given EARFCN.
     *
     * @param earfcn LTE EARFCN
     * @return band number, or 0 if not found
     */
    public static int bandForEarfcn(int earfcn) {
        // Non-positive input has no band and returns 0, and so does input above 262143 at the end
        // of the chain.
        if (earfcn <= 0) return 0;
        // These bounds match earfcnToFrequency branch for branch, so changing a range in one
        // method without the other makes the band and frequency disagree. For example, 6300
        // returns 20 here and gets its 806.0 MHz from the same 6449 range there. Numbers such as
        // 6, 15, 16 and 49 have no branch and are never returned.
        if (earfcn <= 599) return 1;
        if (earfcn <= 1199) return 2;
        if (earfcn <= 1949) return 3;
        if (earfcn <= 2399) return 4;
        if (earfcn <= 2649) return 5;
        if (earfcn <= 3449) return 7;
        if (earfcn <= 3799) return 8;
        if (earfcn <= 4149) return 9;
        if (earfcn <= 4749) return 10;
        if (earfcn <= 4949) return 11;
        if (earfcn <= 5179) return 12;
        if (earfcn <= 5279) return 13;
        if (earfcn <= 5379) return 14;
        if (earfcn <= 5849) return 17;
        if (earfcn <= 5999) return 18;
        if (earfcn <= 6149) return 19;
        if (earfcn <= 6449) return 20;
        if (earfcn <= 6599) return 21;
        if (earfcn <= 7399) return 22;
        if (earfcn <= 7699) return 23;
        if (earfcn <= 8039) return 24;
        if (earfcn <= 8689) return 25;
        if (earfcn <= 9039) return 26;
        if (earfcn <= 9209) return 27;
        if (earfcn <= 9659) return 28;
        if (earfcn <= 9769) return 29;
        if (earfcn <= 9869) return 30;
        if (earfcn <= 9919) return 31;
        if (earfcn <= 10359) return 32;
        if (earfcn <= 36199) return 33;
        if (earfcn <= 36349) return 34;
        if (earfcn <= 36949) return 35;
        if (earfcn <= 37549) return 36;
        if (earfcn <= 37749) return 37;
        if (earfcn <= 38249) return 38;
        if (earfcn <= 38649) return 39;
        if (earfcn <= 39649) return 40;
        if (earfcn <= 41589) return 41;
        if (earfcn <= 43589) return 42;
        if (earfcn <= 45589) return 43;
        if (earfcn <= 46589) return 44;
        if (earfcn <= 46789) return 45;
        if (earfcn <= 54539) return 46;
        if (earfcn <= 55239) return 47;
        if (earfcn <= 56739) return 48;
        if (earfcn <= 59089) return 50;
        if (earfcn <= 59139) return 51;
        if (earfcn <= 66435) return 65;
        if (earfcn <= 67335) return 66;
        if (earfcn <= 67535) return 67;
        if (earfcn <= 67835) return 68;
        if (earfcn <= 68335) return 69;
        if (earfcn <= 68585) return 70;
        if (earfcn <= 68935) return 71;
        if (earfcn <= 68985) return 72;
        if (earfcn <= 69465) return 74;
        if (earfcn <= 70315) return 75;
        if (earfcn <= 70365) return 76;
        if (earfcn <= 256143) return 252;
        if (earfcn <= 262143) return 255;
        return 0;
    }

    /**
     * Map an EARFCN to the value used by {@link #earfcnToFrequencyExtended(int)}.
     * Ranges that need no shift are returned unchanged.
     *
     * @param earfcn EARFCN to map
     * @return mapped EARFCN, or 0 if invalid
     */
    public static int normalizeEarfcn(int earfcn) {
        // Non-positive input maps to 0, which earfcnToFrequencyExtended turns into 0.0.
        if (earfcn <= 0) return 0;
        // Channels 1–9659 move up by 18000 into the extended table's 18000-based ranges. For
        // example, 1300 becomes 19300, which gives 1710 + 0.1 × (19300 − 19200) = 1720.0 MHz.
        if (earfcn <= 9659) return earfcn + 18000;
        // Channels 9660–9769 have their own range in the extended table and pass through
        // unchanged.
        if (earfcn <= 9769) return earfcn;
        // Channels 9770–9919 move up by 17890. For example, 9800 becomes 27690, which falls in the
        // 27759 range and gives 2305 + 0.1 × 30 = 2308.0 MHz.
        if (earfcn <= 9919) return earfcn + 17890;
        // Channels 9920–59139 already match the extended table's numbering.
        if (earfcn <= 59139) return earfcn;
        // Channels 59140–67335 move up by 65536 into the 131072-based ranges. For example, 65600
        // becomes 131136, which gives 1920 + 0.1 × 64 = 1926.4 MHz.
        if (earfcn <= 67335) return earfcn + 65536;
        if (earfcn <= 67535) return earfcn;
        // Channels 67536–67835 move up by 65136. For example, 67600 becomes 132736, which falls in
        // the 132971 range and gives 698 + 0.1 × 64 = 704.4 MHz.
        if (earfcn <= 67835) return earfcn + 65136;
        // Channels 67836–68335 stay unchanged and land in the extended table's 68335 range.
        if (earfcn <= 68335) return earfcn;
        // For example, 68400 becomes 133036, which gives 1695 + 0.1 × 64 = 1701.4 MHz.
        if (earfcn <= 68585) return earfcn + 64636;
        // Channels 68586–69465 move up by 64536. For example, 68700 becomes 133236, which falls in
        // the 133471 range and gives 663 + 0.1 × 114 = 674.4 MHz.
        if (earfcn <= 69465) return earfcn + 64536;
        // Everything from 69466 through 262143 passes through unchanged, and anything larger maps
        // to 0.
        if (earfcn <= 262143) return earfcn;
        return 0;
    }

    /**
     * Get a short human-readable label for the given band number.
     *
     * @param band LTE band number
     * @return band label (e.g. "1800", "AWS"), or empty string
     */
    public static String bandLabel(int band) {
        // A non-positive band, including the 0 that bandForEarfcn returns when no band is found,
        // gives an empty label.
        if (band <= 0) return "";

        // Bands without a case fall to the default and also return an empty string, so callers
        // cannot tell an unlisted band from an invalid one. Several bands share one label (3 and 9
        // are both "1800"), so a label cannot be mapped back to a single band.
        switch (band) {
            case 1: return "2100";
            case 2: return "1900";
            case 3: return "1800";
            case 4: return "AWS";
            case 5: return "850";
            case 7: return "2600";
            case 8: return "900";
            case 9: return "1800";
            case 10: return "AWS";
            case 11: return "1500";
            case 12: return "700";
            case 13: return "700";
            case 14: return "750";
            case 17: return "700";
            case 18: return "800";
            case 19: return "800";
            case 20: return "800";
            case 21: return "1500";
            case 22: return "3500";
            case 23: return "2000";
            case 24: return "1600";
            case 25: return "1900";
            case 26: return "800";
            case 27: return "800";
            case 28: return "700";
            case 29: return "700";
            case 30: return "2300";
            case 31: return "450";
            case 32: return "1500";
            case 33: return "1900";
            case 34: return "2000";
            case 35: return "PCS";
            case 36: return "PCS";
            case 37: return "PCS";
            case 38: return "2600";
            case 39: return "1900";
            case 40: return "2300";
            case 41: return "2500";
            case 42: return "3500";
            case 43: return "3700";
            case 44: return "700";
            case 45: return "1500";
            case 46: return "TD-UNL";
            case 47: return "V2X";
            case 48: return "3600";
            case 50: return "1500";
            case 51: return "1400";
            case 65: return "2100";
            case 66: return "AWS";
            case 67: return "700";
            case 68: return "700";
            case 69: return "2500";
            case 70: return "AWS";
            case 71: return "600";
            case 72: return "450";
            case 74: return "1500";
            case 75: return "1500";
            case 76: return "1400";
            case 252: return "NII-1";
            case 255: return "NII-3";
            default: return "";
        }
    }
}
