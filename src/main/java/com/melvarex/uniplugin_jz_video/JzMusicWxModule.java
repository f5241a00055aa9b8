/*
 * Connects JS calls to a background music service. Each JS method starts JzMusicService with an
 * Intent whose action_type extra holds one MUSIC_* command. Broadcasts coming back from the
 * service become global "onPlayingStatus" events or getStatus replies. initUrl or initFileId
 * registers the playback receiver, so service events reach JS only after one of them has run. The
 * static fileId and fileUrl record the last source and are sent back in status replies. A second
 * receiver, registered by showMusicNotification, turns the notification's play/pause and close
 * buttons into service commands and keeps NotificationUtils' playing flag in step.
 */
package com.melvarex.uniplugin_jz_video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class JzMusicWxModule extends WXModule {

    /**
     * Extra keys for Intents exchanged with JzMusicService; KEY carries one of the MUSIC_*
     * commands and PLAY_MODE one of URL_PLAY or FILE_ID_PLAY.
     */
    public static final String APP_ID = "app_id";
    public static final String SIGN = "sign";
    public static final String FILE_ID = "file_id";
    public static final String URL = "music_url";
    public static final String KEY = "action_type";
    public static final String PLAY_MODE = "play_mode";
    public static final String RESULT_TYPE = "result_type";
    public static final String RESULT_DATA = "result_data";
    public static final String RESULT_EVENT = "result_event";
    /**
     * Values of the RESULT_TYPE extra: mBroadcastReceiver acts only on RESULT_TYPE_PLAY, and
     * mStatusBroadcastReceiver only on RESULT_TYPE_STATUS.
     */
    public static final int RESULT_TYPE_PLAY = 1001;
    public static final int RESULT_TYPE_NET = 1002;
    public static final int RESULT_TYPE_STATUS = 1003;  // 返回播放状态
    /**
     * URL_PLAY goes with the music_url extra; FILE_ID_PLAY goes with the app_id, file_id and sign
     * extras.
     */
    public static final int URL_PLAY = 20001;
    public static final int FILE_ID_PLAY = 20002;
    public static final int MUSIC_INIT = 1;  // 初始化
    public static final int MUSIC_PAUSE = 2;  // 暂停
    public static final int MUSIC_RESUME = 3;  // 继续
    public static final int MUSIC_DESTROY = 4;  // 销毁
    public static final int MUSIC_STATUS = 5;  // 获取播放状态
    public static final String MUSIC_STATUS_BR = "music_status_broadcast_receiver";
    private static final String SERVICE_ACTION = JzMusicService.ACTION;
    /**
     * Static, so every module instance shares the last source; each init sets one of the two and
     * empties the other.
     */
    private static String fileId = "";
    private static String fileUrl = "";
    /**
     * Set by each getStatus call that finds the service running; the status receiver invokes
     * whichever callback is stored when a reply arrives.
     */
    private JSCallback mJsCallback;
    private String TAG = "JzMusicWxModule";

    private Context mNotificationContext = null;
    /**
     * Guard flags so each receiver is registered only once; nothing in this class resets them.
     */
    private boolean isReceiverRegistered = false;
    private boolean isStatusReceiverRegistered = false;
    /**
     * Handles the notification's play/pause and close buttons. It is registered in
     * showMusicNotification on mNotificationContext, which is null while it is not registered.
     */
    private BroadcastReceiver mNotificationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // requireNonNull throws if an Intent has no action; the filter admits only the
                // close and pause actions.
                switch (Objects.requireNonNull(intent.getAction())) {
                    case NotificationUtils.MUSIC_NOT_CLOSE:
                        NotificationUtils.getInstance().hide(context);
                        // Undoes the registration made in showMusicNotification; the null tells
                        // the next showMusicNotification that there is nothing to unregister.
                        mNotificationContext.unregisterReceiver(this);
                        mNotificationContext = null;
                        // hideMusicNotification sets NotDestroy to true, so the music keeps
                        // playing; the notification's own close button sends no extra, so the
                        // default false destroys the service.
                        boolean isHide = intent.getBooleanExtra("NotDestroy", false);
                        Log.e(TAG, "onReceive: " + isHide);
                        if (!isHide) {
                            // The destroy command is sent before stopService, the same order
                            // destroy() uses.
                            startService(context, MUSIC_DESTROY);
                            context.stopService(new Intent(context, JzMusicService.class));
                        }
                        break;
                    case NotificationUtils.MUSIC_NOT_PAUSE:
                        // 获取当前播放状态
                        boolean isPlaying = NotificationUtils.getInstance().getIsPlaying();
                        Log.e(TAG, "onReceive: \u0669(\u00a0'\u03c9'\u00a0)\u0648\u00a0get\uff01" + isPlaying);
                        // Flips the state: if the flag is true, JS gets PLAY_PAUSE (4), the
                        // service gets MUSIC_PAUSE (2), and setIsPlaying(false) redraws the
                        // notification with the play icon; if false, the reverse with PLAY_BEGIN
                        // and MUSIC_RESUME.
                        if (isPlaying) {
                            onPlayerState(JzVideoWxComponent.PLAY_PAUSE); // 停止播放
                            startService(context, MUSIC_PAUSE);
                            NotificationUtils.getInstance().setIsPlaying(context, false);
                        } else {
                            onPlayerState(JzVideoWxComponent.PLAY_BEGIN); // 开始播放
                            startService(context, MUSIC_RESUME);
                            NotificationUtils.getInstance().setIsPlaying(context, true);
                        }
                        break;
                }
            }
        }
    };


    /**
     * URL播放
     */
    @JSMethod
    public void initUrl(String url) {
        fileUrl = url;
        fileId = ""; // 置空，防止出错
        // The receiver is registered before the service is started, so events the service
        // broadcasts for this source can reach JS.
        registerBroadcastReceiver();
        // MUSIC_INIT with URL_PLAY makes the service play the given URL.
        Intent intent = new Intent(mWXSDKInstance.getContext(), JzMusicService.class);
        intent.putExtra(JzMusicWxModule.URL, url);
        intent.putExtra(JzMusicWxModule.KEY, JzMusicWxModule.MUSIC_INIT);
        intent.putExtra(JzMusicWxModule.PLAY_MODE, JzMusicWxModule.URL_PLAY);
        mWXSDKInstance.getContext().startService(intent);
    }

    /**
     * TCID播放
     */
    @JSMethod
    public void initFileId(int appId, String id, String sign) {
        fileUrl = ""; // 置空，防止出错
        fileId = id;
        registerBroadcastReceiver();
        // MUSIC_INIT with FILE_ID_PLAY passes the app id, file id and sign in place of a URL.
        Intent intent = new Intent(mWXSDKInstance.getContext(), JzMusicService.class);
        intent.putExtra(JzMusicWxModule.APP_ID, appId);
        intent.putExtra(JzMusicWxModule.FILE_ID, id);
        intent.putExtra(JzMusicWxModule.SIGN, sign);
        intent.putExtra(JzMusicWxModule.KEY, JzMusicWxModule.MUSIC_INIT);
        intent.putExtra(JzMusicWxModule.PLAY_MODE, JzMusicWxModule.FILE_ID_PLAY);
        mWXSDKInstance.getContext().startService(intent);
    }

    /**
     * 注册广播
     */
    private void registerBroadcastReceiver() {
        // Registered once per module, so each broadcast reaches JS once.
        if (isReceiverRegistered) {
            return;
        }
        isReceiverRegistered = true;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SERVICE_ACTION);
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from this receiver.
        ContextCompat.registerReceiver(mWXSDKInstance.getContext(), mBroadcastReceiver, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                switch (Objects.requireNonNull(intent.getAction())) {
                    case SERVICE_ACTION:
                        // A missing type (-1) or a missing bundle makes the broadcast do nothing.
                        int type = intent.getIntExtra(JzMusicWxModule.RESULT_TYPE, -1);
                        Bundle bundle = intent.getBundleExtra(JzMusicWxModule.RESULT_DATA);

                        if (bundle != null && type == JzMusicWxModule.RESULT_TYPE_PLAY) {
                            // The event code picks the JS state; an unknown or missing code (-1)
                            // is ignored.
                            int event = intent.getIntExtra(JzMusicWxModule.RESULT_EVENT, -1);
                            switch (event) {
                                // 开始播放
                                case 2004:
                                    onPlayerState(JzVideoWxComponent.PLAY_BEGIN); // 开始播放
                                    break;
                                // 进度
                                case 2005:
                                    // 总时长
                                    int overall = bundle.getInt("EVT_PLAY_DURATION_MS");
                                    // 进度
                                    int proMS = bundle.getInt("EVT_PLAY_PROGRESS_MS");
                                    // 缓冲进度
                                    int cacheMS = bundle.getInt("EVT_PLAYABLE_DURATION_MS");

                                    Map<String, Object> params = new HashMap<>();
                                    // "duration" carries the playable (buffered) length, not the
                                    // total; for example, total 180000, progress 30000 and
                                    // playable 45000 give duration 45000, progress 30000 and
                                    // overall 180000.
                                    params.put("duration", cacheMS);
                                    params.put("progress", proMS);
                                    params.put("overall", overall);

                                    onPlayerState(JzVideoWxComponent.PLAY_PROGRESS, params);
                                    break;
                                // 播放结束
                                case 2006:
                                    onPlayerState(JzVideoWxComponent.PLAY_END); // 播放结束
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                }
            }
        }
    };

    /**
     * 显示通知栏
     */
    @JSMethod
    public void showMusicNotification(String url, String title) {
        // A second call replaces the registration, so each button press is handled once.
        if (mNotificationContext != null) {
            mNotificationContext.unregisterReceiver(mNotificationBroadcastReceiver);
        }
        // Keeps the context so the receiver is later unregistered from the same context it was
        // registered on.
        mNotificationContext = mWXSDKInstance.getContext();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NotificationUtils.MUSIC_NOT_CLOSE);
        intentFilter.addAction(NotificationUtils.MUSIC_NOT_PAUSE);
        ContextCompat.registerReceiver(mNotificationContext, mNotificationBroadcastReceiver, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
        // show also sets NotificationUtils' playing flag back to true.
        NotificationUtils.getInstance().show(mWXSDKInstance.getContext(), url, title);
    }

    /**
     * 隐藏通知栏
     */
    @JSMethod
    public void hideMusicNotification(){
        // 发送广播
        Intent intent = new Intent(NotificationUtils.MUSIC_NOT_CLOSE);
        intent.putExtra("NotDestroy", true);
        mWXSDKInstance.getContext().sendBroadcast(intent);
    }

    /**
     * 开始播放
     */
    @JSMethod
    public void resume() {
        // JS is told PLAY_BEGIN right away, without waiting for the service.
        onPlayerState(JzVideoWxComponent.PLAY_BEGIN); // 开始播放
        startService(MUSIC_RESUME);
    }

    /**
     * 停止播放
     */
    @JSMethod
    public void pause() {
        onPlayerState(JzVideoWxComponent.PLAY_PAUSE); // 停止播放
        startService(MUSIC_PAUSE);
    }

    /**
     * 销毁
     */
    @JSMethod
    public void destroy() {
        startService(MUSIC_DESTROY);
        // Sends the destroy command first, then stops the service.
        mWXSDKInstance.getContext().stopService(new Intent(mWXSDKInstance.getContext(), JzMusicService.class));
    }

    @JSMethod
    public void seek() {
        startService(MUSIC_DESTROY);
    }

    /**
     * 获取当前状态
     */
    @JSMethod
    public void getStatus(JSCallback jsCallback) {
        // 检测服务是否已关闭，若已关闭则无法注册广播
        if (!Utils.isServiceRunning(mWXSDKInstance.getContext(), JzMusicService.class.getName())){
            // When the service is not running, the callback is invoked at once with only isRunning
            // set to false.
            JSONObject result = new JSONObject();
            result.put("isRunning", false);
            jsCallback.invoke(result);
        } else {
            // Registered once per module, so each reply reaches the callback once.
            if (!isStatusReceiverRegistered) {
                isStatusReceiverRegistered = true;
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(MUSIC_STATUS_BR);
                ContextCompat.registerReceiver(mWXSDKInstance.getContext(), mStatusBroadcastReceiver, intentFilter,
                        ContextCompat.RECEIVER_NOT_EXPORTED);
            }
            // The service answers with a MUSIC_STATUS_BR broadcast, and mStatusBroadcastReceiver
            // passes it to the callback stored on the next line.
            startService(MUSIC_STATUS);
            mJsCallback = jsCallback;
        }
    }

    private BroadcastReceiver mStatusBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only MUSIC_STATUS_BR; only replies typed RESULT_TYPE_STATUS are
            // forwarded, with isPlaying defaulting to false.
            int type = intent.getIntExtra(JzMusicWxModule.RESULT_TYPE, -1);
            if (type == JzMusicWxModule.RESULT_TYPE_STATUS) {
                boolean status = intent.getBooleanExtra("isPlaying", false);
                JSONObject result = new JSONObject();
                result.put("isRunning", true);
                result.put("isPlaying", status);
                result.put("fileId", fileId);
                result.put("fileUrl", fileUrl);
                mJsCallback.invoke(result);
            }
        }
    };

    /**
     * Uses the JS instance's context; the overload below takes the context given to a receiver.
     */
    private void startService(int type) {
        Intent intent = new Intent(mWXSDKInstance.getContext(), JzMusicService.class);
        intent.putExtra(JzMusicWxModule.KEY, type);
        mWXSDKInstance.getContext().startService(intent);
    }

    private void startService(Context context, int type) {
        Intent intent = new Intent(context, JzMusicService.class);
        intent.putExtra(JzMusicWxModule.KEY, type);
        context.startService(intent);
    }

    /**
     * 状态改变
     */
    private void onPlayerState(int state) {
        this.onPlayerState(state, null);
    }

    /**
     * 当前状态
     */
    private void onPlayerState(int state, Map<String, Object> params) {
        // With no instance, the event is dropped.
        if (mWXSDKInstance == null) {
            return;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("state", state);
        map.put("params", params);
        // JzVideoWxComponent uses the same event name and the same state codes, so one JS listener
        // receives both music and video states.
        mWXSDKInstance.fireGlobalEventCallback("onPlayingStatus", map);
    }

}
