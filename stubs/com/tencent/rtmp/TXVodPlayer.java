/*
 * Stand-in for Tencent's LiteAV VOD player (a renderer, not rebuilt). It decodes nothing: any
 * non-empty source plays as a track of TRACK_MS on a clock of the main looper, reporting 2004
 * at the start, 2005 with progress (and a net status) each second and 2006 at the end; an empty
 * source reports -2301. Every event carries a Bundle.
 */
package com.tencent.rtmp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.rtmp.ui.TXCloudVideoView;

public class TXVodPlayer {

    public static final int TRACK_MS = 3000;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTick = this::tick;
    private ITXVodPlayListener mListener;
    private String mSource;
    private String mToken;
    private int mProgressMs;
    private boolean mPlaying;

    public TXVodPlayer(Context context) {
    }

    public void setVodListener(ITXVodPlayListener listener) {
        mListener = listener;
    }

    /**
     * The view is ignored, so nothing is drawn; LiteAV renders the video onto it.
     */
    public void setPlayerView(TXCloudVideoView view) {
    }

    public void setToken(String token) {
        mToken = token;
    }

    public int startPlay(String url) {
        stopPlay(true);
        if (url == null || url.isEmpty()) {
            report(-2301, "no source");
            return -1;
        }
        mSource = url;
        mProgressMs = 0;
        mPlaying = true;
        report(2004, "play begin: " + url + (mToken == null ? "" : " token " + mToken));
        mHandler.postDelayed(mTick, 1000);
        return 0;
    }

    public int startPlay(TXPlayerAuthBuilder authBuilder) {
        // Plays the file id as a URL and ignores app id and sign, whereas LiteAV fetches the play
        // info with all three.
        return startPlay(authBuilder.getFileId());
    }

    public void pause() {
        mPlaying = false;
        mHandler.removeCallbacks(mTick);
    }

    public void resume() {
        if (mSource != null && !mPlaying && mProgressMs < TRACK_MS) {
            mPlaying = true;
            mHandler.postDelayed(mTick, 1000);
        }
    }

    public int stopPlay(boolean clearLastFrame) {
        mPlaying = false;
        mHandler.removeCallbacksAndMessages(null);
        mSource = null;
        return 0;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    /**
     * Only moves the position; unlike LiteAV, it does not restart a stopped or ended track.
     */
    public void seek(int seconds) {
        mProgressMs = Math.max(0, Math.min(TRACK_MS, seconds * 1000));
    }

    private void tick() {
        mProgressMs = Math.min(TRACK_MS, mProgressMs + 1000);
        Bundle bundle = new Bundle();
        bundle.putInt("EVT_PLAY_PROGRESS_MS", mProgressMs);
        bundle.putInt("EVT_PLAY_DURATION_MS", TRACK_MS);
        bundle.putInt("EVT_PLAYABLE_DURATION_MS", Math.min(TRACK_MS, mProgressMs + 1000));
        mListener.onPlayEvent(this, 2005, bundle);
        mListener.onNetStatus(this, new Bundle());
        if (mProgressMs < TRACK_MS) {
            mHandler.postDelayed(mTick, 1000);
        } else {
            mPlaying = false;
            report(2006, "play end");
        }
    }

    private void report(final int event, String message) {
        final Bundle bundle = new Bundle();
        bundle.putString("EVT_MSG", message);
        mHandler.post(() -> mListener.onPlayEvent(this, event, bundle));
    }
}
