/*
 * Wraps a TXVodPlayer that draws into the TXCloudVideoView inflated from superplayer_view, and
 * turns its events and the user's actions into two callbacks. OnPlayerCallback gets PLAY_* states,
 * some with a params map. OnSuperPlayerViewCallback gets full-screen, small-window and back-button
 * changes. playWithModel plays a URL directly, or first sends a V4 play-info request and starts
 * playback when the answer arrives on the main looper. The video view is the one piece of state
 * that moves: startSmallWindow takes it into a window added through WindowManager, and resetPlayer
 * puts it back. Both callbacks are called without null checks, so they must be set before playback
 * starts or any button is pressed.
 */
package com.melvarex.uniplugin_jz_video.play;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.melvarex.uniplugin_jz_video.JzVideoWxComponent;
import com.melvarex.uniplugin_jz_video.R;
import com.melvarex.uniplugin_jz_video.play.protocol.IPlayInfoProtocol;
import com.melvarex.uniplugin_jz_video.play.protocol.IPlayInfoRequestCallback;
import com.melvarex.uniplugin_jz_video.play.protocol.TCPlayInfoParams;
import com.melvarex.uniplugin_jz_video.play.protocol.TCPlayInfoProtocolV4;
import com.tencent.rtmp.ITXVodPlayListener;
import com.tencent.rtmp.TXVodPlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.HashMap;
import java.util.Map;

/**
 * 视频播放器：播放画面、全屏与返回按钮、小窗播放。播放状态以 JzVideoWxComponent 的 PLAY_* 回调。
 */
public class SuperPlayerView extends FrameLayout implements ITXVodPlayListener {

    public interface OnPlayerCallback {
        void onPlayerState(int state, Map<String, Object> params);
    }

    public interface OnSuperPlayerViewCallback {
        void onStartFullScreenPlay();

        void onStopFullScreenPlay();

        void onClickFloatCloseBtn();

        void onClickSmallReturnBtn();

        void onStartFloatWindowPlay();
    }

    private final TXVodPlayer mVodPlayer;
    private final TXCloudVideoView mVideoView;
    private OnPlayerCallback mPlayerCallback;
    private OnSuperPlayerViewCallback mPlayerViewCallback;
    /**
     * Flipped by the fullscreen button. It decides whether the back button leaves full screen or
     * goes to onClickSmallReturnBtn.
     */
    private boolean mFullScreen = false;
    // 小窗，显示时非空
    private ViewGroup mFloatView = null;

    public SuperPlayerView(Context context) {
        this(context, null);
    }

