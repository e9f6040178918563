/*
 * Sets a MediaPlayer's data source to a fixed URI and adds a User-Agent request header. The HLS
 * and Smooth Streaming builders reuse this step. PelvaDorPlayer calls buildRenderers from prepare,
 * before prepareAsync.
 */
package com.pelvador.vod.player.vhallplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.util.Collections;

/**
 * 普通文件（mp4）的播放源，请求带 User-Agent 头
 */
public class ExtractorRendererBuilder implements PelvaDorPlayer.RendererBuilder {
    private final Context mContext;
    private final String mUserAgent;
    private final Uri mUri;

    public ExtractorRendererBuilder(Context context, String userAgent, Uri uri) {
        mContext = context;
        mUserAgent = userAgent;
        mUri = uri;
    }

    @Override
    public void buildRenderers(MediaPlayer player) throws IOException {
        player.setDataSource(mContext, mUri, Collections.singletonMap("User-Agent", mUserAgent));
    }
}
