/*
 * Talks to the radio server over HTTP GET and turns its line-based replies into channel lists,
 * song batches and a Config. Each request encodes its name/value pairs as UTF-8 into a query
 * string, appends it to API_BASE, and passes the URL to processRequest. processRequest wraps the
 * body stream from processRawRequest in a GBK reader, while getRawBytes reads that raw stream
 * straight into a byte array. List replies start with a status line that must read "success", then
 * a header line, then one model per line. The shared singleton keeps one piece of state, the
 * default channel ID taken from the last channel-list reply.
 */
package cn.zenrevik.radioplayer;

import cn.zenrevik.radioplayer.model.ChannelModel;
import cn.zenrevik.radioplayer.model.GetSongResult;
import cn.zenrevik.radioplayer.model.SongModel;
import cn.zenrevik.radioplayer.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Every request opens its own DefaultHttpClient, so no connection state carries over from one call
 * to the next.
 */
public class RequestManager {
	private static final Logger log = Logger.getLogger(RequestManager.class.getName());
	private static final boolean DEBUG = false;

	/**
	 * The server's base address, from the system property radioplayer.server when it is set.
	 */
	private static final String SERVER = System.getProperty("radioplayer.server", "http://gxh2.zenrevik.cn");
	/**
	 * Base URL for query-string requests. getConfig fetches its file under SERVER instead.
	 */
	private String API_BASE = SERVER + "/custom.rd";
	/**
	 * Stays empty until a channel-list reply reaches its second line, and each later such reply
	 * overwrites it.
	 */
	private String mDefaultChannelID = "";

	public String getDefaultChannelID() {
		return mDefaultChannelID;
	}

	// Singleton
	private static RequestManager ourInstance = new RequestManager();

	/**
	 * The instance is created eagerly when the class loads, so no locking is needed here.
	 */
	public static RequestManager getInstance() {
		return ourInstance;
	}

	private RequestManager() {
	}

	/**
	 * Returns the channels listed after the two header lines. It returns an empty list when there
	 * is no body or the status is not success, and null only when reading throws IOException.
	 * fetchCustomList sends personal=1 instead of 0.
	 */
	public List<ChannelModel> getChannelList(String deviceId, boolean fetchCustomList) {
		List<NameValuePair> pairList = new ArrayList<NameValuePair>();

		pairList.add(new BasicNameValuePair("qtype", "getsimplechannel"));
		pairList.add(new BasicNameValuePair("mcode", deviceId));
		pairList.add(new BasicNameValuePair("personal", fetchCustomList? "1" : "0"));
		pairList.add(new BasicNameValuePair("stype", "android"));
		pairList.add(new BasicNameValuePair("ver", "kwradio_ar_0.9.1.3"));
		pairList.add(new BasicNameValuePair("flag", "1"));

		// Pairs are encoded in insertion order with '+' for spaces, e.g. a deviceId of "ab 1"
		// becomes mcode=ab+1.
		String paramStr = URLEncodedUtils.format(pairList, "UTF-8");

		BufferedReader br = null;

		try {
			List<ChannelModel> list = new ArrayList<ChannelModel>();
			br = processRequest( API_BASE + "?" + paramStr);

			if (br != null) {
				log.info("get channel list request returns with data!");
			}
			else {
				// A non-200 status or a reply with no entity gives an empty list rather than null.
				return list;
			}

			String line;
			int i = 0;

			while ((line = br.readLine()) != null) {
				i++;

				if (i == 1) {
					if (!"success".equals(line)) {
						// The finally block still closes the reader on this early return.
						return list;
					}
				}
				else if (i == 2) {
					// Stored before any channel is parsed, so a reply that lists no channels still
					// updates the default.
					mDefaultChannelID = line;
				}
				else {
					try {
						ChannelModel cm = ChannelModel.parse(line);
						list.add(cm);
					} catch (InvalidModelString invalidModelString) {
						// A malformed line is logged and skipped, and the lines after it are still
						// parsed.
						invalidModelString.printStackTrace();
						log.severe(invalidModelString.getMessage());
					}
				}
			}

			return list;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {

				}
			}
		}

