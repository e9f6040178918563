/*
 * Wraps one MediaPlayer and turns its callbacks into a small state machine that is reported to
 * listeners together with a play-when-ready flag. prepare lets the RendererBuilder set the source
 * and then starts async preparation. Play, pause and seeks asked for before onPrepared are stored
 * and applied there. Buffering info moves the state between buffering and ready, and completion
 * moves it to ended. Errors clear the prepared flag and reach listeners as an IOException. release
 * drops the listeners and frees the MediaPlayer.
 */
package com.pelvador.vod.player.vhallplayer;

import android.media.MediaPlayer;
import android.view.Surface;

import com.pelvador.framework.logger.L;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 点播播放器，在 android.media.MediaPlayer 上播放。RendererBuilder 为播放器设置播放源。
 * 状态：1 空闲，3 缓冲，4 就绪，5 结束
 */
public class PelvaDorPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnVideoSizeChangedListener {
    private static final String TAG = "PelvaDorPlayer";
    public static final int STATE_IDLE = 1;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;

    /**
     * 为播放器设置对应流类型的播放源
     */
    public interface RendererBuilder {
        void buildRenderers(MediaPlayer player) throws IOException;
    }

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    /**
     * Created with the wrapper and never replaced. release frees it.
     */
    private final MediaPlayer mPlayer = new MediaPlayer();
    private final RendererBuilder mRendererBuilder;
    private final String mLog;
    /**
     * Copy-on-write, so a notification loop can run while listeners are added or cleared.
     */
    private final CopyOnWriteArrayList<Listener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Kept so that setBackgrounded(false) can reattach the last surface.
     */
    private Surface mSurface;
    private boolean mBackgrounded = false;
    private boolean mPlayWhenReady = false;
    /**
     * True only between onPrepared and either release or an error. It guards the calls that need a
     * prepared MediaPlayer.
     */
    private boolean mPrepared = false;
    private int mState = STATE_IDLE;
    // 源未就绪时的 seek，就绪后执行
    private long mPendingSeek = -1;

    public PelvaDorPlayer(RendererBuilder rendererBuilder, String log) {
        mRendererBuilder = rendererBuilder;
        mLog = log;
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnInfoListener(this);
        mPlayer.setOnVideoSizeChangedListener(this);
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    /**
     * 切到后台时去掉画面，回到前台时重新接上
     */
    public void setBackgrounded(boolean backgrounded) {
        mBackgrounded = backgrounded;
        mPlayer.setSurface(backgrounded ? null : mSurface);
    }

    public void setSurface(Surface surface) {
        mSurface = surface;
        mPlayer.setSurface(surface);
    }

    public void prepare() {
        L.i(TAG, "log:" + mLog);
        try {
            // The source must be set before prepareAsync. If either step throws, the state stays
            // as it was and listeners get onError instead of BUFFERING.
            mRendererBuilder.buildRenderers(mPlayer);
            mPlayer.prepareAsync();
            setState(STATE_BUFFERING);
        } catch (Exception e) {
            notifyError(e);
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        mPlayWhenReady = playWhenReady;
        // Before preparation only the flag is kept, and onPrepared starts playback. After
        // completion the flag changes without restarting.
        if (mPrepared && mState != STATE_ENDED) {
            if (playWhenReady) {
                mPlayer.start();
            } else {
                mPlayer.pause();
            }
        }
    }

    public boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    public int getPlaybackState() {
        return mState;
    }

    public long getCurrentPosition() {
        if (mPrepared) {
            return mPlayer.getCurrentPosition();
        }
        // Before preparation a pending seek is reported as the position, so a seek shows at once.
        // With no pending seek this is 0.
        return mPendingSeek > 0 ? mPendingSeek : 0;
    }

    public long getDuration() {
        return mPrepared ? mPlayer.getDuration() : 0;
    }

    public void seekTo(long position) {
        if (mPrepared) {
            mPlayer.seekTo((int) position);
        } else {
            // A later seek before preparation replaces an earlier one.
            mPendingSeek = position;
        }
    }

    public void release() {
        // Listeners are cleared before the player is freed, so no late callback reaches them. The
        // state is reset to idle without notifying anyone.
        mPrepared = false;
        mListeners.clear();
        mPlayer.release();
        mState = STATE_IDLE;
    }

    private void setState(int state) {
        mState = state;
        for (Listener listener : mListeners) {
            // Every notification carries the current play-when-ready flag, so listeners can tell
            // playing from paused within READY.
            listener.onStateChanged(mPlayWhenReady, state);
        }
    }

    private void notifyError(Exception e) {
        for (Listener listener : mListeners) {
            listener.onError(e);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mPrepared = true;
        // The pending seek is applied before start so playback begins at it. READY is reported
        // after start, so listeners already see it playing.
        if (mPendingSeek >= 0) {
            mPlayer.seekTo((int) mPendingSeek);
            mPendingSeek = -1;
        }
        if (mPlayWhenReady) {
            mPlayer.start();
        }
        setState(STATE_READY);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        setState(STATE_ENDED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mPrepared = false;
        notifyError(new IOException("MediaPlayer error " + what + ":" + extra));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            setState(STATE_BUFFERING);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            setState(STATE_READY);
        }
        return false;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        for (Listener listener : mListeners) {
            // MediaPlayer gives only width and height here, so 0 degrees of rotation and square
            // pixels are passed on.
            listener.onVideoSizeChanged(width, height, 0, 1f);
        }
    }
}
