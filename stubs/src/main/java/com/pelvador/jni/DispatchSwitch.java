package com.pelvador.jni;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the maker's native dispatch switch, in plain Java: asks the delegate for the
 * dispatch data, starts the first URL of the asked quality and moves to the next URL of that
 * quality on a play error.
 */
public class DispatchSwitch {
    private static final DispatchSwitch sInstance = new DispatchSwitch();
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService mTimer = Executors.newSingleThreadScheduledExecutor();
    private DispatchSwitchDelegate mDelegate;
    private String mResolution = "";
    private String mStreamType = "";
    private String mQuality = "";
    private List<String> mUrls = new ArrayList<>();
    private int mIndex = 0;
    // 等待调度数据，Stop 后到达的数据被丢弃
    private boolean mWaiting = false;
    private ScheduledFuture<?> mBufferCheck;

    public interface DispatchSwitchDelegate {
        String GetDispatchUrl();

        String GetDefaultPlayUrls();

        int GetBufferTimeSec();

        void OnStartWithUrl(String url, String resolution);

        void OnStopPlay();

        void OnSupportResolutions(String resolutions);

        void OnDispatchWithUrl(String url);

        void OnPlayEvent(int event, String err);
    }

    public static DispatchSwitch getInstance() {
        return sInstance;
    }

    public synchronized void SetDelegate(DispatchSwitchDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * 在工作线程请求调度数据，结果由 SetDispatchData 送回
     */
    public synchronized void Start(String resolution, String streamType) {
        cancelBufferCheck();
        mResolution = resolution;
        mStreamType = streamType;
        mUrls = new ArrayList<>();
        final DispatchSwitchDelegate delegate = mDelegate;
        if (delegate == null) {
            return;
        }
        mWaiting = true;
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                delegate.OnDispatchWithUrl(delegate.GetDispatchUrl());
            }
        });
    }

    public synchronized void SetDispatchData(String json) {
        if (mDelegate == null || !mWaiting) {
            return;
        }
        mWaiting = false;
        JSONObject streams = readStreams(json);
        if (streams == null) {
            streams = readStreams(mDelegate.GetDefaultPlayUrls());
        }
        if (streams == null) {
            mDelegate.OnPlayEvent(3, "no play url");
            return;
        }
        JSONArray qualities = new JSONArray();
        for (Iterator<String> it = streams.keys(); it.hasNext(); ) {
            qualities.put(it.next());
        }
        mDelegate.OnSupportResolutions(qualities.toString());
        mQuality = streams.has(mResolution) ? mResolution : qualities.optString(0);
        JSONArray urls = streams.optJSONArray(mQuality);
        mUrls = new ArrayList<>();
        for (int i = 0; urls != null && i < urls.length(); i++) {
            mUrls.add(urls.optString(i));
        }
        mIndex = 0;
        mDelegate.OnStartWithUrl(mUrls.get(0), mQuality);
    }

    /**
     * data[streamType] 中有地址的清晰度，没有时返回null
     */
    private JSONObject readStreams(String json) {
        try {
            JSONObject streams = new JSONObject(json).getJSONObject("data").getJSONObject(mStreamType);
            JSONObject result = new JSONObject();
            for (Iterator<String> it = streams.keys(); it.hasNext(); ) {
                String quality = it.next();
                JSONArray urls = streams.optJSONArray(quality);
                if (urls != null && urls.length() > 0) {
                    result.put(quality, urls);
                }
            }
            return result.length() > 0 ? result : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 3 播放错误，4 缓冲，5 播放中
     */
    public synchronized void SetPlayEvent(int event, final String err) {
        if (mDelegate == null || mUrls.isEmpty()) {
            return;
        }
        switch (event) {
            case 3:
                cancelBufferCheck();
                mIndex++;
                if (mIndex < mUrls.size()) {
                    mDelegate.OnStartWithUrl(mUrls.get(mIndex), mQuality);
                } else {
                    mUrls = new ArrayList<>();
                    mDelegate.OnPlayEvent(3, err);
                }
                break;
            case 4:
                if (mBufferCheck == null) {
                    mBufferCheck = mTimer.schedule(new Runnable() {
                        @Override
                        public void run() {
                            SetPlayEvent(3, "buffer timeout");
                        }
                    }, mDelegate.GetBufferTimeSec(), TimeUnit.SECONDS);
                }
                break;
            case 5:
                cancelBufferCheck();
                break;
            default:
                break;
        }
    }

    private void cancelBufferCheck() {
        if (mBufferCheck != null) {
            mBufferCheck.cancel(false);
            mBufferCheck = null;
        }
    }

    public synchronized void Stop() {
        cancelBufferCheck();
        mWaiting = false;
        mUrls = new ArrayList<>();
        if (mDelegate != null) {
            mDelegate.OnStopPlay();
        }
    }

    public synchronized void Reset() {
        Stop();
        mDelegate = null;
    }
}