		// Reached only after an IOException, so callers must handle null as well as an empty list.
		return null;
	}

	/**
	 * Unlike getChannelList, this never returns null. On any failure the caller gets a result
	 * whose songList is empty or partly filled, and whose channelId is not set by this method.
	 */
	public GetSongResult getSongList(String deviceId, String channelId, int count) {

		GetSongResult result = new GetSongResult();

		List<NameValuePair> pairList = new ArrayList<NameValuePair>();

		pairList.add(new BasicNameValuePair("qtype", "getmusic"));
		pairList.add(new BasicNameValuePair("mcode", deviceId));
		pairList.add(new BasicNameValuePair("fidlist", channelId));
		// count is sent as decimal text, e.g. 10 becomes size=10.
		pairList.add(new BasicNameValuePair("size", count + ""));
		pairList.add(new BasicNameValuePair("stype", "android"));
		pairList.add(new BasicNameValuePair("ver", "kwradio_ar_0.9.1.3"));

		String paramStr = URLEncodedUtils.format(pairList, "UTF-8");

		BufferedReader br = null;

		try {
			List<SongModel> list = new ArrayList<SongModel>();
			// The list is attached before the request so that every exit path, including
			// IOException, returns a non-null list.
			result.songList = list;

			br = processRequest( API_BASE + "?" + paramStr);

			if (br != null) {
				String line;
				int i = 0;
				String receivedChannelId = null;

				while ((line = br.readLine()) != null) {
					i++;

					if (i == 1) {
						if (!"success".equals(line)) {
							// A non-success status stops reading and returns the still-empty list.
							break;
						}
					}
					else if (i == 2) {
						// The header must have exactly two tab-separated fields, and only the
						// first, the channel ID, is kept. E.g. "12<tab>5" sets channelId to 12,
						// while "12" alone ends the loop with no songs.
						String[] parts = line.split("\t");
						if (parts.length == 2) {
							result.channelId = parts[0];
							receivedChannelId = parts[0];
						}
						else {
							log.severe("Result of getting song list error");
							break;
						}
					}
					else {
						try {
							SongModel sm = SongModel.parse(line);
							// Each song is tagged with the channel ID from the header line.
							sm.channelId = receivedChannelId;
							list.add(sm);
						} catch (InvalidModelString invalidModelString) {
							invalidModelString.printStackTrace();
							log.severe(invalidModelString.getMessage());
						}
					}
				}

			}
			return result;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {

				}
			}
		}

		// This is the same object as on the try path. After an IOException it holds whatever songs
		// were parsed before the failure.
		return result;
	}

	/**
	 * The markSong* methods differ only in the mtaste code they pass to setTaste.
	 */
	public void markSongSkipped(String deviceId, String songId, String cid) {
		// -2 跳过（在点击“下一首”的时候提交）
		setTaste(deviceId, songId, "-2", cid);
	}

	public void markSongRemoved(String deviceId, String songId, String cid) {
		// -1 删除（已收听列表中“删除”按钮）
		setTaste(deviceId, songId, "-1", cid);
	}

	public void markSongLike(String deviceId, String songId, String cid) {
		// 1 喜欢
		setTaste(deviceId, songId, "1", cid);
	}

	public void markSongDislike(String deviceId, String songId, String cid) {
		// 0 不喜欢
		setTaste(deviceId, songId, "0", cid);
	}

	public void markSongComplete(String deviceId, String songId, String cid) {
		// 2 收听完成
		setTaste(deviceId, songId, "2", cid);
	}

	/**
	 * 获取配置信息
	 */
	public Config getConfig() {
		BufferedReader br = null;

		try {
			// The config file sits directly under SERVER rather than API_BASE and takes no query
			// string. Returns null when there is no body or on IOException.
			br = processRequest(SERVER + "/radio/radio.conf");
			if (br == null) return null;
			Config config = new Config();

			String line;

			while ((line = br.readLine()) != null) {
				// Lines have the form [NAME]value, and any text before '[' is dropped. E.g.
				// "x[TIPS_TM]3000" gives first=1 and last=9, so the name is "[TIPS_TM]" and the
				// value is "3000".
				int first = line.indexOf('[');
				int last = line.indexOf(']', first+1);

				// Skips lines without '[' and lines ending in ']', so an empty value never
				// overwrites a field.
				if (first < 0 || line.length() <= last + 1) continue;

				String param_name = line.substring(first, last+1);
				String param_value = line.substring(last+1);

				if ("[NET_ERR_TIPS]".equals(param_name)) {
					config.net_err_tips = param_value;
				}
				else if ("[BIND_START_TIPS]".equals(param_name)) {
					config.bind_start_tips = param_value;
				}
				else if ("[BIND_END_TIPS]".equals(param_name)) {
					config.bind_end_tips = param_value;
				}
				else if ("[REQ_FAIL_TIPS]".equals(param_name)) {
					config.req_fail_tips = param_value;
				}
				else if ("[RES_FAIL_TIPS]".equals(param_name)) {
					config.res_fail_tips = param_value;
				}
				else if ("[CLOSE_TIPS]".equals(param_name)) {
					config.close_tips = param_value;
				}
				else if ("[OPEN_TIPS]".equals(param_name)) {
					config.open_tips = param_value;
				}
				else if ("[STARTUP_LOAD_TM]".equals(param_name)) {
					config.startup_load_tm = StringUtils.parseInt(param_value, config.startup_load_tm);
				}
				else if ("[TIPS_TM]".equals(param_name)) {
					config.tips_tm = StringUtils.parseInt(param_value, config.tips_tm);
				}
				else if ("[INFO_SWITCH_TM]".equals(param_name)) {
					config.info_switch_tm = StringUtils.parseInt(param_value, config.info_switch_tm);
				}
				else if ("[SLIDE_STOP_TM]".equals(param_name)) {
					config.slide_stop_tm = StringUtils.parseInt(param_value, config.slide_stop_tm);
				}
				else if ("[PLAY_FAIL_TM]".equals(param_name)) {
					config.play_fail_tm = StringUtils.parseInt(param_value, config.play_fail_tm);
				}
				else if ("[TRY_CNT]".equals(param_name)) {
					config.try_cnt = StringUtils.parseInt(param_value, config.try_cnt);
				}
			}

			// A file with no recognised keys still yields a Config, with all fields left at their
			// initial values.
			return config;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	/**
	 * The reply's first line is read and the reader closed, but the outcome is not passed back to
	 * the caller.
	 */
	protected void sendMediaServerIP(String deviceId, String cdnIP) {
		List<NameValuePair> pairList = new ArrayList<NameValuePair>();

		pairList.add(new BasicNameValuePair("qtype", "getip"));
		pairList.add(new BasicNameValuePair("mcode", deviceId));
		pairList.add(new BasicNameValuePair("stype", "android"));
		pairList.add(new BasicNameValuePair("ver", "kwradio_ar_0.9.1.3"));
		pairList.add(new BasicNameValuePair("cdn", cdnIP));

		String paramStr = URLEncodedUtils.format(pairList, "UTF-8");

		try {
			BufferedReader br = processRequest(API_BASE + "?" + paramStr);
			if (br == null) return;
			String line = br.readLine();
			br.close();
			boolean succeeded = "success".equals(line);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Follows the same request pattern as sendMediaServerIP, with the channel sent as fid, the
	 * song as mid and the reason as reason.
	 */
	protected void sendPlayError(String deviceId, String songId, String errReason, String channelId) {
		List<NameValuePair> pairList = new ArrayList<NameValuePair>();

		pairList.add(new BasicNameValuePair("qtype", "playerr"));
		pairList.add(new BasicNameValuePair("mcode", deviceId));
		pairList.add(new BasicNameValuePair("fid", channelId));
		pairList.add(new BasicNameValuePair("mid", songId));
		pairList.add(new BasicNameValuePair("stype", "android"));
		pairList.add(new BasicNameValuePair("ver", "kwradio_ar_0.9.1.3"));
		pairList.add(new BasicNameValuePair("reason", errReason));

		String paramStr = URLEncodedUtils.format(pairList, "UTF-8");

		try {
			BufferedReader br = processRequest(API_BASE + "?" + paramStr);
			if (br == null) return;
			String line = br.readLine();
			br.close();
			boolean succeeded = "success".equals(line);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * code is the mtaste value picked by a markSong* wrapper (-2, -1, 0, 1 or 2). IOExceptions are
	 * printed and not rethrown.
	 */
	protected void setTaste(String deviceId, String songId, String code, String cid) {
		List<NameValuePair> pairList = new ArrayList<NameValuePair>();

		pairList.add(new BasicNameValuePair("qtype", "updatetaste"));
		pairList.add(new BasicNameValuePair("mcode", deviceId));
		pairList.add(new BasicNameValuePair("mid", songId));
		pairList.add(new BasicNameValuePair("mtaste", code));
		pairList.add(new BasicNameValuePair("fid", cid));
		pairList.add(new BasicNameValuePair("stype", "android"));
		pairList.add(new BasicNameValuePair("ver", "kwradio_ar_0.9.1.3"));

		String paramStr = URLEncodedUtils.format(pairList, "UTF-8");
		try {
			BufferedReader br = processRequest(API_BASE + "?" + paramStr);
			if (br == null) return;
			String line = br.readLine();
			br.close();
			boolean succeeded = "success".equals(line);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the whole body into memory at most 1024 bytes per read, e.g. a 2500-byte body takes at
	 * least three reads. Returns null on a non-200 status, a missing entity or IOException.
	 */
	public byte[] getRawBytes(String url) {
		final int MAX = 1024;
		byte[] b = new byte[MAX];
		BufferedInputStream bis = null;

		try {
			InputStream is = processRawRequest(url);

			if (is != null) {
				bis = new BufferedInputStream(is);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int bytesRead;

				// read returns -1 at end of stream, and the > 0 test ends the loop on that.
				while ((bytesRead = bis.read(b)) > 0) {
					baos.write(b, 0, bytesRead);
				}

				return baos.toByteArray();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			try {
				// Closing the buffered wrapper also closes the entity stream beneath it.
				if (bis != null) bis.close();
			} catch (IOException e) {

			}
		}

		return null;
	}

	/**
	 * Builds a fresh client with an 8-second connect timeout and a 2-second limit on waiting for
	 * data. On 200 it returns the open body stream, which the caller then owns and must close.
	 * Otherwise it returns null.
	 */
	protected InputStream processRawRequest(String getURL) throws IOException {
		HttpClient httpclient = new DefaultHttpClient();
		HttpParams params = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, 8000);
		HttpConnectionParams.setSoTimeout(params, 2000);
		HttpGet httpGet = new HttpGet(getURL);
		// Connection failures and timeouts reach the caller here as IOException.
		HttpResponse response = httpclient.execute(httpGet);
		int statusCode = response.getStatusLine().getStatusCode();
		InputStream is = null;

		if (statusCode != HttpStatus.SC_OK) {
			log.severe("Request failed, status code:" + statusCode);
			// Nothing is read from this reply, so the per-call client's connection is closed here.
			httpclient.getConnectionManager().shutdown();
		}
		else {
			HttpEntity resEntity = response.getEntity();

			if (resEntity != null) {
				is = resEntity.getContent();
			}
		}

		return is;
	}

	/**
	 * The body is decoded as GBK whatever charset the response declares, even though the query
	 * string is encoded as UTF-8.
	 */
	protected BufferedReader processRequest(String getURL) throws IOException {
		InputStream is = processRawRequest(getURL);

		if (is == null) return null;

		return new BufferedReader(new InputStreamReader(is, "GBK"));
	}
}
