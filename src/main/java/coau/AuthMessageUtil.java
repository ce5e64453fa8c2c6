/*
 * Builds and parses the small JSON strings and send parameters used for one-hop authentication
 * messages, and wraps Android Base64. The JSON is assembled by plain string concatenation, so the
 * values are inserted verbatim, and only unwrapDevice parses JSON, through org.json.
 */
package coau;

import android.util.Base64;

import com.hihonor.android.emcom.OnehopSendDataPara;

import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthMessageUtil {

    // 构建服务配置数据
    public static String buildServiceConfig(String deviceIp, String callerName) {
        // Holds the same fields as defaultConfig, plus the peer IP address and the value returned
        // by delegatedPackageName.
        return "{\"encrypt\":1, \"hichainServiceType\":\"oneHop\",\"p2pIpAddr\":\"" + deviceIp
                + "\",\"hichainVersion\":\"2\",\"pkgNameAuthDelegated\":\"" + delegatedPackageName(callerName) + "\"}";
    }

    public static String wrapDevice(String deviceUdid) {
        return "{\"UDID\":\"" + deviceUdid + "\"}";
    }

    /**
     * Returns empty when the text is not valid JSON or has no "UDID" key, because getString throws
     * JSONException in both cases and udid stays null.
     */
    public static Optional<String> unwrapDevice(String deviceMsg) {
        String udid = null;
        try {
            JSONObject jsonObject = new JSONObject(deviceMsg);
            udid = jsonObject.getString("UDID");
        } catch (JSONException e) {
            LogUtil.error("AUTH_PEER_MSG", "unwrapDevice json err");
        }
        return Optional.ofNullable(udid);
    }

    public static String defaultConfig() {
        return "{\"encrypt\":1, \"hichainServiceType\":\"oneHop\", \"hichainVersion\":\"2\"}";
    }


    public static byte[] encodeBase64(byte[] src) {
        return Base64.encode(src, Base64.DEFAULT);
    }

    public static byte[] decodeBase64(byte[] src) {
        return Base64.decode(src, Base64.DEFAULT);
    }

    /**
     * data must not be null, since len is read from data.length; the whole payload goes in one
     * parameter with hasContinue false.
     */
    public static OnehopSendDataPara buildSendPara(String deviceId, byte[] data) {
        OnehopSendDataPara param = new OnehopSendDataPara();

        param.deviceId = deviceId;
        param.moduleName = "CoAuth";
        param.type = 1;


        param.encrypt = true;
        param.data = data;
        param.len = data.length;

        param.hasContinue = false;
        param.reservedInfo = "";

        return param;
    }

    /**
     * callerName is not used, so every caller gets the same constant.
     */
    public static String delegatedPackageName(String callerName) {
        return "com.hihonor.pcassistant";
    }
}
