/*
 * Entry screen that checks the network each time it resumes. With no available network it sends
 * ACTION_STOP to AudioPlayerService and shows a dialog whose only button finishes the activity.
 * With a network it opens PlayActivity after the configured delay. When PlayActivity returns, this
 * activity finishes, so it does not reappear.
 */
package cn.zenrevik.radioplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class StartupActivity extends Activity {
	private final static boolean DEBUG = false;
	private static final String TAG = "StartupActivity";
	private static final int REQ_PLAY_ACTIVITY = 1;

	private static final int DIALOG_NO_NETWORK = 1;

    /**
     * Any message launches PlayActivity, and message 0 is the only one sent.
     */
    private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Intent intent = new Intent(StartupActivity.this, PlayActivity.class);
			startActivityForResult(intent, REQ_PLAY_ACTIVITY);
		}
	};


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();

		// A null NetworkInfo means there is no active network at all.
		if (ni == null || !ni.isAvailable()) {
			Intent intent = new Intent(AudioPlayerService.ACTION_STOP);
			intent.setClass(this, AudioPlayerService.class);
			startService(intent);

			showDialog(DIALOG_NO_NETWORK);
		}
		else {
	        // Delay in milliseconds taken from the downloaded config. A launch still pending from an
	        // earlier resume is dropped first, so the player opens once.
	        mHandler.removeMessages(0);
	        mHandler.sendEmptyMessageDelayed(0, App.config.startup_load_tm);
		}
    }

    @Override
	protected void onDestroy() {
		// Drops a pending launch so that PlayActivity is not started after this activity is gone.
		mHandler.removeMessages(0);
		super.onDestroy();
	}

    @Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_NO_NETWORK:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Managed dialogs are built once per id, so App.config is read here the first time the
			// dialog is shown.
			builder.setMessage(App.config.net_err_tips);
			builder.setPositiveButton(R.string.exit_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			AlertDialog dlg = builder.create();
			// The back key cannot dismiss the dialog, so its button is the only way out.
			dlg.setCancelable(false);
			return dlg;
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// We do not handle this for now
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_PLAY_ACTIVITY:
				// Finishes whatever result code PlayActivity returns.
				finish();
			break;
		}
	}
}
