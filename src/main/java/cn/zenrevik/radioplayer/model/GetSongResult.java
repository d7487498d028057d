/*
 * Holds a channel id together with a list of SongModel entries.
 */
package cn.zenrevik.radioplayer.model;

import java.util.List;

public class GetSongResult {

    public String channelId;
    public List<SongModel> songList;
}
