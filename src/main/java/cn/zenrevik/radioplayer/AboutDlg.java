/*
 * Shows a translucent dialog without a title bar that holds the about layout and closes through
 * its own close button.
 */
package cn.zenrevik.radioplayer;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

class AboutDlg extends Dialog {

	private Window mWindow;

	public AboutDlg(Context context) {
		super(context, R.style.Theme_Dialog_Translucent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWindow = getWindow();
		// requestFeature must run before setContentView; once the content is set the window throws
		// instead.
		mWindow.requestFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.aboutdlg_layout);
		Button btn_about_close = (Button) findViewById(R.id.about_close);
		btn_about_close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}

		});
	}
}
