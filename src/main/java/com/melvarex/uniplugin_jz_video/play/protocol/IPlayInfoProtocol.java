/*
 * Play-info request contract; getUrl and getToken are read after onSuccess.
 */
package com.melvarex.uniplugin_jz_video.play.protocol;

/**
 * 视频信息协议：请求成功后给出播放地址与 token
 */
public interface IPlayInfoProtocol {
    void sendRequest(IPlayInfoRequestCallback callback);

    String getUrl();

    String getToken();
}
