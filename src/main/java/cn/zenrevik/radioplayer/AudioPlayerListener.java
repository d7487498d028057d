/*
 * Callbacks a player uses to report song preparation, start, completion with played time, errors
 * and singer image updates.
 */
package cn.zenrevik.radioplayer;

import cn.zenrevik.radioplayer.model.SongModel;

public interface AudioPlayerListener {

	void onSongComplete(SongModel song, int playedtime);

	void onSongStart(SongModel song);

	void onPlayError(SongModel song);

	void onPrepareError(SongModel song);
	 
	void onSongPrepare(SongModel song);

	void onUpdateSingerImage(String songId, String imgUrl, byte[] imgData);
}
