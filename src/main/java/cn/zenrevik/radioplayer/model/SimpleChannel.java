/*
 * Holds a channel's id, name and image address so they can be passed through an Android Parcel.
 * writeToParcel writes the three strings in a fixed order, and readFromParcel reads them back in
 * that same order. CREATOR uses readFromParcel to rebuild an instance, starting from the
 * no-argument constructor and then filling the fields.
 */
package cn.zenrevik.radioplayer.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SimpleChannel implements Parcelable {

    public static final Parcelable.Creator<SimpleChannel> CREATOR = new Parcelable.Creator<SimpleChannel>() {

        @Override
        public SimpleChannel createFromParcel(Parcel parcel) {
            SimpleChannel sc = new SimpleChannel();
            sc.readFromParcel(parcel);
            return sc;
        }

        @Override
        public SimpleChannel[] newArray(int size) {
            return new SimpleChannel[size];
        }
    };

    public String channelId;
    public String channelName;
    public String channelImageURL;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(channelId);
        parcel.writeString(channelName);
        parcel.writeString(channelImageURL);
    }

    /**
     * Fields must be read in exactly the order writeToParcel wrote them, or values land in the
     * wrong fields.
     */
    public void readFromParcel(Parcel in) {
        channelId = in.readString();
        channelName = in.readString();
        channelImageURL = in.readString();
    }

    public SimpleChannel() {
    }

    public SimpleChannel(String channelId, String channelName, String channelImageURL) {
        this.channelId = channelId;
        this.channelName = channelName;
        this.channelImageURL = channelImageURL;
    }

    public String getChannelId() {
        return this.channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getChannelImageURL() {
        return channelImageURL;
    }
}
