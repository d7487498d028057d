/*
 * Holds one song and builds it either from a tab-separated record through parse or from an Android
 * Parcel through CREATOR. parse expects exactly seven fields: id, name, singer, length, singer
 * image, song address and starred flag. parse never sets channelId, so it stays null until a
 * caller assigns it. writeToParcel and readFromParcel must keep the same field order, with the
 * starred flag carried as an int.
 */
package cn.zenrevik.radioplayer.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.zenrevik.radioplayer.InvalidModelString;
import cn.zenrevik.radioplayer.util.StringUtils;

public class SongModel implements Parcelable {

    public String getChannelId() {
        return channelId;
    }

    public String channelId;
    public String songId;
    public String songName;
    public String singer;
    public int songLength;
    public String singerImageSrc;
    public String songSrc;
    public boolean starred;

    public static final Parcelable.Creator<SongModel> CREATOR = new Creator<SongModel>() {

        @Override
        public SongModel createFromParcel(Parcel parcel) {
            SongModel sm = new SongModel();
            sm.readFromParcel(parcel);
            return sm;
        }

        @Override
        public SongModel[] newArray(int size) {
            return new SongModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.channelId);
        parcel.writeString(this.songId);
        parcel.writeString(this.songName);
        parcel.writeString(this.singer);
        parcel.writeInt(this.songLength);
        parcel.writeString(this.singerImageSrc);
        parcel.writeString(this.songSrc);
        // The boolean travels as 1 or 0, and readFromParcel turns only 1 back into true.
        parcel.writeInt(this.starred ? 1 : 0);
    }

    public void readFromParcel(Parcel parcel) {
        this.channelId = parcel.readString();
        this.songId = parcel.readString();
        this.songName = parcel.readString();
        this.singer = parcel.readString();
        this.songLength = parcel.readInt();
        this.singerImageSrc = parcel.readString();
        this.songSrc = parcel.readString();
        this.starred = parcel.readInt() == 1;
    }

    public String getSongId() {
        return songId;
    }

    public String getSongName() {
        return songName;
    }

    public String getSinger() {
        return singer;
    }

    public int getSongLength() {
        return songLength;
    }

    public String getSingerImageSrc() {
        return singerImageSrc;
    }

    public String getSongSrc() {
        return songSrc;
    }

    public boolean isStarred() {
        return starred;
    }

    public static SongModel parse(String songString) throws InvalidModelString {
        if (StringUtils.isEmpty(songString)) {
            throw new InvalidModelString("Song string cannot be empty");
        }

        // split drops trailing empty fields, so a record whose last field is empty yields fewer
        // than seven parts and is rejected.
        String parts[] = songString.split("\t");
        if (parts.length != 7) {
            throw new InvalidModelString("Song string parts invalid, length:" + parts.length);
        }

        SongModel sm = new SongModel();
        sm.songId = parts[0];
        sm.songName = parts[1];
        sm.singer = parts[2];
        try {
            // A non-numeric length such as "3:45" leaves songLength at its default 0 instead of
            // failing the whole record.
            sm.songLength = Integer.parseInt(parts[3]);
        } catch (NumberFormatException e) {
            // do nothing
        }
        // Both addresses get an http scheme prefixed when they lack one.
        sm.singerImageSrc = StringUtils.correctURL(parts[4]);
        sm.songSrc = StringUtils.correctURL(parts[5]);
        // Any value other than the exact string "0" counts as starred, so "1" or "yes" both give
        // true.
        sm.starred = !"0".equals(parts[6]);
        return sm;
    }
}
