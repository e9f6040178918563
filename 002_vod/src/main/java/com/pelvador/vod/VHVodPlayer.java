/*
 * Drives recorded-video playback and keeps document cues in step with it. A start request fetches
 * playback info, and getData turns it into a dispatch URL, default data, log text and a stream
 * type. The four-argument start then hands the resolution to DispatchSwitch, whose callbacks
 * create, restart or release the single PelvaDorPlayer on the main thread through mDispatcher.
 * Player state changes flow back to the switch as numbered play events and to the listener as
 * EVENT_ codes. mPlayer, mDocData and mLastPos are shared with the Document polling thread, which
 * runs from construction until release().
 */
package com.pelvador.vod;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.SurfaceView;

import com.pelvador.datareport.DataReport;
import com.pelvador.framework.VHAPI;
import com.pelvador.framework.PelvadorSDK;
import com.pelvador.framework.logger.L;
import com.pelvador.framework.logger.LogInfo;
import com.pelvador.framework.utils.FileUtil;
import com.pelvador.jni.DispatchSwitch;
import com.pelvador.vod.player.util.Util;
import com.pelvador.vod.player.vhallplayer.ExtractorRendererBuilder;
import com.pelvador.vod.player.vhallplayer.HlsRendererBuilder;
import com.pelvador.vod.player.vhallplayer.SmoothStreamingRendererBuilder;
import com.pelvador.vod.player.vhallplayer.SmoothStreamingTestMediaDrmCallback;
import com.pelvador.vod.player.vhallplayer.PelvaDorPlayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays a recording. start() fetches playback info; DispatchSwitch then picks a URL and calls
 * SwitchDelegate, which builds the PelvaDorPlayer. A Document thread replays recorded document cues
 * against playback time.
 */
public class VHVodPlayer implements IVHVodPlayer{
    private static final String TAG = "VHVodPlayer";
    //用户监听
    private VHPlayerListener mListener;

    /**
     * Bound to the main looper, so work posted from the network and DispatchSwitch callbacks runs
     * on the main thread.
     */
    private Handler mDispatcher;
    /**
     * Obtained in the constructor, which also sets this player's SwitchDelegate on it.
     */
    private DispatchSwitch mDispatchSwitch = null;

    private Context mContext;
    private SurfaceView mSurfaceView;
    /**
     * Null whenever nothing is playing: startPlayer creates it and releasePlayer nulls it, and the
     * Document thread reads it as well.
     */
    private PelvaDorPlayer mPlayer;
    /**
     * Set only after getData accepts a response; it becomes the channel of Document messages, and
     * clear() empties it.
     */
    private String mRecordId;


    /**
     * Selects onError versus onEvent in sendMsg.
     */
    private static final int TYPE_ERROR = 1;
    private static final int TYPE_EVENT = 2;



    /**
     * getData fills these setup fields and the four-argument start copies them; clear() restores
     * the initial values shown here.
     */
    private String mStreamType = HLS_URL;
    /**
     * Requested resolution passed to DispatchSwitch.Start; OnStartWithUrl overwrites it with the
     * resolution the switch actually chose.
     */
    private String mCurrentDPI = DPI_SAME;
    /**
     * JSON text of the playback-info response with its data replaced by default_server; it is
     * passed to VHAPI.getDispatchURL.
     */
    private String mDefaultURLS = "";
    /**
     * Stays empty until a start succeeds, and resumeAble and seek refuse to act while it is empty.
     */
    private String mDispatchURL = "";
    /**
     * LogInfo text handed to every new PelvaDorPlayer.
     */
    private String mLog = "";
    /**
     * Created and started exactly once, in the constructor.
     */
    private Document mDocument;
    /**
     * Both arguments are required, and the same SurfaceView supplies the surface for each new
     * player and on resume. The Document thread starts here, before any playback, and idles until
     * cues and a playing player exist.
     */
    public VHVodPlayer(Context context, SurfaceView surfaceView){
        if (context == null){
            throw new IllegalArgumentException("context should not be NULL");
        }

        if (surfaceView == null){
            throw new IllegalArgumentException("surfaceView should not be NULL");
        }
        mContext = context;
        mSurfaceView = surfaceView;
        mDispatchSwitch = DispatchSwitch.getInstance();
        mDispatchSwitch.SetDelegate(new SwitchDelegate());
        mDispatcher = new Handler(Looper.getMainLooper());
        mDocument = new Document();
        mDocument.start();

    }

