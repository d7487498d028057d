/*
 * Stand-in for the radio server that RequestManager talks to (its /custom.rd queries and
 * /radio/radio.conf), which can't be reached here. It serves the channels, songs and settings in
 * stubs/data, remembers per device what it was told (liked, removed, last channel), and answers in
 * GBK text lines as the app expects. Images are the one placeholder. JDK only.
 *
 * Alone:      java stubs/RadioServer.java PORT     (from the project's root)
 * In-process: new RadioServer(port, new File("stubs/data")).start()
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RadioServer {

    private static final Charset GBK = Charset.forName("GBK");

    /** A song of the data file: fields as in songs.txt. */
    public static class Song {
        public String channelId, id, name, singer, image;
        public int length;
    }

    private static class Device {
        String privateId;
        String lastChannel = "";
        Set<String> liked = new LinkedHashSet<String>();
        Set<String> removed = new LinkedHashSet<String>();
    }

    private final HttpServer server;
    private final String config;
    private final byte[] image;
    private final Map<String, String[]> channels = new LinkedHashMap<String, String[]>();
    private final List<Song> songs = new ArrayList<Song>();
    private final Map<String, Device> devices = new HashMap<String, Device>();
    private final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();
    private int nextPrivateId = 101;

    public RadioServer(int port, File data) throws IOException {
        config = read(new File(data, "radio.conf"));
        image = Files.readAllBytes(new File(data, "placeholder.png").toPath());
        for (String line : read(new File(data, "channels.txt")).split("\n")) {
            String[] p = line.split("\t");
            channels.put(p[0], p);
        }
        for (String line : read(new File(data, "songs.txt")).split("\n")) {
            String[] p = line.split("\t");
            Song s = new Song();
            s.channelId = p[0];
            s.id = p[1];
            s.name = p[2];
            s.singer = p[3];
            s.length = Integer.parseInt(p[4]);
            s.image = p[5];
            songs.add(s);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        new RadioServer(Integer.parseInt(args[0]), new File("stubs/data")).start();
        System.out.println("radio server stand-in on port " + args[0]);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The songs of the data file, in its order. */
    public List<Song> songs() {
        return songs;
    }

    /** Every query it has had with that qtype, oldest first, as parameter maps. */
    public synchronized List<Map<String, String>> requests(String qtype) {
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        for (Map<String, String> r : requests) {
            if (qtype.equals(r.get("qtype"))) found.add(r);
        }
        return found;
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        System.out.println("[radio server] " + path + (query == null ? "" : "?" + URLDecoder.decode(query, "UTF-8")));
        String host = ex.getRequestHeaders().getFirst("Host");
        if (path.startsWith("/img/")) {
            send(ex, "application/octet-stream", image);
        } else if (path.equals("/radio/radio.conf")) {
            send(ex, "text/plain; charset=GBK", config.getBytes(GBK));
        } else if (path.equals("/custom.rd")) {
            Map<String, String> params = new HashMap<String, String>();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            String reply;
            synchronized (this) {
                requests.add(params);
                reply = answer(params, host);
            }
            send(ex, "text/plain; charset=GBK", reply.getBytes(GBK));
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
        }
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private String answer(Map<String, String> params, String host) {
        String qtype = String.valueOf(params.get("qtype"));
        Device device = device(params.get("mcode"));
        StringBuilder sb = new StringBuilder("success\n");
        if (qtype.equals("getsimplechannel")) {
            sb.append(device.lastChannel).append('\n');
            if ("1".equals(params.get("personal"))) {
                sb.append(privateId(device)).append("\t私人频道\t").append(host).append("/img/private.png\n");
            }
            for (String[] c : channels.values()) {
                sb.append(c[0]).append('\t').append(c[1]).append('\t').append(host).append("/img/").append(c[2]).append('\n');
            }
        } else if (qtype.equals("getmusic")) {
            String fid = String.valueOf(params.get("fidlist"));
            int size = Integer.parseInt(params.get("size"));
            List<Song> list = new ArrayList<Song>();
            if (fid.equals("0") || fid.equals(device.privateId)) {
                fid = privateId(device);
                sb.append(fid).append("\t私人频道\n");
                for (Song s : songs) {
                    if (device.liked.contains(s.id)) list.add(s);
                }
                for (Song s : songs) {
                    if (!device.liked.contains(s.id)) list.add(s);
                }
            } else if (channels.containsKey(fid)) {
                sb.append(fid).append('\t').append(channels.get(fid)[1]).append('\n');
                for (Song s : songs) {
                    if (s.channelId.equals(fid)) list.add(s);
                }
            } else {
                return "no such channel\n";
            }
            device.lastChannel = fid;
            for (Song s : list) {
                if (size == 0) break;
                if (device.removed.contains(s.id)) continue;
                size--;
                sb.append(s.id).append('\t').append(s.name).append('\t').append(s.singer).append('\t')
                        .append(s.length).append('\t').append(host).append("/img/").append(s.image).append('\t')
                        .append(host).append("/music/").append(s.id).append(".mp3\t")
                        .append(device.liked.contains(s.id) ? "1" : "0").append('\n');
            }
        } else if (qtype.equals("updatetaste")) {
            String mid = params.get("mid");
            String taste = String.valueOf(params.get("mtaste"));
            if (taste.equals("1")) device.liked.add(mid);
            if (taste.equals("0")) device.liked.remove(mid);
            if (taste.equals("-1")) device.removed.add(mid);
        } else if (!qtype.equals("playerr") && !qtype.equals("getip")) {
            return "unknown qtype\n";
        }
        return sb.toString();
    }

    private Device device(String mcode) {
        Device d = devices.get(mcode);
        if (d == null) {
            d = new Device();
            devices.put(mcode, d);
        }
        return d;
    }

    private String privateId(Device device) {
        if (device.privateId == null) device.privateId = String.valueOf(nextPrivateId++);
        return device.privateId;
    }
}
