package com.pelvador.framework.connect;

import com.pelvador.message.ConnectServer;

/**
 * Stand-in for the maker's service type: a party joined to PelvadorSDK on one channel.
 */
public interface IVHService {
    void onMessage(String msg);

    void onConnectStateChanged(ConnectServer.State state, int code);

    String getChannelId();

    String getAccessToken();
}
