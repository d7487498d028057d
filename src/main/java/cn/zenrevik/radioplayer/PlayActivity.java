/*
 * Runs the radio player's main screen. It starts and binds AudioPlayerService, lets the user pick
 * a channel from a horizontal gallery, and shows the current song's name, elapsed time and singer
 * image. Likes, dislikes, skips, removals and playback errors go to RequestManager on short-lived
 * background threads. The channel list is first read from a JSON copy in preferences and, when
 * that copy was saved on an earlier day, fetched again from the server. Both loads end in
 * requestChangeChannelId, which posts MSG_SCROLL_GALLERY to mHandler to select the channel and
 * start playback. Player callbacks become mHandler messages or runOnUiThread blocks, and mHandler
 * also runs the one-second progress refresh, toast dismissal and the stalled-stream check.
 */
package cn.zenrevik.radioplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher.ViewFactory;

import cn.zenrevik.radioplayer.model.ChannelModel;
import cn.zenrevik.radioplayer.model.SimpleChannel;
import cn.zenrevik.radioplayer.model.SongModel;
import cn.zenrevik.radioplayer.util.PrefsUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayActivity extends Activity implements OnClickListener,
        ViewFactory {
    /**
     * The current channel's id, name and image are written together by saveCurrentChannel, so a
     * channel the server stops listing can be rebuilt. PREF_CHANNEL_LIST holds the JSON array
     * written by saveChannelList, and the update-time key holds a date-only string.
     */
    private static final String PREF_CURRENT_CHANNEL = "current_channel";
    private static final String PREF_CHANNEL_LIST = "pref_channels";
    private static final String PREF_CURRENT_CHANNEL_NAME = "current_channel_name";
    private static final String PREF_CURRENT_CHANNEL_IMAGE = "current_channel_image";
    private static final String PREF_TIME_UPDATE_CHANNEL_LIST = "time_update_chanel_list";
    private static final String TAG = "PlayActivity";
    private static final boolean DEBUG = false;

    /**
     * Dialog ids passed to showDialog and built in onCreateDialog.
     */
    private static final int DIALOG_EXIT_ALERT = 1;
    private static final int DIALOG_CHECK_NETWORK = 2;

    /**
     * Message codes handled in mHandler.handleMessage. MSG_SONG_BUFFERING and MSG_GETTING_MUSIC
     * remove their own pending copies when handled, and MSG_SCROLL_GALLERY is removed before each
     * gallery reselection, so only the latest request of those kinds takes effect.
     */
    private static final int MSG_SCROLL_GALLERY = 1;
    private static final int MSG_UPDATE_SONG_PLAY_PROGRESS = 2;
    private static final int MSG_UPDATE_SONG_NAME_IMG = 3;
    private static final int MSG_SHOW_BIND_START = 4;
    private static final int MSG_SHOW_BIND_END = 5;
    private static final int MSG_FAIL_TO_LOAD_MUSIC = 6;
    private static final int MSG_RELOAD_MUSIC = 7;
    private static final int MSG_CHECK_MUSIC_STATUS = 8;
    private static final int MSG_PLAY_ERROR = 9;
    private static final int MSG_SONG_BUFFERING = 10;
    private static final int MSG_DISMISS_TOAST = 11;
    private static final int MSG_GETTING_MUSIC = 12;

    /**
     * Request code for ChannelListActivity. onActivityResult stores the picked id in
     * mNewChannelId, and onResume applies it.
     */
    private static final int REQ_SWITCH_CHANNEL = 1;

    /**
     * Set to false when the user switches the radio off. While it is false, channel changes and
     * service connection select a channel without starting playback.
     */
    private boolean mAutoPlay = true;
    /**
     * Counts consecutive prepare failures. onPrepareError compares it with App.config.try_cnt, and
     * onSongStart resets it to zero.
     */
    private int mPrepareFailureTimes = 0;
    /**
     * True while the user has switched the radio off. onSongComplete and the
     * MSG_CHECK_MUSIC_STATUS handler then ignore playback ending instead of reloading.
     */
    private boolean mStopByUser = false;
    /**
     * When true, onServiceConnected re-reads the song name. onStop sets it, and
     * MSG_UPDATE_SONG_NAME_IMG clears it.
     */
    private boolean mFreshSongInfo = true;
    /**
     * Stays -1 until showToast first computes a non-negative vertical offset. A negative result is
     * recomputed on the next toast.
     */
    private int mToastOffsetY = -1;

    /**
     * Suppresses the skip report for the first channel selection after onStart. That selection
     * comes from a list load rather than from the user leaving a song.
     */
    private boolean mFirstChangeChannel = true;

    // The channel list
    private ArrayList<SimpleChannel> mChannelList = new ArrayList<SimpleChannel>();
    /**
     * The tasks are kept so onStop can cancel them when finishing, and so the server task can
     * cancel the preference task.
     */
    private LoadChannelListTask mLoadChannelListTask;
    private LoadPrefChannelTask mLoadPrefChannelTask;
    /**
     * True only when onCreate found no "has_bind" preference. onResume turns it into two timed tip
     * toasts and resets it.
     */
    private boolean mShowBind = false;

    /**
     * mNewChannelId holds the channel chosen in ChannelListActivity until the next onResume
     * applies it.
     */
    private String mCurrentChannelId, mNewChannelId;

    private AboutDlg mAboutDialog;
    private Button mAboutDlgButton;

    private ToggleButton mOnOffButton;
    private ImageButton mSwitchChannelButton;

    private Button mSkipButton;

    private ToggleButton mAddStarButton;
    private Button mRemoveButton;

    private ImageSwitcher mImageSwitcher;
    private TextView mSongInfoView;
    private TextView mSongTimeView;
    private ImageView mBottomImageView;
    private ChannelListAdapter mAdapter;
    private Gallery mChannelSwitcher;

    private String mDeviceId;

    private Animation mStarButtonFadeInAnim;
    private Animation mSkipButtonFadeInAnim;
    private Animation mRemoveButtonFadeInAnim;

    private Animation mStarButtonFadeOutAnim;
    private Animation mSkipButtonFadeOutAnim;
    private Animation mRemoveButtonFadeOutAnim;

    private Animation mToastFadeInAnimation;
    private Animation mToastFadeOutAnimation;

    /**
     * Source of the singer image currently shown. onUpdateSingerImage compares against it to skip
     * swapping in the same image again.
     */
    private String mCurrentSingerImgSrc;

    private AudioPlayerService mAudioPlayService;
    private PopupWindow mPopupWindow;
    private View mToastView;
    private TextView mToastTextView;
    private View mSongDetailsPanel;

    /**
     * Set by the skip button so the next onSongComplete shows the buffering toast.
     */
    private boolean mSongSkip = false;

    /**
     * True between onSongPrepare and either onSongStart or onPrepareError. onSongComplete uses it
     * to decide whether pending name and progress refreshes belong to a new song.
     */
    private boolean mHasSongPrepare = false;

    /**
     * Forwards two service broadcasts to the server. For ACTION_PLAY_ERROR it sends the reason,
     * song id and channel id; for ACTION_CONNECTION_ERROR it sends the media server address. Each
     * request runs on a new thread so the network call stays off the thread that delivers
     * onReceive. A broadcast without extras is only logged.
     */
    protected BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(AudioPlayerService.ACTION_PLAY_ERROR)) {
                Bundle bundle = intent.getExtras();
                if (bundle == null) {
                    Log.e(TAG + ":serviceReceiver",
                            "Fail to get play-error reason.");
                } else {
                    final String playErrorReason = bundle.getString("errReason");
                    final String songId = bundle.getString("SongID");
                    final String channelId = bundle.getString("ChannelID");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            RequestManager rm = RequestManager.getInstance();
                            if (rm != null) {
                                rm.sendPlayError(mDeviceId, songId,
                                        playErrorReason, channelId);
                            }
                        }
                    }).start();
                }
            } else if ((action
                    .equals(AudioPlayerService.ACTION_CONNECTION_ERROR))) {
                Bundle bundle = intent.getExtras();
                if (bundle == null) {
                    Log.e(TAG + ":serviceReceiver", "Fail to get media server IP.");
                } else {
                    final String serverIP = bundle.getString("serverIP");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            RequestManager rm = RequestManager.getInstance();
                            if (rm != null) {
                                rm.sendMediaServerIP(mDeviceId, serverIP);
                            }
                        }
                    }).start();
                }
            }
        }
    };

    /**
     * !!!NOTE: no UI update!!!
     */
    private boolean shouldChannelListBeUpdated() {
        // A missing value reads as "0" and forces an update. The saved text carries only a date,
        // so it parses to the start of that day, and the 24-hour test passes on any later day. For
        // example, a launch at 00:30 the day after the saved date is 24.5 hours past that day's
        // start. A value the formatter cannot parse, such as text written under another locale's
        // format, also returns true.
        String textTimeLastUpdate = PrefsUtils.loadPrefString(
                getApplicationContext(), PREF_TIME_UPDATE_CHANNEL_LIST, "0");
        if (textTimeLastUpdate.equals("0")) {
            return true;
        } else {
            try {
                Date dateLastUpdate = DateFormat.getDateInstance().parse(
                        textTimeLastUpdate);
                Date dateNow = new Date(System.currentTimeMillis());
                return ((dateNow.getTime() - dateLastUpdate.getTime()) > 1000 * 60 * 60 * 24);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * !!!NOTE: no UI update!!!
     */
    private void saveUpdateChannelListTime() {
        // Formats with the default locale's date-only style, the same formatter
        // shouldChannelListBeUpdated parses with. Calling this on the same day again just rewrites
        // the same text.
        String currentTime = DateFormat.getDateInstance().format(
                System.currentTimeMillis());
        PrefsUtils.savePrefString(getApplicationContext(),
                PREF_TIME_UPDATE_CHANNEL_LIST, currentTime);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        mAboutDialog = new AboutDlg(this);
        mSwitchChannelButton = (ImageButton)findViewById(R.id.btn_switch_channel);
        mSwitchChannelButton.setOnClickListener(this);

        mSongDetailsPanel = findViewById(R.id.song_details_panel);

        mSkipButton = (Button)findViewById(R.id.btn_skip);
        // Skip, star and remove start disabled. The fade-in animation listeners enable them once a
        // song is prepared, and onServiceConnected enables them directly when the service is
        // already playing.
        mSkipButton.setEnabled(false);
        mSkipButton.setOnClickListener(this);

        mAboutDlgButton = (Button)findViewById(R.id.btn_about_dialog);
        mAboutDlgButton.setEnabled(true);
        mAboutDlgButton.setOnClickListener(this);

        mOnOffButton = (ToggleButton)findViewById(R.id.btn_on_off);
        mOnOffButton.setOnClickListener(this);

        mBottomImageView = (ImageView)findViewById(R.id.bottom_img);
        mImageSwitcher = (ImageSwitcher)findViewById(R.id.image_switcher);
        mImageSwitcher.setFactory(this);

        mAdapter = new ChannelListAdapter(this);
        mChannelSwitcher = (Gallery)findViewById(R.id.channel_switcher);
        mChannelSwitcher.setSpacing(40);
        mChannelSwitcher.setAdapter(mAdapter);
        mChannelSwitcher
                .setOnItemSelectedListener(new GalleryItemSelectedListener());

        mSongTimeView = (TextView)findViewById(R.id.play_time_elapsed);
        mSongInfoView = (TextView)findViewById(R.id.song_name);

        mAddStarButton = (ToggleButton)findViewById(R.id.btn_add_star);
        mAddStarButton.setOnClickListener(this);
        mAddStarButton.setEnabled(false);

        mRemoveButton = (Button)findViewById(R.id.btn_remove);
        mRemoveButton.setOnClickListener(this);
        mRemoveButton.setEnabled(false);

        // Null on first run. The list-loading tasks then choose a default channel.
        mCurrentChannelId = PrefsUtils.loadPrefString(this,
                PREF_CURRENT_CHANNEL);

        // Get the subscriber id
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // The subscriber id identifies the device in every server request here.
        // App.DEFAULT_DEVICE_ID is used when the telephony service returns none.
        mDeviceId = tm.getSubscriberId();
        if (mDeviceId == null) {
            mDeviceId = App.DEFAULT_DEVICE_ID;
        }

        // The cached list appears without network access. The server fetch runs only when the
        // cache is stale, and if it finishes first it cancels this task so the cached list cannot
        // overwrite the fresher one.
        mLoadPrefChannelTask = new LoadPrefChannelTask();
        mLoadPrefChannelTask.execute();

        // If the channel list is older than a day, update it from server
        if (shouldChannelListBeUpdated()) {
            mLoadChannelListTask = new LoadChannelListTask();
            mLoadChannelListTask.execute(mDeviceId);
        }
        // The toggle starts in the on state, matching mAutoPlay's initial true.
        mOnOffButton.setChecked(true);

        // Create the animations for the buttons
        mStarButtonFadeInAnim = AnimationUtils.loadAnimation(this,
                R.anim.button_fade_in_anim);
        mSkipButtonFadeInAnim = AnimationUtils.loadAnimation(this,
                R.anim.button_fade_in_anim);
        mRemoveButtonFadeInAnim = AnimationUtils.loadAnimation(this,
                R.anim.button_fade_in_anim);

        mStarButtonFadeOutAnim = AnimationUtils.loadAnimation(this,
                R.anim.button_fade_out_anim);
        mSkipButtonFadeOutAnim = AnimationUtils.loadAnimation(this,
                R.anim.button_fade_out_anim);
        mRemoveButtonFadeOutAnim = AnimationUtils.loadAnimation(this,
                R.anim.button_fade_out_anim);

        // Create the animation for toast
        mToastFadeInAnimation = AnimationUtils.loadAnimation(this,
                R.anim.toast_fade_in_anim);
        mToastFadeOutAnimation = AnimationUtils.loadAnimation(this,
                R.anim.toast_fade_out_anim);

        // Each animation's end sets its button's enabled state: fade-out disables and fade-in
        // enables. A button therefore becomes clickable only after it has fully faded in.
        mStarButtonFadeOutAnim.setAnimationListener(new ButtonAnimationListener(
                mAddStarButton, false));
        mSkipButtonFadeOutAnim.setAnimationListener(new ButtonAnimationListener(
                mSkipButton, false));
        mRemoveButtonFadeOutAnim.setAnimationListener(new ButtonAnimationListener(
                mRemoveButton, false));
        mStarButtonFadeInAnim.setAnimationListener(new ButtonAnimationListener(
                mAddStarButton, true));
        mSkipButtonFadeInAnim.setAnimationListener(new ButtonAnimationListener(
                mSkipButton, true));
        mRemoveButtonFadeInAnim.setAnimationListener(new ButtonAnimationListener(
                mRemoveButton, true));
        mToastFadeInAnimation.setAnimationListener(new ToastAnimationListener(
                true));
        mToastFadeOutAnimation.setAnimationListener(new ToastAnimationListener(
                false));

        // The toast view is inflated once and reused by every showToast call. The PopupWindow is
        // created non-focusable, so it does not take input from the screen below.
        mToastView = LayoutInflater.from(this).inflate(R.layout.toast_layout,
                null, false);
        mToastTextView = (TextView)mToastView
                .findViewById(R.id.toast_text_view);
        mPopupWindow = new PopupWindow(mToastView, LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT, false);

        // show bind tips
        String hasBindString = PrefsUtils.loadPrefString(this, "has_bind");
        if (hasBindString == null) {
            PrefsUtils.savePrefString(this, "has_bind", "1");
            mShowBind = true;
        }

        // The service is started as well as bound. It therefore keeps running after onDestroy
        // unbinds, which the "hide" choice of the exit dialog relies on.
        Intent intent = new Intent(this, AudioPlayerService.class);
        startService(intent);
        bindService(intent, mConn, Context.BIND_AUTO_CREATE);

        getWindow().setFormat(PixelFormat.RGBA_8888);

        // register broadcast
        IntentFilter filter = new IntentFilter();
        // The receiver registered here is unregistered in onDestroy.
        filter.addAction(AudioPlayerService.ACTION_PLAY_ERROR);
        filter.addAction(AudioPlayerService.ACTION_CONNECTION_ERROR);
        registerReceiver(serviceReceiver, filter);

        // set http connect timeout and read timeout
        System.setProperty("sun.net.client.defaultConnectTimeout", "30000");
        System.setProperty("sun.net.client.defaultReadTimeout", "10000");
    }

    @Override
    public void onClick(View clicked) {
        if (clicked == mSwitchChannelButton) {
            Intent intent = new Intent(this, ChannelListActivity.class);
            intent.putParcelableArrayListExtra("channelList", mChannelList);
            // The picker gets the whole channel list and the current id, or "0" when no channel is
            // chosen yet.
            intent.putExtra("preSelectedCid", mCurrentChannelId == null ? "0"
                    : mCurrentChannelId);
            startActivityForResult(intent, REQ_SWITCH_CHANNEL);
        } else if (clicked == mSkipButton) {
            if (mAudioPlayService != null) {
                // A pending dismissal is cancelled so that an earlier timer cannot hide the
                // getting-music toast shown below.
                mHandler.removeMessages(MSG_DISMISS_TOAST);
                mAudioPlayService.stop();

                mSongSkip = true;
                clearSongDetails(true);
                dismissToast();
                mHandler.sendEmptyMessage(MSG_GETTING_MUSIC);

                // The skip report must read the song before playNext, because playNext replaces
                // the song the service holds.
                sendSkipTaste(mAudioPlayService.getChannel(),
                        mAudioPlayService.getSong());

                mAudioPlayService.playNext();
            }
        } else if (clicked == mAboutDlgButton) {
            mAboutDialog.show();
        } else if (clicked == mOnOffButton) {
            if (mOnOffButton.isChecked()) {
                // Turning on shows a one-second tip, clears the user-stop flag, restores the
                // default cover and asks the service for the next song.
                showToast(App.config.open_tips);
                mHandler.sendEmptyMessageDelayed(MSG_DISMISS_TOAST, 1000);

                mStopByUser = false;
                mBottomImageView.setImageResource(R.drawable.default_song_cover);
                mImageSwitcher.getNextView();

                if (mAudioPlayService != null) {
                    mAudioPlayService.playNext();
                }

                mAutoPlay = true;
            } else {
                // Turning off first drops pending reload and getting-music messages, so stall
                // recovery does not restart playback behind the user's back.
                mHandler.removeMessages(MSG_RELOAD_MUSIC);
                mHandler.removeMessages(MSG_GETTING_MUSIC);

                showToast(App.config.close_tips);
                mHandler.sendEmptyMessageDelayed(MSG_DISMISS_TOAST, 1000);
                mStopByUser = true;
                mBottomImageView.setImageResource(R.drawable.radio_off_bkg);
                mImageSwitcher.getNextView();
                mAutoPlay = false;
                if (mAudioPlayService != null) {
                    mAudioPlayService.stop();
                }
                // Forgetting the image source makes onUpdateSingerImage apply the same singer
                // image again after the radio is turned back on.
                mCurrentSingerImgSrc = null;
                clearSongDetails(true);
            }
        } else if (clicked == mAddStarButton) {
            if (mAudioPlayService != null) {
                final SongModel song = mAudioPlayService.getSong();
                if (song != null) {
                    String channelId = "0";
                    SimpleChannel channel = mAudioPlayService.getChannel();
                    if (channel != null) {
                        channelId = channel.getChannelId();
                    }
                    final String finalChannelId = channelId;
                    // The toggle has already changed state when onClick runs, so "checked" means
                    // the user has just starred the song.
                    final boolean starred = mAddStarButton.isChecked();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            RequestManager rm = RequestManager.getInstance();
                            if (starred) {
                                rm.markSongLike(mDeviceId, song.getSongId(),
                                        finalChannelId);
                            } else {
                                rm.markSongDislike(mDeviceId,
                                        song.getSongId(), finalChannelId);
                            }
                        }
                    }).start();
                }
            }
        } else if (clicked == mRemoveButton) {
            // The display is cleared before the removal report. The service then stops the removed
            // song and fetches the next one.
            clearSongDetails(true);
            if (mAudioPlayService != null) {
                final SongModel song = mAudioPlayService.getSong();
                if (song != null) {
                    String channelId = "0";
                    SimpleChannel channel = mAudioPlayService.getChannel();
                    if (channel != null) {
                        channelId = channel.getChannelId();
                    }
                    final String finalChannelId = channelId;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            RequestManager rm = RequestManager.getInstance();
                            rm.markSongRemoved(mDeviceId, song.getSongId(),
                                    finalChannelId);
                        }
                    }).start();
                }
                mAudioPlayService.stop();
                mAudioPlayService.playNext();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first tip shows after 10 ms. The second replaces it after App.config.tips_tm and
        // dismisses itself after another tips_tm.
        if (mShowBind) {
            mHandler.sendEmptyMessageDelayed(MSG_SHOW_BIND_START, 10);
            mHandler.sendEmptyMessageDelayed(MSG_SHOW_BIND_END, App.config.tips_tm);
            mShowBind = false;
        }

        // onActivityResult runs before this and fills mNewChannelId. Playback stops whenever the
        // id differs from the current one, but the change is requested only if the id is in the
        // list. mFirstChangeChannel is cleared so the song being left is reported as skipped.
        if (mNewChannelId != null && !mNewChannelId.equals(mCurrentChannelId)) {
            if (mAudioPlayService != null) {
                mAudioPlayService.stop();
            }
            for (int i = 0; i < mChannelList.size(); ++i) {
                if (mNewChannelId.equals(mChannelList.get(i).getChannelId())) {
                    mFirstChangeChannel = false;
                    requestChangeChannelId(mNewChannelId, 0);
                    break;
                }
            }
        }
        // Cleared so that a later resume does not apply the same choice again.
        mNewChannelId = null;

        // The name and time refresh right away. The progress message then reposts itself every
        // second.
        mHandler.obtainMessage(MSG_UPDATE_SONG_PLAY_PROGRESS).sendToTarget();
        mHandler.obtainMessage(MSG_UPDATE_SONG_NAME_IMG).sendToTarget();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Every start resets the flag, so the first channel selection after a start sends no skip
        // report.
        mFirstChangeChannel = true;
    }

    /**
     * Saves the id together with the name and image of the matching list entry. Nothing is saved
     * when the id is not in the list.
     */
    private void saveCurrentChannel() {
        for (int i = 0; i < mChannelList.size(); ++i) {
            SimpleChannel ch = mChannelList.get(i);
            if (ch.getChannelId().equals(mCurrentChannelId)) {
                PrefsUtils.savePrefString(this, PREF_CURRENT_CHANNEL,
                        mCurrentChannelId);
                PrefsUtils.savePrefString(this, PREF_CURRENT_CHANNEL_NAME,
                        ch.getChannelName());
                PrefsUtils.savePrefString(this, PREF_CURRENT_CHANNEL_IMAGE,
                        ch.getChannelImageURL());
                break;
            }
        }
    }

    @Override
    protected void onStop() {
        if (mCurrentChannelId != null)
            saveCurrentChannel();
        // Loading is cancelled only when the activity is finishing. A stopped but living activity
        // keeps loading.
        if (isFinishing()) {
            if ((mLoadChannelListTask != null)
                    && (!mLoadChannelListTask.getStatus().equals(
                            Status.FINISHED) || !mLoadChannelListTask
                            .isCancelled())) {
                mLoadChannelListTask.cancel(true);
            }
            if ((mLoadPrefChannelTask != null)
                    && (!mLoadPrefChannelTask.getStatus()
                            .equals(Status.FINISHED)
                            || !mLoadPrefChannelTask.isCancelled())) {
                mLoadPrefChannelTask.cancel(true);
            }
        }

        // clear pending messages
        mHandler.removeMessages(MSG_UPDATE_SONG_PLAY_PROGRESS);
        mHandler.removeMessages(MSG_PLAY_ERROR);
        mHandler.removeMessages(MSG_FAIL_TO_LOAD_MUSIC);
        mHandler.removeMessages(MSG_SONG_BUFFERING);

        // Forces a song-name refresh when the service connects again.
        mFreshSongInfo = true;
        // Hides any toast so it is not left on screen while the activity is stopped.
        mPopupWindow.dismiss();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The listener is detached before unbinding, so the service no longer calls back into this
        // activity. Playback itself continues if the service was not stopped.
        mHandler.removeMessages(MSG_SCROLL_GALLERY);
        mHandler.removeMessages(MSG_RELOAD_MUSIC);
        mHandler.removeMessages(MSG_CHECK_MUSIC_STATUS);
        if (mAudioPlayService != null) {
            mAudioPlayService.setAudioPlayerListener(null);
            mAudioPlayService = null;
        }
        unbindService(mConn);
        mConn = null;
        unregisterReceiver(serviceReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the exit dialog instead of finishing, and the event is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showDialog(DIALOG_EXIT_ALERT);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick leaves the current channel unchanged.
        if (resultCode != Activity.RESULT_OK)
            return;
        switch (requestCode) {
        case REQ_SWITCH_CHANNEL:
            if (data != null)
                mNewChannelId = data.getStringExtra("cid");
            else
                Log.e(TAG, "No data contained in bundle");
            break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        // The dialog offers three choices. Exit stops playback and the service, hide finishes the
        // screen while the service keeps playing, and cancel only closes the dialog.
        case DIALOG_EXIT_ALERT:
            KuwoAlertDialog.Builder builder = new KuwoAlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_dialog_info);
            builder.setTitle(R.string.exit_title);
            builder.setMessage(R.string.exit_msg);
            builder.setPositiveButton(R.string.exit_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mAudioPlayService != null)
                                mAudioPlayService.stop();
                            finishAndStopService();
                        }
                    });
            builder.setNeutralButton(R.string.exit_hide,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
            builder.setNegativeButton(R.string.exit_cancel, null);
            dialog = builder.create();
            break;
        // The network-error dialog cannot be cancelled. Its only button ends the app and stops the
        // service.
        case DIALOG_CHECK_NETWORK:
            AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
            builder2.setMessage(App.config.net_err_tips);
            builder2.setPositiveButton(R.string.exit_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishAndStopService();
                        }
                    });
            AlertDialog alertDialog = builder2.create();
            alertDialog.setCancelable(false);
            dialog = alertDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Receives player events from AudioPlayerService. The handlers translate them into toasts,
     * retries and display refreshes.
     */
    private final AudioPlayerListener mAudioPlayerListener = new AudioPlayerListener() {
        @Override
        public void onSongComplete(SongModel song, int pos) {
            if (mStopByUser) {
                return;
            }

            // A song ended by the skip button shows the buffering toast while the next song loads.
            if (mSongSkip) {
                mHandler.sendEmptyMessage(MSG_SONG_BUFFERING);
                mSongSkip = false;
            }

            // The song reached its end: clear the song details
            if (mAudioPlayService != null) {
                // A position within 10 of the song length counts as a natural end. For example,
                // with a length of 200000, a position of 199995 differs by 5 and clears the
                // display, while 120000 schedules a status check play_fail_tm later.
                if (Math.abs(pos - song.getSongLength()) < 10) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // When the next song is already preparing, its queued name and
                            // progress refreshes are kept. Otherwise they are dropped so stale
                            // values are not shown again.
                            if (!mHasSongPrepare) {
                                mHandler.removeMessages(MSG_UPDATE_SONG_NAME_IMG);
                                mHandler.removeMessages(MSG_UPDATE_SONG_PLAY_PROGRESS);
                            }
                            mSongTimeView.setText("");
                            mSongInfoView.setText("");
                            mImageSwitcher.getNextView();
                            mImageSwitcher.setImageDrawable(null);
                        }
                    });
                } else {
                    // Check the play status later; reload music if playback stalled
                    mHandler.sendEmptyMessageDelayed(MSG_CHECK_MUSIC_STATUS,
                            App.config.play_fail_tm);
                }
            }
        }

        @Override
        public void onSongPrepare(SongModel song) {
            mHasSongPrepare = true;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Fading the buttons in enables them when the animation ends.
                    startButtonAnimation(false);
                }
            });
            mFreshSongInfo = false;
            mHandler.sendEmptyMessage(MSG_UPDATE_SONG_NAME_IMG);
            mHandler.sendEmptyMessage(MSG_UPDATE_SONG_PLAY_PROGRESS);

            // reset check music play status
            mHandler.removeMessages(MSG_CHECK_MUSIC_STATUS);

            // show buffering toast
            mHandler.sendEmptyMessage(MSG_SONG_BUFFERING);

            mHandler.sendEmptyMessageDelayed(MSG_CHECK_MUSIC_STATUS,
                    App.config.play_fail_tm);
        }

        @Override
        public void onSongStart(SongModel song) {
            mHasSongPrepare = false;
            mHandler.sendEmptyMessage(MSG_UPDATE_SONG_PLAY_PROGRESS);
            // dismiss buffer toast
            mHandler.removeMessages(MSG_SONG_BUFFERING);
            mHandler.sendEmptyMessage(MSG_DISMISS_TOAST);

            // Only consecutive failures count toward the limit.
            mPrepareFailureTimes = 0;
        }

        @Override
        public void onPlayError(SongModel song) {
            // Check the play status later; reload music if playback stalled
            mHandler.sendEmptyMessageDelayed(MSG_CHECK_MUSIC_STATUS,
                    App.config.play_fail_tm);
        }

        @Override
        public void onPrepareError(SongModel song) {
            // Example with a hypothetical limit of 3: the first two failures clear the display,
            // show the request-failed toast and retry 2 s later through MSG_FAIL_TO_LOAD_MUSIC and
            // MSG_RELOAD_MUSIC. The third stops playback and opens the network dialog.
            ++mPrepareFailureTimes;
            mHasSongPrepare = false;
            if (mPrepareFailureTimes >= App.config.try_cnt) {
                if (mAudioPlayService != null) {
                    mAudioPlayService.stop();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissToast();
                        showDialog(DIALOG_CHECK_NETWORK);
                    }
                });
            } else {
                if (mAudioPlayService != null) {
                    mAudioPlayService.stop();
                }
                clearSongDetails(true);

                mHandler.sendEmptyMessage(MSG_FAIL_TO_LOAD_MUSIC);
            }
            // In both branches, pending buffering, name and progress messages for the failed song
            // are removed.
            mHandler.removeMessages(MSG_SONG_BUFFERING);
            mHandler.removeMessages(MSG_UPDATE_SONG_NAME_IMG);
            mHandler.removeMessages(MSG_UPDATE_SONG_PLAY_PROGRESS);

        }

        @Override
        public void onUpdateSingerImage(String songId, final String imageSrc,
                byte[] imageData) {
            // Decoding runs on the calling thread. Missing or undecodable bytes produce a null
            // drawable, which blanks the image.
            final BitmapDrawable bd;
            if (imageData == null) {
                bd = null;
            } else {
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0,
                        imageData.length);
                if (bitmap == null) {
                    bd = null;
                } else {
                    bd = new BitmapDrawable(getResources(), bitmap);
                }
            }
            // Images that arrive while the radio is switched off are ignored.
            if (mOnOffButton.isChecked()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!imageSrc.equals(mCurrentSingerImgSrc)) {
                            mImageSwitcher.getNextView();
                            mImageSwitcher.setImageDrawable(bd);
                            mCurrentSingerImgSrc = imageSrc;
                        }
                    }
                });
            }
        }
    };

    private ServiceConnection mConn = new ServiceConnection() {
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            // The binder comes from the service's LocalBinder, which hands back the service object
            // itself.
            mAudioPlayService = ((AudioPlayerService.LocalBinder) binder)
                    .getService();
            mAudioPlayService.setDeviceId(mDeviceId);
            mAudioPlayService.setAudioPlayerListener(mAudioPlayerListener);
            if (mFreshSongInfo) {
                mHandler.sendEmptyMessage(MSG_UPDATE_SONG_NAME_IMG);
            }
            // The service may still be playing, for example after the screen was hidden and
            // reopened. The display, image and buttons are then restored without restarting
            // playback, and no skip report follows.
            if (mAudioPlayService.isPlaying()) {
                mHandler.sendEmptyMessage(MSG_UPDATE_SONG_PLAY_PROGRESS);
                mAudioPlayService.requestUpdateSingerImage();
                mAddStarButton.setEnabled(true);
                mSkipButton.setEnabled(true);
                mRemoveButton.setEnabled(true);
                mFirstChangeChannel = false;
            } else if (mAutoPlay) {
                // auto play the selected channel
                int pos = mChannelSwitcher.getSelectedItemPosition();
                if (pos >= 0 && pos < mChannelList.size()) {
                    SimpleChannel channel = mChannelList.get(pos);
                    mAudioPlayService.setChannel(channel, pos == 0);
                    mHandler.sendEmptyMessage(MSG_SONG_BUFFERING);
                    mAudioPlayService.playNext();
                }
            }
        }

        public void onServiceDisconnected(ComponentName cn) {
            mAudioPlayService = null;
        }
    };

    /**
     * Created on the activity's main thread, so every message below runs there.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
            case MSG_SCROLL_GALLERY:
                String cid = msg.getData().getString("cid");
                if (cid != null) {

                    SimpleChannel oldChannel = null;
                    SongModel oldSong = null;
                    if (mAudioPlayService != null) {
                        oldChannel = mAudioPlayService.getChannel();
                        oldSong = mAudioPlayService.getSong();
                    }

                    for (int i = 0; i < mChannelList.size(); ++i) {
                        SimpleChannel c = mChannelList.get(i);
                        if (c.getChannelId().equals(cid)) {
                            mChannelSwitcher.setSelection(i, true);
                            if (mAudioPlayService != null) {
                                mAudioPlayService.setChannel(c, i == 0);
                            }
                            break;
                        }
                    }
                    // Playback restarts only when the channel differs from the current one or the
                    // service holds no song. Reselecting the playing channel just updates the
                    // gallery.
                    if (mAudioPlayService != null
                            && (!cid.equals(mCurrentChannelId) || mAudioPlayService
                                    .getSong() == null)) {
                        if (mAutoPlay) {
                            // The old song counts as skipped only for a change made by the user
                            // after the first selection.
                            if (!mFirstChangeChannel && oldChannel != null
                                    && oldSong != null) {
                                sendSkipTaste(oldChannel, oldSong);
                            }
                            mImageSwitcher.getNextView();
                            mImageSwitcher.setImageDrawable(null);

                            mAudioPlayService.stop();
                            clearSongDetails(true);
                            mHandler.sendEmptyMessage(MSG_GETTING_MUSIC);
                            mAudioPlayService.playNext();
                        }
                        mFirstChangeChannel = false;
                    } else if (mAudioPlayService == null) {
                        mAutoPlay = true;
                    }
                    // The id is recorded even when nothing was restarted, so later comparisons use
                    // the new channel.
                    mCurrentChannelId = cid;
                }
                break;
            case MSG_UPDATE_SONG_PLAY_PROGRESS: {
                if (mOnOffButton.isChecked() && mAudioPlayService != null) {
                    // The position is in milliseconds. For example, 125000 becomes 125 seconds and
                    // shows as "02:05".
                    int progress = mAudioPlayService.getSongPosition();
                    if (progress < 0)
                        progress = 0;
                    mSongTimeView.setText(DateUtils.formatElapsedTime(progress / 1000));
                    Message regetMsg = mHandler
                            .obtainMessage(MSG_UPDATE_SONG_PLAY_PROGRESS);
                    // Reposts itself every second. The chain ends when the radio is off, the
                    // service is unbound, or clearSongDetails or onStop removes the message.
                    mHandler.sendMessageDelayed(regetMsg, 1000);
                }
                break;
            }

            case MSG_UPDATE_SONG_NAME_IMG:
                if (mOnOffButton.isChecked() && mAudioPlayService != null) {
                    SongModel song = mAudioPlayService.getSong();
                    if (song != null) {
                        // The star toggle is set from the song's starred flag, so it reflects the
                        // server state for each new song.
                        mAddStarButton.setChecked(song.isStarred());
                        mSongInfoView.setText(song.getSongName() + " - "
                                + song.getSinger());
                        mSongInfoView.requestFocus();
                        mSongInfoView.invalidate();
                    }
                }
                mFreshSongInfo = false;
                break;

            case MSG_SHOW_BIND_START:
                showToast(App.config.bind_start_tips);
                break;

            case MSG_SHOW_BIND_END:
                showToast(App.config.bind_end_tips);
                // The end tip is dismissed tips_tm after it appears.
                mHandler.sendEmptyMessageDelayed(MSG_DISMISS_TOAST, App.config.tips_tm);
                break;

            case MSG_FAIL_TO_LOAD_MUSIC:
                showToast(App.config.req_fail_tips);
                // Scheduled here, on the main thread after clearSongDetails has dropped pending
                // reloads, so that a failure reported from the play thread is still retried.
                mHandler.sendEmptyMessageDelayed(MSG_RELOAD_MUSIC, 2000);
                break;

            case MSG_RELOAD_MUSIC:
                // Retries by dismissing the failure toast, showing the getting-music toast and
                // asking the service for the next song.
                dismissToast();
                mHandler.sendEmptyMessage(MSG_GETTING_MUSIC);
                if (mAudioPlayService != null) {
                    mAudioPlayService.playNext();
                }
                break;

            case MSG_CHECK_MUSIC_STATUS:
                // If the service is not playing, the display is cleared, playback is stopped, the
                // error toast is shown and a reload follows after 2 s. If it is playing, the
                // buffering toast is dismissed.
                if (!mStopByUser && mAudioPlayService != null) {
                    if (!mAudioPlayService.isPlaying()) {
                        clearSongDetails(true);
                        mAudioPlayService.stop();
                        mHandler.sendEmptyMessage(MSG_PLAY_ERROR);
                        mHandler.sendEmptyMessageDelayed(MSG_RELOAD_MUSIC,
                                2000);
                    } else {
                        dismissToast();
                    }
                }
                break;

            case MSG_PLAY_ERROR:
                if (mAudioPlayService != null) {
                    mAudioPlayService.stop();
                }
                showToast(App.config.res_fail_tips);
                break;

            case MSG_SONG_BUFFERING:
                // Removing pending copies first means bursts of buffering requests show the toast
                // once.
                mHandler.removeMessages(MSG_SONG_BUFFERING);
                showToast(getString(R.string.buffering));
                break;

            case MSG_DISMISS_TOAST:
                dismissToast();
                break;

            case MSG_GETTING_MUSIC:
                mHandler.removeMessages(MSG_GETTING_MUSIC);
                showToast(getString(R.string.getting_music));
                break;
            }
        }
    };

    /**
     * Posted to the UI thread so player callbacks can call it. With disableButtons set, the
     * buttons fade out and are disabled when the animation ends. Pending progress, name and reload
     * messages are dropped so cleared text is not filled in again.
     */
    private void clearSongDetails(final boolean disableButtons) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mHandler.removeMessages(MSG_UPDATE_SONG_PLAY_PROGRESS);
                mHandler.removeMessages(MSG_UPDATE_SONG_NAME_IMG);
                mHandler.removeMessages(MSG_RELOAD_MUSIC);
                mSongInfoView.setText("");
                mSongTimeView.setText("");
                mImageSwitcher.getNextView();
                mImageSwitcher.setImageDrawable(null);
                mAddStarButton.setChecked(false);
                if (disableButtons) {
                    startButtonAnimation(true);
                }
            }
        });
    }

    private void finishAndStopService() {
        // The stop action reaches the service through its start handling before stopService ends
        // it. Clearing "has_bind" makes the bind tips show on the next launch.
        Intent intent = new Intent(this, AudioPlayerService.class);
        intent.setAction(AudioPlayerService.ACTION_STOP);
        startService(intent);
        stopService(intent);
        PrefsUtils.savePrefString(this, "has_bind", null);
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * The listeners attached in onCreate enable the buttons after a fade-in and disable them after
     * a fade-out.
     */
    private void startButtonAnimation(boolean fadeOut) {
        if (fadeOut) {
            mAddStarButton.startAnimation(mStarButtonFadeOutAnim);
            mSkipButton.startAnimation(mSkipButtonFadeOutAnim);
            mRemoveButton.startAnimation(mRemoveButtonFadeOutAnim);
        } else {
            mAddStarButton.startAnimation(mStarButtonFadeInAnim);
            mSkipButton.startAnimation(mSkipButtonFadeInAnim);
            mRemoveButton.startAnimation(mRemoveButtonFadeInAnim);
        }
    }

    /**
     * The adapter for the channel gallery.
     * 
     */
    private class ChannelListAdapter extends BaseAdapter {
        private static final int ITEM_WIDTH = 100 + 36; // 136
        private static final int ITEM_HEIGHT = 75;

        private Context mContext;

        public ChannelListAdapter(Context context) {
            mContext = context;
        }

        public int getCount() {
            return mChannelList.size();
        }

        public long getItemId(int i) {
            return i;
        }

        public Object getItem(int i) {
            return mChannelList.get(i);
        }

        public View getView(int i, View view, ViewGroup group) {
            TextView tv = null;
            // A TextView is styled only when no view is supplied for reuse. A recycled view just
            // receives the new text and tag.
            if (view == null) {
                tv = new TextView(mContext);
                tv.setLayoutParams(new Gallery.LayoutParams(
                        LayoutParams.WRAP_CONTENT, ITEM_HEIGHT));
                tv.setTextAppearance(mContext,
                        android.R.style.TextAppearance_Large);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
                tv.setSingleLine();
                tv.setTextColor(getResources().getColorStateList(
                        R.color.gallery_fg_bkg));
                tv.setGravity(Gravity.CENTER);
            } else {
                tv = (TextView)view;
            }
            String channelName = mChannelList.get(i).channelName;
            // Drop a trailing "channel" suffix from the name
            int index = channelName.indexOf("频道");
            // The suffix is dropped only when it ends the name and is not the whole name. For
            // example, a four-character name ending in it has index 2, equal to 4 - 2, so the
            // first two characters remain.
            if (index > 0 && index == channelName.length() - 2)
                channelName = channelName.substring(0, index);
            tv.setText(channelName);
            // The tag records the item's position in the list.
            tv.setTag(new Integer(i));
            return tv;
        }
    }

    private class GalleryItemSelectedListener implements OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> adapter, View view, int i,
                long id) {
            // Dropping the pending change before queueing a new one means quick scrolling acts
            // only on the last item. That item takes effect 2 s after it is selected.
            mHandler.removeMessages(MSG_SCROLL_GALLERY);
            SimpleChannel channel = mChannelList.get(i);
            // Settling on the channel that is already current queues nothing.
            if (!channel.getChannelId().equals(mCurrentChannelId)) {
                requestChangeChannelId(channel.getChannelId(), 2 * 1000);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapter) {
            // Do nothing
        }
    }

    /**
     * List loads and the channel picker pass 0; gallery scrolls pass 2000 ms. The id travels in
     * the message's data under "cid".
     */
    private void requestChangeChannelId(String cid, long delay) {
        Message msg = mHandler.obtainMessage(MSG_SCROLL_GALLERY);
        Bundle data = new Bundle();
        data.putString("cid", cid);
        msg.setData(data);
        mHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * Builds the ImageSwitcher's views as 191 dp squares converted to pixels. For example, at
     * density 1.5, 191 * 1.5 = 286.5 truncates to 286 px.
     */
    public View makeView() {
        ImageView view = new ImageView(this);
        view.setBackgroundColor(0);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        float density = getResources().getDisplayMetrics().density;
        view.setLayoutParams(new ImageSwitcher.LayoutParams((int)(191 * density),
                (int)(191 * density)));
        return view;
    }

    private void saveChannelList(List<SimpleChannel> channelList) {
        // Writes one {"id","name","image"} object per channel, the format LoadPrefChannelTask
        // reads back. A channel that fails to serialize is left out.
        JSONArray jsonArray = new JSONArray();
        for (SimpleChannel simpleChannel : channelList) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("id", simpleChannel.getChannelId());
                jsonObject.put("name", simpleChannel.getChannelName());
                jsonObject.put("image", simpleChannel.getChannelImageURL());
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        PrefsUtils.savePrefString(this, PREF_CHANNEL_LIST, jsonArray.toString());
    }

    public class LoadChannelListTask extends
            AsyncTask<String, Void, List<SimpleChannel>> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<SimpleChannel> doInBackground(String... params) {
            // Runs on a background thread. A null or empty server answer yields an empty list, so
            // onPostExecute keeps the list already shown.
            String deviceId = params[0];
            List<ChannelModel> list = RequestManager.getInstance().getChannelList(deviceId, true);
            List<SimpleChannel> scList = new ArrayList<SimpleChannel>();
            if (list == null || list.size() <= 0) {
                return scList;
            }
            for (int i = 0; i < list.size(); ++i) {
                ChannelModel channelModel = list.get(i);
                scList.add(new SimpleChannel(channelModel.getChannelId(),
                        channelModel.getChannelName(), channelModel
                                .getChannelImageSrc()));
            }
            return scList;
        }

        @Override
        protected void onPostExecute(List<SimpleChannel> simpleList) {
            // An unfinished cache load is stopped by both its own flag and cancel(true). The flag
            // halts its parsing loop and makes its onPostExecute return, so the older cached list
            // cannot replace this one.
            if ((mLoadPrefChannelTask != null)
                    && (!Status.FINISHED.equals(mLoadPrefChannelTask
                            .getStatus()))) {
                mLoadPrefChannelTask.cancelTask();
                mLoadPrefChannelTask.cancel(true);
            }
            if ((simpleList == null) || (simpleList.size() <= 0)) {
                return;
            }
            mChannelList.clear();
            mChannelList.addAll(simpleList);

            boolean userChannelExists = false;
            for (int i = 0; i < mChannelList.size(); ++i) {
                SimpleChannel ch = mChannelList.get(i);
                if (ch.getChannelId().equals(mCurrentChannelId)) {
                    userChannelExists = true;
                    break;
                }
            }
            // The channel the user last played may have been dropped by the server. It is re-added
            // from the name and image saved by saveCurrentChannel, and without them the selection
            // falls back to a default.
            if (!userChannelExists) {
                String name = PrefsUtils.loadPrefString(PlayActivity.this,
                        PREF_CURRENT_CHANNEL_NAME);
                String image = PrefsUtils.loadPrefString(PlayActivity.this,
                        PREF_CURRENT_CHANNEL_IMAGE);
                if (name != null && image != null) {
                    SimpleChannel ch = new SimpleChannel(mCurrentChannelId,
                            name, image);
                    mChannelList.add(ch);
                } else {
                    mCurrentChannelId = null;
                }
            }
            // The gallery is refreshed before a channel is chosen, so the selection index below
            // exists in the adapter.
            mAdapter.notifyDataSetChanged();
            String cid;
            // Without a current channel, the server's default channel id is used when it is
            // non-empty; otherwise the first fetched channel is used.
            if (mCurrentChannelId == null) {
            	RequestManager rm = RequestManager.getInstance();
            	String defaultChannel = rm.getDefaultChannelID();
            	if(!"".equals(defaultChannel)) {
            		cid = defaultChannel;
            	} else {
            		cid = simpleList.get(0).getChannelId();
            	}
            } else {
                cid = mCurrentChannelId;
            }

            // After selecting the channel, the list and today's date are saved, so launches later
            // the same day skip the fetch.
            requestChangeChannelId(cid, 0);
            saveChannelList(mChannelList);
            saveUpdateChannelListTime();
        }

    }

    private class LoadPrefChannelTask extends
            AsyncTask<Void, Void, List<SimpleChannel>> {
        /**
         * Set by cancelTask. It is checked both in the parsing loop and in onPostExecute.
         */
        private boolean canceled = false;

        @Override
        protected List<SimpleChannel> doInBackground(Void... params) {
            String jsonString = PrefsUtils.loadPrefString(PlayActivity.this,
                    PREF_CHANNEL_LIST);
            List<SimpleChannel> list = new ArrayList<SimpleChannel>();
            if (TextUtils.isEmpty(jsonString)) {
                // Null means there is nothing cached to show; onPostExecute then returns and
                // leaves the list untouched.
                return null;
            }
            try {
                JSONArray jsonArray = new JSONArray(jsonString);
                for (int i = 0; i < jsonArray.length() && !canceled; ++i) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String id = jsonObject.optString("id");
                    String name = jsonObject.optString("name");
                    String image = jsonObject.optString("image");
                    // Entries without an id or name are skipped. An empty image string is
                    // accepted.
                    if (TextUtils.isEmpty(id) || TextUtils.isEmpty(name))
                        continue;
                    SimpleChannel simpleChannel = new SimpleChannel(id, name,
                            image);
                    list.add(simpleChannel);
                }
                return list;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<SimpleChannel> channelList) {
            if (canceled || channelList == null) {
                return;
            }
            mChannelList.clear();
            mChannelList.addAll(channelList);
            mAdapter.notifyDataSetChanged();
            // With no saved channel, the first cached entry is selected.
            String cid = mCurrentChannelId == null ? channelList.get(0)
                    .getChannelId() : mCurrentChannelId;
            requestChangeChannelId(cid, 0);
        }

        public void cancelTask() {
            canceled = true;
        }

    }

    /**
     * Sets the button's enabled state when its fade animation ends. onCreate creates one listener
     * per button and direction.
     */
    private class ButtonAnimationListener implements AnimationListener {
        private View mButton;
        private boolean mEnable;

        public ButtonAnimationListener(View btn, boolean enable) {
            mButton = btn;
            mEnable = enable;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mButton.setEnabled(mEnable);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * The fade-in listener does nothing. The fade-out listener closes the popup at its end, which
     * is how dismissToast actually hides the toast.
     */
    private class ToastAnimationListener implements AnimationListener {
        private boolean mFadeIn;

        private ToastAnimationListener(boolean fadeIn) {
            mFadeIn = fadeIn;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (!mFadeIn)
                mPopupWindow.dismiss();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

	private void showToast(String text) {
        // A pending dismissal is cancelled, and any visible popup is closed, so the new text gets
        // its full display time.
        mHandler.removeMessages(MSG_DISMISS_TOAST);
        if (mPopupWindow.isShowing())
            mPopupWindow.dismiss();
        if (!TextUtils.isEmpty(text)) {
        	// Text exactly six characters long is padded with a space on each side, making eight.
        	if(text.length() == 6) {
        		text = " " + text + " ";
        	}
        	
            mToastTextView.setText(text);
            // The offset centres the toast on the skip button's row. For example, a parent top of
            // 20, a panel top of 300 and a skip-button top of 40 give 320 + 20 - 11 = 329, and the
            // popup shows 40 px higher, at 289.
            if (mToastOffsetY < 0) {
                int top = ((View) mSkipButton.getParent()).getTop() + mSongDetailsPanel.getTop();
                int skipButtonTop = mSkipButton.getTop();
                int toastHeight = 22;
                mToastOffsetY = top + (skipButtonTop >> 1) - (toastHeight >> 1);
            }

            mPopupWindow.showAtLocation(mAddStarButton,
                    Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                    0, mToastOffsetY - 40);
            mToastTextView.startAnimation(mToastFadeInAnimation);
        }
    }

    private void dismissToast() {
        // Only starts the fade-out. The popup closes when ToastAnimationListener sees the
        // animation end.
        mToastTextView.startAnimation(mToastFadeOutAnimation);
    }

    private void sendSkipTaste(final SimpleChannel oldChannel,
            final SongModel oldSong) {
        // Does nothing without both a song and a channel. Otherwise the skip is reported from a
        // new thread.
        if (oldSong == null || oldChannel == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                RequestManager rm = RequestManager.getInstance();
                rm.markSongSkipped(mDeviceId, oldSong.getSongId(),
                        oldChannel.getChannelId());
            }
        }).start();
    }
}
