/*
 * Declares the playback contract for a recorded stream: start it with an id and a token, then
 * pause, resume, seek, change resolution and release it, and read progress through getPosition and
 * getDuration. The string constants name resolutions and stream kinds. The negative int codes are
 * the event and error values that a registered VHPlayerListener receives.
 */
package com.pelvador.vod;

public interface IVHVodPlayer {
    String DPI_SD = "360p";
    String DPI_HD = "480p";
    String DPI_XHD = "720p";
    String DPI_AUDIO = "a";
    /**
     * VHVodPlayer uses this as its starting resolution and resets to it on clear(), then hands it
     * to DispatchSwitch.Start.
     */
    String DPI_SAME = "same";

    String HLS_URL = "hls_domainname";
    String MP4_URL = "mp4_domainname";

    int ERROR_CONNECT = -1;

    //播放事件
    int EVENT_STATUS_STARTING = -257;
    int EVENT_STATUS_STARTED = -258;
    int EVENT_STATUS_STOPED = -259;
    int EVENT_DPI_CHANGED = -260;
    int EVENT_DPI_LIST = -261;
    int EVENT_START_BUFFER = -263;
    int EVENT_VIDEO_SIZE_CHANGED = -265; // String： width:height
    int EVENT_URL = -4096;

    int EVENT_STATUS_END = -272;


    /**
     * 开始播放
     *
     * @param roomId room_id
     * @param token  je_token
     */
    void start(String roomId, String token);



    /**
     * stop
     */
    void stop();

    /**
     * 暂停
     */
    void pause();

    /**
     * 继续播放
     */
    void resume();

    /**
     * 释放
     */
    void release();

    /**
     * 设置分辨率
     */
    void setDPI(String dpi);

    /**
     * 获取当前播放位置
     */
    long getPosition();

    /**
     * 获取视频时长
     */
    long getDuration();

    /**
     * seek
     */
    void seek(long position);

    /**
     * 设置监听
     */
    void addListener(VHPlayerListener listener);

}
