/*
 * Wraps an MPlayer for on-demand playback of a recording identified by a playback id and an access
 * token. init asks VHAPI for playback info. On the network callback thread, getData turns the
 * reply into a dispatch URL, a default-server JSON string, a stream type and watermark, subtitle
 * and projection settings. start and prepare hand these to MPlayer only once that has succeeded.
 * Alongside, an optional cue point file and an SRT subtitle file are downloaded, and a polling
 * thread matches the decoded cue times against the player position to push subtitle text to a
 * SubtitleCallback and the VodPlayerView. Listener events raised off the main thread are posted to
 * the main looper through mDispatcher, and release tears the player down so that a later init
 * builds a new one.
 */
package com.pelvador.vod;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.SurfaceView;

import com.pelvador.android.exoplayer2.text.Cue;
import com.pelvador.datareport.DataReport;
import com.pelvador.framework.PelvadorSDK;
import com.pelvador.framework.VHAPI;
import com.pelvador.framework.connect.IVHService;
import com.pelvador.framework.utils.FileUtil;
import com.pelvador.framework.logger.L;
import com.pelvador.framework.logger.LogInfo;
import com.pelvador.message.ConnectServer;
import com.pelvador.player.Constants;
import com.pelvador.player.MPlayer;
import com.pelvador.player.VHPlayer;
import com.pelvador.player.VHPlayerListener;
import com.pelvador.player.stream.play.IVHAudioPlayer;
import com.pelvador.player.stream.play.IVHVideoPlayer;
import com.pelvador.player.vod.VodPlayer;
import com.pelvador.player.vod.VodPlayerView;
import com.pelvador.vod.datas.SrtSubtitle;
import com.pelvador.vod.datas.SubtitleInfo;
import com.pelvador.vod.decoders.SrtDecoder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * vhallsdk点播播放器
 *
 */

@SuppressWarnings({"unused", "deprecation"})
public class VHVodPlayer implements VHPlayer, IVHService {
    private static final String TAG = "VHVodPlayer";

    // Null after release; init and initPlayer recreate it. Every public method checks it for null
    // before use.
    private MPlayer mPlayer;
    // Set by getData only after a successful reply; it is returned as the channel id to the SDK
    // and sent with every init report.
    private String mRecordId = "";
    private String mAccessToken = "";
    private Context mContext;
    private VHPlayerListener mListener;
    private SurfaceView mSurfaceView;
    private VodPlayerView vodPlayerView;
    private Handler mDispatcher;
    // Guards init so that only one playback-info request is in flight at a time. It is cleared in
    // both network callbacks before any other work.
    private boolean mLoading = false;
    // True only between a successful getData and the next init or release; start and prepare
    // refuse to run while it is false.
    private boolean mInit = false;
    // The whole playback-info reply, with its data object replaced by the chosen server object,
    // serialized as a string for MPlayer.
    private String mDefaultURLS = "";
    private String mDispatchURL = "";
    // Chosen in getData from the server uri: mp4_domainname for a uri ending in .mp4, otherwise
    // this HLS default.
    private String mStreamType = "hls_domainname";
    private String waterMarkUrl = "";
    private int waterMarkGravity = 0;//左上1，右上2，右下3，左下4,无0
    // Passed to the view as is when the watermark is applied; only the public setWaterMark changes
    // it.
    private float waterMarkAlpha = 1;
    // Filled from the cue_point field; a cue point download happens only when it ends with
    // cuepoint.msg.
    private String cuePointUrl = "";
    /************************************字幕相关***********************************************/
    private SubtitleInfo subtitleInfo;
    private SrtSubtitle srtSubtitle;
    private SubtitleCallback subtitleCallback;
    // The loop condition of the running SubtitleThread compares itself with this field, so
    // assigning a new thread or null makes the old one exit.
    private volatile SubtitleThread subtitleThread;
    //是否已解析
    private volatile boolean subtitleReady = false;
    //是否需要重置字幕轮询
    private boolean subtitleReset = false;
    // Stays true unless the reply carries a projection_screen object whose enable flag is false.
    private boolean enable_projection_screen = true;
    private String mCDNPriority = "";
    /******************************************************************************************/


