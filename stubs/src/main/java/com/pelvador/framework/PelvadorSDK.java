package com.pelvador.framework;

import com.pelvador.framework.connect.IVHService;
import com.pelvador.message.ConnectServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the maker's SDK core: holds the app id and the API server's address, and hands
 * messages to the joined services of their channel. The maker's message server is not rebuilt.
 */
public class PelvadorSDK {
    private static final PelvadorSDK sInstance = new PelvadorSDK();
    private String mAppId = "";
    private String mHost = "";
    private final List<IVHService> mServices = new CopyOnWriteArrayList<>();

    public static PelvadorSDK getInstance() {
        return sInstance;
    }

    public void init(String appId, String host) {
        mAppId = appId;
        mHost = host;
    }

    public String getAPP_ID() {
        return mAppId;
    }

    public String getHost() {
        return mHost;
    }

    public void join(IVHService service) {
        if (!mServices.contains(service)) {
            mServices.add(service);
        }
        service.onConnectStateChanged(ConnectServer.State.CONNECTED, 0);
    }

    public void leave(IVHService service) {
        mServices.remove(service);
    }

    /**
     * 把消息交给加入了消息 channel 的服务
     */
    public void sendMsg(String msg) {
        String channel;
        try {
            channel = new JSONObject(msg).optString("channel");
        } catch (JSONException e) {
            return;
        }
        for (IVHService service : mServices) {
            if (channel.equals(service.getChannelId())) {
                service.onMessage(msg);
            }
        }
    }
}
