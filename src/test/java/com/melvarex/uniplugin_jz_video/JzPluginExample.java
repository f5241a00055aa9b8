/*
 * Runs one scripted session against a local play-info server and prints every event that reaches
 * JS. It covers music through init, notification, status, pause, resume and destroy, then the
 * video component by URL, by fileId and in a small window. printedGlobal and printedComponent
 * count the events already printed, so each print shows only what the last call added.
 */
package com.melvarex.uniplugin_jz_video;

import android.app.NotificationManager;
import android.content.Context;

import com.melvarex.uniplugin_jz_video.play.protocol.TCPlayInfoProtocolV4;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import playinfo.PlayInfoServer;

/**
 * The start: a page's JS calls on the plug-in, with what reaches JS printed. README's start
 * command runs it; it is not in the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class JzPluginExample {

    private int printedGlobal;
    private int printedComponent;

    @Test
    public void run() throws Exception {
        PlayInfoServer server = UniHost.server();
        // Must point at this run's server before either fileId call.
        TCPlayInfoProtocolV4.baseUrl = server.getBase();
        UniHost host = new UniHost();
        JzMusicWxModule music = (JzMusicWxModule) host.create("module");
        JzVideoWxComponent video = host.component();
        NotificationManager notifications = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);

        music.initUrl(server.getFileUrl("song.mp3"));
        host.play(Duration.ofMillis(1500));
        print("music.initUrl", host, video);
        music.showMusicNotification(server.getFileUrl("cover.png"), "Song");
        // Waits until a notification is actually posted before its count is printed.
        host.await(() -> notifications.getActiveNotifications().length > 0);
        System.out.println("music.showMusicNotification -> notifications shown: " + notifications.getActiveNotifications().length);
        music.getStatus(result -> System.out.println("music.getStatus -> " + result));
        host.deliver();
        music.pause();
        host.play(Duration.ofSeconds(2));
        print("music.pause", host, video);
        music.resume();
        host.play(Duration.ofSeconds(3));
        print("music.resume", host, video);
        music.destroy();
        host.deliver();
        System.out.println("music.destroy -> notifications shown: " + notifications.getActiveNotifications().length);
        music.getStatus(result -> System.out.println("music.getStatus -> " + result));

        video.initUrl(server.getFileUrl("video.mp4"));
        host.play(Duration.ofSeconds(4));
        print("video.initUrl", host, video);
        video.initFileId(1400000001, "video.mp4", "psign");
        // The fileId answer arrives asynchronously, so the run waits for a global event newer than
        // those already printed before playing on.
        host.await(() -> host.instance.globalEvents.size() > printedGlobal);
        host.play(Duration.ofSeconds(1));
        print("video.initFileId", host, video);
        video.smallWindowPlay();
        print("video.smallWindowPlay", host, video);
        // The server is stopped only after every request is done; the small window is still open
        // at this point.
        server.stop();
    }

    private void print(String call, UniHost host, JzVideoWxComponent video) {
        printedGlobal = print(call, "global", host.instance.globalEvents, printedGlobal);
        printedComponent = print(call, "component", video.events, printedComponent);
    }

    private static int print(String call, String kind, List<Map.Entry<String, Map<String, Object>>> events, int from) {
        // Prints events from index from to the end of the list and returns the list size, which
        // the caller stores as the next starting point.
        for (Map.Entry<String, Map<String, Object>> event : events.subList(from, events.size())) {
            System.out.println(call + " -> " + kind + " event " + event.getKey() + " " + event.getValue());
        }
        return events.size();
    }
}
