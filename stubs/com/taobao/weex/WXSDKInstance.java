/*
 * Stand-in for uni-app's Weex runtime, the host that loads this plug-in (not served anywhere):
 * only the members the plug-in calls. Global events that would reach JS are kept in order and
 * logged.
 */
package com.taobao.weex;

import android.content.Context;
import android.util.Log;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WXSDKInstance {

    /** Each global event handed to JS: its name and its params. */
    public final List<Map.Entry<String, Map<String, Object>>> globalEvents = new ArrayList<>();
    private final Context mContext;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Only logs and records the event here; nothing reaches JS, unlike Weex, which dispatches it
     * to the page.
     */
    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        Log.i("WXSDKInstance", "global event " + eventName + " " + params);
        globalEvents.add(new AbstractMap.SimpleEntry<>(eventName, params));
    }
}
