package cn.zenrevik.radioplayer.util;

import android.util.Base64;

import java.nio.charset.Charset;

public class Base64Coder {

    /**
     * The text's bytes in the given charset, each XORed in turn with the key's bytes, in URL-safe
     * Base64 ('-' and '_' for '+' and '/') on one line, so the result can serve as a file name.
     */
    public static String encodeString(String text, String charsetName, String key) {
        Charset charset = Charset.forName(charsetName);
        byte[] data = text.getBytes(charset);
        byte[] keyBytes = key.getBytes(charset);
        for (int i = 0; i < data.length; i++) {
            data[i] ^= keyBytes[i % keyBytes.length];
        }
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
