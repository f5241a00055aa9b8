/*
 * Outcome of a play-info request; the V4 protocol posts either call onto the main looper.
 */
package com.melvarex.uniplugin_jz_video.play.protocol;

/**
 * 视频信息请求的回调，在主线程调用
 */
public interface IPlayInfoRequestCallback {
    void onSuccess(IPlayInfoProtocol protocol, TCPlayInfoParams param);

    void onError(int errCode, String errMsg);
}
