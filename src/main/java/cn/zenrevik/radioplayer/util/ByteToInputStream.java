package cn.zenrevik.radioplayer.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ByteToInputStream {

    /**
     * Reads the stream to its end and returns all its bytes; the stream is left open.
     */
    public static byte[] input2byte(InputStream inStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buff = new byte[1024];
        int n;
        while ((n = inStream.read(buff)) > 0) {
            out.write(buff, 0, n);
        }
        return out.toByteArray();
    }
}
