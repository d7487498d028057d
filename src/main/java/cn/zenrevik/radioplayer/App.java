/*
 * Loads Config from preferences at startup so the static App.config is usable at once, then
 * fetches a new one in the background. A non-null result is saved to preferences off the main
 * thread and replaces App.config on it, while a null result keeps the stored values.
 */
package cn.zenrevik.radioplayer;

import android.app.Application;
import android.os.AsyncTask;

public class App extends Application {

	public static final boolean DEBUG = false;

	public static final boolean PF_TRACK = false;

	public static final String DEFAULT_DEVICE_ID = "0000";

	private LoadConfigTask mLoadConfigTask;

	public static Config config;
	
	@Override
	public void onCreate() {
		super.onCreate();
		config = Config.loadFromPref(this);
		mLoadConfigTask = new LoadConfigTask();
		mLoadConfigTask.execute();
	}

	@Override
	public void onTerminate() {
		// Only an unfinished task is cancelled, with interruption allowed.
		if (!AsyncTask.Status.FINISHED.equals(mLoadConfigTask.getStatus())) {
			mLoadConfigTask.cancel(true);
		}
		super.onTerminate();
	}

	private class LoadConfigTask extends AsyncTask<Void, Void, Config> {

		@Override
		protected Config doInBackground(Void... params) {
			Config config = RequestManager.getInstance().getConfig();
			if (config != null) {
				config.saveToPref(App.this);
			}
			return config;
		}

		@Override
		protected void onPostExecute(Config config) {
			if (config != null) {
				App.config = config;
			}
		}
	}
}
