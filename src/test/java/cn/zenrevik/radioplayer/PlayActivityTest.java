/*
 * Each test gets a fresh Host, opens PlayActivity through full setup and runs one second, so the
 * service is bound and playing. exitDialog presses Back, then one of the exit dialog's buttons:
 * button1 exits, button2 cancels, button3 hides, as the string checks in the first test show. It
 * runs 100 ms after each step so the dialog appears and its click takes effect. The tests then
 * check the dialogs, preferences, the service's state, its play thread and the telephony listener.
 */
package cn.zenrevik.radioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.HandlerThread;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.zenrevik.radioplayer.util.PrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The player screen: its service, the exit dialog and the about dialog. */
@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {
    private Host host;
    private ActivityController<PlayActivity> controller;
    private PlayActivity player;

    @Before
    public void openPlayer() throws Exception {
        host = new Host();
        controller = Robolectric.buildActivity(PlayActivity.class).setup();
        player = controller.get();
        host.run(1000);
    }

    /** Presses Back and then the exit dialog's button. */
    private void exitDialog(int button) throws Exception {
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.run(100);
        // The latest dialog is the exit KuwoAlertDialog, so button1 to button3 are its positive,
        // negative and neutral buttons.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        host.run(100);
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    @Test
    public void opensBoundToTheServiceAndBackShowsTheExitDialog() throws Exception {
        assertTrue(host.service.get().isPlaying());

        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.run(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof KuwoAlertDialog);
        assertTrue(dialog.isShowing());
        assertEquals(player.getString(R.string.exit_ok), ((Button) dialog.findViewById(R.id.button1)).getText());
        assertEquals(player.getString(R.string.exit_cancel), ((Button) dialog.findViewById(R.id.button2)).getText());
        assertEquals(player.getString(R.string.exit_hide), ((Button) dialog.findViewById(R.id.button3)).getText());
        // Visible means the neutral button was given a text id; with 0 it would be hidden.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.button3).getVisibility());
    }

    @Test
    public void aboutButtonOpensTheAboutDialogAndItsCloseButtonDismissesIt() throws Exception {
        player.findViewById(R.id.btn_about_dialog).performClick();
        host.run(100);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about instanceof AboutDlg);
        assertTrue(about.isShowing());

        about.findViewById(R.id.about_close).performClick();
        host.run(100);
        assertFalse(about.isShowing());
    }

    @Test
    public void exitFadesOutAndStopsTheServiceAndForgetsTheBinding() throws Exception {
        AudioPlayerService service = host.service.get();
        exitDialog(R.id.button1);
        assertTrue(player.isFinishing());
        // loadPrefString returns null for an absent key, so the test expects has_bind to be
        // removed on exit.
        assertNull(PrefsUtils.loadPrefString(player, "has_bind"));
        // Exit does not stop playback at once: the service still plays and has not stopped itself
        // until the fade ends, about 2000 ms later.
        assertTrue(service.isPlaying());
        assertFalse(shadowOf(service).isStoppedBySelf());
        host.run(2000);
        assertFalse(service.isPlaying());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void whenTheSystemEndsTheServiceAfterExitItsPlayThreadAndCallListeningEnd() throws Exception {
        // Read by reflection before the service goes away, so the thread can still be joined after
        // onDestroy.
        HandlerThread playThread = ReflectionHelpers.getField(host.service.get(), "mWorkThread");
        exitDialog(R.id.button1);
        controller.pause().stop().destroy();
        // Asked to stop and no longer bound, mid fade-out: a phone destroys it now.
        host.service.destroy();
        // Waits up to 5 s of real time for the thread to end on its own.
        playThread.join(5000);
        assertFalse(playThread.isAlive());
        TelephonyManager phone = host.app.getSystemService(TelephonyManager.class);
        // LISTEN_NONE means the service no longer listens for call state.
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(phone).getEventFlags());
    }

    @Test
    public void hideKeepsPlayingAndTheNextPlayerShowsThePlayingSong() throws Exception {
        exitDialog(R.id.button3);
        assertTrue(player.isFinishing());
        controller.pause().stop().destroy();
        // A destroyed player leaves no receiver for ACTION_CONNECTION_ERROR.
        assertTrue(shadowOf(host.app).getReceiversForIntent(new Intent(AudioPlayerService.ACTION_CONNECTION_ERROR)).isEmpty());
        host.run(3000);
        assertTrue(host.service.get().isPlaying());

        player = Robolectric.buildActivity(PlayActivity.class).setup().get();
        host.run(1000);
        assertEquals("晴天 - 周杰伦", text(R.id.song_name));
        // App time since open is 1000 + 100 + 100 + 3000 + 1000 = 5200 ms, and the new screen
        // shows 00:05, so it takes the position from the running service rather than starting at
        // zero.
        assertEquals("00:05", text(R.id.play_time_elapsed));
        // The controls are enabled for a song that started before this screen existed.
        assertTrue(player.findViewById(R.id.btn_skip).isEnabled());
        assertTrue(player.findViewById(R.id.btn_add_star).isEnabled());
        assertTrue(player.findViewById(R.id.btn_remove).isEnabled());
    }

    @Test
    public void cancelLeavesEverythingAsItWas() throws Exception {
        exitDialog(R.id.button2);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(player.isFinishing());
        host.run(1000);
        assertTrue(host.service.get().isPlaying());
        assertEquals("晴天 - 周杰伦", text(R.id.song_name));
    }
}
