/*
 * Runs one background audio player that is driven by command intents and reports what the player
 * does through broadcasts. onStartCommand reads an int action from the KEY extra. A status query
 * is answered at once. Init starts playback, either from a URL or from an app id, file id and
 * sign. Pause, resume and destroy act on the same player, and every action but status and init is
 * refused with a toast until an init has arrived. Player events and network status go out as
 * broadcasts under ACTION, and onDestroy stops the player, detaches the listener and hides the
 * notification.
 */
package com.melvarex.uniplugin_jz_video;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.melvarex.uniplugin_jz_video.play.SuperPlayerModel;
import com.melvarex.uniplugin_jz_video.play.SuperPlayerVideoId;
import com.melvarex.uniplugin_jz_video.play.protocol.IPlayInfoProtocol;
import com.melvarex.uniplugin_jz_video.play.protocol.IPlayInfoRequestCallback;
import com.melvarex.uniplugin_jz_video.play.protocol.TCPlayInfoParams;
import com.melvarex.uniplugin_jz_video.play.protocol.TCPlayInfoProtocolV4;
import com.tencent.rtmp.ITXVodPlayListener;
import com.tencent.rtmp.TXPlayerAuthBuilder;
import com.tencent.rtmp.TXVodPlayer;

public class JzMusicService extends Service implements ITXVodPlayListener {


    public static final String ACTION = "com.melvarex.uniplugin_jz_video.JzMusicService";

    /**
     * Created in onCreate and shared by every command, by the protocol callback and by onDestroy.
     * The service itself is its listener, so onPlayEvent and onNetStatus receive its callbacks.
     */
    private TXVodPlayer mMusicPlayer;
    private Context mContext;
    private String TAG = "JzMusicService";
    /**
     * Set by the first init command and never reset in this class, so it stays true even after a
     * destroy command.
     */
    private boolean isInit = false;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        mMusicPlayer = new TXVodPlayer(this);
        mMusicPlayer.setVodListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers no intent
        if (intent == null) {
            return START_STICKY;
        }
        int actionType = intent.getIntExtra(JzMusicWxModule.KEY, -1);
        // Status is checked before the init guard, so it can be asked before anything is loaded.
        // The reply goes to MUSIC_STATUS_BR, not to ACTION like the player callbacks.
        if (actionType == JzMusicWxModule.MUSIC_STATUS) {
            Intent intentMusic = new Intent(JzMusicWxModule.MUSIC_STATUS_BR);
            intentMusic.putExtra(JzMusicWxModule.RESULT_TYPE, JzMusicWxModule.RESULT_TYPE_STATUS);
            intentMusic.putExtra("isPlaying", mMusicPlayer.isPlaying());
            sendBroadcast(intentMusic);
            return START_STICKY;
        }
        if (actionType != JzMusicWxModule.MUSIC_INIT && !isInit) {
            // The toast is posted through a Handler on the main looper, and the command is
            // otherwise ignored.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, "还没有播放资源", Toast.LENGTH_LONG).show();
                }
            });
            return START_STICKY;
        }

        switch (actionType) {
            case JzMusicWxModule.MUSIC_INIT:
                isInit = true;
                // A missing PLAY_MODE reads as -1, which matches neither mode. Nothing starts, but
                // isInit has already been set.
                int playMode = intent.getIntExtra(JzMusicWxModule.PLAY_MODE, -1);
                if (playMode == JzMusicWxModule.URL_PLAY) {
                    mMusicPlayer.startPlay(intent.getStringExtra(JzMusicWxModule.URL));
                } else if (playMode == JzMusicWxModule.FILE_ID_PLAY) {
                    TXPlayerAuthBuilder authBuilder = new TXPlayerAuthBuilder();
                    // A missing APP_ID becomes -1. A missing FILE_ID or SIGN becomes null, and a
                    // null sign takes the direct path in musicPlay.
                    authBuilder.setAppId(intent.getIntExtra(JzMusicWxModule.APP_ID, -1));
                    authBuilder.setFileId(intent.getStringExtra(JzMusicWxModule.FILE_ID));
                    authBuilder.setSign(intent.getStringExtra(JzMusicWxModule.SIGN));
                    musicPlay(authBuilder);
                }
                break;
            case JzMusicWxModule.MUSIC_PAUSE:
                mMusicPlayer.pause();
                break;
            case JzMusicWxModule.MUSIC_RESUME:
                mMusicPlayer.resume();
                break;
            case JzMusicWxModule.MUSIC_DESTROY:
                // Only playback stops; the service keeps running and still accepts commands.
                mMusicPlayer.stopPlay(false);
                break;
        }
        return START_STICKY;
    }

    private void musicPlay(TXPlayerAuthBuilder authBuilder) {
        // A non-empty sign first fetches the URL and token through the V4 play info protocol. A
        // missing or empty sign hands the builder straight to the player.
        if (authBuilder.getSign() != null && authBuilder.getSign().length() > 0) {
            final TCPlayInfoParams params = new TCPlayInfoParams();
            final SuperPlayerModel playerModel = new SuperPlayerModel();
            playerModel.appId = authBuilder.getAppId();
            playerModel.videoId = new SuperPlayerVideoId();
            playerModel.videoId.fileId = authBuilder.getFileId();
            playerModel.videoId.pSign = authBuilder.getSign();
            params.appId = playerModel.appId;
            params.fileId = playerModel.videoId.fileId;
            params.videoId = playerModel.videoId;
            TCPlayInfoProtocolV4 infoProtocol = new TCPlayInfoProtocolV4(params);
            // The request answers asynchronously. On success the token is set before startPlay so
            // that it applies to that play; on failure the error is only logged and no broadcast
            // is sent.
            infoProtocol.sendRequest(new IPlayInfoRequestCallback() {
                @Override
                public void onSuccess(IPlayInfoProtocol protocol, TCPlayInfoParams param) {
                    mMusicPlayer.setToken(protocol.getToken());
                    mMusicPlayer.startPlay(protocol.getUrl());
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "onError: " + errMsg);
                }
            });
        } else {
            mMusicPlayer.startPlay(authBuilder);
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so they reach the service only through start
        // commands.
        return null;
    }


    @Override
    public void onPlayEvent(TXVodPlayer player, int event, Bundle param) {
        Intent intentMusic = new Intent(ACTION);
        intentMusic.putExtra(JzMusicWxModule.RESULT_TYPE, JzMusicWxModule.RESULT_TYPE_PLAY);
        intentMusic.putExtra(JzMusicWxModule.RESULT_EVENT, event);
        // The player's Bundle is attached unchanged, so receivers read the player's own keys from
        // RESULT_DATA.
        intentMusic.putExtra(JzMusicWxModule.RESULT_DATA, param);
        sendBroadcast(intentMusic);
    }

    @Override
    public void onNetStatus(TXVodPlayer player, Bundle status) {
        Intent intentMusic = new Intent(ACTION);
        intentMusic.putExtra(JzMusicWxModule.RESULT_TYPE, JzMusicWxModule.RESULT_TYPE_NET);
        intentMusic.putExtra(JzMusicWxModule.RESULT_DATA, status);
        sendBroadcast(intentMusic);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Playback is stopped before the listener is cleared, so any events raised while stopping
        // can still be broadcast.
        mMusicPlayer.stopPlay(true);
        mMusicPlayer.setVodListener(null);
        NotificationUtils.getInstance().hide(mContext);
    }
}
