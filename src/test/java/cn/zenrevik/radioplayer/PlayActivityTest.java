package cn.zenrevik.radioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The player screen: its service, the exit dialog and the about dialog. */
@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {
    private Host host;
    private PlayActivity player;

    @Before
    public void openPlayer() throws Exception {
        host = new Host();
        player = Robolectric.buildActivity(PlayActivity.class).setup().get();
        host.run(1000);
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
}
