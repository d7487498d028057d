package cn.zenrevik.radioplayer.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.zenrevik.radioplayer.InvalidModelString;

import org.junit.Test;

/** The server's channel and song lines, as RequestManager hands them on. */
public class ModelTest {

    @Test(expected = InvalidModelString.class)
    public void aChannelLineWithAnEmptyImageIsRejected() throws Exception {
        // Nothing follows the last tab, so the image field is empty or absent, and parse rejects
        // it either way.
        ChannelModel.parse("-1\t流行频道\t");
    }

    @Test
    public void aChannelIsPrivateUnlessItsIdStartsWithADash() throws Exception {
        ChannelModel open = ChannelModel.parse("-1\t流行频道\thost:80/img/pop.png");
        assertFalse(open.isPrivateChannel());
        assertEquals("http://host:80/img/pop.png", open.getChannelImageSrc());
        // "101" has no leading dash, so this channel is private, while "-1" above is not.
        assertTrue(ChannelModel.parse("101\t私人频道\thttp://host/p.png").isPrivateChannel());
    }

    @Test(expected = InvalidModelString.class)
    public void aSongLineWithoutItsStarredFlagIsRejected() throws Exception {
        SongModel.parse("1001\t晴天\t周杰伦\t30\thost/i.png\thost/s.mp3");
    }

    @Test
    public void aSongKeepsABadLengthAsZeroAndOnlyZeroIsUnstarred() throws Exception {
        SongModel song = SongModel.parse("1001\t晴天\t周杰伦\tlong\thost/i.png\thost/s.mp3\t0");
        assertEquals(0, song.getSongLength());
        assertFalse(song.isStarred());
        assertEquals("http://host/s.mp3", song.getSongSrc());
        // A flag of 2 also counts as starred, so any value other than 0 does.
        assertTrue(SongModel.parse("1001\t晴天\t周杰伦\t30\thost/i.png\thost/s.mp3\t2").isStarred());
    }

    @Test
    public void aSecureAddressIsKeptAsItIs() throws Exception {
        SongModel song = SongModel.parse("1001\t晴天\t周杰伦\t30\thttps://host/i.png\thttps://host/s.mp3\t0");
        assertEquals("https://host/i.png", song.getSingerImageSrc());
        assertEquals("https://host/s.mp3", song.getSongSrc());
    }
}
