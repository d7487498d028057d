/*
 * Makes songs fail through ShadowMediaPlayer and checks what follows. failToLoad registers an
 * IOException for the addresses of the first count songs, so loading them throws. A MediaInfo with
 * a scheduled error covers a failure during playback. Setup settles Host before any screen opens,
 * so the App.config values that the assertions read are already loaded. Each test then runs the
 * clock with Host.run or Host.toasts and checks toasts, dialogs, the service's state and the
 * requests RadioServer recorded for this device.
 */
package cn.zenrevik.radioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import stubs.RadioServer;

/** Songs that fail to load or to play, and the reports that follow. */
@RunWith(RobolectricTestRunner.class)
public class ErrorPathsTest {
    private Host host;
    private ActivityController<PlayActivity> controller;
    private PlayActivity player;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.settle();
    }

    /** The host's media player fails with an IOException for these songs' addresses. */
    private void failToLoad(int count) throws Exception {
        // Takes the first count songs in server order; a count above the number of songs throws
        // IndexOutOfBoundsException.
        for (RadioServer.Song song : Host.server().songs().subList(0, count)) {
            ShadowMediaPlayer.addException(DataSource.toDataSource(Host.songAddress(song)), new IOException("unreachable"));
        }
    }

    private void open() {
        controller = Robolectric.buildActivity(PlayActivity.class).setup();
        player = controller.get();
    }

    private String songLine() {
        return ((TextView) player.findViewById(R.id.song_name)).getText().toString();
    }

    @Test
    public void aSongThatFailsToLoadIsToldAndRetriedTwoSecondsLater() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Collects every media player's shadow so the test can inspect the one that failed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        failToLoad(1);
        open();
        assertTrue(host.toasts(1000).contains(App.config.req_fail_tips));
        assertEquals("", songLine());
        // END means the failed player was released, not left in an error state.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        host.run(2000);
        // Only the first song fails, so the retry after 2000 ms plays the server's second song.
        assertEquals("红豆 - 王菲", songLine());
    }

    @Test
    public void afterTryCountFailuresInARowPlaybackStopsWithTheNetworkDialog() throws Exception {
        failToLoad(9);
        open();
        // Allows 3000 ms per attempt, the 2 s retry seen above plus margin, times try_cnt.
        host.run(3000 * App.config.try_cnt);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(App.config.net_err_tips, shadowOf(dialog).getMessage().toString());
        // The dialog cannot be cancelled, so only its button leaves it.
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(host.service.get().isPlaying());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);
        assertTrue(player.isFinishing());
        // getNextStoppedService returns the intent passed to stopService, which identifies
        // AudioPlayerService.
        Intent stop = shadowOf(host.app).getNextStoppedService();
        assertEquals(AudioPlayerService.class.getName(), stop.getComponent().getClassName());
    }

    @Test
    public void anErrorWhilePlayingIsReportedAndAfterTheStatusCheckTheNextSongPlays() throws Exception {
        RadioServer.Song first = Host.server().songs().get(0);
        // Duration in ms is the song's length in seconds × 1000; the second argument is the
        // preparation delay, here 0.
        MediaInfo info = new MediaInfo(first.length * 1000, 0);
        info.scheduleErrorAtOffset(5000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.songAddress(first)), info);
        open();
        // 6000 ms covers the start of playback plus the error at 5000 ms into the song.
        host.run(6000);
        Map<String, String> report = host.requests("playerr", 1).get(0);
        assertEquals(first.id, report.get("mid"));
        assertEquals("server died", report.get("reason"));
        assertEquals(host.service.get().getChannel().getChannelId(), report.get("fid"));

        assertTrue(host.toasts(App.config.play_fail_tm).contains(App.config.res_fail_tips));
        // After the toast, a further 2500 ms brings the next song.
        host.run(2500);
        assertEquals("红豆 - 王菲", songLine());
    }

    @Test
    public void withNoListenerTheServiceSkipsFailingSongsThenReportsTheServerAndStops() throws Exception {
        open();
        host.run(1000);
        AudioPlayerService service = host.service.get();
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.run(100);
        // button3 is the exit dialog's hide button, so the service keeps playing with no screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.button3).performClick();
        host.run(100);
        assertTrue(player.isFinishing());
        // Destroying the activity leaves the service with no listener.
        controller.pause().stop().destroy();
        // Registered after the first song has started, so only the songs that follow fail.
        failToLoad(9);
        host.run(30000);
        // Checks the instance captured earlier, because settle() replaces host.service with a
        // fresh service once this one stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
        Intent told = null;
        // Keeps the last ACTION_CONNECTION_ERROR broadcast; if none was sent, told stays null.
        for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
            if (AudioPlayerService.ACTION_CONNECTION_ERROR.equals(sent.getAction())) {
                told = sent;
            }
        }
        // A closed screen no longer hears it; an open one reports what the service told.
        open();
        host.app.sendBroadcast(told);
        host.run(100);
        Map<String, String> report = host.requests("getip", 1).get(0);
        // The cdn field holds the server address in InetAddress.toString form, host name then "/"
        // then the literal address.
        assertEquals("localhost/127.0.0.1", report.get("cdn"));
    }
}
