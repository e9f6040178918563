package com.pelvador.framework;

import com.pelvador.framework.logger.L;

import org.json.JSONObject;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the maker's API calls, made against the server at PelvadorSDK's host.
 */
public class VHAPI {
    private static final OkHttpClient sClient = new OkHttpClient();

    /**
     * 获取回放信息
     */
    public static void getWatchPlaybackInfo(String recordId, String accessToken, Callback callback) {
        HttpUrl url = HttpUrl.get(PelvadorSDK.getInstance().getHost() + "/api/playback").newBuilder()
                .addQueryParameter("record_id", recordId)
                .addQueryParameter("access_token", accessToken)
                .addQueryParameter("app_id", PelvadorSDK.getInstance().getAPP_ID())
                .build();
        sClient.newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }

    /**
     * 调度请求，阻塞执行；失败或非200时返回默认地址
     */
    public static String getDispatchURL(String url, String defaultURLs) {
        try (Response response = sClient.newCall(new Request.Builder().url(url).build()).execute()) {
            String body = response.body().string();
            if (new JSONObject(body).optInt("code") == 200) {
                return body;
            }
        } catch (Exception e) {
            L.w("VHAPI", "dispatch failed, default urls used: " + e);
        }
        return defaultURLs;
    }
}
