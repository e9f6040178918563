package com.pelvador.framework.logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the maker's log parameters: the base data of the playback info and the app's
 * extra data, written out as JSON.
 */
public class LogInfo {
    private static final LogInfo sInstance = new LogInfo();
    public String session_id = "";
    public String uid = "";
    public String ip = "";
    public String third_party_user_id = "";
    public String account_id = "";
    public String app_name = "";
    public String roomId = "";
    private String mExtraData = "";

    public static LogInfo getInstance() {
        return sInstance;
    }

    public void initBaseData(JSONObject obj) {
        session_id = obj.optString("session_id");
        uid = obj.optString("uid");
        ip = obj.optString("ip");
        third_party_user_id = obj.optString("third_party_user_id");
        account_id = obj.optString("account_id");
        app_name = obj.optString("app_name");
    }

    public void setExtraData(String extra) {
        mExtraData = extra;
    }

    @Override
    public String toString() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("session_id", session_id);
            obj.put("uid", uid);
            obj.put("ip", ip);
            obj.put("third_party_user_id", third_party_user_id);
            obj.put("account_id", account_id);
            obj.put("app_name", app_name);
            obj.put("roomId", roomId);
            obj.put("extra", mExtraData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }
}
