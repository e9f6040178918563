/*
 * Adds DRM key handling in front of the plain source setup. Before setting the data source it
 * registers a DRM info listener that runs on a new handler thread. When MediaPlayer reports DRM
 * info, the listener prepares DRM with the first supported scheme and builds a streaming key
 * request. It has the callback fetch the licence response, hands that back to the player, and then
 * quits the thread.
 */
package com.pelvador.vod.player.vhallplayer;

import android.content.Context;
import android.media.MediaDrm;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.IOException;
import java.util.UUID;

/**
 * Smooth Streaming 的播放源；受保护的流的密钥请求交给 drmCallback，在后台线程应答
 */
public class SmoothStreamingRendererBuilder extends ExtractorRendererBuilder {
    private final SmoothStreamingTestMediaDrmCallback mDrmCallback;

    public SmoothStreamingRendererBuilder(Context context, String userAgent, String url,
                                          SmoothStreamingTestMediaDrmCallback drmCallback) {
        super(context, userAgent, Uri.parse(url));
        mDrmCallback = drmCallback;
    }

    @Override
    public void buildRenderers(MediaPlayer player) throws IOException {
        final HandlerThread drmThread = new HandlerThread("drm");
        drmThread.start();
        player.setOnDrmInfoListener(new MediaPlayer.OnDrmInfoListener() {
            @Override
            public void onDrmInfo(MediaPlayer mp, MediaPlayer.DrmInfo drmInfo) {
                try {
                    // Only the first advertised scheme is tried.
                    UUID scheme = drmInfo.getSupportedSchemes()[0];
                    mp.prepareDrm(scheme);
                    MediaDrm.KeyRequest request = mp.getKeyRequest(null, null, null,
                            MediaDrm.KEY_TYPE_STREAMING, null);
                    // executeKeyRequest makes a blocking HTTP call, so it runs here on the drm
                    // thread.
                    mp.provideKeyResponse(null, mDrmCallback.executeKeyRequest(scheme, request));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    drmThread.quitSafely();
                }
            }
        }, new Handler(drmThread.getLooper()));
        // The listener is set before the data source, so DRM info found during preparation reaches
        // it.
        super.buildRenderers(player);
    }
}
