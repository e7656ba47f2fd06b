/*
 * Checks that an AccessInfo written out by toString and read back by fromJsonString keeps its id,
 * and keeps a secret that contains a quote and a slash.
 */
package com.cytalin.face.livenessdetectorsdk.datatype;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccessInfoTest {

    @Test
    public void survivesToStringAndFromJsonString() throws Exception {
        AccessInfo copy = AccessInfo.fromJsonString(new AccessInfo("id-1", "se\"cret/1").toString());
        assertEquals("id-1", copy.getId());
        assertEquals("se\"cret/1", copy.getSecret());
    }
}