    /**
     * 播放器构造方法
     *
     * @param context 上下文
     */
    public VHVodPlayer(Context context) {
        // Fails fast, because initPlayer and the watermark drawable both need the context.
        if (context == null) {
            throw new IllegalArgumentException("context must not null");
        }
        mContext = context;
        initPlayer();
        // Bound to the main looper so that sendEvent, sendError and the watermark update run on
        // the UI thread, whatever thread the network callback used.
        mDispatcher = new Handler(Looper.getMainLooper());
    }

    /**
     * 初始化Player
     */
    private void initPlayer() {
        // Called from the constructor and again from init after release has cleared mPlayer; an
        // existing player is kept.
        if (mPlayer == null) {
            mPlayer = new MPlayer(mContext, 2);
            mPlayer.setListener(new VHPlayerListener() {
                @Override
                public void onStateChanged(Constants.State state) {
                    switch (state) {
                        case START:
                            // Ends the subtitle reset that seekto started. Once playback is in
                            // START again, the polling thread searches for the cue at the new
                            // position.
                            subtitleReset = false;
                            break;
                        default:
                            break;
                    }
                    // Forwards every state, event and error unchanged. The listener is read at
                    // call time, so one set after construction still receives them.
                    if (mListener != null) {
                        mListener.onStateChanged(state);
                    }
                }

                @Override
                public void onEvent(int code, String msg) {
                    if (mListener != null) {
                        mListener.onEvent(code, msg);
                    }
                }

                @Override
                public void onError(int type, int code, String msg) {
                    if (mListener != null) {
                        mListener.onError(type, code, msg);
                    }
                }
            });
        }
    }