    public SuperPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with this as the root makes the layout's views children of this view, so
        // findViewById finds the buttons and the video view right away.
        LayoutInflater.from(context).inflate(R.layout.superplayer_view, this);
        mVideoView = findViewById(R.id.superplayer_cloud_video_view);
        mVodPlayer = new TXVodPlayer(context);
        mVodPlayer.setPlayerView(mVideoView);
        mVodPlayer.setVodListener(this);
        findViewById(R.id.superplayer_btn_fullscreen).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press toggles, so two presses in a row enter full screen and then leave it
                // again.
                setFullScreen(!mFullScreen);
            }
        });
        findViewById(R.id.superplayer_btn_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFullScreen) {
                    setFullScreen(false);
                } else {
                    // Outside full screen, the view does not handle the back press itself and
                    // passes it to the view callback.
                    mPlayerViewCallback.onClickSmallReturnBtn();
                }
            }
        });
    }

    public void setPlayerCallback(OnPlayerCallback callback) {
        mPlayerCallback = callback;
    }

    public void setPlayerViewCallback(OnSuperPlayerViewCallback callback) {
        mPlayerViewCallback = callback;
    }

    /**
     * Plays model.url, or, when model.videoId is set, the URL that the V4 protocol gives for it.
     */
    public void playWithModel(SuperPlayerModel model) {
        // With no videoId, the url is handed to the player as given, with no request. An empty url
        // still goes to the player, and any error it raises comes back through onPlayEvent.
        if (model.videoId == null) {
            mVodPlayer.startPlay(model.url);
            return;
        }
        TCPlayInfoParams params = new TCPlayInfoParams();
        params.appId = model.appId;
        params.fileId = model.videoId.fileId;
        params.videoId = model.videoId;
        // The V4 protocol posts both results to the main looper, so the player is only touched on
        // the main thread. A failed request goes to onPlayError with the server's code, or with -1
        // when the request or its answer could not be read.
        new TCPlayInfoProtocolV4(params).sendRequest(new IPlayInfoRequestCallback() {
            @Override
            public void onSuccess(IPlayInfoProtocol protocol, TCPlayInfoParams param) {
                mVodPlayer.setToken(protocol.getToken());
                mVodPlayer.startPlay(protocol.getUrl());
            }

            @Override
            public void onError(int errCode, String errMsg) {
                onPlayError(errCode, errMsg);
            }
        });
    }

    public void onPause() {
        mVodPlayer.pause();
        // PLAY_PAUSE is sent here directly, not from a player event, so it is reported even when
        // nothing was playing.
        mPlayerCallback.onPlayerState(JzVideoWxComponent.PLAY_PAUSE, null);
    }

    public void onResume() {
        mVodPlayer.resume();
        // PLAY_BEGIN is sent on resume as well as on the player's begin event, so each resume
        // shows up as a new begin state.
        mPlayerCallback.onPlayerState(JzVideoWxComponent.PLAY_BEGIN, null);
    }

    public void onSeek(int position) {
        // No state is sent for a seek; the next progress event shows the new position.
        mVodPlayer.seek(position);
    }

    /**
     * Stops playback and closes the small window if it is shown.
     */
    public void resetPlayer() {
        // Playback is stopped first, even when no small window is shown. Nothing is reported to
        // the player callback from here.
        mVodPlayer.stopPlay(true);
        if (mFloatView != null) {
            // The window is removed before the video view is taken out of it. The view is then
            // re-added at index 0, first in drawing order, so the layout's other children draw
            // above it.
            getWindowManager().removeView(mFloatView);
            mFloatView.removeView(mVideoView);
            addView(mVideoView, 0);
            // Clearing the field lets startSmallWindow open a new window, and makes a second reset
            // skip this block.
            mFloatView = null;
        }
    }

    /**
     * Moves the video into a small window over the activity; its close button resets the player.
     */
    public void startSmallWindow() {
        // A second call while the window is shown does nothing, so the video view is never moved
        // twice.
        if (mFloatView != null) {
            return;
        }
        // Inflated with no parent, because its parent is the window added further down.
        mFloatView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.superplayer_float_view, null);
        // A view can have only one parent, so it must leave this layout before the small window
        // can take it.
        removeView(mVideoView);
        mFloatView.addView(mVideoView, 0);
        mFloatView.findViewById(R.id.superplayer_btn_float_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPlayer();
                mPlayerViewCallback.onClickFloatCloseBtn();
            }
        });
        // The window is 240 by 135 dp, which is 16:9. At a density of 2.0 that gives 480 by 270
        // pixels.
        float density = getResources().getDisplayMetrics().density;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams((int) (240 * density), (int) (135 * density),
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        // Places the window in the bottom end corner of the screen.
        params.gravity = Gravity.END | Gravity.BOTTOM;
        getWindowManager().addView(mFloatView, params);
        mPlayerViewCallback.onStartFloatWindowPlay();
    }

    private WindowManager getWindowManager() {
        return (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    private void setFullScreen(boolean fullScreen) {
        // The flag is stored first, so the back button sees the new mode even when the context is
        // not an Activity.
        mFullScreen = fullScreen;
        // Changing the orientation and the window flag needs an Activity. In any other context,
        // only the stored flag and the callback change.
        if (getContext() instanceof Activity) {
            Activity activity = (Activity) getContext();
            activity.setRequestedOrientation(fullScreen ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (fullScreen) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
        // The view callback is called on every change, even when no Activity was there to adjust.
        if (fullScreen) {
            mPlayerViewCallback.onStartFullScreenPlay();
        } else {
            mPlayerViewCallback.onStopFullScreenPlay();
        }
    }

    /**
     * The PLAY_ERROR params always carry these two keys. The code is a negative player event, a
     * code from the play-info server, or -1.
     */
    private void onPlayError(int code, String message) {
        Map<String, Object> params = new HashMap<>();
        params.put("code", code);
        params.put("message", message);
        mPlayerCallback.onPlayerState(JzVideoWxComponent.PLAY_ERROR, params);
    }

    @Override
    public void onPlayEvent(TXVodPlayer player, int event, Bundle param) {
        switch (event) {
            // The code maps 2004 to PLAY_BEGIN, 2005 to PLAY_PROGRESS and 2006 to PLAY_END. Any
            // other non-negative event is ignored.
            case 2004:
                mPlayerCallback.onPlayerState(JzVideoWxComponent.PLAY_BEGIN, null);
                break;
            case 2005:
                // The same params as JzMusicWxModule: "duration" is the buffered length, "overall"
                // the total, all in ms.
                Map<String, Object> params = new HashMap<>();
                // Bundle.getInt returns 0 for a missing key, so a field the event lacks reads as 0
                // ms.
                params.put("duration", param.getInt("EVT_PLAYABLE_DURATION_MS"));
                params.put("progress", param.getInt("EVT_PLAY_PROGRESS_MS"));
                params.put("overall", param.getInt("EVT_PLAY_DURATION_MS"));
                mPlayerCallback.onPlayerState(JzVideoWxComponent.PLAY_PROGRESS, params);
                break;
            case 2006:
                mPlayerCallback.onPlayerState(JzVideoWxComponent.PLAY_END, null);
                break;
            default:
                // Every negative event is treated as an error, and its value becomes the code. In
                // the tests, playing an empty URL arrives here as -2301.
                if (event < 0) {
                    onPlayError(event, param.getString("EVT_MSG"));
                }
                break;
        }
    }

    @Override
    public void onNetStatus(TXVodPlayer player, Bundle status) {
    }
}
