package com.cytalin.face.livenessdetectorsdk.utilities.digests;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DigestsTest {

    @Test
    public void md5GivesLowercaseHexWithLeadingZeros() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Digests.Md5Hasher.md5("abc"));
    }

    @Test
    public void hexEncoderMasksNegativeBytes() {
        assertEquals("FF800A", Digests.HexEncoder.encode(new byte[] {-1, -128, 10}));
    }
}
