package com.cytalin.face.livenessdetectorsdk.utilities.digests;

import com.cytalin.face.livenessdetectorsdk.datatype.AccessInfo;
import com.cytalin.face.livenessdetectorsdk.utilities.utils.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a JSON body to the face service and returns its JSON answer. Each request is signed with
 * Digests: the headers carry the access id, a timestamp and the MD5 hex of
 * id + timestamp + secret + body text.
 */
public class JsonHttpRequester {

    /**
     * These go on every request. The timestamp and signature headers carry the exact strings that
     * were hashed.
     */
    private static final String HEADER_ACCESS_ID = "X-Access-Id";
    private static final String HEADER_TIMESTAMP = "X-Timestamp";
    private static final String HEADER_SIGNATURE = "X-Signature";

    /**
     * Signs body, sends it to url with the given method and reads the answer.
     *
     * @return the response body as a JSON object
     * @throws IOException      when the request cannot be sent or the answer is not 2xx
     * @throws TimeoutException when connecting or reading times out
     * @throws JSONException    when the answer is not a JSON object
     */
    public static JSONObject request(URL url, String method, AccessInfo accessInfo, String query,
                                     JSONObject body, int connectTimeoutMs, int readTimeoutMs)
            throws IOException, TimeoutException, JSONException {
        // query is the URL's query string without '?', appended to url; "" leaves url as it is.
        if (!query.isEmpty()) {
            // query is appended as it stands. It must already be URL-encoded, and url must not
            // carry a query of its own.
            url = new URL(url.toString() + "?" + query);
        }
        // The body is serialised once. The same text is both hashed and written, so the signature
        // matches the bytes that are sent.
        String bodyText = body.toString();
        // Milliseconds since the epoch as decimal text. This one string goes into both the hash
        // and the header.
        String timestamp = String.valueOf(System.currentTimeMillis());
        String signature;
        try {
            signature = Digests.Md5Hasher.md5(
                    accessInfo.getId() + timestamp + accessInfo.getSecret() + bodyText);
        } catch (Digests.Md5Hasher.HashException e) {
            // A hashing failure reaches callers as an IOException, like a failed send.
            throw new IOException(e.getMessage(), e);
        }

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            // Needed before getOutputStream, or the body cannot be written.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty(HEADER_ACCESS_ID, accessInfo.getId());
            connection.setRequestProperty(HEADER_TIMESTAMP, timestamp);
            connection.setRequestProperty(HEADER_SIGNATURE, signature);

            // getOutputStream connects, so every request property must be set above this line.
            OutputStream out = connection.getOutputStream();
            out.write(bodyText.getBytes("UTF-8"));
            out.close();

            ByteArrayOutputStream response = new ByteArrayOutputStream();
            // getInputStream throws IOException on an HTTP error status. copy closes both streams.
            FileUtil.copy(connection.getInputStream(), response);
            return new JSONObject(response.toString("UTF-8"));
        } catch (SocketTimeoutException e) {
            // Connect and read timeouts both arrive as SocketTimeoutException. Only the message is
            // kept, not the cause.
            throw new TimeoutException(e.getMessage());
        } finally {
            // Runs on success, on a timeout and on any other exception.
            connection.disconnect();
        }
    }
}
