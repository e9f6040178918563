/*
 * Runs one scripted playback session as a Robolectric test and prints every state change, event,
 * error and subtitle to standard out. It serves a recordings folder through ApiServer and inits
 * the SDK against it. Playback starts from the init success event. The test then steps the main
 * looper through a fixed script of waits, a language switch, a seek, a quality switch, a pause and
 * a resume, and finally releases the player and stops the server.
 */
package com.pelvador.vod;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.pelvador.framework.PelvadorSDK;
import com.pelvador.player.Constants;
import com.pelvador.player.VHPlayerListener;
import com.pelvador.player.vod.VodPlayerView;
import com.pelvador.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;

/**
 * An app playing a recording with the newer player. Robolectric is the device here: the shadow
 * MediaPlayer plays every source as 12 s of video, and the server stand-in serves the recordings
 * folder (-Drecordings, -Drecord, -Dtoken choose another record).
 */
@RunWith(RobolectricTestRunner.class)
public class VodExample {

    /**
     * Lets the main looper and the player's clock run for the given playback time.
     */
    private static void play(long millis) throws InterruptedException {
        // Each step is 100 ms of shadow time plus a 20 ms real sleep, so work off the looper keeps
        // pace. For example, 2000 ms is 20 steps.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    @Test
    public void playARecording() throws Exception {
        // Sends Robolectric's log output to standard out.
        ShadowLog.stream = System.out;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(12000, 0));
        // -Drecordings overrides the folder. The default relative path needs the module folder as
        // the working directory.
        ApiServer server = new ApiServer(new File(System.getProperty("recordings", "../stubs/recordings")));
        String host = server.start(0);

        // What an app writes.
        PelvadorSDK.getInstance().init("demo-app", host);
        Activity activity = Robolectric.setupActivity(Activity.class);
        VodPlayerView view = new VodPlayerView(activity);
        activity.setContentView(view);
        final VHVodPlayer player = new VHVodPlayer(activity);
        player.setDisplay(view);
        player.setListener(new VHPlayerListener() {
            @Override
            public void onStateChanged(Constants.State state) {
                System.out.println("state: " + state + " at " + player.getPosition() + " ms");
            }

            @Override
            public void onEvent(int code, String msg) {
                System.out.println("event " + code + ": " + msg);
                // Event -256 comes only after init has succeeded, so start is called with the
                // record already loaded.
                if (code == -256) {
                    // init success
                    player.start();
                }
            }

            @Override
            public void onError(int type, int code, String msg) {
                System.out.println("error " + type + "/" + code + ": " + msg);
            }
        });
        player.setSubtitleCallback(new VHVodPlayer.SubtitleCallback() {
            @Override
            public void onSubtitle(String content) {
                System.out.println("subtitle: " + content);
            }
        });
        player.init(System.getProperty("record", "sample"), System.getProperty("token", "sample-token"));
        // Waits for START for up to 100 rounds of 100 ms, which is 10 s of shadow time. The script
        // goes on even if START never comes.
        for (int i = 0; i < 100 && player.getState() != Constants.State.START; i++) {
            play(100);
        }
        play(2000);
        System.out.println("duration " + player.getDuration() + " ms, url " + player.getOriginalUrl()
                + ", watermark shown: " + (view.getWaterMark() != null));
        player.setSubtitle("zh");
        play(3000);
        player.seekto(8000);
        play(1000);
        player.setDPI("360p");
        play(500);
        player.pause();
        play(500);
        player.resume();
        play(5000);
        // The player is released before the server stops.
        player.release();
        server.stop();
    }
}