    /**
     * An empty id or token is only logged. A live player is stopped first, so the old setup and
     * saved position are cleared before the new fetch.
     */
    @Override
    public void start(String recordId, String token) {
        if (TextUtils.isEmpty(recordId) || TextUtils.isEmpty(token)) {
            L.e(TAG,"roomId or token should not be null");
            return;
        }
        if (mPlayer != null){
            stop();
        }
        dispatchURL(recordId, token);
    }

    /**
     * Blocks overlapping fetches: a start made while a request is pending is ignored. Both
     * callbacks reset the flag before posting their result.
     */
    private boolean mLoading = false;

    /**
     * On failure, the error is reported to DataReport and ERROR_CONNECT is posted with an empty
     * message. On success, parsing and the next start step are posted to the main thread, and
     * recordId is kept only if getData accepts the response.
     */
    private void dispatchURL(final String recordId, String accessToken){
        if (mLoading){
            return;
        }
        mLoading = true;
        VHAPI.getWatchPlaybackInfo(recordId, accessToken, new Callback() {
            @Override
            public void onFailure(Call call, IOException e){
                mLoading = false;
                DataReport.getInstance().setErr("-1");
                DataReport.getInstance().onCollection("282004", false, null);
                mDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        sendMsg(TYPE_ERROR, ERROR_CONNECT, "");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                mLoading = false;
                // The body is read to a String before posting, so the Runnable only handles text.
                final String content = response.body().string();
                L.e(TAG,content);
                mDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        // getData fills mDispatchURL, mDefaultURLS, mLog and mStreamType, which
                        // are then fed back into the four-argument start.
                        if (getData(content, recordId)) {
                            mRecordId = recordId;
                            start(mDispatchURL, mDefaultURLS, mLog, mStreamType);
                        }
                    }
                });

            }
        });
    }


    /**
     * Stores the setup and passes the current resolution and stream type to DispatchSwitch.Start;
     * playback begins only when the switch calls OnStartWithUrl. setDPI reuses this to restart
     * with a new resolution.
     */
    public void start(String dispatchURL, String defaultURL, String log, String streamType) {
        mDispatchURL = dispatchURL;
        mDefaultURLS = defaultURL;
        mLog = log;
        mStreamType = streamType;
        mDispatchSwitch.Start(mCurrentDPI, mStreamType);
    }

    /**
     * Keeps the player so resume can continue. The Document thread also stops sending, because it
     * checks getPlayWhenReady.
     */
    public void pause() {
        if (mPlayer != null){
            mPlayer.setBackgrounded(true);
            mPlayer.setPlayWhenReady(false);
            sendMsg(TYPE_EVENT, EVENT_STATUS_STOPED, "");
        }
    }


    /**
     * Order matters: releasePlayer saves the position into mLastPos and clear() then zeroes it, so
     * the next start plays from the beginning instead of seeking.
     */
    public void stop() {
        releasePlayer();
        clear();
        mDispatchSwitch.Stop();
    }


    /**
     * Restores every setup field to its declared default and empties the cue list.
     */
    private void clear(){
        mRecordId = "";
        mCurrentDPI = DPI_SAME;
        mStreamType = HLS_URL;
        mDefaultURLS = "";
        mDispatchURL = "";
        mLog = "";
        mLastPos = 0;
        mDocData.clear();
    }


    /**
     * Sets the SurfaceView's surface again before playing. Does nothing without a player or a
     * dispatch URL.
     */
    public void resume() {
        if (resumeAble()) {
            mPlayer.setSurface(mSurfaceView.getHolder().getSurface());
            mPlayer.setBackgrounded(false);
            mPlayer.setPlayWhenReady(true);
        }
    }

    /**
     * True only with a live player and a non-empty dispatch URL; seek uses the same test.
     */
    public boolean resumeAble(){
        return mPlayer != null && !TextUtils.isEmpty(mDispatchURL);
    }


    /**
     * Clearing mDocumentRunning ends the Document thread within about a second. The thread is
     * never restarted, so document events stop for good on this instance.
     */
    public void release() {
        mDocumentRunning = false;
        if (mPlayer != null) {
            stop();
        }
        // Reset on the shared switch runs even when no player exists.
        mDispatchSwitch.Reset();
    }

    /**
     * With no player, the value is only stored for the next start. With a player, releasePlayer
     * saves the position, the same setup restarts through DispatchSwitch, and OnStartWithUrl seeks
     * back. Example: playing at 42000 ms, setDPI("720p") sets mLastPos to 42000, and the new
     * player and the Document cues both seek to 42000.
     */
    public void setDPI(String dpi) {
        mCurrentDPI = dpi;
        if (mPlayer != null){
            releasePlayer();
            start(mDispatchURL, mDefaultURLS, mLog, mStreamType);
        }
    }


    /**
     * Releases any previous player first so only one exists. The listener is attached before
     * prepare so it sees the state changes that follow.
     */
    private void startPlayer(String url) {
        releasePlayer();
        mPlayer = new PelvaDorPlayer(getRendererBuilder(url), mLog);
        mPlayer.addListener(new PelvadorPlayerListener());
        mPlayer.setBackgrounded(false);
        mPlayer.setSurface(mSurfaceView.getHolder().getSurface());
        mPlayer.prepare();
        mPlayer.setPlayWhenReady(true);
    }

    /**
     * -1 means no player. Otherwise this is the PelvaDorPlayer state, one of its STATE_ values.
     */
    public int getPlayerState(){
        if (mPlayer != null){
            return mPlayer.getPlaybackState();
        }
        return -1;
    }

    /**
     * Saves the position before release so OnStartWithUrl can resume there. EVENT_STATUS_STOPED is
     * sent only when a player existed.
     */
    private void releasePlayer() {

        if (mPlayer != null) {
            mLastPos = mPlayer.getCurrentPosition();
            mPlayer.setPlayWhenReady(false);
            mPlayer.release();
            mPlayer = null;
            sendMsg(TYPE_EVENT, EVENT_STATUS_STOPED, "");
        }
    }

    /**
     * Position and duration both fall back to 0 without a player. The values are in milliseconds,
     * as the Document code divides them by 1000.
     */
    public long getPosition(){
        if (mPlayer != null){
            return mPlayer.getCurrentPosition();
        }
        return 0;
    }

    public long getDuration(){
        if (mPlayer != null){
            return mPlayer.getDuration();
        }
        return 0;
    }

    /**
     * Moves the player and then rebuilds the document state for the same position, so the replayed
     * cues match the new time. Ignored unless resumeAble.
     */
    public void seek(long position){
        if (resumeAble()){
            mPlayer.seekTo(position);
            if (mDocument != null) {
                mDocument.seek(position);
            }
        }
    }


    /**
     * Only one listener is kept, and this replaces any earlier one; sendMsg drops messages while
     * none is set.
     */
    public void addListener(VHPlayerListener listener) {
        mListener = listener;
    }



    /**
     * Picks the builder from mStreamType: HLS_URL gives HLS, MP4_URL gives the extractor builder,
     * and any other value falls through to smooth streaming.
     */
    private PelvaDorPlayer.RendererBuilder getRendererBuilder(String url) {
        String userAgent = Util.getUserAgent(mContext, "ExoPlayerDemo");
        Uri contentUri = Uri.parse(url);
        if (mStreamType.equals(HLS_URL)) {
            return new HlsRendererBuilder(mContext, userAgent, contentUri.toString());

        } else if (mStreamType.equals(MP4_URL)) {
            return new ExtractorRendererBuilder(mContext, userAgent, contentUri);
        } else {

            return new SmoothStreamingRendererBuilder(mContext, userAgent, contentUri.toString(),
                    new SmoothStreamingTestMediaDrmCallback());
        }
    }

    /**
     * Callbacks from DispatchSwitch. Those that touch the player or the listener post to
     * mDispatcher. OnDispatchWithUrl makes its request on the calling thread and returns the
     * result through SetDispatchData.
     */
    class SwitchDelegate implements DispatchSwitch.DispatchSwitchDelegate{

        @Override
        public String GetDispatchUrl() {
            return mDispatchURL;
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
            // Stored at once on the caller's thread, so the DPI_CHANGED event and any later setDPI
            // restart use the resolution the switch chose.
            mCurrentDPI = resolution;
            mDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    L.w(TAG,"url:" + url);
                    sendMsg(TYPE_EVENT, EVENT_DPI_CHANGED, mCurrentDPI);
                    startPlayer(url);
                    // mLastPos is non-zero only after a releasePlayer that no clear() followed, as
                    // in setDPI or OnStopPlay; after a fresh start it is 0 and playback begins at
                    // the start.
                    if (mLastPos != 0){
                        seek(mLastPos);
                    }
                }
            });

        }

        @Override
        public void OnStopPlay() {
            mDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    // Releases the player but keeps the setup and the saved position.
                    releasePlayer();
                }
            });

        }

        @Override
        public void OnSupportResolutions(final String resolutions) {
            mDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    // The resolutions string is forwarded unchanged.
                    sendMsg(TYPE_EVENT, EVENT_DPI_LIST, resolutions);

                }
            });
        }

        @Override
        public void OnDispatchWithUrl(String url) {
            // Sends mDefaultURLS along with the switch's URL, and the response string goes
            // straight back to the switch.
            String result = VHAPI.getDispatchURL(url, mDefaultURLS);

            L.i(TAG," url == " + url + "   result:" + result);
            mDispatchSwitch.SetDispatchData(result);

        }

        @Override
        public void OnPlayEvent(int event, String err) {
            // 3: play error
            if (event == 3){
                mDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        sendMsg(TYPE_ERROR, -1,  "播放失败！");
                        stop();
                    }
                });
            }
        }
    }

    /**
     * Does nothing when no listener is set or the type is unknown. It runs on whatever thread
     * calls it.
     */
    private void sendMsg(int type, int code, String msg){
        if (mListener != null){
            switch (type){
                case TYPE_EVENT:
                    mListener.onEvent(code, msg);
                    break;
                case TYPE_ERROR:
                    mListener.onError(code, msg);
                    break;
            }
        }
    }

    /**
     * Cleared only when STATE_READY arrives.
     */
    private boolean buffering = false;
    private class PelvadorPlayerListener implements PelvaDorPlayer.Listener{
        @Override
        public void onStateChanged(boolean playWhenReady, int playbackState) {

            // Repeated buffering states are reported once. Only the first STATE_BUFFERING after ready
            // goes out, as event 4 to DispatchSwitch and EVENT_START_BUFFER to the listener.
            switch (playbackState){
                case PelvaDorPlayer.STATE_BUFFERING:
                    if (buffering){
                        return;
                    }
                    buffering = true;
                    mDispatchSwitch.SetPlayEvent(4, "");
                    sendMsg(TYPE_EVENT, EVENT_START_BUFFER, "buffering");
                    break;

                // Clears the flag so the next buffering period is reported, and sends
                // EVENT_STATUS_STARTED on every ready state.
                case PelvaDorPlayer.STATE_READY:
                    buffering = false;
                    mDispatchSwitch.SetPlayEvent(5, "");
                    sendMsg(TYPE_EVENT, EVENT_STATUS_STARTED, "start play");
                    break;
                // ENDED also makes the Document thread idle.
                case PelvaDorPlayer.STATE_ENDED:
                    sendMsg(TYPE_EVENT, EVENT_STATUS_END, "end");
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onError(Exception e) {
            e.printStackTrace();
            mDispatchSwitch.SetPlayEvent(3, "");
        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            // Sent as "width:height", for example 1280:720; rotation and pixel ratio are dropped.
            sendMsg(TYPE_EVENT, EVENT_VIDEO_SIZE_CHANGED, width + ":" + height);
        }
    }

    /**
     * Returns true only for code 200 with a default_server that holds a uri. Any other code
     * reports code and msg to the listener and DataReport. A missing data, default_server or uri
     * throws, which is caught and reported as -2 with no listener call.
     */
    private boolean getData(String result, String recordID){
        boolean isSuccess = false;
        try {
            JSONObject responseJson = new JSONObject(result);
            String msg = responseJson.optString("msg");
            int code = responseJson.optInt("code");
            JSONObject data;
            JSONObject server;
            if (code == 200){
                data = responseJson.optJSONObject("data");
                String cuePoint = data.optString("cue_point");
                // Started before the server fields are read; the file callback fills mDocData
                // later.
                getFile(cuePoint);
                String definition = data.optString("definition");//分辨率
                server = data.optJSONObject("default_server");

                String dispatchServer = data.optString("dispatch_server");
                JSONObject logJson = data.optJSONObject("log_info");
                if (logJson != null){
                    LogInfo logInfo = new LogInfo();
                    logInfo.session_id = logJson.optString("session_id");
                    logInfo.uid = logJson.optString("uid");
                    logInfo.ip = logJson.optString("ip");
                    logInfo.third_party_user_id = logJson.optString("third_party_user_id");
                    logInfo.account_id = logJson.optString("account_id");
                    logInfo.app_name = logJson.optString("app_name");
                    logInfo.roomId = recordID;
                    // Without log_info, mLog keeps its previous value, which is empty after
                    // clear().
                    mLog = logInfo.toString();
                }
                String uri = server.getString("uri");
                // An empty uri leaves mStreamType unchanged. A uri ending in .mp4 selects MP4_URL,
                // and anything else selects HLS_URL.
                if (!TextUtils.isEmpty(uri)){
                    if (uri.endsWith(".mp4")){
                        mStreamType = MP4_URL;
                    }else {
                        mStreamType = HLS_URL;
                    }
                }
                String rand = server.optString("rand");
                // Example: with dispatch_server H, rand 7, uri /v/a.m3u8 and definition 720p, this
                // gives
                // H/api/dispatch_replay?webinar_id=APPID&rand=7&uid=id&uri=/v/a.m3u8&quality=720p&bu=1,
                // where APPID comes from PelvadorSDK.
                mDispatchURL = dispatchServer + "/api/dispatch_replay?webinar_id=" + PelvadorSDK.getInstance().getAPP_ID() + "&rand=" + rand + "&uid=id&uri=" + uri + "&quality=" + definition+"&bu=1";

                // The other top-level fields stay, but data becomes the default_server object
                // before the text is stored.
                responseJson.put("data", server);

                mDefaultURLS = responseJson.toString();
                L.i(TAG, "mDefaultURLS:" + mDefaultURLS);
                isSuccess = true;

                DataReport.getInstance().onCollection("282004", null);
            }else {
                sendMsg(TYPE_ERROR, -1, msg);
                DataReport.getInstance().setErr(code + ":" + msg);
                DataReport.getInstance().onCollection("282004", false, null);
            }



        } catch (Exception e) {
            e.printStackTrace();
            DataReport.getInstance().setErr("-2");
            DataReport.getInstance().onCollection("282004", false, null);
        }
        return isSuccess;
    }


    /**
     * One cue from the cue file. create is compared with whole playback seconds, and hash together
     * with currentPage decides whether neighbouring cues share a page.
     */
    public static class DocInfo implements  Cloneable{
        JSONArray command;
        double create;
        String hash;
        int currentPage;
        int width;
        int height;
        String docId;

        /**
         * Shallow copy except for command, which is re-parsed from its text, so appending to the
         * clone's array leaves the stored cue unchanged.
         */
        @Override
        protected Object clone() throws CloneNotSupportedException {
            DocInfo docInfo = (DocInfo) super.clone();
            JSONArray array = null;
            try {
                // A cue without a command array gets none; the callers then add an empty one.
                if (command != null) {
                    array = new JSONArray(command.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            docInfo.command = array;
            return docInfo;
        }
    }

    /**
     * Cues in file order. Both Document scans stop at the first cue later than the playback
     * second, so they rely on ascending created_at.
     */
    ArrayList<DocInfo> mDocData = new ArrayList<>();
    /**
     * Clears the old cues first, so a response without cue_point leaves none. Parsing runs in the
     * FileUtil callback.
     */
    private void getFile(String cue_file_uri) {
        mDocData.clear();
        if (TextUtils.isEmpty(cue_file_uri)) {
            return;
        }
        if (mContext == null) {
            return;
        }
        FileUtil.getCuePointFile(cue_file_uri, mContext, new FileUtil.FileCallback() {
            @Override
            public void onFile(File file) {
                parseFile(file);
            }
        });
    }

    /**
     * Clears the cues again because it runs later, from the file callback. An entry that is not an
     * object, or whose content is not JSON object text, throws and ends the loop; cues added
     * before it are kept.
     */
    private synchronized void parseFile(File file) {
        mDocData.clear();
        if (file == null || file.length() <= 0) {
            return;
        }

        try {
            String result = FileUtil.readFile2String(file);
            if (TextUtils.isEmpty(result)) {
                return;
            }
            // Drops a leading byte-order mark so the text starts with the object's opening brace.
            if (result.startsWith("\uFEFF")) {
                result = result.substring(1);
            }
            L.e(TAG, result);
            JSONObject object = new JSONObject(result);
            JSONArray cuepoint = object.optJSONArray("cuepoint");
            if (cuepoint != null && cuepoint.length() > 0) {
                for (int i = 0; i < cuepoint.length(); i++) {
                    JSONObject cue = (JSONObject) cuepoint.opt(i);
                    if (cue == null) {
                        continue;
                    }
                    DocInfo docInfo = new DocInfo();
                    docInfo.create = cue.optDouble("created_at");
                    JSONObject content = new JSONObject(cue.optString("content"));
                    docInfo.hash = content.optString("hash");
                    docInfo.currentPage = content.optInt("currentPage");
                    docInfo.width = content.optInt("width");
                    docInfo.height = content.optInt("height");
                    docInfo.docId = content.optString("docId");
                    docInfo.command = content.optJSONArray("command");
                    mDocData.add(docInfo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * In milliseconds; set by releasePlayer and zeroed by clear().
     */
    private long mLastPos = 0;
    /**
     * Starts true; only release() sets it false, which ends the Document loop.
     */
    private boolean mDocumentRunning = true;

    /**
     * Polls once a second. Nothing is sent while there is no cue data or player, playback has
     * ended or is paused, all cues are consumed, or a seek is rebuilding state.
     * Exceptions are logged and the loop continues until release() clears mDocumentRunning.
     */
    class Document extends Thread{
        /**
         * Index of the first cue not yet sent; skip2Next advances it and seek recomputes it.
         */
        private int currentPosition = 0;
        @Override
        public void run() {
            super.run();
            while (mDocumentRunning){
                try {
                    // Each continue still passes through finally, so an idle loop sleeps one
                    // second per check.
                    if (mDocData == null || mDocData.size() <= 0 || mPlayer == null || (mPlayer.getPlaybackState() == PelvaDorPlayer.STATE_ENDED || !mPlayer.getPlayWhenReady()) || currentPosition >= mDocData.size()) {
                        continue;
                    }
                    if (seeking){
                        L.innerLog(TAG, "seeking------->");
                        continue;
                    }
                    skip2Next();
                } catch (Exception e){
                    e.printStackTrace();
                } finally {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        /**
         * Builds a Document message on channel mRecordId and hands it to PelvadorSDK.sendMsg, with
         * data nested as a JSON string rather than an object. A null docInfo, such as a seek
         * before the first cue, sends the message without data.
         */
        private void dealNewPosition(DocInfo docInfo) {
            JSONObject object;
            try {
                object = new JSONObject();
                object.put("channel", mRecordId);
                object.put("event", "Document");

                if (docInfo != null) {
                    JSONObject data = new JSONObject();
                    data.put("hash", docInfo.hash);
                    data.put("currentPage", docInfo.currentPage);
                    data.put("width", docInfo.width);
                    data.put("height", docInfo.height);
                    data.put("command", docInfo.command);
                    data.put("docId", docInfo.docId);
                    object.put("data", data.toString());
                }
                PelvadorSDK.getInstance().sendMsg(object.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        private boolean seeking = false;
        /**
         * Rebuilds the state from the first cue: it counts every cue at or before the target
         * second and merges them into the page shown at that time. Neighbouring cues with the same
         * hash and page append their commands, and a page change restarts from that cue's copy.
         * Example: with cues at 5 s (page 1, [a]), 8 s (page 1, [b]) and 12 s (page 2, [c]),
         * seek(10000) gives second 10 and currentPosition 2, and sends page 1 with [a, b].
         */
        public synchronized void seek(long playerPosition){
            try {
                if (mDocData == null || mDocData.size() <= 0){
                    return;
                }
                if (!mDocumentRunning){
                    return;
                }

                seeking = true;
                DocInfo info = null;
                currentPosition = 0;
                // Integer division truncates: 9999 ms is second 9, so a cue created at 9.5 is not
                // yet reached.
                long playerSeconds = playerPosition / 1000;
                for (int i = 0; i < mDocData.size(); i++) {
                    DocInfo d = mDocData.get(i);
                    if (playerSeconds < d.create) {
                        break;
                    }
                    currentPosition++;
                    if (info == null) {
                        info = (DocInfo) d.clone();
                        if (info.command == null){
                            info.command = new JSONArray();
                        }
                    } else {
                        if (info.hash.equals(d.hash) && info.currentPage == d.currentPage) {
                            if (d.command != null && d.command.length() > 0) {
                                for (int j = 0; j < d.command.length(); j++) {
                                    try {
                                        info.command.put(d.command.get(j));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } else {
                            info = (DocInfo) d.clone();
                            if (info.command == null){
                                info.command = new JSONArray();
                            }

                        }
                    }
                }
                // Unlike skip2Next, this sends on the caller's thread instead of posting.
                dealNewPosition(info);
                seeking = false;
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        /**
         * Uses the same merge as seek, but starts at currentPosition, so only cues reached since
         * the last poll are considered. Several cues that fall due in one second fold into one
         * message for the latest page, posted to the main thread. Nothing is sent when no new cue
         * is due.
         */
        private synchronized void skip2Next() {
            long playerSeconds = mPlayer.getCurrentPosition() / 1000;
            DocInfo info = null;
            for (int i = currentPosition; i < mDocData.size(); i++) {
                DocInfo d = mDocData.get(i);
                if (playerSeconds < d.create) {
                    break;
                }
                // Moves past each consumed cue so the next poll starts after it; only seek moves
                // it back.
                currentPosition = i + 1;

                try {
                    if (info == null) {
                        info = (DocInfo) d.clone();
                        if (info.command == null){
                            info.command = new JSONArray();
                        }

                    } else {
                        if (info.hash.equals(d.hash) && info.currentPage == d.currentPage) {
                            if (d.command != null && d.command.length() > 0) {
                                for (int j = 0; j < d.command.length(); j++) {
                                    try {
                                        info.command.put(d.command.get(j));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } else {
                            info = (DocInfo) d.clone();
                            if (info.command == null){
                                info.command = new JSONArray();
                            }

                        }
                    }
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }

            if (info != null) {
                final DocInfo finalInfo = info;
                mDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        dealNewPosition(finalInfo);
                    }
                });
            }
        }

    }
}
