/*
 * Only parses the URL string into a Uri. Setting the source is inherited unchanged.
 */
package com.pelvador.vod.player.vhallplayer;

import android.content.Context;
import android.net.Uri;

/**
 * HLS（m3u8）的播放源，MediaPlayer 自己读取播放列表
 */
public class HlsRendererBuilder extends ExtractorRendererBuilder {

    public HlsRendererBuilder(Context context, String userAgent, String url) {
        super(context, userAgent, Uri.parse(url));
    }
}
