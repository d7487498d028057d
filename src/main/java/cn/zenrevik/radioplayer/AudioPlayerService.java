/*
 * Streams a radio channel's song list through one MediaPlayer as an Android Service, keeping
 * playback work on a private handler thread. Song lists come from RequestManager through an
 * AsyncTask, and playNext walks an index through the list, refetching when the index runs past the
 * end or the list is over an hour old. Public calls such as stop, pause and play only queue
 * messages; WorkHandler runs them in order, doing playAudio, turnoff, and fade-ins and fade-outs
 * in tenths of full volume. A bound AudioPlayerListener gets prepare, start, completion and error
 * callbacks, and with no listener the service skips to the next song or stops itself. While it
 * lives, Wi-Fi sleep policy is forced to never and a Wi-Fi lock is held, and onDestroy restores
 * the saved policy when one was read.
 */
package cn.zenrevik.radioplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import cn.zenrevik.radioplayer.model.GetSongResult;
import cn.zenrevik.radioplayer.model.SimpleChannel;
import cn.zenrevik.radioplayer.model.SongModel;
import cn.zenrevik.radioplayer.util.PrefsUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Clients bind through LocalBinder to get this instance, then call setChannel, setDeviceId and
 * playNext; ACTION_STOP sent through startService shuts it down.
 */
public class AudioPlayerService extends Service {
	private static final boolean DEBUG = false;

	private static final String TAG = "AudioPlayerService";

	public static final String ACTION_PLAY_ERROR = "cn.zenrevik.radioplayer.intent.ACTION_PLAY_ERROR";
	public static final String ACTION_CONNECTION_ERROR = "cn.zenrevik.radioplayer.intent.ACTION_CONNECTION_ERROR";
	public static final String ACTION_STOP = "cn.zenrevik.radioplayer.intent.STOP_PLAY";

	private static final int NOTIFICATION_ID = 1001;
	/**
	 * Fade-outs start at this value minus one, so volume steps 0.9 down to 0.1 before the final
	 * stop.
	 */
	private static final int SONG_CLOSE_PHRASE = 10;

	/**
	 * Message codes handled only by WorkHandler on the work thread.
	 */
	private static final int MSG_PLAY_AUDIO = 1;
	private static final int MSG_STOP_AUDIO = 2;
	private static final int MSG_STOP_AUDIO_GRADIENTLY = 3;
	private static final int MSG_PLAY_AUDIO_FADEIN = 4;
	private static final int MSG_PAUSE_AUDIO = 5;
	private static final int MSG_TURN_OFF = 6;

	private static final boolean PF_TRACE = false;
	private static final String PREF_PRIVATE_CHANNEL_ID = "pv_cid";

	/**
	 * Parameter lists used to look up the foreground APIs by reflection, since either API may be
	 * absent on a given platform level.
	 */
	private static final Class<?>[] mSetForegroundSignature = new Class[] { boolean.class };
	private static final Class<?>[] mStartForegroundSignature = new Class[] { int.class, Notification.class };
	private static final Class<?>[] mStopForegroundSignature = new Class[] { boolean.class };
	
