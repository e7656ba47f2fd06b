/*
 * Sends a person-identity check to a remote JSON service and maps its reply into an
 * IdentifyResult. doIdentifyPerson builds the request from a name and citizen id and posts it with
 * the caller's access info through JsonHttpRequester. It then copies five reply fields into the
 * result, whose defaults stand wherever a step fails with a JSONException.
 */
package com.cytalin.face.livenessdetectorsdk.saasclient;

import com.cytalin.face.livenessdetectorsdk.datatype.UserInfo;
import com.cytalin.face.livenessdetectorsdk.utilities.digests.JsonHttpRequester;
import com.cytalin.face.livenessdetectorsdk.utilities.utils.LogUtil;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class IdentifyClient {

    public static final String TAG = IdentifyClient.class.getSimpleName();

    /**
     * Public and mutable, so callers may point the client at another endpoint before calling
     * doIdentifyPerson.
     */
    public String mURLIdentify = "https://staging.face-service.example/face/v1/application/person_identify";

    private UserInfo userInfo;

    /**
     * Instantiates a new Identify client.
     *
     * @param userInfo the user info
     */
    public IdentifyClient(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * Do identify person identify result.
     *
     * @param name      the name
     * @param citizenId the citizen id
     * @return the identify result
     * @throws TimeoutException the timeout exception
     * @throws IOException      the io exception
     */
    public IdentifyResult doIdentifyPerson(String name, String citizenId)
            throws TimeoutException, IOException {

        IdentifyResult identifyResult = new IdentifyResult();

        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("name", name);
            jsonRequest.put("citizen_id", citizenId);
            jsonRequest.put("remove_watermark", true);
        } catch (JSONException e) {
            // 使用框架时, 需要保证不会进入这里
            LogUtil.e(TAG, e.getMessage(), e);
        }

        // Starts as an empty object, so a JSONException from the request makes parsing fail at rtn
        // and the result keeps all its defaults, including rtn -1.
        JSONObject jsonResponse = new JSONObject();
        // Only JSONException is caught here; an IOException, including a malformed URL, reaches
        // the caller.
        try {
            // 请求
            jsonResponse = JsonHttpRequester.request(
                    new URL(this.mURLIdentify),
                    "POST",
                    userInfo.getAccessInfo(),
                    "",
                    jsonRequest,
                    2000,
                    15000
            );
        } catch (JSONException e) {
            // 使用框架时, 需要保证不会进入这里
            LogUtil.e(TAG, e.getMessage(), e);
        }

        // 解析
        try {
            // Keys are read in order and the first missing or mistyped one skips the rest. For
            // example, a reply lacking identify_result still sets rtn and message but keeps
            // identifyResult false and both image strings empty.
            identifyResult.rtn = jsonResponse.getInt("rtn");
            identifyResult.message = jsonResponse.getString("message");
            identifyResult.identifyResult = jsonResponse.getBoolean("identify_result");
            identifyResult.originImageContent = jsonResponse.getString("origin_image_content");
            identifyResult.processedImageContent = jsonResponse.getString("processed_image_content");
        } catch (JSONException e) {
            // 使用框架时, 需要保证不会进入这里
            LogUtil.e(TAG, e.getMessage(), e);
        }

        return identifyResult;
    }
}
