/*
 * Plays channels from RadioServer through PlayActivity and AudioPlayerService, timing everything
 * with Host.run. open() builds the screen and runs a second. reopen() destroys the screen first,
 * so a second one starts against the same service and preferences. Helpers look up the server's
 * songs by id, read the player's text views, and turn updatetaste requests into "mid:mtaste"
 * strings for comparison. The tests cover filling the gallery and its cache, switching channel,
 * skip, star, remove, radio off and on, bind tips, phone calls and fetching a new list.
 */
package cn.zenrevik.radioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.telephony.TelephonyManager;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.zenrevik.radioplayer.model.SimpleChannel;
import cn.zenrevik.radioplayer.model.SongModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.RadioServer;

/** Playing channels from the stand-in, and the player's controls. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;
    private ActivityController<PlayActivity> controller;
    private PlayActivity player;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    private void open() throws Exception {
        controller = Robolectric.buildActivity(PlayActivity.class).setup();
        player = controller.get();
        host.run(1000);
    }

    private void reopen() throws Exception {
        controller.pause().stop().destroy();
        open();
    }

    private Gallery gallery() {
        return (Gallery) player.findViewById(R.id.channel_switcher);
    }

    private RadioServer.Song song(String id) throws Exception {
        for (RadioServer.Song song : Host.server().songs()) {
            if (song.id.equals(id)) {
                return song;
            }
        }
        // An unknown id fails the test, with the id as its message.
        throw new AssertionError(id);
    }

    /** The taste reports sent so far, as "song:taste". */
    private List<String> tastes(int count) throws Exception {
        List<String> tastes = new ArrayList<String>();
        // requests waits up to 5 s for count requests from this device and returns them oldest
        // first.
        for (Map<String, String> request : host.requests("updatetaste", count)) {
            tastes.add(request.get("mid") + ":" + request.get("mtaste"));
        }
        return tastes;
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private static String line(RadioServer.Song song) {
        return song.name + " - " + song.singer;
    }

    @Test
    public void fillsTheGalleryFromTheServerAndNextTimeTheSameDayFromItsCache() throws Exception {
        open();
        Gallery gallery = (Gallery) player.findViewById(R.id.channel_switcher);
        assertEquals(4, gallery.getCount());
        assertEquals("流行", ((TextView) gallery.getAdapter().getView(1, null, gallery)).getText());
        assertEquals(1, host.requests("getsimplechannel", 1).size());

        reopen();
        gallery = (Gallery) player.findViewById(R.id.channel_switcher);
        assertEquals(4, gallery.getCount());
        assertEquals("经典老歌", ((TextView) gallery.getAdapter().getView(2, null, gallery)).getText());
        // Still one getsimplechannel request after reopen, so the second screen filled the gallery
        // without asking the server.
        assertEquals(1, host.requests("getsimplechannel", 1).size());
    }

    @Test
    public void playsTheSelectedChannelAndThenItsNextSong() throws Exception {
        open();
        List<Map<String, String>> fetches = host.requests("getmusic", 1);
        // The first fetch, for the channel selected at open, sends fidlist "0".
        assertEquals("0", fetches.get(0).get("fidlist"));
        RadioServer.Song first = Host.server().songs().get(0);
        RadioServer.Song second = Host.server().songs().get(1);
        assertEquals(line(first), text(R.id.song_name));
        Notification playing = shadowOf(host.service.get()).getLastForegroundNotification();
        assertEquals(player.getString(R.string.playing_x, first.name), playing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        ImageSwitcher singer = (ImageSwitcher) player.findViewById(R.id.image_switcher);
        assertNotNull(((ImageView) singer.getCurrentView()).getDrawable());
        host.run(3000);
        // 1000 ms from open plus 3000 ms shows 00:03, counted from the song's start rather than
        // from open.
        assertEquals("00:03", text(R.id.play_time_elapsed));

        // Brings the clock past the first song's length, so the second song is showing.
        host.run(first.length * 1000 - 3000);
        assertEquals(line(second), text(R.id.song_name));
        Map<String, String> completed = host.requests("updatetaste", 1).get(0);
        assertEquals(first.id, completed.get("mid"));
        // A song that played to its end is expected to be reported with taste "2".
        assertEquals("2", completed.get("mtaste"));
        assertTrue(host.service.get().isPlaying());
    }

    @Test
    public void switchesChannelWhenTheGallerySettlesAndStartsWithItNextTime() throws Exception {
        open();
        gallery().setSelection(2);
        // 1900 ms after the selection the first song still plays; the switch comes only once the
        // gallery has settled.
        host.run(1900);
        assertEquals(line(song("1001")), text(R.id.song_name));
        host.run(200);
        // By 2100 ms the new channel is fetched with "-2", and the song that was cut off is
        // reported with taste -2.
        assertEquals("-2", host.requests("getmusic", 2).get(1).get("fidlist"));
        assertEquals(Arrays.asList("1001:-2"), tastes(1));
        host.run(1000);
        assertEquals(line(song("2001")), text(R.id.song_name));

        reopen();
        // Selection 2 is restored by the next screen.
        assertEquals(2, gallery().getSelectedItemPosition());
    }

    @Test
    public void skipReportsTheSongAndPlaysTheNextOne() throws Exception {
        open();
        player.findViewById(R.id.btn_skip).performClick();
        assertEquals(Arrays.asList(player.getString(R.string.getting_music)), host.toasts(100));
        assertEquals(Arrays.asList("1001:-2"), tastes(1));
        host.run(2000);
        assertEquals(line(song("1002")), text(R.id.song_name));
        // Taste reports carry the id of the channel that was playing, here the private channel at
        // gallery position 0.
        String privateId = ((SimpleChannel) gallery().getAdapter().getItem(0)).getChannelId();
        assertEquals(privateId, host.requests("updatetaste", 1).get(0).get("fid"));
    }

    @Test
    public void aSkippedSongIsReportedCompleteAsItselfNotAsTheNextOne() throws Exception {
        open();
        List<String> completed = new ArrayList<String>();
        // Installs a listener of the test's own to record each completed song.
        host.service.get().setAudioPlayerListener(new AudioPlayerListener() {
            public void onSongComplete(SongModel song, int playedtime) {
                completed.add(song.getSongId());
            }
            public void onSongStart(SongModel song) {}
            public void onPlayError(SongModel song) {}
            public void onPrepareError(SongModel song) {}
            public void onSongPrepare(SongModel song) {}
            public void onUpdateSingerImage(String name, String imgUrl, byte[] imgData) {}
        });
        player.findViewById(R.id.btn_skip).performClick();
        host.run(2000);
        // Only the skipped song is recorded, not the next song that starts.
        assertEquals(Arrays.asList("1001"), completed);
    }

    @Test
    public void theStarLikesAndUnlikesAndShowsAStarredSong() throws Exception {
        open();
        ToggleButton star = (ToggleButton) player.findViewById(R.id.btn_add_star);
        star.performClick();
        assertEquals(Arrays.asList("1001:1"), tastes(1));
        star.performClick();
        assertEquals(Arrays.asList("1001:1", "1001:0"), tastes(2));
        // Each click alternates the taste sent, 1 to like and 0 to unlike.
        star.performClick();
        assertEquals(Arrays.asList("1001:1", "1001:0", "1001:1"), tastes(3));

        gallery().setSelection(1);
        host.run(4000);
        assertEquals(line(song("1001")), text(R.id.song_name));
        // After switching to channel 1 the same song plays, with the star already checked from the
        // last like.
        assertTrue(star.isChecked());
    }

    @Test
    public void removeReportsTheSongPlaysTheNextAndTheServerDropsIt() throws Exception {
        open();
        player.findViewById(R.id.btn_remove).performClick();
        assertEquals(Arrays.asList("1001:-1"), tastes(1));
        host.run(2000);
        assertEquals(line(song("1002")), text(R.id.song_name));

        gallery().setSelection(1);
        host.run(4000);
        // On channel 1 the removed song no longer plays; the next one does.
        assertEquals(line(song("1002")), text(R.id.song_name));
    }

    @Test
    public void radioOffStopsAndClearsAndOnPlaysTheNextSong() throws Exception {
        open();
        ToggleButton onOff = (ToggleButton) player.findViewById(R.id.btn_on_off);
        onOff.performClick();
        assertEquals(Arrays.asList(App.config.close_tips), host.toasts(500));
        host.run(1500);
        assertFalse(host.service.get().isPlaying());
        assertEquals("", text(R.id.song_name));
        ImageView bottom = (ImageView) player.findViewById(R.id.bottom_img);
        // With the radio off, bottom_img shows radio_off_bkg.
        assertEquals(R.drawable.radio_off_bkg, shadowOf(bottom.getDrawable()).getCreatedFromResId());

        onOff.performClick();
        assertEquals(App.config.open_tips, host.toasts(500).get(0));
        host.run(1500);
        // Turning back on plays the next song, not the one that was stopped.
        assertEquals(line(song("1002")), text(R.id.song_name));
        assertTrue(host.service.get().isPlaying());
    }

    @Test
    public void bindTipsShowOnTheFirstLaunchOnly() throws Exception {
        // Settles the loaded config before the first screen opens; the second screen shares this
        // Host's preferences, which is why no bind tips repeat.
        host.settle();
        controller = Robolectric.buildActivity(PlayActivity.class).setup();
        player = controller.get();
        List<String> first = host.toasts(1500);
        assertTrue(first.toString(), first.indexOf(App.config.bind_start_tips) >= 0);
        assertTrue(first.toString(), first.indexOf(App.config.bind_end_tips) > first.indexOf(App.config.bind_start_tips));

        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(PlayActivity.class).setup();
        player = controller.get();
        List<String> next = host.toasts(1500);
        assertFalse(next.toString(), next.contains(App.config.bind_start_tips) || next.contains(App.config.bind_end_tips));
    }

    @Test
    public void aPhoneCallPausesTheSongAndItsEndResumesIt() throws Exception {
        open();
        host.run(2000);
        TelephonyManager phone = host.app.getSystemService(TelephonyManager.class);
        // setCallState notifies the registered phone-state listener, as an incoming call would.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        host.run(1500);
        String paused = text(R.id.play_time_elapsed);
        host.run(3000);
        assertEquals(paused, text(R.id.play_time_elapsed));

        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        host.run(3000);
        // Works as a plain string compare because both values are zero-padded "mm:ss" of equal
        // width.
        assertTrue(text(R.id.play_time_elapsed).compareTo(paused) > 0);
        assertEquals(line(song("1001")), text(R.id.song_name));
    }

    @Test
    public void whenTheLastFetchedSongEndsANewListIsFetchedAndPlayed() throws Exception {
        open();
        gallery().setSelection(3);
        host.run(3500);
        assertEquals(line(song("3001")), text(R.id.song_name));
        // Runs through all three of channel 3's songs, which ends the list that was fetched.
        host.run((song("3001").length + song("3002").length + song("3003").length) * 1000);
        List<Map<String, String>> fetches = host.requests("getmusic", 3);
        // Three fetches: the one at open, the switch to channel 3, and the new list once it ran
        // out.
        assertEquals(3, fetches.size());
        assertEquals("-3", fetches.get(2).get("fidlist"));
        host.run(1000);
        assertEquals(line(song("3001")), text(R.id.song_name));
        assertTrue(host.service.get().isPlaying());
    }
}
