package com.pelvador.vod;

/**
 * 用户监听信息
 */

public interface VHPlayerListener {

    /**
     * 事件回调
     */
    void onEvent(int event, String message);


    /**
     * 错误回调
     *
     * @param err -1
     * @param msg msg
     */
    void onError(int err, String msg);
}
