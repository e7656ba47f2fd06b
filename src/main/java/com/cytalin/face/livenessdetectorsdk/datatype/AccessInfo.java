package com.cytalin.face.livenessdetectorsdk.datatype;

import com.cytalin.face.livenessdetectorsdk.utilities.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The customer's credentials for the face service: an access id and its secret. toString gives
 * them as JSON and fromJsonString reads that back.
 */
public class AccessInfo {
    public static final String TAG = AccessInfo.class.getSimpleName();

    private final String id;
    private final String secret;

    public AccessInfo(String id, String secret) {
        this.id = id;
        this.secret = secret;
    }

    public String getId() {
        return id;
    }

    public String getSecret() {
        return secret;
    }

    /**
     * JSONObject.put with a null value removes the key, so a null id or secret is left out of the
     * JSON and fromJsonString would then fail on it.
     */
    @Override
    public String toString() {
        JSONObject jsoObj = new JSONObject();
        try {
            jsoObj.put("id", this.id);
            jsoObj.put("secret", this.secret);
        } catch (JSONException e) {
            // 使用框架时, 需要保证不会进入这里
            LogUtil.e(TAG, e.getMessage(), e);
        }
        return jsoObj.toString();
    }

    /**
     * Throws JSONException if the text is not valid JSON or either key is absent.
     */
    public static AccessInfo fromJsonString(String jsonString) throws JSONException {
        JSONObject jsoObj = new JSONObject(jsonString);
        return new AccessInfo(jsoObj.getString("id"), jsoObj.getString("secret"));
    }
}
