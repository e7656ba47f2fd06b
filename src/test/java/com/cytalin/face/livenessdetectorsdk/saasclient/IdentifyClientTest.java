/*
 * Tests IdentifyClient against a local FaceServiceStub that knows id-1 with secret-1. Each test
 * starts the stub and points the client's identify URL at it, keeping the path. It then checks the
 * result for a matching identity, a number with a changed last character, a wrong secret, and a
 * stopped service.
 */
package com.cytalin.face.livenessdetectorsdk.saasclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.cytalin.face.livenessdetectorsdk.datatype.AccessInfo;
import com.cytalin.face.livenessdetectorsdk.datatype.UserInfo;
import com.cytalin.faceservice.FaceServiceStub;

import java.io.IOException;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IdentifyClientTest {

    private FaceServiceStub stub;

    @Before
    public void startStub() throws IOException {
        // The stub is given port 0, and its actual port is read back through port() when the URL
        // is built.
        stub = new FaceServiceStub(0, "id-1", "secret-1");
        stub.start();
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    private IdentifyClient client(String secret) throws IOException {
        IdentifyClient client = new IdentifyClient(new UserInfo(new AccessInfo("id-1", secret)));
        // Only the scheme, host and port are replaced. The path of the client's own identify URL
        // is kept, so the request goes to the same endpoint on the stub.
        client.mURLIdentify = "http://127.0.0.1:" + stub.port() + new URL(client.mURLIdentify).getPath();
        return client;
    }

    @Test
    public void identifiesNameWithValidCitizenId() throws Exception {
        IdentifyResult result = client("secret-1").doIdentifyPerson("张三", "11010519491231002X");
        assertEquals(0, result.rtn);
        assertTrue(result.identifyResult);

        // This number differs from the valid one only in its last character. The call still
        // succeeds with rtn 0, but identifyResult is false.
        IdentifyResult wrongCheckDigit = client("secret-1").doIdentifyPerson("张三", "110105194912310021");
        assertEquals(0, wrongCheckDigit.rtn);
        assertFalse(wrongCheckDigit.identifyResult);
    }

    @Test
    public void wrongSecretIsRefusedWithServiceMessage() throws Exception {
        IdentifyResult result = client("secret-2").doIdentifyPerson("张三", "11010519491231002X");
        // A wrong secret gives a nonzero rtn and the stub's bad-signature message, and
        // identifyResult stays false.
        assertNotEquals(0, result.rtn);
        assertEquals(FaceServiceStub.MESSAGE_BAD_SIGNATURE, result.message);
        assertFalse(result.identifyResult);
    }

    @Test(expected = IOException.class)
    public void stoppedServiceThrowsIOException() throws Exception {
        IdentifyClient client = client("secret-1");
        // The stub is stopped before the call, so the request cannot connect and the client throws
        // IOException.
        stub.stop();
        client.doIdentifyPerson("张三", "11010519491231002X");
    }
}
