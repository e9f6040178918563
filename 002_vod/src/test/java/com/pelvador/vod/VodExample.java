/*
 * Plays one recording end to end under Robolectric with no assertions, so it fails only if a call
 * throws. The SDK is pointed at a local ApiServer over the recordings folder, a service joins the
 * record's channel and prints its messages, and a VHVodPlayer on an activity's SurfaceView is
 * driven through start, seek, quality change, pause, resume, stop and release. Simulated time
 * moves only inside play(), so each player call is followed by a play() span that lets posted work
 * and background threads catch up. Events and errors go to stdout.
 */
package com.pelvador.vod;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.SurfaceView;

import com.pelvador.framework.PelvadorSDK;
import com.pelvador.framework.connect.IVHService;
import com.pelvador.message.ConnectServer;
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
 * An app playing a recording with the older player, with the recording's documents. Robolectric
 * is the device here: the shadow MediaPlayer plays every source as 12 s of video, and the server
 * stand-in serves the recordings folder (-Drecordings, -Drecord, -Dtoken choose another record).
 */
@RunWith(RobolectricTestRunner.class)
public class VodExample {

    /**
     * Lets the main looper and the player's clock run for the given playback time; the document
     * thread looks once a second.
     */
    private static void play(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            // Steps of 100 ms round up, so play(150) runs two steps, 200 ms in all. The looper
            // idle runs main-thread work due in that span, and the sleep gives real threads the
            // same wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    @Test
    public void playARecording() throws Exception {
        // Routes android.util.Log output, including the L logger's, to the console.
        ShadowLog.stream = System.out;
        // The second MediaInfo argument is the preparation delay, so prepare completes at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(12000, 0));
        ApiServer server = new ApiServer(new File(System.getProperty("recordings", "../stubs/recordings")));
        final String record = System.getProperty("record", "sample");

        // What an app writes.
        PelvadorSDK.getInstance().init("demo-app", server.start(0));
        PelvadorSDK.getInstance().join(new IVHService() {
            @Override
            public void onMessage(String msg) {
                System.out.println("message: " + msg);
            }

            @Override
            public void onConnectStateChanged(ConnectServer.State state, int code) {
                System.out.println("connect: " + state);
            }

            @Override
            public String getChannelId() {
                return record;
            }

            @Override
            public String getAccessToken() {
                return "";
            }
        });
        Activity activity = Robolectric.setupActivity(Activity.class);
        SurfaceView surfaceView = new SurfaceView(activity);
        activity.setContentView(surfaceView);
        final VHVodPlayer player = new VHVodPlayer(activity, surfaceView);
        player.addListener(new VHPlayerListener() {
            @Override
            public void onEvent(int event, String message) {
                System.out.println("event " + event + ": " + message + " at " + player.getPosition() + " ms");
            }

            @Override
            public void onError(int err, String msg) {
                System.out.println("error " + err + ": " + msg);
            }
        });
        player.start(record, System.getProperty("token", "sample-token"));
        // Waits at most 100 rounds of 100 ms, about 10 s, for state 4, then goes on whether or not
        // it came.
        for (int i = 0; i < 100 && player.getPlayerState() != 4; i++) {
            play(100);
        }
        play(5000);
        System.out.println("duration " + player.getDuration() + " ms, state " + player.getPlayerState());
        player.seek(3000);
        play(1000);
        player.setDPI(IVHVodPlayer.DPI_SD);
        play(1000);
        player.pause();
        play(1000);
        player.resume();
        play(4000);
        // The player is torn down before the server it was started against.
        player.stop();
        player.release();
        server.stop();
    }
}
