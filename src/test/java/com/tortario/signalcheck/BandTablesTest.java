package com.tortario.signalcheck;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BandTablesTest {
    @Test
    public void lteEarfcnGivesBandFrequencyAndLabel() {
        assertEquals(5, EarfcnTable.bandForEarfcn(2450));
        assertEquals(874.0, EarfcnTable.earfcnToFrequency(2450), 0.001);
        assertEquals("850", EarfcnTable.bandLabel(5));
        // range edges: the last channel of one band and the first of the next
        assertEquals(2, EarfcnTable.bandForEarfcn(1199));
        assertEquals(3, EarfcnTable.bandForEarfcn(1200));
        assertEquals(41, EarfcnTable.bandForEarfcn(40072));
        assertEquals(66, EarfcnTable.bandForEarfcn(66486));
        assertEquals(0, EarfcnTable.bandForEarfcn(0));
        assertEquals("", EarfcnTable.bandLabel(0));
        // band 70: the downlink's first channel maps to the uplink's first, 1695 MHz
        assertEquals(1695.0, EarfcnTable.earfcnToFrequencyExtended(EarfcnTable.normalizeEarfcn(68336)), 0.001);
    }

    @Test
    public void nrArfcnGivesBandAndFrequencyInEachRange() {
        assertEquals(2110.0, NrArfcnUtils.arfcnToFrequencyMhz(422000), 0.001);
        assertEquals(3000.0 + 0.015 * 32628, NrArfcnUtils.arfcnToFrequencyMhz(632628), 0.001);
        assertEquals(0.0, NrArfcnUtils.arfcnToFrequencyMhz(-1), 0.0);
        assertEquals(41, NrArfcnUtils.arfcnToBand(501390));
        // overlapping ranges: the earlier band wins
        assertEquals(38, NrArfcnUtils.arfcnToBand(520110));
        assertEquals(71, NrArfcnUtils.arfcnToBand(126510));
    }
}
