/*
 * Shows the channels passed in the launching intent under "channelList" and marks the one whose id
 * came as "preSelectedCid". A tapped row returns its id as "cid" with RESULT_OK, and the back
 * button returns RESULT_CANCELED. An inner adapter reuses row views through a holder and loads
 * channel images with AsyncImageLoader, keeping drawables in an array indexed by row position.
 */
package cn.zenrevik.radioplayer;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.zenrevik.radioplayer.model.SimpleChannel;

import java.util.ArrayList;
import java.util.List;

public class ChannelListActivity extends ListActivity implements View.OnClickListener {

	private static final boolean DEBUG = App.DEBUG;

	private static final String TAG = "ChannelListActivity";
	private String mSelectedChannelId;
	private List<SimpleChannel> mChannelList = new ArrayList<SimpleChannel>();

	private BaseAdapter mAdapter;

	private Button mBackButton;

	/**
	 * A slot is filled only when loadDrawable returns a cached drawable at once; images delivered
	 * later through the callback are not stored, so those rows call loadDrawable again on their
	 * next bind and then find the cache file if the download saved it.
	 */
	private Drawable[] mImages;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.channel_list_layout);
		mBackButton = (Button) findViewById(R.id.btn_back);
		mBackButton.setOnClickListener(this);

		Intent intent = getIntent();
		mChannelList = intent.getParcelableArrayListExtra("channelList");
		mSelectedChannelId = intent.getStringExtra("preSelectedCid");
		if (mChannelList == null) {
			Log.e(TAG, "channel id not contained, exit");
		}
		mAdapter = new ChannelListAdapter(ChannelListActivity.this);
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		setListAdapter(mAdapter);
		// The array is sized after the list is read, because getView indexes it by position.
		mImages = new Drawable[mChannelList.size()];
		getWindow().setFormat(PixelFormat.RGBA_8888);

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		SimpleChannel sm = (SimpleChannel) l.getItemAtPosition(position);
		if (sm != null) {
			mSelectedChannelId = sm.getChannelId();
			mAdapter.notifyDataSetChanged();
			Intent data = new Intent();
			data.putExtra("cid", sm.getChannelId());
			setResult(RESULT_OK, data);
			finish();
		}
	}

	private class ChannelListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		private ChannelListAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mChannelList.size();
		}

		@Override
		public Object getItem(int i) {
			return mChannelList.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.channel_item_layout,
						null, false);
				holder = new ViewHolder();
				holder.channelImgView = (ImageView) convertView
						.findViewById(R.id.channel_img);
				holder.channelNameView = (TextView) convertView
						.findViewById(R.id.channel_name);
				holder.channelSelectedView = (ImageView) convertView
						.findViewById(R.id.channel_selected_indicator);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			SimpleChannel sc = mChannelList.get(position);
			holder.channelNameView.setText(sc.getChannelName());
			// The selected channel's row gets its own text color and a visible indicator;
			// INVISIBLE keeps the indicator's space so the rows still line up.
			holder.channelNameView.setTextColor(sc.getChannelId().equals(
					mSelectedChannelId) 
					? 0xFF44EFFF : 0xFFFFFFFF);
			holder.channelSelectedView.setVisibility(sc.getChannelId().equals(
					mSelectedChannelId) ? View.VISIBLE : View.INVISIBLE);
			String url = mChannelList.get(position).getChannelImageURL();
			
			// Tagging the view with its URL lets the callback find the view still showing that
			// URL. A recycled view now tagged with another URL is not found, so a late image does
			// not land on the wrong row.
			holder.channelImgView.setTag(url);
			
			if (mImages[position] == null)
			{
				Drawable da = AsyncImageLoader.loadDrawable(url,
						new AsyncImageLoader.ImageCallback() {
							@Override
							public void imageLoaded(Drawable imageDrawable,
									String imageUrl) {
								ImageView imageViewByTag = (ImageView) getListView()
										.findViewWithTag(imageUrl);
								// The view may have scrolled away, or the download may have failed
								// and given null; in either case the row keeps what it already
								// shows.
								if (imageViewByTag != null
										&& imageDrawable != null) {
									imageViewByTag.setImageDrawable(imageDrawable);
								}
							}
						});
				
				// A null return means no cached image was ready, so the default channel image is
				// shown until the callback arrives.
				if (da != null)
				{
					holder.channelImgView.setImageDrawable(da);
					mImages[position] = da;
				}
				else
				{
					holder.channelImgView.setImageResource(R.drawable.default_channel_image);
				}
			}
			else
			{
				holder.channelImgView.setImageDrawable(mImages[position]);
			}
			
			return convertView;
		}

		class ViewHolder {
			ImageView channelImgView;
			TextView channelNameView;
			ImageView channelSelectedView;
		}
	}

	@Override
	public void onClick(View v) {
		if (mBackButton == v) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
