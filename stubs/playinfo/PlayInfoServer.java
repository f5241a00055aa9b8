/*
 * Small working replacement for Tencent VOD's play-info server (getplayinfo v4), which can't be
 * had here. It listens on 127.0.0.1 and holds a folder of media files:
 * GET <base>/<appId>/<fileId>?psign=<sign> answers in the V4 form with the URL under which it
 * serves that file from /files/; an unknown file or a missing psign gets a non-zero code.
 */
package playinfo;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class PlayInfoServer {

    public static final int CODE_NO_PSIGN = 1;
    public static final int CODE_NO_FILE = 2;
    private static final String PLAY_INFO = "/getplayinfo/v4/";
    private static final String FILES = "/files/";
    private final HttpServer mServer;
    private final File mDir;

    /** Serves the files in dir on the given port of 127.0.0.1, 0 for any free one. */
    public PlayInfoServer(int port, File dir) throws IOException {
        mDir = dir;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext(PLAY_INFO, this::playInfo);
        // Tencent's play-info service serves no media itself; this /files/ context stands in for
        // the storage its URLs point to.
        mServer.createContext(FILES, this::file);
        mServer.start();
    }

    public String getBase() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + PLAY_INFO.substring(0, PLAY_INFO.length() - 1);
    }

    public String getFileUrl(String name) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + FILES + name;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void playInfo(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(PLAY_INFO.length()).split("/");
        String fileId = path.length == 2 ? path[1] : "";
        String psign = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("psign=")) {
                psign = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8.name());
            }
        }
        JSONObject answer = new JSONObject();
        // Any non-empty psign passes; its signature is never verified, unlike Tencent's service.
        if (psign.isEmpty()) {
            answer.put("code", CODE_NO_PSIGN);
            answer.put("message", "psign is missing");
        } else if (fileId.isEmpty() || !new File(mDir, fileId).isFile()) {
            answer.put("code", CODE_NO_FILE);
            answer.put("message", "file not found: " + fileId);
        } else {
            // The answer carries only media.streamingInfo.plainOutput.url, far fewer fields than
            // Tencent's V4 answer.
            JSONObject plainOutput = new JSONObject();
            plainOutput.put("url", getFileUrl(fileId));
            JSONObject streamingInfo = new JSONObject();
            streamingInfo.put("plainOutput", plainOutput);
            JSONObject media = new JSONObject();
            media.put("streamingInfo", streamingInfo);
            answer.put("code", 0);
            answer.put("message", "");
            answer.put("media", media);
        }
        send(exchange, 200, answer.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange) throws IOException {
        File file = new File(mDir, exchange.getRequestURI().getPath().substring(FILES.length()));
        if (file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
