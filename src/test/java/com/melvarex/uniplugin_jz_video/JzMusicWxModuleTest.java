/*
 * Drives the music module through a UniHost against a local play-info server. It checks the state
 * codes that reach JS, the status answer and the posted notification. Each test gets a fresh
 * server and host. TCPlayInfoProtocolV4.baseUrl is static and shared by every request, so it is
 * pointed at the new server each time; tearDown stops that server. States from host.states() are
 * compared as whole lists, so each test checks both which states were sent and in what order.
 * Notification checks render the posted RemoteViews into real views and compare pixels rather than
 * resource ids.
 */
package com.melvarex.uniplugin_jz_video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.melvarex.uniplugin_jz_video.play.protocol.TCPlayInfoProtocolV4;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import playinfo.PlayInfoServer;

@RunWith(RobolectricTestRunner.class)
public class JzMusicWxModuleTest {

    private PlayInfoServer server;
    private UniHost host;
    private JzMusicWxModule music;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        server = UniHost.server();
        // Must be set before any fileId call, or the request would go to the address left by an
        // earlier test, whose server is already stopped.
        TCPlayInfoProtocolV4.baseUrl = server.getBase();
        host = new UniHost();
        music = (JzMusicWxModule) host.create("module");
        notifications = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private JSONObject status() {
        // getStatus answers through a callback. The array holds the answer, which stays null
        // unless the callback ran before deliver() returned.
        JSONObject[] result = new JSONObject[1];
        music.getStatus(data -> result[0] = (JSONObject) data);
        host.deliver();
        return result[0];
    }

    /** The notification's content as the system would show it. */
    private View notificationView() {
        // Takes the first active notification. contentView.apply inflates its RemoteViews so that
        // ids, text and drawables can be inspected like ordinary views.
        Notification notification = notifications.getActiveNotifications()[0].getNotification();
        return notification.contentView.apply(host.activity, new FrameLayout(host.activity));
    }

    private static int centerColor(View view, int id) {
        // Samples only the middle pixel, so two icons count as different only if their centers
        // differ. The casts require an ImageView whose drawable is a BitmapDrawable.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) view.findViewById(id)).getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void urlPlaysToItsEndWithStatesAndProgressParams() {
        // Four seconds of song.mp3 are expected to give 2, three 1s and then 3. The event at index
        // 1, the first progress, reports 1000 ms played, 2000 ms buffered and 3000 ms overall.
        music.initUrl(server.getFileUrl("song.mp3"));
        host.play(Duration.ofSeconds(4));
        assertEquals(Arrays.asList(2, 1, 1, 1, 3), host.states());
        Map<String, Object> first = host.instance.globalEvents.get(1).getValue();
        assertEquals(Map.of("duration", 2000, "progress", 1000, "overall", 3000), first.get("params"));
    }

    @Test
    public void pauseStopsTheClockAndResumeGoesOnToTheEnd() {
        // Pausing at 1.5 s leaves one progress state and adds 4. The next three seconds add
        // nothing, which shows the pause holds. Status then reports that nothing is playing. After
        // resume the list grows by 2, two progress states and 3.
        music.initUrl(server.getFileUrl("song.mp3"));
        host.play(Duration.ofMillis(1500));
        music.pause();
        host.play(Duration.ofSeconds(3));
        assertEquals(Arrays.asList(2, 1, 4), host.states());
        assertEquals(false, status().get("isPlaying"));
        music.resume();
        host.play(Duration.ofSeconds(3));
        assertEquals(Arrays.asList(2, 1, 4, 2, 1, 1, 3), host.states());
    }

    @Test
    public void pauseBeforeAnyInitToastsAndPlaysNothing() {
        // With nothing initialized, pause shows this toast text and still sends state 4, and
        // nothing follows it.
        music.pause();
        host.play(Duration.ofSeconds(2));
        assertEquals("还没有播放资源", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(4), host.states());
    }

    @Test
    public void seekSendsStopAsWritten() {
        music.initUrl(server.getFileUrl("song.mp3"));
        host.play(Duration.ofMillis(1500));
        music.seek();
        host.play(Duration.ofSeconds(3));
        assertEquals(Arrays.asList(2, 1), host.states());
    }

    @Test
    public void getStatusAnswersWithoutServiceAndFromTheRunningOne() {
        assertEquals(false, status().get("isRunning"));
        music.initUrl(server.getFileUrl("song.mp3"));
        host.deliver();
        JSONObject status = status();
        assertEquals(true, status.get("isRunning"));
        assertEquals(true, status.get("isPlaying"));
        assertEquals(server.getFileUrl("song.mp3"), status.get("fileUrl"));
        assertEquals("", status.get("fileId"));
    }

