/*
 * Expects Host startup to deliver the server's radio.conf: after settle(), the same values appear
 * both in App.config and in a Config read back from preferences with Config.loadFromPref.
 */
package cn.zenrevik.radioplayer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void theServersRadioConfReachesTheConfigAndThePreferences() throws Exception {
        Host host = new Host();
        host.settle();
        // stubs/data/radio.conf
        assertEquals("终端绑定成功", App.config.bind_end_tips);
        assertEquals(800, App.config.startup_load_tm);
        Config saved = Config.loadFromPref(host.app);
        assertEquals("网络连接失败，请检查网络设置", saved.net_err_tips);
        assertEquals(600, saved.tips_tm);
    }
}
