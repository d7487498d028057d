/*
 * Drives ChannelListActivity the way a running PlayActivity opens it. Setup plays for a second,
 * clicks the channel button and keeps the Intent the player started. It then stops the player, as
 * when the list covers it. Each test builds the list from that Intent. backToThePlayer replays the
 * return trip: restart the player, deliver the list's result code and intent, resume, then run two
 * seconds so the player can act on the choice.
 */
package cn.zenrevik.radioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.zenrevik.radioplayer.util.Base64Coder;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChannelListActivityTest {
    private Host host;
    private ActivityController<PlayActivity> playController;
    private PlayActivity player;
    private Intent open;

    /** Plays for a second, then the channel button opens the list as the player asks. */
    @Before
    public void openTheList() throws Exception {
        host = new Host();
        playController = Robolectric.buildActivity(PlayActivity.class).setup();
        player = playController.get();
        host.run(1000);
        player.findViewById(R.id.btn_switch_channel).performClick();
        // This Intent serves both as the list's launch intent and as the request that
        // receiveResult answers.
        open = shadowOf(player).getNextStartedActivity();
        assertEquals(ChannelListActivity.class.getName(), open.getComponent().getClassName());
        // Leaves the player stopped, which the restart() in backToThePlayer needs.
        playController.pause().stop();
    }

    /** The list has finished: its result goes back to the player, which comes to the front again. */
    private void backToThePlayer(ChannelListActivity list) throws Exception {
        assertTrue(list.isFinishing());
        playController.restart();
        // Delivered between restart and resume, the point where a device hands results back to the
        // activity.
        shadowOf(player).receiveResult(open, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        playController.resume();
        host.run(2000);
    }

    @Test
    public void listsTheChannelsWithCachedImagesAndReturnsThePickedOne() throws Exception {
        ChannelListActivity list = Robolectric.buildActivity(ChannelListActivity.class, open).setup().get();
        host.run(50);
        ListView rows = list.getListView();
        // Four rows, matching the four channels the gallery shows in PlaybackTest.
        assertEquals(4, rows.getCount());
        View current = rows.getChildAt(0);
        assertEquals("私人频道", ((TextView) current.findViewById(R.id.channel_name)).getText());
        assertEquals(View.VISIBLE, current.findViewById(R.id.channel_selected_indicator).getVisibility());
        View other = rows.getChildAt(2);
        assertEquals("经典老歌频道", ((TextView) other.findViewById(R.id.channel_name)).getText());
        assertEquals(View.INVISIBLE, other.findViewById(R.id.channel_selected_indicator).getVisibility());

        String url = System.getProperty("radioplayer.server") + "/img/classic.png";
        // Mirrors the cache path the app is expected to use: external storage, then
        // kuworadio/cache, then the URL passed through Base64Coder.encodeString with key "mobile",
        // plus .png.
        File cached = new File(Environment.getExternalStorageDirectory(),
                "kuworadio/cache/" + Base64Coder.encodeString(url, "UTF-8", "mobile") + ".png");
        // The download runs off the Robolectric clock, so the test polls real time, up to 50 × 100
        // ms = 5 s.
        for (int wait = 0; wait < 50 && !cached.exists(); wait++) {
            Thread.sleep(100);
        }
        // Lets the main thread post the fetched picture into the row.
        host.run(100);
        assertTrue(cached.exists());
        // imageOf gives the resource the drawable was built from, so any picture not built from
        // default_channel_image passes.
        assertNotEquals(R.drawable.default_channel_image, imageOf(other));

        // The next bind reads the picture from the cache at once.
        list.finish();
        list = Robolectric.buildActivity(ChannelListActivity.class, open).setup().get();
        // getView with no convertView binds a fresh row at once, with no run() in between, so the
        // picture can only come from the disk cache.
        View again = list.getListView().getAdapter().getView(2, null, list.getListView());
        assertNotEquals(R.drawable.default_channel_image, imageOf(again));

        shadowOf(list.getListView()).performItemClick(2);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        backToThePlayer(list);
        // The second getmusic request carries "-2", the same value PlaybackTest sees for gallery
        // position 2.
        assertEquals("-2", host.requests("getmusic", 2).get(1).get("fidlist"));
        assertEquals("月亮代表我的心 - 邓丽君", ((TextView) player.findViewById(R.id.song_name)).getText().toString());
    }

    @Test
    public void withoutADiskCacheTheDownloadedImagesStillShow() throws Exception {
        // Overrides the mounted state that Host set, so nothing can be written to the cache
        // directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        ChannelListActivity list = Robolectric.buildActivity(ChannelListActivity.class, open).setup().get();
        host.run(50);
        View row = list.getListView().getChildAt(2);
        // Each round sleeps in real time for the download and advances the app clock 16 ms so the
        // main-thread update lands, for at most 50 rounds.
        for (int wait = 0; wait < 50 && imageOf(row) == R.drawable.default_channel_image; wait++) {
            Thread.sleep(100);
            host.run(16);
        }
        assertNotEquals(R.drawable.default_channel_image, imageOf(row));
    }

    private static int imageOf(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.channel_img)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void backReturnsWithoutAChange() throws Exception {
        ChannelListActivity list = Robolectric.buildActivity(ChannelListActivity.class, open).setup().get();
        list.findViewById(R.id.btn_back).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
        backToThePlayer(list);
        // Exactly one getmusic request: a cancelled list does not make the player fetch again.
        assertEquals(1, host.requests("getmusic", 1).size());
        assertEquals("晴天 - 周杰伦", ((TextView) player.findViewById(R.id.song_name)).getText().toString());
    }
}
