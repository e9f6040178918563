package com.pelvador.player.vod;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.view.SurfaceHolder;

import com.pelvador.player.Constants;

/**
 * Stand-in for the player module's VOD player: plays one URL at a time on
 * android.media.MediaPlayer and reports its state changes and errors.
 */
public class VodPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnSeekCompleteListener {

    public interface Callback {
        void onState(Constants.State state);

        void onError(int what, int extra);
    }

    private final MediaPlayer mMediaPlayer = new MediaPlayer();
    private final Callback mCallback;
    private SurfaceHolder mHolder;
    private Constants.State mState = Constants.State.IDLE;
    private boolean mPrepared = false;
    private boolean mPlayWhenReady = false;
    private long mStartPosition = 0;
    private int mBufferedPercent = 0;
    private float mSpeed = 1.0f;

    public VodPlayer(Callback callback) {
        mCallback = callback;
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnSeekCompleteListener(this);
    }

    public void setDisplay(SurfaceHolder holder) {
        mHolder = holder;
        mMediaPlayer.setDisplay(holder);
    }

    /**
     * 打开地址，准备好后从 position 开始；playWhenReady 为 false 时停在暂停状态
     */
    public void open(Context context, String url, boolean playWhenReady, long position) {
        mMediaPlayer.reset();
        mPrepared = false;
        mBufferedPercent = 0;
        mPlayWhenReady = playWhenReady;
        mStartPosition = position;
        try {
            mMediaPlayer.setDataSource(context, Uri.parse(url));
            mMediaPlayer.setDisplay(mHolder);
            mMediaPlayer.prepareAsync();
            setState(Constants.State.BUFFER);
        } catch (Exception e) {
            mCallback.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mPrepared = true;
        if (mPlayWhenReady) {
            mMediaPlayer.start();
        }
        // 从给定位置开始时，拖动完成后再报告状态
        if (mStartPosition > 0) {
            mMediaPlayer.seekTo((int) mStartPosition);
        } else {
            onSeekComplete(mp);
        }
    }

    public void pause() {
        mPlayWhenReady = false;
        if (mPrepared) {
            mMediaPlayer.pause();
            setState(Constants.State.PAUSE);
        }
    }

    public void resume() {
        mPlayWhenReady = true;
        if (mPrepared) {
            mMediaPlayer.start();
            setState(Constants.State.START);
        }
    }

    public void stop() {
        mPrepared = false;
        mMediaPlayer.reset();
        setState(Constants.State.STOP);
    }

    public void release() {
        mPrepared = false;
        mMediaPlayer.release();
        mState = Constants.State.STOP;
    }

    /**
     * 拖动时先缓冲，拖动完成后回到播放或暂停
     */
    public void seekTo(long position) {
        if (mPrepared) {
            setState(Constants.State.BUFFER);
            mMediaPlayer.seekTo((int) position);
        } else {
            mStartPosition = position;
        }
    }

    public long getCurrentPosition() {
        return mPrepared ? mMediaPlayer.getCurrentPosition() : mStartPosition;
    }

    public long getDuration() {
        return mPrepared ? mMediaPlayer.getDuration() : 0;
    }

    /**
     * 已缓存位置：播放过的部分和 MediaPlayer 报告的缓冲比例中较大者
     */
    public long getContentBufferedPosition() {
        return Math.max(getCurrentPosition(), getDuration() * mBufferedPercent / 100);
    }

    public void setVolume(float volume) {
        mMediaPlayer.setVolume(volume, volume);
    }

    /**
     * 返回播放器采用的速度，设置失败时保持原速度
     */
    public float setSpeed(float speed) {
        try {
            mMediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
            mSpeed = speed;
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return mSpeed;
    }

    public void setVideoScalingMode(int mode) {
        try {
            mMediaPlayer.setVideoScalingMode(mode);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    public Constants.State getState() {
        return mState;
    }

    private void setState(Constants.State state) {
        mState = state;
        mCallback.onState(state);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        setState(Constants.State.END);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mPrepared = false;
        mCallback.onError(what, extra);
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            setState(Constants.State.BUFFER);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            setState(mPlayWhenReady ? Constants.State.START : Constants.State.PAUSE);
        }
        return false;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        setState(mPlayWhenReady ? Constants.State.START : Constants.State.PAUSE);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        mBufferedPercent = percent;
    }
}
