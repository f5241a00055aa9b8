/*
 * File id and signature; the V4 request sends pSign as psign.
 */
package com.melvarex.uniplugin_jz_video.play;

/**
 * 腾讯云点播文件：fileId 与播放签名
 */
public class SuperPlayerVideoId {
    public String fileId;
    public String pSign;
}
