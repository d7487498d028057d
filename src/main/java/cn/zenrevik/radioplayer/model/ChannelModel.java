/*
 * Parses one tab-separated channel record into a ChannelModel. The text is split on tabs into
 * exactly three fields: id, name and image address. The image address gets an http scheme when it
 * lacks one. A leading '-' on the id marks the channel as not private.
 */
package cn.zenrevik.radioplayer.model;

import cn.zenrevik.radioplayer.InvalidModelString;
import cn.zenrevik.radioplayer.util.StringUtils;

public class ChannelModel {

    public String channelId;
    public String channelName;
    public String channelImageSrc;
    public boolean privateChannel; //是否私有频道

    public String getChannelId() {
        return channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getChannelImageSrc() {
        return channelImageSrc;
    }

    public boolean isPrivateChannel() {
        return privateChannel;
    }

    public static ChannelModel parse(String channelString) throws InvalidModelString {
        if (StringUtils.isEmpty(channelString)) {
            throw new InvalidModelString("Channel string cannot be empty:" + channelString);
        }

        ChannelModel cm = new ChannelModel();
        String[] parts = channelString.split("\t");
        // split drops trailing empty fields, so "7\tPop\t" gives two parts and is rejected here,
        // as is any record with four or more fields.
        if (parts.length != 3) {
            throw new InvalidModelString("Channel string parts invalid, length:" + parts.length);
        }

        cm.channelId = parts[0];
        //检查是否私有频道
        cm.privateChannel = (parts[0].charAt(0) != '-');
        cm.channelName = parts[1];
        cm.channelImageSrc = StringUtils.correctURL(parts[2]);
        return cm;
    }
}
