/*
 * Acts as the uni-app and Android host around the plug-in in Robolectric tests. create() looks up
 * the plug-in's class by type in the assets' dcloud_uniplugins.json. It builds a module and hands
 * it the shared WXSDKInstance, or it constructs a component on that instance. deliver() is the
 * pump the other methods rely on: it idles the main looper and turns each started-service intent
 * into a command on a single JzMusicService, repeating until a pass finds no more work. play() and
 * await() wrap it to advance looper time or to poll for work done on other threads, and states()
 * reads back what the instance recorded.
 */
package com.melvarex.uniplugin_jz_video;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import playinfo.PlayInfoServer;

/**
 * The host's part, for the example and the tests: what uni-app and Android do around the plug-in.
 * It finds the plug-in's classes through dcloud_uniplugins.json, creates them on an activity, and
 * delivers started-service intents to one JzMusicService, the main looper and waits.
 */
public class UniHost {

    /**
     * setup() takes the activity through create and resume, so its context is live for the
     * instance and for component host views.
     */
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final WXSDKInstance instance = new WXSDKInstance(activity);
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null while no service runs; deliver() creates it on the first started-service intent and
     * clears it on a stop, so at most one exists.
     */
    private ServiceController<JzMusicService> mService;

    /** Creates the plug-in registered under the given type, as uni-app does. */
    public Object create(String type) throws Exception {
        JSONObject plugin;
        try (InputStream in = activity.getAssets().open("dcloud_uniplugins.json")) {
            String json = new String(in.readAllBytes(), "UTF-8");
            // Only the first nativePlugins entry is searched, and findFirst().get() throws
            // NoSuchElementException when no plugin has the type, so a misspelt type fails here.
            plugin = JSON.parseObject(json).getJSONArray("nativePlugins").getJSONObject(0).getJSONArray("plugins")
                    .stream().map(p -> (JSONObject) p).filter(p -> type.equals(p.getString("type"))).findFirst().get();
        }
        Class<?> cls = Class.forName(plugin.getString("class"));
        // A module gets the no-argument constructor and receives the instance through its field;
        // any other class is taken as a component with the three-argument constructor, parent and
        // data left null.
        if (WXModule.class.isAssignableFrom(cls)) {
            WXModule module = (WXModule) cls.getConstructor().newInstance();
            module.mWXSDKInstance = instance;
            return module;
        }
        return cls.getConstructor(WXSDKInstance.class, WXVContainer.class, BasicComponentData.class)
                .newInstance(instance, null, null);
    }

    /** Creates the component and its host view. */
    public JzVideoWxComponent component() throws Exception {
        JzVideoWxComponent component = (JzVideoWxComponent) create("component");
        ((WXComponent<?>) component).createView();
        return component;
    }

    /** Runs the main looper and hands each started or stopped service to JzMusicService. */
    public void deliver() {
        ActivityManager am = (ActivityManager) app.getSystemService(Activity.ACTIVITY_SERVICE);
        boolean more = true;
        // Repeats until one pass finds neither a started nor a stopped service, because handling a
        // command or a stop can post more looper work that starts or stops the service again.
        while (more) {
            shadowOf(Looper.getMainLooper()).idle();
            more = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (mService == null) {
                    mService = Robolectric.buildService(JzMusicService.class).create();
                    // The ActivityManager's running services are set to match, so
                    // getRunningServices reports JzMusicService exactly while it exists.
                    ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                    info.service = new ComponentName(app, JzMusicService.class);
                    shadowOf(am).setServices(Collections.singletonList(info));
                }
                // Every command gets startId 0 and flags 0.
                mService.withIntent(intent).startCommand(0, 0);
                more = true;
            }
            // One stop is taken per pass; a stop arriving while no service exists is consumed and
            // dropped, since getNextStoppedService is called first.
            if (shadowOf(app).getNextStoppedService() != null && mService != null) {
                mService.destroy();
                mService = null;
                shadowOf(am).setServices(Collections.emptyList());
                more = true;
            }
        }
    }

    /** Lets the given time pass on the main looper's clock. */
    public void play(Duration duration) {
        // Delivering first handles pending intents before time moves; delivering again handles
        // whatever the elapsed time started.
        deliver();
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        deliver();
    }

    /** Delivers until the condition holds, for work done on other threads (requests, Glide). */
    public void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 polls with 10 ms sleeps, about 5 s. It returns without failing if the
        // condition never holds, so the caller must assert it.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            deliver();
            Thread.sleep(10);
        }
        deliver();
    }

    /** The "state" of each onPlayingStatus event that reached JS so far. */
    public List<Object> states() {
        List<Object> states = new ArrayList<>();
        // The event name is not checked, so every global event contributes its state, null where
        // the params have no state key.
        for (Map.Entry<String, Map<String, Object>> event : instance.globalEvents) {
            states.add(event.getValue().get("state"));
        }
        return states;
    }

    /** A play-info server holding song.mp3, video.mp4 and a cover.png. */
    public static PlayInfoServer server() throws Exception {
        File dir = Files.createTempDirectory("media").toFile();
        // The media files are 1024 zero bytes each; only the cover is a real 16x16 solid blue PNG.
        Files.write(new File(dir, "song.mp3").toPath(), new byte[1024]);
        Files.write(new File(dir, "video.mp4").toPath(), new byte[1024]);
        Bitmap cover = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        cover.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "cover.png"))) {
            cover.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Port 0 takes any free port, read back through getBase() and getFileUrl(); the caller
        // owns the started server and stops it.
        return new PlayInfoServer(0, dir);
    }
}
