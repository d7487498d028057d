/*
 * Builder records resource ids and listeners through chained setters and changes nothing on
 * screen. create() then makes the dialog, fills the icon, title and message views from the layout,
 * and wires button1 to button3 from the recorded state. Setters called after create() therefore
 * have no effect on a dialog that was already built.
 */
package cn.zenrevik.radioplayer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Alert dialog drawn from the kuwo_alert_dialog layout: icon, title, message and up to three
 * buttons. A button that was not set is hidden; a click calls its listener, if any, and dismisses.
 */
public class KuwoAlertDialog extends Dialog {

	/**
	 * Private, so instances come only from Builder.create().
	 */
	private KuwoAlertDialog(Context context) {
		super(context);
	}

	public static class Builder {
		/**
		 * Parallel to BUTTON_WHICH and to the setButton indexes: index 0 is button1 and
		 * BUTTON_POSITIVE, 1 is button2 and BUTTON_NEGATIVE, 2 is button3 and BUTTON_NEUTRAL.
		 */
		private static final int[] BUTTON_IDS = { R.id.button1, R.id.button2, R.id.button3 };
		private static final int[] BUTTON_WHICH = { BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL };

		private Context mContext;
		/**
		 * These ids stay 0 until set, and create() hands them to the views with no zero check,
		 * unlike the button text ids.
		 */
		private int mIconId;
		private int mTitleId;
		private int mMessageId;
		// Indexed like BUTTON_IDS: positive, negative, neutral; a text id of 0 hides the button.
		private int[] mButtonTextIds = new int[3];
		private DialogInterface.OnClickListener[] mButtonListeners = new DialogInterface.OnClickListener[3];

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setIcon(int iconId) {
			mIconId = iconId;
			return this;
		}

		public Builder setTitle(int titleId) {
			mTitleId = titleId;
			return this;
		}

		public Builder setMessage(int messageId) {
			mMessageId = messageId;
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			return setButton(0, textId, listener);
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			return setButton(1, textId, listener);
		}

		public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
			return setButton(2, textId, listener);
		}

		/**
		 * Shared by the three public setters. Calling a setter again for the same button
		 * overwrites both its text and its listener.
		 */
		private Builder setButton(int index, int textId, DialogInterface.OnClickListener listener) {
			mButtonTextIds[index] = textId;
			mButtonListeners[index] = listener;
			return this;
		}

		public KuwoAlertDialog create() {
			final KuwoAlertDialog dialog = new KuwoAlertDialog(mContext);
			// Must come before setContentView, because Android only accepts window feature
			// requests before content is added.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.kuwo_alert_dialog);
			((ImageView) dialog.findViewById(R.id.icon)).setImageResource(mIconId);
			((TextView) dialog.findViewById(R.id.alertTitle)).setText(mTitleId);
			((TextView) dialog.findViewById(R.id.message)).setText(mMessageId);
			for (int i = 0; i < BUTTON_IDS.length; i++) {
				// The layout must contain all three ids, since each one is looked up and cast
				// without a null check.
				Button button = (Button) dialog.findViewById(BUTTON_IDS[i]);
				if (mButtonTextIds[i] == 0) {
					button.setVisibility(View.GONE);
					continue;
				}
				button.setText(mButtonTextIds[i]);
				// Copied into final locals for the anonymous listener, so each click uses the
				// values captured when create() ran.
				final int which = BUTTON_WHICH[i];
				final DialogInterface.OnClickListener listener = mButtonListeners[i];
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onClick(dialog, which);
						}
						// Runs after the listener, or on its own when no listener was set, so
						// every shown button closes the dialog.
						dialog.dismiss();
					}
				});
			}
			return dialog;
		}
	}
}
