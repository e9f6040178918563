/*
 * Sends a MediaDrm key request as a synchronous OkHttp POST of its raw data to the request's
 * default URL, and returns the bytes of the response body.
 */
package com.pelvador.vod.player.vhallplayer;

import android.media.MediaDrm;

import java.io.IOException;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 受保护的流的密钥请求：把请求 POST 到请求指定的许可证地址，返回应答
 */
public class SmoothStreamingTestMediaDrmCallback {
    private final OkHttpClient mClient = new OkHttpClient();

    public byte[] executeKeyRequest(UUID uuid, MediaDrm.KeyRequest request) throws IOException {
        Request post = new Request.Builder().url(request.getDefaultUrl())
                .post(RequestBody.create(MediaType.get("application/octet-stream"), request.getData()))
                .build();
        // try-with-resources closes the response after the body is read. execute blocks, so the
        // caller has to be off the main thread.
        try (Response response = mClient.newCall(post).execute()) {
            return response.body().bytes();
        }
    }
}