    private void sendEvent(final int code, final String msg) {
        if (mListener != null) {
            // The runnable reads mListener again when it runs on the main thread, not the value
            // checked here.
            mDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onEvent(code, msg);
                }
            });
        }
    }

    private void sendError(final int code, final String msg) {
        if (mListener != null) {
            mDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    // The given code goes into the listener's type slot and the code slot is
                    // always 0; for example, sendError(-1, msg) arrives as onError(-1, 0, msg).
                    mListener.onError(code, 0, msg);
                }
            });
        }
    }

    @Override
    public void init(final String playbackId, final String accesstoken) {
        // After release the player is rebuilt and the last stored display is reattached, the
        // SurfaceView taking precedence over the VodPlayerView. release also clears both displays,
        // so setDisplay must be called again after it.
        if (mPlayer == null) {
            initPlayer();
            if (mSurfaceView != null) {
                mPlayer.setDisplay(mSurfaceView);
            } else if (vodPlayerView != null) {
                mPlayer.setDisplay(vodPlayerView);
            }
        }
        // Cleared before the guard, so a re-init blocks start and prepare until the new reply is
        // parsed, even when this call returns early.
        mInit = false;

        // A second init while a request is pending returns without any callback or error; the
        // pending request decides the outcome.
        if (mLoading)
            return;
        mLoading = true;
        VHAPI.getWatchPlaybackInfo(playbackId, accesstoken, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed request is reported as init error -1 both to DataReport and to the
                // listener.
                mLoading = false;
                trackInitEvent("-1");
                sendError(-1, "error network,please try later！");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                mLoading = false;
                String json = response.body().string();
                // getData reports its own failures, so only the success path continues here.
                if (getData(json, playbackId)) {
                    mAccessToken = accesstoken;
                    if (!TextUtils.isEmpty(cuePointUrl) && cuePointUrl.endsWith("cuepoint.msg")) {
                        FileUtil.getCuePointFile(cuePointUrl, mContext, new FileUtil.FileCallback() {
                            @Override
                            public void onFile(File file) {
                                String urlPrefix = cuePointUrl.substring(0, cuePointUrl.indexOf("/", cuePointUrl.indexOf("//") + 2));
                                // Event -259 carries the rewritten usrdata array as a JSON string,
                                // or null when the file can't be read or parsed.
                                sendEvent(-259, getUsrData(urlPrefix, file));
                            }
                        });
                    }

                    if (subtitleInfo != null) {
                        ArrayList<String> langs = new ArrayList<>();
                        for (SubtitleInfo.SrtBean srtBean : subtitleInfo.srt) {
                            langs.add(srtBean.lang);
                        }
                        // Event -263 lists every subtitle label, including remark_lang forms, as a
                        // JSON array string, before any subtitle file is fetched.
                        sendEvent(-263, new JSONArray(langs).toString());
                        SubtitleInfo.SrtBean srtBean = subtitleInfo.getCurrentSrt();
                        if (srtBean != null) {
                            // Recorded before the download so that setSubtitle with this same
                            // label returns at once.
                            subtitleInfo.currentLang = srtBean.lang;
                            FileUtil.getSubtitleFile(srtBean.url, mContext, new FileUtil.FileCallback() {
                                @Override
                                public void onFile(File file) {
                                    SrtDecoder srtDecoder = new SrtDecoder();
                                    String content = FileUtil.readFile2ByteArray(file);
                                    if (!TextUtils.isEmpty(content)) {
                                        // The decoded cues are kept in the field read by
                                        // SubtitleThread; an empty file leaves subtitles off.
                                        srtSubtitle = srtDecoder.decode(content.getBytes());
                                        // 处理解析数据 srtSubtitle.cues
                                        onSubtitleDecoded();
                                    }
                                }
                            });
                        }

                    }
                    // Set while the cue point and subtitle downloads may still be running, so
                    // playback can start before subtitles are ready.
                    mInit = true;
                    sendEvent(-256, "init success");
                    initService();
                }
            }
        });
    }

    private void initService() {
        // Registers this object with the SDK, which can then read getChannelId and getAccessToken;
        // release calls leave to undo it.
        PelvadorSDK.getInstance().join(this);
    }

    /**
     * 切换字幕（多语言）
     */
    public void setSubtitle(String lang) {
        // Expects a successful init with subtitle_info in the reply, because it reads subtitleInfo
        // without a null check.
        if (TextUtils.equals(lang, subtitleInfo.currentLang)) {
            return;
        }
        // Clearing the ready flag and the thread field stops the current polling thread before the
        // new file arrives, so no cue of the old language shows.
        subtitleReady = false;
        subtitleThread = null;
        srtSubtitle = null;
        SubtitleInfo.SrtBean srtBean = subtitleInfo.getSrt(lang);
        // An unknown label leaves subtitles off and currentLang unchanged, so a later call with
        // the old label reloads it.
        if (srtBean != null) {
            subtitleInfo.currentLang = srtBean.lang;
            FileUtil.getSubtitleFile(srtBean.url, mContext, new FileUtil.FileCallback() {
                @Override
                public void onFile(File file) {
                    SrtDecoder srtDecoder = new SrtDecoder();
                    String content = FileUtil.readFile2ByteArray(file);
                    if (!TextUtils.isEmpty(content)) {
                        srtSubtitle = srtDecoder.decode(content.getBytes());
                        // 处理解析数据 srtSubtitle.cues
                        onSubtitleDecoded();
                    }
                }
            });
        }
    }

    @Override
    public void onMessage(String method) {

    }

    @Override
    public void onConnectStateChanged(final ConnectServer.State state, final int code) {

    }

    @Override
    public String getChannelId() {
        // Empty until the first successful getData.
        return mRecordId;
    }

    @Override
    public String getAccessToken() {
        return mAccessToken;
    }

    //轮询线程 获取当前播放进度 根据srt字幕cue timestand 处理回调给UI层

    private class SubtitleThread extends Thread {
        // The cues this thread was started for. setSubtitle clears the player's field while this
        // thread may still be reading.
        private final SrtSubtitle srtSubtitle = VHVodPlayer.this.srtSubtitle;
        /**
         * Index of the next cue to show, or -1 when it is unknown and must be searched for.
         */
        private int index = -1;
        /**
         * Player time at which the cue at index becomes due; Long.MAX_VALUE after the last cue.
         */
        private long nextTime = -1;
        /**
         * Makes the reset branch clear the subtitle only once per seek instead of on every pass.
         */
        private boolean notifyUI = false;

        @Override
        public void run() {
            super.run();
            // Runs until subtitleReady goes false or another thread takes its place. setSubtitle and
            // release clear that flag, and setSubtitle and a new init replace the thread, so the old
            // thread leaves this loop on its next check. The loop does not sleep between passes.
            while (subtitleReady && subtitleThread == this) {
                // Polls only while there is somewhere to show text, either a subtitle view or a
                // callback, and a player to read the position from.
                if ((vodPlayerView != null && vodPlayerView.getSubtitleView() != null || subtitleCallback != null) && mPlayer != null) {
                    if (subtitleReset) {
                        // Stays in this branch until the START state clears subtitleReset, then
                        // rebuilds index and nextTime from the new position.
                        index = -1;
                        nextTime = -1;
                        if (!notifyUI) {
                            notifyUI = true;
                            onSubtitleUI(null);
                        }
                        continue;
                    }
                    long playerTime = mPlayer.getPosition();
                    // An index of -1 means the current cue is not known. It is found by searching
                    // for times[i] <= t < times[i + 1]: cue i is shown, and index becomes the cue
                    // due at nextTime. For example, with times {0, 1000, 3000} and t = 1500,
                    // index becomes 2 and nextTime 3000. If t is at or past the last time, nothing
                    // matches and the search repeats on the next pass.
                    if (index == -1) {
                        notifyUI = false;
                        // Before the first cue time, nothing is shown; index 0 makes the else
                        // branch show cue 0 once playback reaches times[0].
                        if (playerTime < srtSubtitle.times[0]) {
                            index = 0;
                            nextTime = srtSubtitle.times[0];
                            onSubtitleUI(null);
                        } else {
                            for (int i = 0; i < srtSubtitle.count - 1; i++) {
                                if (playerTime >= srtSubtitle.times[i] && playerTime < srtSubtitle.times[i + 1]) {
                                    index = i + 1;
                                    nextTime = srtSubtitle.times[i + 1];
                                    if (srtSubtitle != null) {
                                        Cue cue = srtSubtitle.cues[i];
                                        onSubtitleUI(cue);
                                    }
                                    break;
                                }
                            }
                        }
                    } else {
                        // Once playback reaches nextTime, the cue at index is shown and index
                        // moves on. After the last time nothing more is due until a seek.
                        if (srtSubtitle != null && (playerTime >= nextTime)) {
                            Cue cue = srtSubtitle.cues[index];
                            onSubtitleUI(cue);
                            if (index < srtSubtitle.count - 1) {
                                index++;
                                nextTime = srtSubtitle.times[index];
                            } else {
                                // Keeps playerTime >= nextTime false from here on, so the last cue
                                // is shown once and not reposted on every pass.
                                nextTime = Long.MAX_VALUE;
                            }
                        }
                    }
                }
            }
        }
    }

    //字幕回调UI接口
    public interface SubtitleCallback {
        void onSubtitle(String content);
    }

    private void onSubtitleUI(final Cue cue) {
        // The callback runs on the polling thread, not the main thread; it gets null to clear the
        // subtitle.
        if (subtitleCallback != null)
            subtitleCallback.onSubtitle((cue == null ? null : cue.text.toString()));
        if ((vodPlayerView != null && vodPlayerView.getSubtitleView() != null))
            vodPlayerView.getSubtitleView().post(new Runnable() {
                @Override
                public void run() {
                    vodPlayerView.getSubtitleView().setText(cue == null ? "" : cue.text.toString());
                }
            });
    }

    private void onSubtitleDecoded() {
        // The flag must be true before the thread starts, and the field set before start, or the
        // loop condition fails on its first check.
        subtitleReady = true;
        subtitleThread = new SubtitleThread();
        subtitleThread.start();
    }

    // Can be set at any time; the polling thread reads the field on every pass.
    public void setSubtitleCallback(SubtitleCallback callback) {
        this.subtitleCallback = callback;
    }

    private String getUsrData(String urlPrefix, File file) {
        // Returns null for a missing, empty or unparsable file or a reply without usrdata, and
        // that null becomes the -259 event payload.
        if (file == null || file.length() <= 0) return null;
        String jsonStr = FileUtil.readFile2String(file);
        if (TextUtils.isEmpty(jsonStr)) return null;
        // A leading byte order mark is dropped because JSONObject would reject it.
        if (jsonStr.startsWith("\uFEFF")) {
            jsonStr = jsonStr.substring(1);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            JSONArray usrdata = jsonObject.optJSONArray("usrdata");
            if (usrdata == null) return null;
            for (int i = 0; i < usrdata.length(); i++) {
                JSONObject item = (JSONObject) usrdata.get(i);
                if (item.has("picurl")) {
                    item.put("picurl", urlPrefix + item.getString("picurl"));
                }
            }
            return usrdata.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Constants.State getState() {
        // Returns null after release instead of a stopped state.
        if (mPlayer != null) return mPlayer.getState();
        return null;
    }

    public void setDisplay(SurfaceView display) {
        // A null display is ignored, and the view is stored so that init can reattach it to a
        // rebuilt player.
        if (display == null) return;
        mSurfaceView = display;
        if (mPlayer != null) {
            mPlayer.setDisplay(mSurfaceView);
        }
    }

    public void setDisplay(VodPlayerView display) {
        if (display == null) return;
        vodPlayerView = display;
        if (mPlayer != null) {
            mPlayer.setDisplay(vodPlayerView);
        }
    }

    public void start() {
        if (mInit) {
            // The watermark image is fetched only when a position was set from the reply or
            // setWaterMark and the view has no watermark yet, so repeated starts don't refetch it.
            if (waterMarkGravity != 0 && vodPlayerView != null) {
                if (vodPlayerView.getWaterMark() == null) {
                    setWaterMark();
                }
            }
            // Log parameters and stream type are refreshed before each start, since getData may
            // have changed both since the last call.
            mPlayer.setLogParam(LogInfo.getInstance().toString());
            mPlayer.setStreamType(mStreamType);
            // Passes the dispatch URL, the default-server JSON and the CDN priority from the last
            // successful getData.
            mPlayer.startPlay(mDispatchURL, mDefaultURLS, mCDNPriority);
        } else {
            if (mListener != null) {
                // Error type -2 means init has not completed; it is raised on the caller's thread,
                // not posted.
                mListener.onError(-2, 0, "请先初始化");
            }
        }


    }

    @Override
    public void prepare() {
        if (mInit) {
            if (waterMarkGravity != 0 && vodPlayerView != null) {
                if (vodPlayerView.getWaterMark() == null) {
                    setWaterMark();
                }
            }
            mPlayer.setLogParam(LogInfo.getInstance().toString());
            mPlayer.setStreamType(mStreamType);
            // Unlike start, prepare passes no CDN priority to the player.
            mPlayer.prepare(mDispatchURL, mDefaultURLS);
        } else {
            if (mListener != null) {
                mListener.onError(-2, 0, "请先初始化");
            }
        }
    }

    public void startPlay(String urls) {
        // Plays the given URLs directly and skips the init check, the watermark and the log and
        // stream type setup that start does.
        if (mPlayer != null)
            mPlayer.startPlay(urls);
    }

    public void prepare(String urls) {
        if (mPlayer != null)
            mPlayer.prepare(urls);
    }


    public void stop() {
        if (mPlayer != null)
            mPlayer.stop();
    }

    public void pause() {
        if (mPlayer != null)
            mPlayer.pause();
    }

    public void resume() {
        if (mPlayer != null)
            mPlayer.resume();
    }

    /**
     * 播放器的销毁释放
     */
    public void release() {
        // Clearing mInit makes start and prepare fail until init runs again.
        mInit = false;
        // Ends subtitle polling too.
        subtitleReady = false;
        // Leaves the SDK even when the player is already null.
        PelvadorSDK.getInstance().leave(this);
        if (mPlayer != null) {
            mPlayer.release();
            // Both displays are dropped, so after a later init the caller must call setDisplay
            // again.
            mSurfaceView = null;
            vodPlayerView = null;
            mPlayer = null;
        }
    }

    public void seekto(long position) {
        if (mPlayer != null)
            mPlayer.seekto(position);
        // Set even without a player; the polling thread clears the subtitle and waits for the next
        // START before searching for the cue at the new position.
        subtitleReset = true;
    }

    public void mute() {
        if (mPlayer != null)
            mPlayer.mute();
    }

    public void unmute() {
        if (mPlayer != null)
            mPlayer.unmute();
    }

    /**
     * 为日志事件上传添加额外参数
     *
     * @param extra 额外参数
     */
    public void addExtraLogParam(String extra) {
        // Extra data goes on the shared LogInfo singleton, which start and prepare serialize into
        // the player's log parameters.
        LogInfo.getInstance().setExtraData(extra);
    }

    @Override
    public void setLogParam(String logParam) {
    }

    public void setVideoPlayer(IVHVideoPlayer videoPlayer) {
    }

    public void setAudioPlayer(IVHAudioPlayer audioPlayer) {
    }

    public void setDPI(String dpi) {
        // Passes the definition string to MPlayer unchanged; it does nothing before init or after
        // release.
        if (mPlayer != null)
            mPlayer.setDefinition(dpi);
    }


    /**
     * 设置播放速度
     *
     * @param speed 播放速度
     * @return 播放器返回的速度，播放器不存在时返回1.0F
     */
    public float setSpeed(float speed) {
        if (mPlayer != null)
            return mPlayer.setSpeed(speed);
        return 1.0f;
    }


    public long getPosition() {
        return mPlayer == null ? 0L : mPlayer.getPosition();
    }

    public long getDuration() {
        return mPlayer == null ? 0L : mPlayer.getDuration();
    }

    public boolean isPlaying() {
        // Counts as playing only in the START state; any other state, or no player, gives false.
        if (mPlayer != null && mPlayer.getState() == Constants.State.START)
            return true;
        return false;
    }

    @Override
    public void setListener(VHPlayerListener listener) {
        // Replaces any earlier listener; null turns off forwarding and posting.
        mListener = listener;
    }


    public void setDrawMode(int mode) {
        if (mPlayer != null)
            mPlayer.setDrawMode(mode);
    }

    public boolean isFreeSeekAble() {
        if (mPlayer != null) {
            return mPlayer.isFreeSeekAble();
        }
        // Without a player, free seeking is reported as allowed.
        return true;
    }

    public void setFreeSeekAble(boolean isFreeSeekAble) {
        if (mPlayer != null) {
            mPlayer.setFreeSeekAble(isFreeSeekAble);
        }
    }


    /**
     * 获取已缓存好的位置（单位：毫秒）
     *
     * @return 已缓存好的位置（单位：毫秒），未初始化前返回0
     */
    public long getBufferedPosition() {
        // Reads MPlayer's inner player; only a VodPlayer reports a buffered position, and any
        // other type gives 0.
        if (mPlayer != null && mPlayer.mPlayer instanceof VodPlayer) {
            VodPlayer vodPlayer = (VodPlayer) mPlayer.mPlayer;
            return vodPlayer.getContentBufferedPosition();
        }
        return 0;
    }

    /**
     * 获取初始化成功后的原始地址
     */
    public String getOriginalUrl() {
        // Null before init or after release.
        return mPlayer == null ? null : mPlayer.getOriginalUrl();
    }

    private boolean getData(String json, String record_id) {
        boolean result = false;
        try {
            JSONObject obj = new JSONObject(json);
            String msg = obj.optString("msg");
            int code = obj.optInt("code");
            // Any code other than 200 is reported with the server message, for example 403:msg to
            // DataReport and msg to the listener.
            if (code == 200) {
                JSONObject bodyObj = obj.optJSONObject("data");
                JSONObject logobj = bodyObj.optJSONObject("log_info");
                cuePointUrl = bodyObj.optString("cue_point");

                //安全直播开关
                String definitionTag = "definition";
                // A present, non-null safe_definition wins; if its string is empty or [], the
                // plain definition is used instead.
                if (bodyObj.has("safe_definition") && !bodyObj.isNull("safe_definition")) {
                    definitionTag = "safe_definition";
                } else {
                    definitionTag = "definition";
                }
                String definitions = bodyObj.optString(definitionTag);
                if (definitions.isEmpty() || definitions.equalsIgnoreCase("[]")) {
                    definitions = bodyObj.optString("definition");
                }
                String defaultTag = "default_server";
                // A present, non-null safe_server wins, falling back to default_server when it is
                // not an object.
                if (bodyObj.has("safe_server") && !bodyObj.isNull("safe_server")) {
                    defaultTag = "safe_server";
                } else {
                    defaultTag = "default_server";
                }
                JSONObject dserver_obj = bodyObj.optJSONObject(defaultTag);
                if (null == dserver_obj) {
                    dserver_obj = bodyObj.optJSONObject("default_server");
                }
                String dispatch_server = bodyObj.optString("dispatch_server");
                JSONObject jobj = bodyObj.optJSONObject("watermark");
                // A missing watermark object leaves the watermark settings as they are.
                if (jobj == null) {
                    jobj = new JSONObject();
                }
                String url = jobj.optString("url");
                if (!TextUtils.isEmpty(url)) {
                    waterMarkUrl = url;
                }
                int position = jobj.optInt("position");
                if (position > 0) {
                    waterMarkGravity = position;
                }
                LogInfo.getInstance().roomId = record_id;
                if (logobj != null) {
                    LogInfo.getInstance().initBaseData(logobj);
                }
                // getString throws when uri is missing, which lands in the catch below and is
                // reported as init error -2.
                String rand_server = dserver_obj.getString("uri");

                if (!TextUtils.isEmpty(rand_server)) {
                    if (rand_server.endsWith(".mp4")) {
                        mStreamType = "mp4_domainname";
                    } else {
                        mStreamType = "hls_domainname";
                    }
                }

                String rand = dserver_obj.optString("rand");
                String app_id = PelvadorSDK.getInstance().getAPP_ID();

                // The quality parameter carries the definitions string as read, for example a JSON
                // array text.
                String param = "/api/dispatch_replay?webinar_id=" + app_id + "&rand=" + rand + "&uid=id&uri=" + rand_server + "&quality=" + definitions + "&bu=1";

                mDispatchURL = dispatch_server + param;
                // Mutates the parsed reply so that data holds only the chosen server object before
                // it is serialized into mDefaultURLS.
                obj.put("data", dserver_obj);
                mDefaultURLS = obj.toString();
                L.i(TAG, "mDefaultURLS:" + mDefaultURLS);

                //多语言字幕
                JSONObject subtitleObj = bodyObj.optJSONObject("subtitle_info");
                if (subtitleObj != null) {
                    //解析多语言字幕数据
                    subtitleInfo = new SubtitleInfo();
                    subtitleInfo.srt = new ArrayList<>();
                    // getJSONArray throws when srt is missing, which fails the whole init as error
                    // -2.
                    JSONArray jsonArray = subtitleObj.getJSONArray("srt");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject o = (JSONObject) jsonArray.get(i);
                        SubtitleInfo.SrtBean srtBean = new SubtitleInfo.SrtBean();
                        srtBean.is_default = o.optInt("is_default");
                        srtBean.remark = o.optString("remark");
                        srtBean.lang = o.optString("lang");
                        //有remark时语言标签拼成 remark_lang 格式
                        if (!TextUtils.isEmpty(srtBean.remark)) {
                            // For remark A and lang en, the label becomes A_en; setSubtitle must
                            // be given this combined label.
                            srtBean.lang = srtBean.remark + "_" + srtBean.lang;
                        }
                        srtBean.url = o.optString("url");
                        subtitleInfo.srt.add(srtBean);
                    }
                }

                //投屏开关
                JSONObject pro_obj = bodyObj.optJSONObject("projection_screen");
                if (pro_obj != null) {
                    enable_projection_screen = pro_obj.optBoolean("enable", true);
                }
                mCDNPriority = bodyObj.optString("cdn_priority", "");

                result = true;
                // Assigned before trackInitEvent, so the success report carries the new id;
                // failure reports carry the previous one.
                mRecordId = record_id;//记录拉流视频的id，后续加入会议参数
                trackInitEvent();
            } else {
                trackInitEvent(code + ":" + msg);
                sendError(-1, msg);
            }
        } catch (Exception e) {
            // Any exception, including a null data object, counts as a failed init with error -2
            // and the exception message.
            e.printStackTrace();
            trackInitEvent("-2");
            sendError(-1, e.getMessage());
        }
        return result;
    }

    public String getCurePoint() {
        // Returns the raw cue_point URL, even when it does not end with cuepoint.msg.
        return cuePointUrl;
    }

    public boolean getProjectionScreen() {
        return enable_projection_screen;
    }

    @Override
    public void setWaterMark(String url, int position, float alpha) {
        // An empty URL or a non-positive position keeps the earlier value; alpha is always
        // replaced. start and prepare use these values only while the view has no watermark.
        if (!TextUtils.isEmpty(url))
            waterMarkUrl = url;
        if (position > 0)
            waterMarkGravity = position;
        waterMarkAlpha = alpha;
    }

    private void setWaterMark() {
        // The download runs on its own thread because network I/O is not allowed on the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(waterMarkUrl);
                    HttpURLConnection conn;
                    // The https check only selects the cast; openConnection already returns the
                    // matching connection type for the scheme.
                    if (waterMarkUrl.startsWith("https:")) {
                        conn = (HttpsURLConnection) url.openConnection();
                    } else {
                        conn = (HttpURLConnection) url.openConnection();
                    }
                    // Both timeouts are 5000 ms, so a stalled server ends this thread with an
                    // IOException, which is only printed.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    InputStream in = conn.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    conn.disconnect();
                    final Drawable drawable = new BitmapDrawable(mContext.getResources(), bitmap);
                    mDispatcher.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the main thread, because release may have cleared
                            // the view, or another start may have set a watermark, during the
                            // download.
                            if (vodPlayerView != null && vodPlayerView.getWaterMark() == null) {
                                vodPlayerView.setWaterMark(drawable);
                                vodPlayerView.setWaterMarkAlpha(waterMarkAlpha);
                                //需要转换传过来的数值，左上1，右上2，右下3，左下4,无0
                                switch (waterMarkGravity) {
                                    // Positions other than 1 to 4 set the image and alpha but
                                    // leave the view's gravity unchanged.
                                    case 1:
                                        vodPlayerView.setWaterMarkGravity(Gravity.LEFT);
                                        break;
                                    case 2:
                                        vodPlayerView.setWaterMarkGravity(Gravity.RIGHT);
                                        break;
                                    case 3:
                                        vodPlayerView.setWaterMarkGravity(Gravity.BOTTOM | Gravity.RIGHT);
                                        break;
                                    case 4:
                                        vodPlayerView.setWaterMarkGravity(Gravity.BOTTOM | Gravity.LEFT);
                                        break;
                                }
                            }

                        }

                    });

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // Failure report for init: the error string is -1 for network, -2 for parsing and code:msg for
    // server replies.
    private void trackInitEvent(String err) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("recordId", mRecordId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DataReport.getInstance().setErr(err);
        DataReport.getInstance().onCollection("2004", false, jsonObject);
    }

    // Success report for init, sent from getData after mRecordId has been set.
    private void trackInitEvent() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("recordId", mRecordId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DataReport.getInstance().onCollection("2004", jsonObject);
    }
}
