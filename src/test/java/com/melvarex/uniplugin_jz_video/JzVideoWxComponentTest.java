/*
 * Tests JzVideoWxComponent and its SuperPlayerView inside a UniHost against a local play-info
 * server. Two event streams are checked. Global events carry the player-callback states read
 * through host.states(). The component's own events carry the detail states that changes() lists,
 * which come from the view's full-screen, small-window and back-button callbacks. setUp points the
 * static TCPlayInfoProtocolV4.baseUrl at each test's new server. Tests that use a fileId wait with
 * await, because the play-info answer is posted back from another thread.
 */
package com.melvarex.uniplugin_jz_video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.View;

import com.melvarex.uniplugin_jz_video.play.SuperPlayerView;
import com.melvarex.uniplugin_jz_video.play.protocol.TCPlayInfoProtocolV4;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import playinfo.PlayInfoServer;

@RunWith(RobolectricTestRunner.class)
public class JzVideoWxComponentTest {

    private PlayInfoServer server;
    private UniHost host;
    private JzVideoWxComponent video;

    @Before
    public void setUp() throws Exception {
        server = UniHost.server();
        // Static, so it must be reset to this test's server before any fileId call.
        TCPlayInfoProtocolV4.baseUrl = server.getBase();
        host = new UniHost();
        video = host.component();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private List<Object> changes() {
        // Collects detail.state from every component event, in order. View-callback changes show
        // up here, not in host.states().
        List<Object> states = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> event : video.events) {
            states.add(((Map<?, ?>) event.getValue().get("detail")).get("state"));
        }
        return states;
    }

    private Object lastParam(String key) {
        // Reads one key from the params of the latest global event. For PLAY_ERROR these params
        // hold code and message.
        Map<String, Object> last = host.instance.globalEvents.get(host.instance.globalEvents.size() - 1).getValue();
        return ((Map<?, ?>) last.get("params")).get(key);
    }

    private void click(int id) {
        video.getHostView().findViewById(id).performClick();
    }

    @Test
    public void hostViewHoldsThePlayerAndAUrlPlaysToItsEnd() {
        View videoView = video.getHostView().findViewById(JzVideoWxComponent.TC_VIDEO_ID);
        assertEquals(JzVideoWxComponent.TC_VIEW_ID, video.getHostView().getId());
        assertTrue(videoView.findViewById(R.id.video_player) instanceof SuperPlayerView);

        video.initUrl(server.getFileUrl("video.mp4"));
        host.play(Duration.ofSeconds(4));
        assertEquals(Arrays.asList(2, 1, 1, 1, 3), host.states());
        assertEquals(Map.of("duration", 2000, "progress", 1000, "overall", 3000),
                host.instance.globalEvents.get(1).getValue().get("params"));
    }

    @Test
    public void pauseResumeAndSeekTo() {
        video.initUrl(server.getFileUrl("video.mp4"));
        host.play(Duration.ofMillis(500));
        video.pause();
        host.play(Duration.ofSeconds(2));
        assertEquals(Arrays.asList(2, 4), host.states());
        video.seekTo(2);
        video.resume();
        host.play(Duration.ofMillis(1500));
        assertEquals(Arrays.asList(2, 4, 2, 1, 3), host.states());
    }

    @Test
    public void fileIdPlaysTheUrlThatThePlayInfoServerGives() throws Exception {
        video.initFileId(1400000001, "video.mp4", "psign");
        host.await(() -> !host.states().isEmpty());
        assertEquals(Arrays.asList(2), host.states());
    }

    @Test
    public void playerAndServerErrorsReachJsAsPlayError() throws Exception {
        video.initUrl("");
        host.deliver();
        assertEquals(Arrays.asList(-1), host.states());
        assertEquals(-2301, lastParam("code"));

        video.initFileId(1400000001, "missing.mp4", "psign");
        host.await(() -> host.states().size() == 2);
        assertEquals(PlayInfoServer.CODE_NO_FILE, lastParam("code"));

        video.initFileId(1400000001, "video.mp4", "");
        host.await(() -> host.states().size() == 3);
        assertEquals(PlayInfoServer.CODE_NO_PSIGN, lastParam("code"));

        server.stop();
        video.initFileId(1400000001, "video.mp4", "psign");
        host.await(() -> host.states().size() == 4);
        assertEquals(-1, lastParam("code"));
        assertEquals(Arrays.asList(-1, -1, -1, -1), host.states());
    }

    @Test
    public void destroyResetsThePlayer() {
        video.initUrl(server.getFileUrl("video.mp4"));
        host.play(Duration.ofMillis(1500));
        video.destroy();
        host.play(Duration.ofSeconds(3));
        assertEquals(Arrays.asList(2, 1), host.states());
        assertNull(video.getHostView());
    }

    @Test
    public void smallWindowTakesTheVideoAndItsCloseControlEndsIt() {
        View player = video.getHostView().findViewById(R.id.video_player);
        View surface = player.findViewById(R.id.superplayer_cloud_video_view);
        video.initUrl(server.getFileUrl("video.mp4"));
        host.play(Duration.ofMillis(500));
        video.smallWindowPlay();
        host.play(Duration.ofSeconds(1));
        assertEquals(Arrays.asList(5), changes());
        assertEquals(Arrays.asList(2, 1), host.states());
        View window = surface.getRootView();
        assertNull(player.findViewById(R.id.superplayer_cloud_video_view));
        assertTrue(window.isAttachedToWindow());

        window.findViewById(R.id.superplayer_btn_float_close).performClick();
        host.play(Duration.ofSeconds(3));
        assertEquals(Arrays.asList(5, 3), changes());
        assertEquals(Arrays.asList(2, 1), host.states());
        assertFalse(window.isAttachedToWindow());
        assertSame(surface, player.findViewById(R.id.superplayer_cloud_video_view));
    }

    @Test
    public void fullScreenOnOffAndBackInTheNormalView() {
        click(R.id.superplayer_btn_fullscreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.activity.getRequestedOrientation());
        click(R.id.superplayer_btn_back);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.getRequestedOrientation());
        click(R.id.superplayer_btn_fullscreen);
        click(R.id.superplayer_btn_fullscreen);
        click(R.id.superplayer_btn_back);
        assertEquals(Arrays.asList(1, 2, 1, 2, 4), changes());
    }

    @Test
    public void callsBeforeTheHostViewExistsDoNothing() throws Exception {
        JzVideoWxComponent early = (JzVideoWxComponent) host.create("component");
        early.initUrl(server.getFileUrl("video.mp4"));
        early.initFileId(1400000001, "video.mp4", "psign");
        early.pause();
        early.resume();
        early.smallWindowPlay();
        early.seekTo(1);
        early.destroy();
        host.play(Duration.ofSeconds(2));
        assertTrue(host.states().isEmpty());
        assertTrue(early.events.isEmpty());
    }
}
