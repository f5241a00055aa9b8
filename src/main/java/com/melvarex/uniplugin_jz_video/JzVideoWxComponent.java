/*
 * A Weex component that hosts a SuperPlayerView inside a FrameLayout, built in
 * initComponentHostView. Each JS method passes the call on to the player and does nothing while
 * the player is null. Player events arrive through onPlayerState and go out as global
 * "onPlayingStatus" events. JzMusicWxModule uses that same event name and the same PLAY_* codes.
 * Full-screen, float-window and return-button events are sent as the component's "onChange" event,
 * with the code in detail.state.
 */
package com.melvarex.uniplugin_jz_video;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.melvarex.uniplugin_jz_video.play.SuperPlayerModel;
import com.melvarex.uniplugin_jz_video.play.SuperPlayerVideoId;
import com.melvarex.uniplugin_jz_video.play.SuperPlayerView;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import java.util.HashMap;
import java.util.Map;

public class JzVideoWxComponent extends WXComponent<FrameLayout> implements SuperPlayerView.OnPlayerCallback {

    private String TAG = "JzVideoWxComponent";
    private SuperPlayerView mSuperPlayerView = null;
    /**
     * Fixed ids given to the host frame and to the inflated video view.
     */
    public static final int TC_VIEW_ID = 158355777;
    public static final int TC_VIDEO_ID = 9897236;

    /**
     * Codes put in the "state" field of onPlayingStatus events; JzMusicWxModule uses them too.
     */
    public static final int PLAY_ERROR = -1;  // 播放错误
    public static final int PLAY_PROGRESS = 1;  // 播放进度
    public static final int PLAY_BEGIN = 2;  // 播放开始
    public static final int PLAY_END = 3;  // 播放结束
    public static final int PLAY_PAUSE = 4;  // 播放暂停

    /**
     * Codes sent in the detail.state field of the component's onChange event.
     */
    private static final int START_FULL_SCREEN = 1;  // 开始全屏
    private static final int STOP_FULL_SCREEN = 2;  // 结束全屏
    private static final int CLICK_FLOAT_CLOSE = 3;  // 点击关闭浮窗
    private static final int CLICK_SMALL_RETURN = 4;  // 点击返回
    private static final int START_FLOAT_WINDOW = 5;  // 开始浮窗

    public JzVideoWxComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }


    @Override
    protected FrameLayout initComponentHostView(Context context) {
        FrameLayout parentView = new FrameLayout(context);
        parentView.setId(TC_VIEW_ID);

        // Inflating with a null root drops the layout's root params; the view is added to
        // parentView with FrameLayout defaults.
        View videoView = LayoutInflater.from(context).inflate(R.layout.video, null);
        videoView.setId(TC_VIDEO_ID);
        // mSuperPlayerView stays null until this runs, which is what the JS methods check for.
        mSuperPlayerView = videoView.findViewById(R.id.video_player);
        // 监听播放事件
        mSuperPlayerView.setPlayerCallback(this);
        // 设置全屏播放回调
        mSuperPlayerView.setPlayerViewCallback(new SuperPlayerView.OnSuperPlayerViewCallback() {
            @Override
            public void onStartFullScreenPlay() {
                JzVideoWxComponent.this.onChange(START_FULL_SCREEN);
            }

            @Override
            public void onStopFullScreenPlay() {
                JzVideoWxComponent.this.onChange(STOP_FULL_SCREEN);
            }

            @Override
            public void onClickFloatCloseBtn() {
                JzVideoWxComponent.this.onChange(CLICK_FLOAT_CLOSE);
            }

            @Override
            public void onClickSmallReturnBtn() {
                JzVideoWxComponent.this.onChange(CLICK_SMALL_RETURN);
            }

            @Override
            public void onStartFloatWindowPlay() {
                JzVideoWxComponent.this.onChange(START_FLOAT_WINDOW);
            }

        });

        parentView.addView(videoView);
        return parentView;
    }

    private void onChange(int mode) {
        Map<String, Object> result = new HashMap<>();
        result.put("state", mode);
        // For example, entering full screen fires onChange with {detail: {state: 1}}.
        this.fireEvent("onChange", this.getResult(result));
    }

    /**
     * 根据FileId播放视频
     */
    @JSMethod
    public void initFileId(int appId, String fileId, String sign) {
        if (mSuperPlayerView != null) {
            // A file-id model sets appId and videoId and leaves url unset.
            SuperPlayerModel model = new SuperPlayerModel();
            model.appId = appId;
            model.videoId = new SuperPlayerVideoId();
            model.videoId.fileId = fileId;
            model.videoId.pSign = sign;
            mSuperPlayerView.playWithModel(model);
        }
    }

    /**
     * 根据url播放视频
     */
    @JSMethod
    public void initUrl(String url) {
        if (mSuperPlayerView != null) {
            SuperPlayerModel model = new SuperPlayerModel();
            // A URL model sets only url, with no appId or videoId.
            model.url = url;
            mSuperPlayerView.playWithModel(model);
        }
    }

    /**
     * 暂停播放
     */
    @JSMethod
    public void pause() {
        if (mSuperPlayerView == null) {
            return;
        }
        mSuperPlayerView.onPause();
    }

    /**
     * 开始播放
     */
    @JSMethod
    public void resume() {
        if (mSuperPlayerView == null) {
            return;
        }
        mSuperPlayerView.onResume();
    }

    /**
     * 销毁
     */
    @Override
    @JSMethod
    public void destroy() {
        // The component is destroyed through super before the player is reset; the method can also
        // be called from JS.
        super.destroy();
        if (mSuperPlayerView == null) {
            return;
        }
        mSuperPlayerView.resetPlayer();
    }

    /**
     * 小窗口播放
     */
    @JSMethod
    public void smallWindowPlay() {
        if (mSuperPlayerView == null) {
            return;
        }
        mSuperPlayerView.startSmallWindow();
    }

    /**
     * 跳转进度
     *
     * @param position 当前进度
     */
    @JSMethod
    public void seekTo(int position) {
        if (mSuperPlayerView == null) {
            return;
        }
        // The position is passed on unchanged; SuperPlayerView decides its unit.
        mSuperPlayerView.onSeek(position);
    }

    /**
     * 返回结果
     *
     * @param detail 要返回的数据
     * @return map
     */
    private Map<String, Object> getResult(Object detail) {
        Map<String, Object> result = new HashMap<>();
        result.put("detail", detail);
        return result;
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
    }

    @Override
    public void onPlayerState(int state, Map<String, Object> params) {
        // With no instance, the event is dropped.
        if (this.getInstance() == null) {
            return;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("state", state);
        map.put("params", params);
        this.getInstance().fireGlobalEventCallback("onPlayingStatus", map);
    }

}
