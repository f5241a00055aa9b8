/*
 * Request fields read by TCPlayInfoProtocolV4: appId and fileId form the path, and videoId
 * supplies pSign.
 */
package com.melvarex.uniplugin_jz_video.play.protocol;

import com.melvarex.uniplugin_jz_video.play.SuperPlayerVideoId;

/**
 * 视频信息协议的请求参数
 */
public class TCPlayInfoParams {
    public int appId;
    public String fileId;
    public SuperPlayerVideoId videoId;
}
