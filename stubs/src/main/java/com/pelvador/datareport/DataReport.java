package com.pelvador.datareport;

import com.pelvador.framework.logger.L;

import org.json.JSONObject;

/**
 * Stand-in for the maker's data report: each collection is logged, the log server is not rebuilt.
 */
public class DataReport {
    private static final String TAG = "DataReport";
    private static final DataReport sInstance = new DataReport();
    private String mErr = "";

    public static DataReport getInstance() {
        return sInstance;
    }

    public void setErr(String err) {
        mErr = err;
    }

    public void onCollection(String id, JSONObject data) {
        onCollection(id, true, data);
    }

    public void onCollection(String id, boolean success, JSONObject data) {
        L.i(TAG, "id:" + id + " success:" + success + " err:" + (success ? "" : mErr) + " data:" + data);
    }
}
