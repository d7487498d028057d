/*
 * Android helpers. getChannelImageId returns the same default drawable for every channel id.
 * getCachePath finds or creates a kuworadio/cache directory on external storage and returns its
 * path with a trailing slash. It returns an empty string when storage is not mounted, is not a
 * directory, or a folder cannot be made.
 */
package cn.zenrevik.radioplayer.util;

import android.os.Environment;
import android.util.Log;

import cn.zenrevik.radioplayer.R;

import java.io.File;

public class Utils {

    /**
     * The channelId argument is ignored.
     */
    public final static int getChannelImageId(String channelId) {
        return R.drawable.default_channel_image;
    }


    public final static String getCachePath() {
        String ss = Environment.getExternalStorageState();
        if (ss.equals(Environment.MEDIA_MOUNTED)) {
            File extpath = Environment.getExternalStorageDirectory();
            if (extpath.isDirectory()) {
                Log.d("Utils:getCachePath", "external storage is dir.");
                String fpath = extpath.getAbsolutePath();
                fpath = fpath + "/kuworadio";
                File newfile = new File(fpath);
                // isDirectory is checked first, so mkdir runs only when the folder is absent.
                // mkdir creates a single level, which works because extpath was already confirmed
                // to be a directory.
                if ((newfile.isDirectory()) || newfile.mkdir()) {
                    // check if cache folder present
                    fpath = fpath + "/cache";
                    File cacheFile = new File(fpath);
                    if (cacheFile.isDirectory()) {
                        return fpath + "/";
                    } else {
                        boolean ok = cacheFile.mkdir();
                        if (ok) {
                            // make cache folder ok
                            return fpath + "/";
                        } else {
                            // failed disable cache
                            return "";
                        }
                    }
                }
            }

        }
        return "";
    }
}
