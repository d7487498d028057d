/*
 * Holds tip texts and timing and count settings with built-in defaults, and copies them to and
 * from preferences under keys equal to the field names. saveToPref writes all thirteen values.
 * loadFromPref starts from a fresh instance and passes each field's current default as the
 * fallback for its key.
 */
package cn.zenrevik.radioplayer;

import android.content.Context;

import cn.zenrevik.radioplayer.util.PrefsUtils;

public class Config {

	/**
	 * These defaults are what App.config exposes until a stored or fetched Config replaces them.
	 */
	public String bind_start_tips = "正在绑定终端";

	public String bind_end_tips = "绑定成功";

	public String req_fail_tips = "歌曲获取失败";

	public String res_fail_tips = "歌曲缓冲失败";

	public String close_tips = "正在关闭电台";

	public String open_tips = "正在开启电台";

	public String net_err_tips = "请检查网络连接";

	public int play_fail_tm = 10000;

	public int info_switch_tm = 1000;

	public int tips_tm = 500;

	public int slide_stop_tm = 2000;

	public int startup_load_tm = 500;
	
	public int try_cnt = 3;

	/**
	 * The empty constructor leaves every field at its default, which loadFromPref uses as the
	 * fallback values.
	 */
	public Config() {
	}

	/**
	 * Each value is written by its own call, so a new field must be added here and in loadFromPref
	 * with the same key, or it will not persist.
	 */
	public void saveToPref(Context context) {
		PrefsUtils.savePrefString(context, "bind_start_tips", bind_start_tips);
		PrefsUtils.savePrefString(context, "bind_end_tips", bind_end_tips);
		PrefsUtils.savePrefString(context, "req_fail_tips", req_fail_tips);
		PrefsUtils.savePrefString(context, "res_fail_tips", res_fail_tips);
		PrefsUtils.savePrefString(context, "close_tips", close_tips);
		PrefsUtils.savePrefString(context, "open_tips", open_tips);
		PrefsUtils.savePrefString(context, "net_err_tips", net_err_tips);
		PrefsUtils.savePrefInt(context, "play_fail_tm", play_fail_tm);
		PrefsUtils.savePrefInt(context, "info_switch_tm", info_switch_tm);
		PrefsUtils.savePrefInt(context, "tips_tm", tips_tm);
		PrefsUtils.savePrefInt(context, "slide_stop_tm", slide_stop_tm);
		PrefsUtils.savePrefInt(context, "startup_load_tm", startup_load_tm);
		PrefsUtils.savePrefInt(context, "try_cnt", try_cnt);
	}

	/**
	 * Returns a new instance on every call; callers share it only by storing it, as App does in
	 * its static config.
	 */
	public static Config loadFromPref(Context context) {
		Config config = new Config();
		config.bind_start_tips = PrefsUtils.loadPrefString(context,
				"bind_start_tips", config.bind_start_tips);
		config.bind_end_tips = PrefsUtils.loadPrefString(context,
				"bind_end_tips", config.bind_end_tips);
		config.req_fail_tips = PrefsUtils.loadPrefString(context,
				"req_fail_tips", config.req_fail_tips);
		config.res_fail_tips = PrefsUtils.loadPrefString(context,
				"res_fail_tips", config.res_fail_tips);
		config.close_tips = PrefsUtils.loadPrefString(context, "close_tips",
				config.close_tips);
		config.open_tips = PrefsUtils.loadPrefString(context, "open_tips",
				config.open_tips);
		config.net_err_tips = PrefsUtils.loadPrefString(context,
				"net_err_tips", config.net_err_tips);
		config.play_fail_tm = PrefsUtils.loadPrefInt(context, "play_fail_tm",
				config.play_fail_tm);
		config.info_switch_tm = PrefsUtils.loadPrefInt(context,
				"info_switch_tm", config.info_switch_tm);
		config.tips_tm = PrefsUtils.loadPrefInt(context, "tips_tm",
				config.tips_tm);
		config.slide_stop_tm = PrefsUtils.loadPrefInt(context,
				"slide_stop_tm", config.slide_stop_tm);
		config.startup_load_tm = PrefsUtils.loadPrefInt(context,
				"startup_load_tm", config.startup_load_tm);
		config.try_cnt = PrefsUtils.loadPrefInt(context, "try_cnt",
				config.try_cnt);
		return config;
	}
}
