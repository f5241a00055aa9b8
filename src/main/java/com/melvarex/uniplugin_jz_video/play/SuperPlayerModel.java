/*
 * Play source read by SuperPlayerView.playWithModel; url defaults to empty, not null.
 */
package com.melvarex.uniplugin_jz_video.play;

/**
 * 播放源：url 直接播放，videoId 非空时经 V4 协议取得播放地址
 */
public class SuperPlayerModel {
    public int appId;
    public String url = "";
    public SuperPlayerVideoId videoId;
}