	private NotificationManager mNM;
	private Method mSetForeground;
	private Method mStartForeground;
	private Method mStopForeground;
	/**
	 * Argument arrays reused for every reflective call rather than built on each call.
	 */
	private Object[] mSetForegroundArgs = new Object[1];
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];

	private List<SongModel> mSongList = new ArrayList<SongModel>();
	private SongModel mSong;
	/** The song that mMediaPlayer was loaded with; mSong may already be the next one. */
	private SongModel mPlayerSong;
	private SimpleChannel mChannel;
	private String mDeviceId;
	private boolean mIsPrivateChannel;
	private String mPrivateChannelId;

	/**
	 * Position of mSong in mSongList; set to -1 after a fresh list so playNext's pre-increment
	 * lands on 0.
	 */
	private int mCurrentSongIndex;
	private MediaPlayer mMediaPlayer;
	private WorkHandler mHandler;
	private HandlerThread mWorkThread;

	private LoadSongTask mLoadSongTask;
	private LoadSingerImageTask mLoadSingerImageTask;
	/**
	 * Whether a finished list fetch starts playing; stop clears it and switchToNewSong sets it
	 * before a refetch.
	 */
	private boolean mAutoPlay = true;
	/**
	 * Whether MSG_STOP_AUDIO calls play again once the old player is released; this is how a song
	 * switch continues.
	 */
	private boolean mPlayNext = true;
	/**
	 * Set by turnoff and cleared in MSG_STOP_AUDIO; while set, play queues nothing.
	 */
	private boolean mStopping = false;
	/**
	 * While set, a queued MSG_PLAY_AUDIO is ignored.
	 */
	private boolean mStopped = false;

	private AudioPlayerListener mAudioPlayerListener;
	private MediaPlayerListener mMediaPlayerListener = new MediaPlayerListener();

	/**
	 * Recompressed singer images keyed by their source address; locked because the image task's
	 * result and updateSingerImage touch it from different threads.
	 */
	private Map<String, byte[]> mImageCache = new HashMap<String, byte[]>();
	private boolean mPlaying = false;
	
	/** 之前的Wi-Fi休眠策略 */
	private int mPreviousWifiSleepPolicy = -1; 
	/** Wi-Fi锁定 */
	private WifiManager.WifiLock mWifiLock;
	private WifiManager wm;
	
	/**
	 * Once set, stopping ends the service instead of replaying, and playAudio refuses to start a
	 * song.
	 */
	private boolean mStopSelf=false;
	
	/**
	 * Counted only when no listener is bound; a successful prepare resets it to 0.
	 */
	private int mGetMusicFailureTimes = 0;

	/**
	 * Chooses what MSG_STOP_AUDIO does: true releases the player, false only pauses it at the end
	 * of a pause fade.
	 */
	private boolean mStopOrPause = false;
	
	// error state
	private boolean mError = false;
	
	// the time fetch song list
	private long mTimeGetSongList = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The reflected methods are preferred; if startForeground is missing, both stay null and
		// the setForeground path is used.
		try {
			mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
			mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
		} catch (NoSuchMethodException e) {
			mStopForeground = mStartForeground = null;
		}

		try {
			// Lookup failure aborts creation only when startForeground is missing too.
			mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
		} catch (NoSuchMethodException e) {
			if (mStartForeground == null)
				throw new IllegalStateException("OS doesn't have Service.startForeground OR Service.setForeground!");
		}
		
		// Private channel id persisted across runs, defaulting to "0"; onDestroy writes it back.
		mPrivateChannelId = PrefsUtils.loadPrefString(getApplicationContext(), PREF_PRIVATE_CHANNEL_ID, "0");
		// All playback work runs on this thread's looper, so MediaPlayer calls are serialized by
		// the handler queue.
		mWorkThread = new HandlerThread("Audio play thread");
		mWorkThread.start();
		mHandler = new WorkHandler(mWorkThread.getLooper());
		
		wm = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		
		try {
			// Saved so onDestroy can restore it; stays -1 if the setting is absent, and then
			// nothing is restored.
			mPreviousWifiSleepPolicy = Settings.System.getInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		// Keeps Wi-Fi awake with the screen off so the stream is not cut; the lock below holds it
		// for the service's life.
		Settings.System.putInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
		mWifiLock = wm.createWifiLock("Kuwo Player");
		mWifiLock.acquire();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Only ACTION_STOP is acted on; mStopSelf makes the queued turnoff end the service rather
		// than just the song.
		super.onStart(intent, startId);
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_STOP.equals(action)) {
				mStopSelf=true;
				stop();
			}
		}
	}
	
	/**
	 * The current song and channel ids are added, or empty strings when either is null.
	 */
	private void broadcastPlayError(String errReason) {
		Intent i = new Intent(ACTION_PLAY_ERROR);
		i.putExtra("errReason", errReason);

		String songID = "";
		String channelID = "";

		SongModel song = getSong();
		SimpleChannel channel = getChannel();
		if (song != null)
			songID = song.getSongId();
		if (channel != null)
			channelID = channel.getChannelId();

		i.putExtra("SongID", songID);
		i.putExtra("ChannelID", channelID);
		sendBroadcast(i);
	}

	/**
	 * Resolves the song source's host by DNS on the calling thread; nothing is broadcast if the
	 * address is malformed or the host does not resolve.
	 */
	private void broadcastConnectionError() {
		try {
			String songSrc = mSong.getSongSrc();
			URL url = new URL(songSrc);
			String host = url.getHost();
			InetAddress address = InetAddress.getByName(host);
			
			String serverIP = address.getHostName() + "/" + address.getHostAddress();

			Intent i = new Intent(ACTION_CONNECTION_ERROR);
			i.putExtra("serverIP", serverIP);
			sendBroadcast(i);
		} catch (MalformedURLException e) {
			
		} catch (UnknownHostException e) {
			
		}
	}

	/**
	 * Reflection failures are logged and swallowed, so foreground changes are best effort.
	 */
	void invokeMethod(Method method, Object[] args) {
		try {
			method.invoke(this, args);
		} catch (InvocationTargetException e) {
			// Should not happen.
			Log.w("AudioPlay service", "Unable to invoke method", e);
		} catch (IllegalAccessException e) {
			// Should not happen.
			Log.w("AudioPlay service", "Unable to invoke method", e);
		}
	}

	private void startForeground() {
		// No notification is built until both a song and a channel are known.
		if(mSong==null||mChannel==null){
			return;
		}
		Notification notification = new Notification(R.drawable.icon, null, System.currentTimeMillis());
		Intent notificationIntent = new Intent(this, PlayActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.setLatestEventInfo(this, getString(R.string.app_name) + " - " + mChannel.getChannelName(),
				getString(R.string.playing_x, mSong.getSongName()), pendingIntent);
		startForegroundCompat(notification);
	}

	/**
	 * With startForeground the notification is tied to the service; otherwise setForeground(true)
	 * is called and the notification is posted separately under the same id.
	 */
	private void startForegroundCompat(Notification notification) {
		if (mStartForeground != null) {
			mStartForegroundArgs[0] = Integer.valueOf(NOTIFICATION_ID);
			mStartForegroundArgs[1] = notification;
			invokeMethod(mStartForeground, mStartForegroundArgs);
		} else {
			mSetForegroundArgs[0] = Boolean.TRUE;
			invokeMethod(mSetForeground, mSetForegroundArgs);
			mNM.notify(NOTIFICATION_ID, notification);
		}
	}

	private void stopForegroundCompat() {
		if (mStopForeground != null) {
			// Passing true removes the notification along with the foreground state.
			mStopForegroundArgs[0] = Boolean.TRUE;
			try {
				mStopForeground.invoke(this, mStopForegroundArgs);
			} catch (InvocationTargetException e) {
				// Should not happen.
				Log.w(TAG, "Unable to invoke stopForeground", e);
			} catch (IllegalAccessException e) {
				// Should not happen.
				Log.w(TAG, "Unable to invoke stopForeground", e);
			}
		} else {
			// Fallback path: cancel the posted notification, then clear the foreground flag.
			mNM.cancel(NOTIFICATION_ID);
			mSetForegroundArgs[0] = Boolean.FALSE;
			invokeMethod(mSetForeground, mSetForegroundArgs);
		}
	}
	
	private class LoadSongTask extends AsyncTask<String, Void, GetSongResult> {

		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected GetSongResult doInBackground(String... params) {
			String channelId = params[0];
			RequestManager rm = RequestManager.getInstance();
			
			// Runs off the main thread; a null result is treated below as a failed request.
			return rm.getSongList(mDeviceId, channelId, 10);
		}

		@Override
		protected void onPostExecute(GetSongResult result) {
			if (result == null) {
				// A failed fetch is reported only when it was meant to start playback.
				if (mAutoPlay) {
					if (mAudioPlayerListener != null) {
						mAudioPlayerListener.onPrepareError(null);
					}
				}
				return;
			}
			List<SongModel> songModels = result.songList;
			if (songModels == null || songModels.size() == 0) {
				// An empty list is an error only when nothing is left to play: no songs held, or
				// the index is at the last song and the player is idle. Without a listener the
				// service stops itself.
				if (mSongList.size() == 0 || 
						  (( (mCurrentSongIndex >= mSongList.size() - 1) && !isPlaying()) )) {
						if (mAudioPlayerListener != null) {
							mAudioPlayerListener.onPrepareError(null);
						} else {
							mStopSelf = true;
							stop();
						}
				}
				return;
			}
			
			if (songModels.size() > 0) {
				// Replacing the list resets the index and starts the one-hour freshness window;
				// with autoplay, playNext moves to index 0.
				mSongList.clear();
				mSongList.addAll(songModels);
				mCurrentSongIndex = -1;
				mTimeGetSongList= System.currentTimeMillis();
				if (mAutoPlay)
					playNext();
				}
			// Ids starting with "-" are not kept; loadSongList also turns such an id back into
			// "0".
			if ((result.channelId != null) && !result.channelId.startsWith("-")) {
				mPrivateChannelId = result.channelId;
			}
		}
	}
	
	/**
	 * Fetches a singer image, decodes it and re-encodes it as JPEG at quality 70; forceFinish sets
	 * done, which stops retries and skips the re-encode so null comes back.
	 */
	private class LoadSingerImageTask extends AsyncTask<Void, Void, byte[]> {
		private String mImageSrc;
		private boolean done;

		private LoadSingerImageTask(String imageSrc) {
			mImageSrc = imageSrc;
		}

		@Override
		protected byte[] doInBackground(Void... v) {
			int retryTimes = App.config.try_cnt;
			
			RequestManager rm = RequestManager.getInstance();
			byte[] data;
			
			int tryTime = 0;			
			
			// The do-while makes at least one attempt, up to App.config.try_cnt in all; e.g. with
			// 3 and every fetch null, three requests are made.
			do {
				data = rm.getRawBytes(mImageSrc);
				tryTime += 1;
			} while (!done && (data == null) && tryTime < retryTimes);

			Bitmap bitmap = null;
			if (data != null)
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

			byte[] bs = null;

			if (bitmap != null) {
				if (!done) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);
					bs = bos.toByteArray();
				}
			}

			return bs;
		}

		@Override
		protected void onPostExecute(byte[] imageData) {
			// Null means no image or a forced finish; only real data is cached and sent to the
			// listener.
			if (imageData != null) {
				synchronized (mImageCache) {
					mImageCache.put(mImageSrc, imageData);
				}

				if (mAudioPlayerListener != null)
					mAudioPlayerListener.onUpdateSingerImage(mSong.getSongId(), mSong.getSingerImageSrc(), imageData);
			}
		}

		public void forceFinish() {
			done = true;
		}
	}

	/**
	 * Ignored while a stop is in progress; clears mStopped so the queued MSG_PLAY_AUDIO is not
	 * skipped. Always returns true.
	 */
	private boolean play() {
		if (!mStopping) {
			mStopped = false;
			mHandler.sendEmptyMessage(MSG_PLAY_AUDIO);
		}
		return true;
	}
	
	 /**
	  * Milliseconds into the current song, or -1 when no song, no player, or not playing.
	  */
	 public int getSongPosition(){
	    if(mSong != null && 
	      mMediaPlayer != null){
		    if(!mPlaying) return -1;
		    
		    return mMediaPlayer.getCurrentPosition();
	    }
	    
	    return -1;
	  }
	  
	  public void requestUpdateSingerImage(){
	 	 updateSingerImage();
	 }
	  
	public void stop() {
		// Turns off auto-advance, drops pending plays, then lets turnoff fade out and release on
		// the work thread. The service itself ends only if mStopSelf is set.
		mPlayNext = false;
		mAutoPlay = false;
		mStopped = true;
		mHandler.removeMessages(MSG_PLAY_AUDIO);
		mHandler.removeMessages(MSG_PLAY_AUDIO_FADEIN);
		mHandler.sendEmptyMessage(MSG_TURN_OFF);
	}

	/**
	 * With no player, it only stops the service when mStopSelf is set. Pending plays are removed
	 * before the stop is queued.
	 */
	private synchronized void turnoff() {
		if (mMediaPlayer != null) {
			mStopping = true;
			mHandler.removeMessages(MSG_PLAY_AUDIO);
			mHandler.removeMessages(MSG_PLAY_AUDIO_FADEIN);
			
			mStopOrPause = true;
			
			// A playing song fades out over nine steps before MSG_STOP_AUDIO; an idle one is
			// stopped at once.
			if (isPlaying()) {
				Message msg = mHandler.obtainMessage(MSG_STOP_AUDIO_GRADIENTLY);
				msg.obj = SONG_CLOSE_PHRASE - 1;
				msg.sendToTarget();
			} else {
				if (mStopSelf) {
					stopForegroundCompat();
				}
				mHandler.sendEmptyMessage(MSG_STOP_AUDIO);
			}

			// Pending image and list loads are cancelled so their results do not arrive after the
			// stop.
			if (mLoadSingerImageTask != null) {
				if (!AsyncTask.Status.FINISHED.equals(mLoadSingerImageTask.getStatus())) {
					mLoadSingerImageTask.forceFinish();
					mLoadSingerImageTask.cancel(true);
					mLoadSingerImageTask = null;
				}
			}

			if (mLoadSongTask != null) {
				if (!AsyncTask.Status.FINISHED.equals(mLoadSongTask.getStatus())) {
					mLoadSongTask.cancel(true);
					mLoadSongTask = null;
				}
			}
		} else if (mStopSelf) {
			stopForegroundCompat();
			stopSelf();
		}

	}

	/**
	 * Reports the loaded song and its elapsed seconds as complete, unregisters the call-state
	 * listener, then stops and releases the player.
	 */
	private void stopAudio() {
		mPlaying = false;
		if (mMediaPlayer != null) {
			if (mAudioPlayerListener != null) {
				mAudioPlayerListener.onSongComplete(mPlayerSong, mMediaPlayer.getCurrentPosition() / 1000);
			}
			TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	@Override
	public void onDestroy() {
		// Queued work is removed before the thread quits so no handler step runs against a
		// released player.
		mHandler.removeMessages(MSG_PLAY_AUDIO);
		mHandler.removeMessages(MSG_PLAY_AUDIO_FADEIN);
		mHandler.removeMessages(MSG_STOP_AUDIO);
		mHandler.removeMessages(MSG_STOP_AUDIO_GRADIENTLY);
		mWorkThread.quit();
		if (mMediaPlayer != null) {
			// A loaded song has the call-state listener registered; it must not outlive the service.
			((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		stopForegroundCompat();
		mImageCache.clear();
		// Persists the private channel id for the next onCreate.
		PrefsUtils.savePrefString(getApplicationContext(), PREF_PRIVATE_CHANNEL_ID, mPrivateChannelId);
		
		if (mWifiLock != null) {
			mWifiLock.release();
			mWifiLock = null;
		}
		
		if (mPreviousWifiSleepPolicy >= 0)
			Settings.System.putInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, mPreviousWifiSleepPolicy);
		
		super.onDestroy();
	}

	public SongModel getSong() {
		return mSong;
	}

	private void setSong(SongModel song) {
		mSong = song;
	}

	public void setChannel(SimpleChannel channel, boolean isPrivate) {
		// Switching to a different channel id drops the old list, so the next playNext finds it
		// empty and fetches; e.g. from channel "5" to "7" the list is cleared, while re-setting
		// "5" keeps it.
		if (mChannel != null && channel != null && !mChannel.getChannelId().equals(channel.getChannelId()))
			mSongList.clear();
		mChannel = channel;
		mIsPrivateChannel = isPrivate;
	}

	public void setDeviceId(String deviceId) {
		mDeviceId = deviceId;
	}

	public boolean isPlaying() {
		return mMediaPlayer == null ? false : mPlaying;
	}

	/**
	 * Pre-increments the index; after a fresh list it goes from -1 to 0.
	 */
	public void playNext() {
		int index = ++mCurrentSongIndex;
		switchToNewSong(index);
	}

	/**
	 * Negative indexes clamp to 0. A valid index into a list under an hour old switches songs;
	 * anything else, e.g. index 10 in a 10-song list, refetches with autoplay on.
	 */
	private void switchToNewSong(int index) {
		if (index < 0)
			index = 0;

		mStopped = false;
		long now = System.currentTimeMillis();
		if (index < mSongList.size() && (now - mTimeGetSongList) < 3600000) {
			SongModel song = mSongList.get(index);
			// stop queues turnoff ahead of the play below; turnoff drops that play, and
			// MSG_STOP_AUDIO calls play again because mPlayNext is set after stop clears it. With
			// no player, turnoff does nothing and the queued play runs.
			stop();
			mPlayNext = true;
			setSong(song);
			play();
			mCurrentSongIndex = index;
		} else {
			mAutoPlay = true;
			loadSongList();
		}
	}

	private void loadSongList() {
		// A fetch still running is cancelled, so its onPostExecute does not run and only the
		// newest list is applied.
		if (mLoadSongTask != null) {
			if (!AsyncTask.Status.FINISHED.equals(mLoadSongTask.getStatus())) {
				mLoadSongTask.cancel(true);
			}
		}
		mLoadSongTask = new LoadSongTask();
		// Private channels use the persisted id, resetting one that starts with "-" to "0"; public
		// channels use the channel id, or "0" with no channel.
		if (mIsPrivateChannel) {
			if (mPrivateChannelId.startsWith("-"))
				mPrivateChannelId = "0";
			mLoadSongTask.execute(mPrivateChannelId);
		} else {
			mLoadSongTask.execute(mChannel == null ? "0" : mChannel.getChannelId());
		}
	}

	/**
	 * Runs on the work thread from MSG_PLAY_AUDIO. With no player, it builds one for mSong and
	 * prepares it synchronously, blocking on the network; with a player already loaded, it only
	 * restarts it.
	 */
	private synchronized boolean playAudio() {
		if (mSong == null) {
			broadcastPlayError("Unknown reason: No Song specified.");
			throw new IllegalStateException("No song specified");
		}

		// Lets onSongStart fire only when resuming a loaded player, such as after a pause; a new
		// player gets onSongPrepare instead.
		boolean hadPlayer = (mMediaPlayer != null);

		if (mMediaPlayer == null) {
			mPlaying = false;
			if (TextUtils.isEmpty(mSong.getSongSrc())) {
				broadcastPlayError("Fail to get the song source.");
				return false;
			}

			mMediaPlayer = new MediaPlayer();
			mPlayerSong = mSong;
			mMediaPlayer.setOnCompletionListener(mMediaPlayerListener);
			mMediaPlayer.setOnErrorListener(mMediaPlayerListener);

			if (mAudioPlayerListener != null)
				mAudioPlayerListener.onSongPrepare(mSong);
			startForeground();
			try {
				mMediaPlayer.setDataSource(mSong.getSongSrc());
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mMediaPlayer.prepare();

				TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
				// The call-state listener is registered only once a song has prepared; stopAudio
				// and onDestroy remove it.
				telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

				mGetMusicFailureTimes = 0;
			} catch (IOException e) {
				e.printStackTrace();
				broadcastPlayError("HTTP I/O Error.");
				// Without a listener, failures skip ahead until App.config.try_cnt is reached;
				// e.g. with 3, the first two failures call playNext and the third broadcasts a
				// connection error and stops the service.
				if (mAudioPlayerListener == null) {
					mGetMusicFailureTimes += 1;
					if (mGetMusicFailureTimes < App.config.try_cnt) {
						playNext();
					} else {
						broadcastConnectionError();
						stopForegroundCompat();
						stopSelf();
					}
					return false;
				} else {
					mAudioPlayerListener.onPrepareError(mSong);
					mMediaPlayer.release();
					mMediaPlayer = null;
				}
			}
		}

		if (mMediaPlayer == null) {
			broadcastPlayError("Cannot init media play for song:" + mSong.getSongName() + ", src:" + mSong.getSongSrc());
			return false;
		} else if (mStopSelf) {
			broadcastPlayError("Playback has been stopped by self");
			return false;
		} else {
			// Starts silent and queues a fade-in from step 0, reaching full volume after ten
			// steps.
			mMediaPlayer.setVolume(0, 0);
			mMediaPlayer.start();
			mError = false;
			
			mHandler.removeMessages(MSG_PLAY_AUDIO_FADEIN);
			Message msg = mHandler.obtainMessage(MSG_PLAY_AUDIO_FADEIN);
			msg.obj = 0;
			msg.sendToTarget();
			mPlaying = true;
			updateSingerImage();
			if (mAudioPlayerListener != null && hadPlayer)
				mAudioPlayerListener.onSongStart(mSong);
		}

		return true;
	}

	/**
	 * Gives in-process clients direct access to this service instance.
	 */
	public class LocalBinder extends Binder {
		AudioPlayerService getService() {
			return AudioPlayerService.this;
		}
	}

	public void setAudioPlayerListener(AudioPlayerListener audioPlayerListener) {
		this.mAudioPlayerListener = audioPlayerListener;
	}

	/**
	 * A cache hit notifies the listener at once; a miss cancels any running image load and starts
	 * one for the current song. mSong must be non-null.
	 */
	private void updateSingerImage() {
		byte[] imageData = null;
		synchronized (mImageCache) {
			imageData = mImageCache.get(mSong.getSingerImageSrc());
		}

		if (imageData == null) {
			if (mLoadSingerImageTask != null) {
				if (!AsyncTask.Status.FINISHED.equals(mLoadSingerImageTask.getStatus())) {
					mLoadSingerImageTask.forceFinish();
					mLoadSingerImageTask.cancel(true);
				}
			}
			
			mLoadSingerImageTask = new LoadSingerImageTask(mSong.getSingerImageSrc());
			mLoadSingerImageTask.execute();
			
		} else if (mAudioPlayerListener != null) {
			mAudioPlayerListener.onUpdateSingerImage(mSong.getSongId(), mSong.getSingerImageSrc(), imageData);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		if (mMediaPlayer == null)
			stopSelf();
		return true;
	}

	private void pauseAudio() {
		if (mMediaPlayer != null)
			mMediaPlayer.pause();
	}
	
	/**
	 * Queues a fade-out that ends in a pause, keeping the player loaded.
	 */
	public void pause(){
		mHandler.sendEmptyMessage(MSG_PAUSE_AUDIO);
	}

	public SimpleChannel getChannel() {
		return mChannel;
	}

	/**
	 * Callbacks on the active MediaPlayer; both end by moving on unless a listener takes over on
	 * error.
	 */
	private class MediaPlayerListener implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			mPlaying = false;
			final int pos = mediaPlayer.getCurrentPosition() / 1000;
			if (mAudioPlayerListener != null) {
				mAudioPlayerListener.onSongComplete(mSong, pos);
			}
			
			// The song is marked complete on the server only when it ended within 10 seconds of
			// its length; e.g. length 240 and position 235 is marked, while position 120 is not.
			// The request runs on its own thread.
			if (Math.abs(pos - mSong.getSongLength()) < 10) {
				final SongModel finalSong = mSong;
				final String finalChannelId = mChannel == null ? "0" : mChannel.getChannelId();
				new Thread(new Runnable() {
					@Override
					public void run() {
						RequestManager rm = RequestManager.getInstance();
						rm.markSongComplete(mDeviceId, finalSong.getSongId(), finalChannelId);	
					}
					
				}).start();
			}
			playNext();
		}

		@Override
		public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
			String reason = "unknown";
			switch (what) {
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				reason = "server died";
				break;
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:
				reason = "unknown";
				break;
			}
			if (!mError) {
				broadcastPlayError(reason);
				mError = true;
				mPlaying = false;
				
				stopForegroundCompat();
				// A bound listener decides what to do next; without one, the player is released
				// and the next song is tried.
				if (mAudioPlayerListener != null) {
					mAudioPlayerListener.onPlayError(mSong);
				}
				else {
					stopAudio();
					playNext();
				}
			}
			return true;
		}
	}

	/**
	 * Runs every queued playback step on the work thread, in the order sent.
	 */
	private class WorkHandler extends Handler {

		private WorkHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PLAY_AUDIO:
				if(!mStopped){
					playAudio();
				}
				break;
			case MSG_STOP_AUDIO:
				// Releases when stopping or with no player; otherwise this is the end of a pause
				// fade and the player is only paused.
				if (mStopOrPause || mMediaPlayer == null) {
					stopAudio();
					mStopping = false;
					
					// After a release, the service either ends or, during a song switch, queues
					// the next play.
					if (mStopSelf) {
						stopForegroundCompat();
						stopSelf();
					} else if (mPlayNext) {
						play();
					}
				}
				else
					pauseAudio();
				break;
			case MSG_STOP_AUDIO_GRADIENTLY:
				// Fade-out counter, where volume is p/10. Starting from SONG_CLOSE_PHRASE - 1 = 9,
				// the volume goes 0.9, 0.8 … 0.1, then p reaches 0 and MSG_STOP_AUDIO is queued.
				int p = (Integer) msg.obj;
				// Pending plays and other fade-out counters are removed so only this countdown
				// continues.
				mHandler.removeMessages(MSG_PLAY_AUDIO);
				mHandler.removeMessages(MSG_STOP_AUDIO_GRADIENTLY);
				if (p > 0) {
					try {
						if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
							float per = p * 1.0f / 10.0f;
							mMediaPlayer.setVolume(per, per);
						}
					} catch (IllegalStateException e) {
						// A player in a bad state makes the next step 0, so the final stop is
						// still queued.
						p = 1; // ensure we can call sent message.
					}

					Message m = mHandler.obtainMessage(MSG_STOP_AUDIO_GRADIENTLY);
					m.obj = p - 1;
					// Each step waits App.config.info_switch_tm / 10 ms, so nine steps plus the
					// stop take about nine tenths of that time.
					mHandler.sendMessageDelayed(m, App.config.info_switch_tm / 10);
				} else {
					Message m = mHandler.obtainMessage(MSG_STOP_AUDIO);
					// Front of queue, so the stop runs before any other pending step.
					mHandler.sendMessageAtFrontOfQueue(m);
				}
				break;
			case MSG_PLAY_AUDIO_FADEIN:
				// Fade-in counter where volume is pi/10: 0.0 up to 1.0 over eleven settings, each
				// App.config.info_switch_tm / 10 ms apart; pending MSG_STOP_AUDIO messages are
				// removed at each step.
				int pi = (Integer) msg.obj;

				mHandler.removeMessages(MSG_STOP_AUDIO);
				if (mMediaPlayer != null) {
					float v = pi * 1.0f / 10.0f;
					mMediaPlayer.setVolume(v, v);
					if (pi < 10) {
						pi += 1;
						Message message = mHandler.obtainMessage(MSG_PLAY_AUDIO_FADEIN);
						message.obj = pi;
						mHandler.sendMessageDelayed(message, App.config.info_switch_tm / 10);
					}
				}
				break;
				
			case MSG_PAUSE_AUDIO:
				if(isPlaying()){
					// False makes the fade's final MSG_STOP_AUDIO pause rather than release.
					mStopOrPause = false;
					Message m2 = mHandler.obtainMessage(MSG_STOP_AUDIO_GRADIENTLY);
					m2.obj = SONG_CLOSE_PHRASE - 1;
					mHandler.sendMessageDelayed(m2, App.config.info_switch_tm / 10);
				}
				break;
				
			case MSG_TURN_OFF:
				turnoff();
				break;
			}
		}
	}
	
	/**
	 * Registered while a song is loaded: a ringing or answered call pauses playback, and returning
	 * to idle queues play to resume.
	 */
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch(state){
			case TelephonyManager.CALL_STATE_IDLE:
				Log.v(TAG,"PhoneState: received CALL_IDLE");
				play();
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				Log.v(TAG,"PhoneState: received CALL_STATE_OFFHOOK");
				if(isPlaying()){
					pause();
				}
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				Log.v(TAG,"PhoneState: received CALL_STATE_RINGING");
				if(isPlaying()){
					pause();
				}
				break;
			}
		}
	};

/**
 * Returned by onBind for every bind.
 */
private final IBinder mBinder = new LocalBinder();
}
