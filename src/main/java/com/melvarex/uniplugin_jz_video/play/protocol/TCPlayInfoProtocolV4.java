/*
 * Asks a play-info server for a file's stream URL and token with an HTTP GET, starting a new
 * thread for each sendRequest. The worker thread parses the JSON answer and, when the code is 0,
 * stores url and drmToken. It then posts the outcome to the main looper, where the callback reads
 * the stored values through getUrl and getToken. Both getters return null until a successful
 * answer has been stored.
 */
package com.melvarex.uniplugin_jz_video.play.protocol;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 视频信息协议 V4：GET <baseUrl>/<appId>/<fileId>?psign=<pSign>
 */
public class TCPlayInfoProtocolV4 implements IPlayInfoProtocol {

    /**
     * The play-info server. The example and the tests point it at a server on this machine.
     */
    public static String baseUrl = "https://playvideo.qcloud.com/getplayinfo/v4";
    /**
     * Bound to the main looper whatever thread builds the protocol, so callbacks always run on the
     * main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final TCPlayInfoParams mParams;
    private String mUrl;
    private String mToken;

    public TCPlayInfoProtocolV4(TCPlayInfoParams params) {
        mParams = params;
    }

    /**
     * Requests off the main thread and calls back on the main looper: onSuccess for code 0, else
     * onError with the answer's code and message, or with -1 when the request or its answer fails.
     */
    @Override
    public void sendRequest(final IPlayInfoRequestCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code;
                String message;
                try {
                    // A missing videoId or pSign becomes an empty signature, so the psign query is
                    // always sent. For example, appId 1400000001, fileId video.mp4 and pSign psign
                    // give baseUrl/1400000001/video.mp4?psign=psign. Only pSign is URL-encoded.
                    String pSign = mParams.videoId == null || mParams.videoId.pSign == null ? "" : mParams.videoId.pSign;
                    JSONObject answer = JSON.parseObject(get(baseUrl + "/" + mParams.appId + "/" + mParams.fileId
                            + "?psign=" + URLEncoder.encode(pSign, "UTF-8")));
                    code = answer.getIntValue("code");
                    message = answer.getString("message");
                    // media.streamingInfo is read only for code 0. If that object or plainOutput
                    // is missing, the exception is caught below and the result becomes -1.
                    if (code == 0) {
                        JSONObject streamingInfo = answer.getJSONObject("media").getJSONObject("streamingInfo");
                        mUrl = streamingInfo.getJSONObject("plainOutput").getString("url");
                        mToken = streamingInfo.getString("drmToken");
                    }
                } catch (Exception e) {
                    code = -1;
                    message = "play info request failed: " + e;
                }
                final int errCode = code;
                final String errMsg = message;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A non-zero code from the server reaches onError together with the
                        // server's own message.
                        if (errCode == 0) {
                            callback.onSuccess(TCPlayInfoProtocolV4.this, mParams);
                        } else {
                            callback.onError(errCode, errMsg);
                        }
                    }
                });
            }
        }).start();
    }

    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop. The bytes are decoded
            // as UTF-8 only after all of them are read, so a character split across two reads
            // stays whole.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            // disconnect runs even when reading throws.
            connection.disconnect();
        }
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

    @Override
    public String getToken() {
        return mToken;
    }
}
