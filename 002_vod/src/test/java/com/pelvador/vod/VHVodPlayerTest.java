/*
 * Robolectric tests of a VHVodPlayer that starts from a record id and token, or from dispatch
 * data, and reports numeric events to listeners. A local ApiServer serves the stub recordings. The
 * shadowed MediaPlayer gives every source 12 s and a 320x180 size change at 500 ms. Tests also
 * join the record's message channel through the SDK to collect the Document messages sent as
 * playback passes cue points. They also check stream type selection, falling through URLs on play
 * errors, and record errors.
 */
package com.pelvador.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceView;

import com.pelvador.framework.PelvadorSDK;
import com.pelvador.framework.connect.IVHService;
import com.pelvador.message.ConnectServer;
import com.pelvador.server.ApiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VHVodPlayerTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private ApiServer mServer;
    private String mHost;
    private VHVodPlayer mPlayer;
    private final List<String> mEvents = new CopyOnWriteArrayList<>();
    /**
     * Raw messages received on the joined channel, which waitFor searches as text.
     */
    private final List<String> mDocuments = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        mServer = new ApiServer(new File("../stubs/recordings"));
        mHost = mServer.start(0);
        PelvadorSDK.getInstance().init("app-1", mHost);
        // Every source is a 12 s video of 320x180, as a device would report it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(12000, 0);
            // The player's size listener is read by reflection and called directly at 500 ms,
            // which shows up as event -265 320:180.
            info.scheduleEventAtOffset(500, (mp, shadow) -> ((MediaPlayer.OnVideoSizeChangedListener)
                    ReflectionHelpers.getField(mp, "mOnVideoSizeChangedListener")).onVideoSizeChanged(mp, 320, 180));
            return info;
        });
        Activity activity = Robolectric.setupActivity(Activity.class);
        mPlayer = new VHVodPlayer(activity, new SurfaceView(activity));
        mPlayer.addListener(new VHPlayerListener() {
            @Override
            public void onEvent(int event, String message) {
                mEvents.add(event + " " + message);
            }

            @Override
            public void onError(int err, String msg) {
                mEvents.add("error " + err + " " + msg);
            }
        });
    }

    @After
    public void tearDown() {
        mPlayer.release();
        mServer.stop();
    }

    /**
     * Runs the main looper until done holds, for 10 s at most.
     */
    private void waitUntil(BooleanSupplier done, Object what) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("not yet: " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Waits for a listener event, or for a Document message holding the text.
     */
    private void waitFor(String event) throws InterruptedException {
        // A Document is matched as a substring of the list's text, so a fragment of escaped JSON
        // can be waited for.
        waitUntil(() -> mEvents.contains(event) || mDocuments.toString().contains(event), event + " in " + mEvents);
    }

    private void playFor(long millis) {
        // Advances the shadow clock, which moves the player's position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void startPlaysTheRecordWithItsEvents() throws Exception {
        mPlayer.start("sample", "sample-token");
        waitFor("-258 start play");
        // start reports the qualities with -261 first, then the chosen one with -260, then
        // buffering, and finally -258.
        assertEquals("-261 [\"same\",\"360p\"]", mEvents.get(0));
        assertEquals("-260 same", mEvents.get(1));
        assertTrue(mEvents.contains("-263 buffering"));
        assertEquals(4, mPlayer.getPlayerState());
        // 13 s goes past the 12 s duration, so -272 end follows.
        playFor(13000);
        waitFor("-272 end");
        assertTrue(mEvents.contains("-265 320:180"));
    }

    @Test
    public void startReportsWrongTokenEmptyIdAndUnreachableServer() throws Exception {
        // An empty id produces no event. The count of two below leaves room only for the token
        // error and the network error.
        mPlayer.start("", "sample-token");
        mPlayer.start("sample", "wrong");
        waitFor("error -1 access_token is invalid");
        PelvadorSDK.getInstance().init("app-1", "http://127.0.0.1:1");
        mPlayer.start("sample", "sample-token");
        // The unreachable host gives error -1, matched here only by its prefix.
        waitFor("error -1 ");
        assertEquals(2, mEvents.size());
    }

    @Test
    public void controlsPauseResumeSeekStopAndRelease() throws Exception {
        mPlayer.start("sample", "sample-token");
        waitFor("-258 start play");
        assertEquals(12000, mPlayer.getDuration());
        playFor(2000);
        mPlayer.pause();
        // Pause reports -259 with an empty message, and the position stays at 2000 while 2 s more
        // pass.
        assertTrue(mEvents.contains("-259 "));
        playFor(2000);
        assertEquals(2000, mPlayer.getPosition());
        mPlayer.resume();
        mPlayer.seek(6000);
        playFor(1000);
        // After seeking to 6000 and playing for 1 s, the position is 7000.
        assertEquals(7000, mPlayer.getPosition());
        mPlayer.stop();
        // After stop the state is -1 and the position is 0.
        assertEquals(-1, mPlayer.getPlayerState());
        assertEquals(0, mPlayer.getPosition());
        mPlayer.release();
        assertEquals(-1, mPlayer.getPlayerState());
    }

    @Test
    public void setDpiRestartsOnTheQualityAtTheSamePosition() throws Exception {
        mPlayer.start("sample", "sample-token");
        waitFor("-258 start play");
        playFor(3000);
        mEvents.clear();
        mPlayer.setDPI(IVHVodPlayer.DPI_SD);
        waitFor("-258 start play");
        // A quality switch pauses first, so -259 is its first event. It then plays 360p and
        // resumes at 3000.
        assertEquals("-259 ", mEvents.get(0));
        assertTrue(mEvents.contains("-260 360p"));
        assertEquals(3000, mPlayer.getPosition());
    }

    /**
     * Collects the messages sent on the channel.
     */
    private void join(final String channel) {
        // Joins with a fixed sample-token and collects every message on the channel.
        PelvadorSDK.getInstance().join(new IVHService() {
            @Override
            public void onMessage(String msg) {
                mDocuments.add(msg);
            }

            @Override
            public void onConnectStateChanged(ConnectServer.State state, int code) {
            }

            @Override
            public String getChannelId() {
                return channel;
            }

            @Override
            public String getAccessToken() {
                return "sample-token";
            }
        });
    }

    @Test
    public void documentsFollowPlaybackAndSeek() throws Exception {
        join("sample");
        mPlayer.start("sample", "sample-token");
        waitFor("-258 start play");
        playFor(5000);
        // Cues at 2 s and 4 s are on page 1 and merge; the cue at 7 s starts page 2 over.
        waitFor("currentPage");
        // document returns the page and the command count: page 1 with its two commands merged.
        assertEquals(List.of(1, 2), document(0));
        playFor(3000);
        // The quotes are escaped because the data field is JSON encoded inside the message text.
        waitFor("\\\"currentPage\\\":2");
        assertEquals(List.of(2, 1), document(1));
        // With every cue sent, the document thread sends nothing more.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, mDocuments.size());
        mPlayer.seek(4500);
        // The Document for the new position is already there when seek returns: 4.5 s is back on
        // page 1 with both commands.
        assertEquals(List.of(1, 2), document(2));
    }

    @Test
    public void cueWithoutCommandsIsSentWithNone() throws Exception {
        File root = mFolder.newFolder();
        writeFile(root, "bare/record.json", "{\"access_token\":\"t\"}");
        // A record with only a token, and one cue whose content has no command key. same.mp4 is
        // copied in so the default quality can play.
        writeFile(root, "bare/cuepoint.msg", "{\"cuepoint\":[{\"created_at\":1,\"content\":\"{\\\"hash\\\":\\\"d\\\",\\\"currentPage\\\":3}\"}]}");
        Files.copy(new File("../stubs/recordings/sample/same.mp4").toPath(), new File(root, "bare/same.mp4").toPath());
        ApiServer server = new ApiServer(root);
        PelvadorSDK.getInstance().init("app-1", server.start(0));
        join("bare");
        mPlayer.start("bare", "t");
        waitFor("-258 start play");
        playFor(1500);
        waitFor("currentPage");
        mPlayer.seek(2000);
        // The cue is sent with page 3 and an empty command array, both during play and after a
        // seek.
        assertEquals(List.of(3, 0), document(0));
        assertEquals(List.of(3, 0), document(1));
        server.stop();
    }

    /**
     * The page and the number of commands of the i-th Document message.
     */
    private List<Integer> document(int i) throws Exception {
        // Each message is JSON whose data field is itself a JSON string.
        JSONObject msg = new JSONObject(mDocuments.get(i));
        assertEquals("Document", msg.getString("event"));
        JSONObject data = new JSONObject(msg.getString("data"));
        return List.of(data.getInt("currentPage"), data.getJSONArray("command").length());
    }

    @Test
    public void playErrorMovesToTheNextUrlThenFails() throws Exception {
        String bad = "http://127.0.0.1:1/bad.mp4";
        // Setting bad as the data source throws, the way an unreachable URL would.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("unreachable"));
        String dispatch = mHost + "/api/dispatch_replay?uri=/files/none/same.mp4&quality=same";
        // Under the MP4 key, the same quality lists its URLs in order: the first throws and the
        // second plays.
        JSONObject streams = new JSONObject().put("same", new JSONArray().put(bad).put(mHost + "/files/sample/same.mp4"));
        JSONObject defaults = new JSONObject().put("code", 200)
                .put("data", new JSONObject().put(IVHVodPlayer.MP4_URL, streams));
        mPlayer.start(dispatch, defaults.toString(), "", IVHVodPlayer.MP4_URL);
        waitFor("-258 start play");

        // With only the bad URL left every candidate fails, giving error -1 and state -1 with no
        // start.
        streams.put("same", new JSONArray().put(bad));
        mEvents.clear();
        mPlayer.start(dispatch, defaults.toString(), "", IVHVodPlayer.MP4_URL);
        waitFor("error -1 播放失败！");
        assertFalse(mEvents.contains("-258 start play"));
        assertEquals(-1, mPlayer.getPlayerState());
    }

    @Test
    public void startWithDispatchDataPlaysEachStreamType() throws Exception {
        // Each stream type key, including the smooth one, plays the same mp4 taken from the
        // defaults.
        String[] types = {IVHVodPlayer.HLS_URL, IVHVodPlayer.MP4_URL, "smooth_domainname"};
        for (String type : types) {
            JSONObject defaults = new JSONObject().put("code", 200).put("data", new JSONObject()
                    .put(type, new JSONObject().put("same", new JSONArray().put(mHost + "/files/sample/same.mp4"))));
            mEvents.clear();
            mPlayer.start(mHost + "/api/none", defaults.toString(), "", type);
            waitFor("-258 start play");
        }
    }

    private void writeFile(File root, String name, String text) throws IOException {
        File file = new File(root, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    @Test
    public void playbackInfoNeedsAUriAndPicksTheStreamType() throws Exception {
        File root = mFolder.newFolder();
        // default_server is present but has no uri.
        writeFile(root, "nouri/record.json", "{\"access_token\":\"t\",\"default_server\":{\"rand\":\"r\"}}");
        writeFile(root, "hls/record.json", "{\"access_token\":\"t\"}");
        writeFile(root, "hls/same.m3u8", "#EXTM3U\n");
        ApiServer server = new ApiServer(root);
        PelvadorSDK.getInstance().init("app-1", server.start(0));
        // A missing uri fails the playback info with "-2", and the listener hears nothing.
        mPlayer.start("nouri", "t");
        // The wait is on the log tag because no listener event comes.
        waitUntil(() -> ShadowLog.getLogsForTag("DataReport").toString().contains("err:-2"), "err:-2");
        assertTrue(mEvents.isEmpty());
        // An m3u8 uri is dispatched and played as HLS.
        mPlayer.start("hls", "t");
        waitFor("-258 start play");
        server.stop();
    }
}
