/*
 * Loads a drawable for an image URL through a disk cache. If a cached file is readable,
 * loadDrawable returns its drawable at once. Otherwise it returns null and downloads on a new
 * thread through loadImageFromUrl, which saves the bytes when a cache path exists. The result is
 * posted to a Handler, so imageLoaded runs on the thread that called loadDrawable.
 */
package cn.zenrevik.radioplayer;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import cn.zenrevik.radioplayer.util.Base64Coder;
import cn.zenrevik.radioplayer.util.ByteToInputStream;
import cn.zenrevik.radioplayer.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

class AsyncImageLoader {

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	public static Drawable loadDrawable(final String imageUrl,
			final ImageCallback imageCallback) {

		// The extension is everything from the last dot, lowercased; for "x/Logo.PNG" it is
		// ".png".
		String extension = imageUrl.substring(imageUrl.lastIndexOf('.'))
				.toLowerCase();

		String basePath = Utils.getCachePath();

		if (basePath.length() != 0) {

			// The file name is the encoded URL plus the extension, so each distinct URL gets its
			// own file; an empty cache path skips caching.
			basePath = basePath
					+ Base64Coder.encodeString(imageUrl, "UTF-8", "mobile")
					+ extension;

			File f = new File(basePath);
			if (f.exists() && f.canRead()) {
				return Drawable.createFromPath(basePath);
			}
		}

		final String savePath = basePath;

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Drawable) message.obj, imageUrl);
			}
		};

		new Thread() {

			@Override
			public void run() {
				Drawable drawable = loadImageFromUrl(imageUrl, savePath);
				// The message carries the drawable in obj, which is null when loading failed.
				Message message = handler.obtainMessage(0, drawable);
				handler.sendMessage(message);
			}

		}.start();
		return null;
	}

	public static Drawable loadImageFromUrl(String url, String savePath) {
		URL address;
		InputStream is = null;

		Drawable da = null;

		try {
			address = new URL(url);
			is = (InputStream) address.getContent();

			// With a cache path, the whole stream is read into bytes and written to the file, and
			// the drawable is then decoded from that file.
			if (savePath.length() > 0) {

				byte[] isbyte = ByteToInputStream.input2byte(is);

				FileOutputStream fos = new FileOutputStream(savePath);

				try {
					fos.write(isbyte);
				} finally {
					fos.close();
				}

			}

			// Without a disk cache, the drawable is built from the downloaded stream itself.
			da = savePath.length() > 0 ? Drawable.createFromPath(savePath) : Drawable.createFromStream(is, url);

		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// A partly written cache file would be taken for the image on the next load.
			new File(savePath).delete();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}

		return da;
	}
}
