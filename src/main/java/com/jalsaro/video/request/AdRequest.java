/*
 * Builds the signed POST request that reports a finished rewarded-video playback. buildParams
 * collects the seven request fields, sorts them by key, joins them as key=value pairs with '&',
 * and appends a sign computed by Encryptor.digest over that string plus SIGN_KEY. buildUrl places
 * the result after the target URL and a '?', so the parameters travel in the query string and the
 * body stays empty. setUrl must be called before the URL is built, since url starts as an empty
 * string. Responses pass through ResponseDecoder, and any decoding failure becomes an empty
 * string.
 */
package com.jalsaro.video.request;

import com.fhcore.common.net.BaseRequest;
import com.fhcore.common.utils.Encryptor;
import com.fhcore.common.utils.Logger;
import com.fhcore.common.utils.ResponseDecoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdRequest extends BaseRequest {

    /**
     * 日志标签.
     */
    private static final String TAG = AdRequest.class.getSimpleName();

    /**
     * 参数-广告类型默认值.
     */
    public static final String ADTYPE_REWARDED_VIDEO = "rewardedVideo";

    /**
     * 参数-操作.
     */
    public static final String OPERATION_PLAY_COMPLETE = "playcomplete";

    /**
     * 签名密钥.
     */
    public static final String SIGN_KEY = "YOUR_SIGN_KEY";

    /**
     * 上报URL.
     */
    private String url = "";

    /**
     * 参数-应用ID.
     */
    private String appId;

    /**
     * 参数-广告版位ID.
     */
    private String placementId;

    /**
     * 参数-用户ID.
     */
    private String userId;

    /**
     * 参数-时间戳.
     */
    private long timestamp;

    /**
     * 参数-设备的Google Advertising Id.
     */
    private String gaid;

    /**
     * 参数-广告类型： rewardedVideo.
     */
    private String adType;

    /**
     * 参数-操作： playcomplete.
     */
    private String operation;

    /**
     * 构造函数.
     *
     * @param appId 应用ID
     * @param placementId 广告版位ID
     * @param userId 用户ID
     * @param timestamp 时间戳
     * @param gaid 设备的Google Advertising Id
     */
    public AdRequest(String appId, String placementId, String userId, long timestamp, String gaid) {
        // No setter exists for operation or adType, so every instance reports the operation
        // playcomplete with the ad type rewardedVideo.
        this.operation = OPERATION_PLAY_COMPLETE; // 默认参数

        this.appId = appId;
        this.placementId = placementId;
        this.userId = userId;
        this.timestamp = timestamp;
        this.gaid = gaid;
        this.adType = ADTYPE_REWARDED_VIDEO; // 默认参数
    }

    /**
     * 设置请求的URL.
     *
     * @param url 完整的URL地址
     */
    public final void setUrl(String url) {
        // Stored as given with no check; it must not already contain a query, since buildUrl
        // always adds '?' itself.
        this.url = url;
    }

    @Override
    protected final int getMethod() {
        return METHOD_POST;
    }

    @Override
    protected final String buildUrl() {
        // With an unset url this yields "?app_id=...", and if buildParams fails it yields just url
        // + "?".
        return this.url + "?" + buildParams();
    }

    @Override
    protected final Map<String, String> getHeaders() {
        // No extra headers are added; all request data is carried in the URL.
        return null;
    }

    @Override
    protected final String buildParams() {
        // HashMap accepts null values, so a null field is written as the text "null" in both the
        // signed string and the query.
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            // 添加基本参数
            params.put("app_id", appId);
            params.put("placement_id", placementId);
            params.put("user_id", userId);
            // The long is autoboxed and printed in decimal, e.g. timestamp=1700000000000.
            params.put("timestamp", timestamp);
            params.put("gaid", gaid);
            params.put("adtype", adType);
            params.put("operation", operation);

            // 按参数名称的自然顺序构造key+value
            List<String> sortedKeyList = new ArrayList<String>(params.size());
            sortedKeyList.addAll(params.keySet());
            // Sorting makes the signed string independent of HashMap iteration order, e.g.
            // adtype=rewardedVideo&app_id=...&gaid=...&operation=playcomplete&placement_id=...&timestamp=...&user_id=...;
            // the receiving side must sort the same way.
            Collections.sort(sortedKeyList);
            Logger.info(TAG, " sorted key list:" + sortedKeyList);

            StringBuilder sortedValueList = new StringBuilder();
            for (String key : sortedKeyList) {
                // This separator check keeps the first pair from getting a leading '&'.
                if (sortedValueList.length() > 0) {
                    sortedValueList.append("&");
                }
                sortedValueList.append(key);
                sortedValueList.append("=");
                sortedValueList.append(params.get(key));
            }
            Logger.info(TAG, " sorted value list:" + sortedValueList.toString());

            // 获取参数签名信息
            String sign = Encryptor.digest(sortedValueList.toString() + SIGN_KEY);
            params.put("sign", sign);

            Logger.info(TAG, " param sign :" + sign);

            // 添加签名信息到请求参数
            if (sortedValueList.length() > 0) {
                sortedValueList.append("&");
            }
            // sign is appended after the digest is taken, so it is never part of its own input and
            // always comes last among the signed pairs.
            sortedValueList.append("sign=");
            sortedValueList.append(sign);

            // 附加不参与签名的扩展参数
            Map<String, Object> extraParams = getExtraParams();
            if (extraParams != null) {
                for (String key : extraParams.keySet()) {
                    if (sortedValueList.length() > 0) {
                        sortedValueList.append("&");
                    }
                    sortedValueList.append(key);
                    sortedValueList.append("=");
                    sortedValueList.append(params.get(key));
                }
            }
            // On success the string has the form adtype=...&app_id=...&...&user_id=...&sign=....
            return sortedValueList.toString();
        } catch (Exception e) {
            // 不处理异常
        } catch (OutOfMemoryError oom) {
            //获取参数失败,OOM手动调用GC
            System.gc();
        }
        // Reached after any Exception or OutOfMemoryError, so a failed build produces an unsigned,
        // empty parameter string.
        return "";
    }

    @Override
    protected final byte[] getBody() {
        return null;
    }

    @Override
    protected final boolean isCacheable() {
        // 非缓存策略
        return false;
    }

    /**
     * 解析请求的Response.
     *
     * @param response 请求的Response字符串
     * @return 解析后的Object
     */
    @Override
    protected final Object parseResponse(String response) {
        // The result is always a String, either decoded or empty.
        return decodeData(response);
    }

    /**
     * 对请求的结果进行解码.
     * @param data 原始数据
     * @return 解码后的字符串, 失败时返回空字符串
     */
    private static String decodeData(String data) {
        try {
            data = ResponseDecoder.decode(data);
            Logger.debug(TAG, "data:" + data);
        } catch (Exception exp) {
            // Any decoding exception is mapped to "", so callers cannot tell a failure apart from
            // an empty decoded payload.
            data = "";
        }
        return data;
    }

    /**
     * 获取扩展参数.
     *
     * @return Map
     */
    protected final Map<String, Object> getExtraParams() {
        return null;
    }
}
