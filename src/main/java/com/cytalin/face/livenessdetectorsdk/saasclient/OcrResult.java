/*
 * Holds identity-card OCR fields parsed from a service reply and converts them to and from a flat
 * JSON string. toString writes each field under a camel-case key and fromString reads the same
 * keys back. A string produced by toString therefore restores the same values. On a parse failure
 * fromString stops at the first bad key, leaving earlier fields updated and later ones unchanged.
 */
package com.cytalin.face.livenessdetectorsdk.saasclient;

import com.cytalin.face.livenessdetectorsdk.utilities.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class OcrResult {
    public static final String TAG = OcrResult.class.getSimpleName();

    /**
     * The constant RESULT_TYPE_FRONT.
     */
    static public final int RESULT_TYPE_FRONT = 1;
    /**
     * The constant RESULT_TYPE_BACK.
     */
    static public final int RESULT_TYPE_BACK = 2;
    /**
     * The constant RESULT_TYPE_BOTH.
     */
    static public final int RESULT_TYPE_BOTH = 3;
    /**
     * The constant RESULT_TYPE_INVALID.
     */
    static public final int RESULT_TYPE_INVALID = -1;

    /**
     * 姓名，中文姓名
     */
    public String name = "";
    /**
     * Card address text; like the other text fields it defaults to empty rather than null.
     */
    public String address = "";
    /**
     * 公民身份证号码
     */
    public String citizenId = "";
    /**
     * 证件生效日期
     */
    public String validDateBegin = "";
    /**
     * 证件失效日期
     */
    public String validDateEnd = "";
    /**
     * 证件上的性别
     */
    public String gender = "";
    /**
     * 证件上的民族名称
     */
    public String nation = "";
    /**
     * 证件上的生日
     */
    public String birthday = "";
    /**
     * 证件签发机关
     */
    public String agency = "";

    /**
     * 服务器返回的错误信息
     */
    public String message = "";
    /**
     * 服务器返回码 -1表示请求尚未到达服务器,或者服务器返回编码不在约定的范围内
     */
    public int rtn = -1;

    /**
     * 证件类别参照 RESULT_TYPE_XXX
     */
    public int idCardType = -1;

    /**
     * To string object string.
     *
     * @return the string
     */
//序列化
    @Override
    public String toString() {
        // Keys here are camel-case, unlike the snake-case keys OcrClient reads from the server, so
        // this format only round-trips through fromString, not through server replies.
        JSONObject jsoObj = new JSONObject();
        try {
            jsoObj.put("name", this.name);
            jsoObj.put("address", this.address);
            jsoObj.put("citizenId", this.citizenId);
            jsoObj.put("validDateBegin", this.validDateBegin);
            jsoObj.put("validDateEnd", this.validDateEnd);
            jsoObj.put("gender", this.gender);
            jsoObj.put("nation", this.nation);
            jsoObj.put("birthday", this.birthday);
            jsoObj.put("agency", this.agency);
            jsoObj.put("message", this.message);
            jsoObj.put("rtn", this.rtn);

            // Written as an int so fromString can read it back with getInt and compare it with the
            // RESULT_TYPE constants.
            jsoObj.put("idCardType", this.idCardType);
        } catch (JSONException e) {
            // 使用框架时, 需要保证不会进入这里
            LogUtil.e(TAG, e.getMessage(), e);
        }
        return jsoObj.toString();
    }

    /**
     * From string.
     *
     * @param resultString the serialized result
     */
//反序列化
    public void fromString(String resultString) {
        // getString and getInt throw on an absent key. A string without idCardType, for example,
        // updates every text field and rtn but leaves idCardType at its previous value, and an
        // unparsable string changes nothing.
        JSONObject jsoObj = null;
        try {
            jsoObj = new JSONObject(resultString);
            this.name = jsoObj.getString("name");
            this.address = jsoObj.getString("address");
            this.citizenId = jsoObj.getString("citizenId");
            this.validDateBegin = jsoObj.getString("validDateBegin");
            this.validDateEnd = jsoObj.getString("validDateEnd");
            this.gender = jsoObj.getString("gender");
            this.nation = jsoObj.getString("nation");
            this.birthday = jsoObj.getString("birthday");
            this.agency = jsoObj.getString("agency");
            this.message = jsoObj.getString("message");
            this.rtn = jsoObj.getInt("rtn");

            this.idCardType = jsoObj.getInt("idCardType");
        } catch (JSONException e) {
            // 使用框架时, 需要保证不会进入这里
            LogUtil.e(TAG, e.getMessage(), e);
        }
    }
}
