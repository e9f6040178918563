package com.pelvador.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import com.pelvador.framework.VHAPI;
import com.pelvador.framework.logger.L;
import com.pelvador.jni.DispatchSwitch;
import com.pelvador.player.vod.VodPlayer;
import com.pelvador.player.vod.VodPlayerView;

/**
 * Stand-in for the player module's player (renderer side): picks its URL through DispatchSwitch
 * and VHAPI.getDispatchURL like the older player's delegate, and plays it with VodPlayer.
 */
public class MPlayer implements DispatchSwitch.DispatchSwitchDelegate, VodPlayer.Callback {
    private static final String TAG = "MPlayer";
    public static final int EVENT_DPI_CHANGED = -260;
    public static final int EVENT_DPI_LIST = -261;
    public static final int ERROR_PLAY = -3;

    public VodPlayer mPlayer;
    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private VHPlayerListener mListener;
    private String mLogParam = "";
    private String mStreamType = "";
    private String mDefinition = "same";
    private String mDispatchUrl = "";
    private String mDefaultUrls = "";
    private String mUrl;
    private boolean mDispatching = false;
    private boolean mPlayWhenReady = true;
    private boolean mFreeSeekAble = true;
    private long mMaxPosition = 0;
    private long mResumePosition = 0;
    private int mDrawMode = 0;

    public MPlayer(Context context, int type) {
        mContext = context;
        mPlayer = new VodPlayer(this);
    }

    public void setListener(VHPlayerListener listener) {
        mListener = listener;
    }

    public void setDisplay(SurfaceView display) {
        mPlayer.setDisplay(display.getHolder());
    }

    public void setDisplay(VodPlayerView display) {
        setDisplay(display.getSurfaceView());
    }

    public Constants.State getState() {
        return mPlayer.getState();
    }

    public void setLogParam(String logParam) {
        mLogParam = logParam;
    }

    public void setStreamType(String streamType) {
        mStreamType = streamType;
    }

    public void startPlay(String dispatchUrl, String defaultUrls, String cdnPriority) {
        dispatch(dispatchUrl, defaultUrls, true);
    }

    public void prepare(String dispatchUrl, String defaultUrls) {
        dispatch(dispatchUrl, defaultUrls, false);
    }

    private void dispatch(String dispatchUrl, String defaultUrls, boolean playWhenReady) {
        L.i(TAG, "logParam:" + mLogParam);
        mDispatchUrl = dispatchUrl;
        mDefaultUrls = defaultUrls;
        mPlayWhenReady = playWhenReady;
        mDispatching = true;
        mResumePosition = 0;
        DispatchSwitch.getInstance().SetDelegate(this);
        DispatchSwitch.getInstance().Start(mDefinition, mStreamType);
    }

    public void startPlay(String url) {
        play(url, true);
    }

    public void prepare(String url) {
        play(url, false);
    }

    private void play(String url, boolean playWhenReady) {
        stopDispatch();
        mPlayWhenReady = playWhenReady;
        open(url, 0);
    }

    private void open(String url, long position) {
        mUrl = url;
        mMaxPosition = position;
        mPlayer.open(mContext, url, mPlayWhenReady, position);
        if (mDrawMode != 0) {
            mPlayer.setVideoScalingMode(mDrawMode);
        }
    }

    private void stopDispatch() {
        if (mDispatching) {
            mDispatching = false;
            DispatchSwitch.getInstance().Stop();
        }
    }

    public void stop() {
        stopDispatch();
        mPlayer.stop();
    }

    public void pause() {
        mPlayWhenReady = false;
        mPlayer.pause();
    }

    public void resume() {
        mPlayWhenReady = true;
        mPlayer.resume();
    }

    public void release() {
        stopDispatch();
        mPlayer.release();
    }

    /**
     * 不允许自由拖动时，只能拖到播放过的最远位置
     */
    public void seekto(long position) {
        mMaxPosition = Math.max(mMaxPosition, getPosition());
        mPlayer.seekTo(mFreeSeekAble ? position : Math.min(position, mMaxPosition));
    }

    public void mute() {
        mPlayer.setVolume(0f);
    }

    public void unmute() {
        mPlayer.setVolume(1f);
    }

    /**
     * 切换清晰度，新地址从当前位置继续
     */
    public void setDefinition(String definition) {
        mDefinition = definition;
        if (mDispatching) {
            mResumePosition = getPosition();
            DispatchSwitch.getInstance().Start(mDefinition, mStreamType);
        }
    }

    public float setSpeed(float speed) {
        return mPlayer.setSpeed(speed);
    }

    public long getPosition() {
        return mPlayer.getCurrentPosition();
    }

    public long getDuration() {
        return mPlayer.getDuration();
    }

    public void setDrawMode(int mode) {
        mDrawMode = mode;
        mPlayer.setVideoScalingMode(mode);
    }

    public boolean isFreeSeekAble() {
        return mFreeSeekAble;
    }

    public void setFreeSeekAble(boolean freeSeekAble) {
        mFreeSeekAble = freeSeekAble;
    }

    public String getOriginalUrl() {
        return mUrl;
    }

    @Override
    public String GetDispatchUrl() {
        return mDispatchUrl;
    }

    @Override
    public String GetDefaultPlayUrls() {
        return "";
    }

    @Override
    public int GetBufferTimeSec() {
        return 10;
    }

    @Override
    public void OnStartWithUrl(final String url, final String resolution) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDispatching) {
                    return;
                }
                mDefinition = resolution;
                sendEvent(EVENT_DPI_CHANGED, resolution);
                long position = mResumePosition;
                mResumePosition = 0;
                open(url, position);
            }
        });
    }

    @Override
    public void OnStopPlay() {
    }

    @Override
    public void OnSupportResolutions(final String resolutions) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                sendEvent(EVENT_DPI_LIST, resolutions);
            }
        });
    }

    @Override
    public void OnDispatchWithUrl(String url) {
        DispatchSwitch.getInstance().SetDispatchData(VHAPI.getDispatchURL(url, mDefaultUrls));
    }

    @Override
    public void OnPlayEvent(int event, final String err) {
        if (event == 3) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDispatching = false;
                    if (mListener != null) {
                        mListener.onError(ERROR_PLAY, 3, err);
                    }
                }
            });
        }
    }

    @Override
    public void onState(Constants.State state) {
        if (mDispatching) {
            // 4 缓冲，5 播放中（离开缓冲）
            DispatchSwitch.getInstance().SetPlayEvent(state == Constants.State.BUFFER ? 4 : 5, "");
        }
        if (mListener != null) {
            mListener.onStateChanged(state);
        }
    }

    @Override
    public void onError(int what, int extra) {
        if (mDispatching) {
            mResumePosition = getPosition();
            DispatchSwitch.getInstance().SetPlayEvent(3, "play error " + what + ":" + extra);
        } else if (mListener != null) {
            mListener.onError(ERROR_PLAY, what, "play error " + what + ":" + extra);
        }
    }

    private void sendEvent(int code, String msg) {
        if (mListener != null) {
            mListener.onEvent(code, msg);
        }
    }
}
