package com.cytalin.face.livenessdetectorsdk.saasclient;

import android.util.Base64;

import com.cytalin.face.livenessdetectorsdk.datatype.UserInfo;
import com.cytalin.face.livenessdetectorsdk.utilities.digests.JsonHttpRequester;
import com.cytalin.face.livenessdetectorsdk.utilities.utils.LogUtil;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for ID card OCR, which sends one base64 image per call.
 */
public class OcrClient {

    public static final String TAG = OcrClient.class.getSimpleName();

    /**
     * The constant OCR_TYPE_FRONT.
     */
    static public final int OCR_TYPE_FRONT = 1;
    /**
     * The constant OCR_TYPE_BACK.
     */
    static public final int OCR_TYPE_BACK = 2;
    /**
     * The constant OCR_TYPE_AUTO.
     */
    static public final int OCR_TYPE_AUTO = 3;

    /**
     * Public and mutable endpoint, the same as in IdentifyClient.
     */
    public String mURLOCR = "https://staging.face-service.example/face/basic/register_user_info";

    private UserInfo userInfo;

    /**
     * Instantiates a new Ocr client.
     *
     * @param userInfo the user info
     */
    public OcrClient(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * Do id card ocr ocr result.
     *
     * @param sessionId          the session id
     * @param ocrMode            the ocr mode
     * @param imageContentBase64 the base64 encoded id card image content
     * @return the ocr result
     * @throws TimeoutException the timeout exception
     * @throws IOException      the io exception
     */
    public OcrResult doIdCardOCR(String sessionId, int ocrMode, String
            imageContentBase64)
            throws TimeoutException, IOException {
        OcrResult ocrResult = new OcrResult();

        JSONObject jsonRequest = new JSONObject();
        JSONObject jsonUserInfo = new JSONObject();
        JSONObject jsonOCRConfig = new JSONObject();

        try {
            jsonRequest.put("session_id", sessionId);
            // The mode and image_type values are fixed for every call. Only ocrMode, one of the
            // OCR_TYPE_ constants, varies.
            jsonRequest.put("mode", 1);

            jsonUserInfo.put("image_content", imageContentBase64);
            jsonRequest.put("user_info", jsonUserInfo);

            jsonOCRConfig.put("image_type", 2);
            jsonOCRConfig.put("auto_rotate", true);
            jsonOCRConfig.put("idcard_confirm", true);
            jsonOCRConfig.put("idcard_ocr", true);
            jsonOCRConfig.put("idcard_ocr_mode", ocrMode);
            jsonRequest.put("options", jsonOCRConfig);
        } catch (JSONException e) {
            // 使用框架时, 需要保证不会进入这里
            LogUtil.e(TAG, e.getMessage(), e);
        }

        // Stays empty if the request throws JSONException. Then rtn stays -1, message becomes "",
        // and the card fields keep their defaults.
        JSONObject jsonResponse = new JSONObject();
        JSONObject res = new JSONObject();
        try {
            // 请求
            jsonResponse = JsonHttpRequester.request(
                    new URL(this.mURLOCR),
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

        try {
            ocrResult.rtn = jsonResponse.getInt("rtn");
        } catch (JSONException e) {
            // 使用框架时, 需要保证不会进入这里
            LogUtil.e(TAG, e.getMessage(), e);
        }

        // optString returns "" when the key is missing, so this line never throws.
        ocrResult.message = jsonResponse.optString("message");

        // 信息解析
        try {
            // Only this getter can throw in the block below. If idcard_ocr_result is missing,
            // every card field keeps its "" or -1 default.
            res = jsonResponse.getJSONObject("idcard_ocr_result");

            ocrResult.name = res.optString("name");
            ocrResult.address = res.optString("address");
            ocrResult.citizenId = res.optString("citizen_id");
            ocrResult.validDateBegin = res.optString("valid_date_begin");
            ocrResult.validDateEnd = res.optString("valid_date_end");
            ocrResult.gender = res.optString("gender");
            ocrResult.nation = res.optString("nation");
            ocrResult.birthday = res.optString("birthday");
            ocrResult.agency = res.optString("agency");

            // A missing idcard_type keeps RESULT_TYPE_INVALID rather than optInt's 0.
            ocrResult.idCardType = res.optInt("idcard_type", OcrResult.RESULT_TYPE_INVALID);
        } catch (JSONException e) {
            // 使用框架时, 需要保证不会进入这里
            LogUtil.e(TAG, e.getMessage(), e);
        }

        return ocrResult;
    }

    /**
     * Do id card ocr ocr result.
     *
     * @param sessionId    the session id
     * @param ocrMode      the ocr mode
     * @param imageContent the id card image binary
     * @return the ocr result
     * @throws TimeoutException the timeout exception
     * @throws IOException      the io exception
     */
    public OcrResult doIdCardOCR(String sessionId, int ocrMode, byte[] imageContent)
            throws TimeoutException, IOException {
        // NO_WRAP keeps the base64 text on one line so it can go directly into the JSON string.
        return doIdCardOCR(sessionId, ocrMode, Base64.encodeToString(imageContent, Base64.NO_WRAP));
    }

}
