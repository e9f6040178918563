/*
 * Robolectric tests of VHVodPlayer against a local ApiServer that serves a copy of the sample
 * recording from a temporary folder. Listener callbacks are recorded as strings in mEvents: state
 * changes, event code and message, and errors with type and code. Tests wait for those strings
 * while running the main looper. MediaPlayer is shadowed so every source lasts 12 s, and playback
 * time moves only when a test idles the looper for a given span. The tests cover init results,
 * playback controls, quality switches, the watermark, subtitle polling and fallbacks in the
 * record.
 */
package com.pelvador.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.pelvador.framework.PelvadorSDK;
import com.pelvador.player.Constants;
import com.pelvador.player.VHPlayerListener;
import com.pelvador.player.vod.VodPlayerView;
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

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VHVodPlayerTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    /**
     * Root folder served by ApiServer. Each subfolder is a record id holding record.json and the
     * files that record names.
     */
    private File mRecordings;
    private ApiServer mServer;
    private String mHost;
    private VHVodPlayer mPlayer;
    private VodPlayerView mView;
    /**
     * Shadow of the most recently created MediaPlayer, set by the create listener, so the volume
     * checks read the player in use.
     */
    private ShadowMediaPlayer mMedia;
    /**
     * Copy-on-write, so it can be read with contains while callbacks are still adding to it.
     */
    private final List<String> mEvents = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The sample record, beside which a test may write records of its own.
        mRecordings = mFolder.newFolder();
        File sample = new File(mRecordings, "sample");
        sample.mkdir();
        // This relative path only finds the sample when the tests run with the module folder as
        // the working directory.
        for (File file : new File("../stubs/recordings/sample").listFiles()) {
            Files.copy(file.toPath(), new File(sample, file.getName()).toPath());
        }
        mServer = new ApiServer(mRecordings);
        // The returned host is used both for SDK init and to build the file URLs the tests expect.
        mHost = mServer.start(0);
        // Player init uses the host set here, so re-pointing the SDK later changes where the next
        // init goes.
        PelvadorSDK.getInstance().init("app-1", mHost);
        // Every source reports a 12000 ms duration, which getDuration is later checked against.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(12000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mMedia = shadow);
        Activity activity = Robolectric.setupActivity(Activity.class);
        mView = new VodPlayerView(activity);
        activity.setContentView(mView);
        mPlayer = new VHVodPlayer(activity);
        mPlayer.setDisplay(mView);
        mPlayer.setListener(new VHPlayerListener() {
            @Override
            public void onStateChanged(Constants.State state) {
                mEvents.add("state " + state);
            }

            @Override
            public void onEvent(int code, String msg) {
                mEvents.add(code + " " + msg);
            }

            @Override
            public void onError(int type, int code, String msg) {
                mEvents.add("error " + type + " " + code + " " + msg);
            }
        });
    }

    @After
    public void tearDown() {
        // Also runs after a test has already released the player, so release has to tolerate a
        // second call.
        mPlayer.release();
        mServer.stop();
    }

    /**
     * Runs the main looper until done holds, for 10 s at most.
     */
    private void waitUntil(BooleanSupplier done, Object what) throws InterruptedException {
        // Real time bounds the wait while the looper is idled on each pass. The 10 ms sleep lets
        // work on other threads move on before the next check.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("not yet: " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private void waitFor(String event) throws InterruptedException {
        // The failure message includes every event so far, so a timeout shows what did arrive.
        waitUntil(() -> mEvents.contains(event), event + " in " + mEvents);
    }

    private void playFor(long millis) {
        // Advances the shadow clock, which moves the shadowed player's position. For example, 2000
        // ms of idling gives a position of 2000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void writeRecord(String id, String json) throws Exception {
        File dir = new File(mRecordings, id);
        dir.mkdir();
        // Records a test writes sit beside sample, and the folder name is the record id passed to
        // init.
        Files.write(new File(dir, "record.json").toPath(), json.getBytes("UTF-8"));
    }

    @Test
    public void initReportsSuccessUsrDataAndErrors() throws Exception {
        // Starting before any init fails with an error of type -2.
        mPlayer.start();
        waitFor("error -2 0 请先初始化");
        // A wrong token gives an error of type -1 that carries the server's message.
        mPlayer.init("sample", "wrong");
        waitFor("error -1 0 access_token is invalid");
        mPlayer.init("sample", "sample-token");
        waitFor("-256 init success");
        String picurl = mHost + "/files/sample/watermark.png";
        // Event -259 carries the record's pages as a JSON array, each with its time, text and a
        // file URL under the host.
        waitFor("-259 " + new JSONArray().put(new JSONObject().put("time", 3).put("picurl", picurl)
                .put("text", "page one")).put(new JSONObject().put("time", 7).put("picurl", picurl)
                .put("text", "page two")));
        assertEquals(mHost + "/files/sample/cuepoint.msg", mPlayer.getCurePoint());
        assertTrue(mPlayer.getProjectionScreen());

        // Pointing the SDK at a port where nothing listens makes the next init fail with the
        // network error.
        PelvadorSDK.getInstance().init("app-1", "http://127.0.0.1:1");
        mPlayer.init("sample", "sample-token");
        waitFor("error -1 0 error network,please try later！");
    }

    @Test
    public void startPlaysWithWatermarkAndLogParam() throws Exception {
        mPlayer.addExtraLogParam("extra-7");
        mPlayer.init("sample", "sample-token");
        waitFor("-256 init success");
        // Set after init, the position overrides the record's.
        mPlayer.setWaterMark("", 3, 0.5f);
        mPlayer.start();
        waitFor("state START");
        // Event -261 lists the available qualities when playback starts.
        assertTrue(mEvents.contains("-261 [\"same\",\"360p\"]"));
        assertTrue(mPlayer.isPlaying());
        // The default quality plays same.mp4.
        assertEquals(mHost + "/files/sample/same.mp4", mPlayer.getOriginalUrl());
        assertEquals(12000, mPlayer.getDuration());
        playFor(2000);
        assertEquals(2000, mPlayer.getPosition());
        // The extra log parameter appears in the first MPlayer log line.
        assertTrue(ShadowLog.getLogsForTag("MPlayer").get(0).msg.contains("extra-7"));
        waitUntil(() -> mView.getWaterMark() != null, "watermark");
        // Child 1 of the view is the watermark image.
        assertEquals(0.5f, mView.getChildAt(1).getAlpha(), 0f);
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, ((FrameLayout.LayoutParams) mView.getChildAt(1).getLayoutParams()).gravity);
    }

    @Test
    public void prepareWaitsAndUrlsPlayWithoutInit() throws Exception {
        mPlayer.prepare();
        waitFor("error -2 0 请先初始化");
        mPlayer.init("sample", "sample-token");
        waitFor("-256 init success");
        // prepare loads without playing, so the state stops at PAUSE until resume is called.
        mPlayer.prepare();
        waitFor("state PAUSE");
        assertFalse(mPlayer.isPlaying());
        mPlayer.resume();
        assertTrue(mPlayer.isPlaying());

        String url = mHost + "/files/sample/360p.mp4";
        // The list is cleared so the next wait sees the PAUSE from this prepare and not the
        // earlier one.
        mEvents.clear();
        mPlayer.prepare(url);
        waitFor("state PAUSE");
        // A direct URL plays as given, and getOriginalUrl reports that URL rather than a quality
        // from the record.
        mPlayer.startPlay(url);
        waitFor("state START");
        assertEquals(url, mPlayer.getOriginalUrl());
    }

    @Test
    public void controlsActOnThePlayer() throws Exception {
        mPlayer.init("sample", "sample-token");
        waitFor("-256 init success");
        mPlayer.start();
        waitFor("state START");
        playFor(3000);
        mPlayer.pause();
        assertEquals(Constants.State.PAUSE, mPlayer.getState());
        mPlayer.resume();
        mPlayer.seekto(6000);
        // The seek takes effect once the looper runs. A 100 ms tolerance is allowed on the
        // position.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6000, mPlayer.getPosition(), 100);
        assertTrue(mPlayer.getBufferedPosition() >= 6000);
        // setSpeed returns the speed it applied.
        assertEquals(1.5f, mPlayer.setSpeed(1.5f), 0f);
        mPlayer.mute();
        // Mute shows up as a left volume of 0 on the shadow player.
        assertEquals(0f, mMedia.getLeftVolume(), 0f);
        mPlayer.unmute();
        assertEquals(1f, mMedia.getLeftVolume(), 0f);
        mPlayer.setDrawMode(2);

        mPlayer.setFreeSeekAble(false);
        assertFalse(mPlayer.isFreeSeekAble());
        // Without free seeking, a seek goes no further than playback has been.
        mPlayer.seekto(10000);
        shadowOf(Looper.getMainLooper()).idle();
        // Playback had reached about 6000, so the seek to 10000 stays below 7000.
        assertTrue(mPlayer.getPosition() < 7000);

        // Cleared so that -260 and START come from the quality switch.
        mEvents.clear();
        mPlayer.setDPI("360p");
        waitFor("-260 360p");
        waitFor("state START");
        assertEquals(mHost + "/files/sample/360p.mp4", mPlayer.getOriginalUrl());
        // The switch resumes at the earlier position instead of at 0.
        assertTrue(mPlayer.getPosition() >= 6000);
        mPlayer.stop();
        assertEquals(Constants.State.STOP, mPlayer.getState());
        mPlayer.release();
        // After release the state is null, not STOP.
        assertNull(mPlayer.getState());
    }

    /**
     * Subtitle callback contents as strings. A null content is recorded as "null".
     */
    private final List<String> mSubtitles = new CopyOnWriteArrayList<>();

    /**
     * Waits for at least count subtitle callbacks, the last with the text, which the view shows.
     */
    private void waitForSubtitle(int count, String text) throws InterruptedException {
        // String.valueOf(text) matches the "null" recorded for a cleared subtitle. The view shows
        // empty text in that case.
        waitUntil(() -> mSubtitles.size() >= count && mSubtitles.get(mSubtitles.size() - 1).equals(String.valueOf(text))
                && mView.getSubtitleView().getText().toString().equals(text == null ? "" : text), mSubtitles);
    }

    @Test
    public void subtitlesFollowPlaybackLanguageAndSeek() throws Exception {
        mPlayer.setSubtitleCallback(content -> mSubtitles.add(String.valueOf(content)));
        mPlayer.init("sample", "sample-token");
        // Event -263 lists the subtitle languages and comes before init success.
        waitFor("-263 [\"en\",\"zh\"]");
        waitFor("-256 init success");
        mPlayer.start();
        waitFor("state START");
        playFor(1500);
        // The first callback was the initial clear. At 1.5 s the first en cue shows as the second
        // callback.
        waitForSubtitle(2, "Welcome to the recording.");
        playFor(2000);
        // By 3.5 s that cue has ended, and the text clears.
        waitForSubtitle(3, null);
        mPlayer.setSubtitle("zh");
        // Switching language clears the text at once, before any new cue.
        waitForSubtitle(4, null);
        playFor(1000);
        // At 4.5 s the zh track shows its first page cue.
        waitForSubtitle(5, "这是文档的第一页。");
        mPlayer.seekto(8500);
        // Seeking into the last cue gives a clear and then the cue's text, which is why the second
        // to last entry is "null".
        waitForSubtitle(7, "感谢观看。");
        assertEquals(List.of("null", "Welcome to the recording.", "null"), mSubtitles.subList(0, 3));
        assertEquals("null", mSubtitles.get(mSubtitles.size() - 2));
        // Past the last cue the text clears once, and no more callbacks come.
        int count = mSubtitles.size();
        playFor(2000);
        waitForSubtitle(count + 1, null);
        // The sleep gives any extra poll time to happen, and the count must not grow.
        Thread.sleep(200);
        assertEquals(count + 1, mSubtitles.size());
        mPlayer.release();
        // Release ends the SubtitleThread.
        waitUntil(() -> pollThreads() == 0, "polling ends");
    }

    private long pollThreads() {
        // Counts live threads whose class is named SubtitleThread.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getClass().getSimpleName().equals("SubtitleThread")).count();
    }

    @Test
    public void initAgainAndLanguageSwitchesKeepOnePollThread() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on the poll thread would not fail the test on their own, so they are
        // collected here. The old handler is restored before the assert.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        mPlayer.setSubtitleCallback(content -> mSubtitles.add(String.valueOf(content)));
        mPlayer.init("sample", "sample-token");
        waitForSubtitle(1, null);
        // A second init has to replace the poll thread, not add another one.
        mPlayer.init("sample", "sample-token");
        waitForSubtitle(2, null);
        Thread.sleep(200);
        assertEquals(1, pollThreads());
        // Past the last cue each pass reads the cues, while a switch drops them.
        mPlayer.start();
        waitFor("state START");
        mEvents.clear();
        // 11000 is past the last cue.
        mPlayer.seekto(11000);
        waitFor("state START");
        // Twenty switches 50 ms apart, alternating between zh and en, race the poll thread's
        // reads.
        for (int i = 0; i < 20; i++) {
            mPlayer.setSubtitle(i % 2 == 0 ? "zh" : "en");
            Thread.sleep(50);
        }
        waitUntil(() -> pollThreads() == 1, "one poll thread");
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals(List.of(), crashes);
    }

    @Test
    public void playbackInfoFallbacksAndLabels() throws Exception {
        // An empty safe_definition falls back to definition; safe_server is preferred.
        writeRecord("safe", "{\"access_token\":\"t\",\"safe_definition\":\"[]\",\"definition\":[\"360p\"],"
                + "\"safe_server\":{\"uri\":\"/files/sample/360p.mp4\"},\"projection_screen\":{\"enable\":false},"
                + "\"subtitle_info\":{\"srt\":[{\"lang\":\"en\",\"remark\":\"A\",\"url\":\"x\"}]}}");
        mPlayer.init("safe", "t");
        // A subtitle entry with a remark is labelled as remark_lang.
        waitFor("-263 [\"A_en\"]");
        waitFor("-256 init success");
        // Projection is reported as off when projection_screen.enable is false.
        assertFalse(mPlayer.getProjectionScreen());
        mPlayer.start();
        // The qualities come from definition because safe_definition is empty.
        waitFor("-261 [\"360p\"]");

        // Without a watermark object init succeeds, and a watermark set by hand is shown, from a
        // plain http url that names https too.
        writeRecord("nowatermark", "{\"access_token\":\"t\",\"watermark\":null}");
        mEvents.clear();
        mPlayer.init("nowatermark", "t");
        waitFor("-256 init success");
        mPlayer.setWaterMark(mHost + "/files/sample/watermark.png?from=https", 1, 1f);
        mPlayer.start();
        waitUntil(() -> mView.getWaterMark() != null, "watermark");
    }
}