    @Test
    public void destroyStopsPlaybackTheServiceAndTheNotification() {
        music.initUrl(server.getFileUrl("song.mp3"));
        music.showMusicNotification("", "Song");
        host.play(Duration.ofMillis(1500));
        music.destroy();
        host.play(Duration.ofSeconds(3));
        assertEquals(Arrays.asList(2, 1), host.states());
        assertEquals(0, notifications.getActiveNotifications().length);
        assertEquals(false, status().get("isRunning"));
    }

    @Test
    public void stoppingTheServiceWhilePlayingStopsItsPlayer() {
        music.initUrl(server.getFileUrl("song.mp3"));
        host.play(Duration.ofMillis(1500));
        host.activity.stopService(new Intent(host.activity, JzMusicService.class));
        host.play(Duration.ofSeconds(3));
        assertEquals(Arrays.asList(2, 1), host.states());
    }

    @Test
    public void notificationShowsTitleAndCoverOrNoCover() throws Exception {
        music.showMusicNotification("", "No cover");
        host.deliver();
        View view = notificationView();
        assertEquals("No cover", ((TextView) view.findViewById(R.id.not_title)).getText().toString());
        assertNull(((ImageView) view.findViewById(R.id.not_img)).getDrawable());

        music.showMusicNotification(server.getFileUrl("cover.png"), "Song");
        host.await(() -> "Song".equals(((TextView) notificationView().findViewById(R.id.not_title)).getText().toString()));
        assertEquals(0xFF0000FF, centerColor(notificationView(), R.id.not_img));
    }

    @Test
    public void playPauseControlTogglesPlaybackStateAndIcon() {
        music.initUrl(server.getFileUrl("song.mp3"));
        music.showMusicNotification("", "Earlier song");
        music.showMusicNotification("", "Song");
        host.play(Duration.ofMillis(1500));
        int pauseIcon = centerColor(notificationView(), R.id.not_play);

        notificationView().findViewById(R.id.not_play).performClick();
        host.play(Duration.ofSeconds(3));
        assertEquals(Arrays.asList(2, 1, 4), host.states());
        int playIcon = centerColor(notificationView(), R.id.not_play);
        assertTrue(pauseIcon != playIcon);

        notificationView().findViewById(R.id.not_play).performClick();
        host.play(Duration.ofSeconds(3));
        assertEquals(Arrays.asList(2, 1, 4, 2, 1, 1, 3), host.states());
        assertEquals(pauseIcon, centerColor(notificationView(), R.id.not_play));
    }

    @Test
    public void closeControlHidesAndDestroysWhileHideKeepsPlaying() {
        music.initUrl(server.getFileUrl("song.mp3"));
        music.showMusicNotification("", "Song");
        host.play(Duration.ofMillis(1500));
        music.hideMusicNotification();
        host.play(Duration.ofSeconds(1));
        assertEquals(0, notifications.getActiveNotifications().length);
        assertEquals(Arrays.asList(2, 1, 1), host.states());

        music.showMusicNotification("", "Song");
        host.deliver();
        notificationView().findViewById(R.id.not_close).performClick();
        host.play(Duration.ofSeconds(2));
        assertEquals(0, notifications.getActiveNotifications().length);
        assertEquals(Arrays.asList(2, 1, 1), host.states());
        assertEquals(false, status().get("isRunning"));
    }

    @Test
    public void fileIdWithSignPlaysTheServersUrl() throws Exception {
        music.initFileId(1400000001, "song.mp3", "psign");
        host.await(() -> !host.states().isEmpty());
        assertEquals(Arrays.asList(2), host.states());
        JSONObject status = status();
        assertEquals("song.mp3", status.get("fileId"));
        assertEquals("", status.get("fileUrl"));
    }

    @Test
    public void fileIdWithoutSignPlaysByTheAuthBuilder() {
        TCPlayInfoProtocolV4.baseUrl = "http://127.0.0.1:1/unused";
        music.initFileId(1400000001, "song.mp3", "");
        host.deliver();
        assertEquals(Arrays.asList(2), host.states());
        music.initFileId(1400000001, "song.mp3", null);
        host.deliver();
        assertEquals(Arrays.asList(2, 2), host.states());
    }

    @Test
    public void serverErrorIsLoggedAndNothingPlays() throws Exception {
        music.initFileId(1400000001, "missing.mp3", "psign");
        host.await(() -> ShadowLog.getLogsForTag("JzMusicService").size() > 0);
        assertEquals("onError: file not found: missing.mp3", ShadowLog.getLogsForTag("JzMusicService").get(0).msg);
        host.play(Duration.ofSeconds(2));
        assertTrue(host.states().isEmpty());
    }
}
