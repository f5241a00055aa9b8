/*
 * Stand-in for uni-app's Weex runtime: the base of a component, with only the members the
 * plug-in calls. The host calls createView() once; component events that would reach JS are
 * kept in order and logged.
 */
package com.taobao.weex.ui.component;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class WXComponent<T extends View> {

    /** Each event fired on this component: its name and its params. */
    public final List<Map.Entry<String, Map<String, Object>>> events = new ArrayList<>();
    private final WXSDKInstance mInstance;
    private T mHost;

    /**
     * Parent and component data are ignored here, whereas Weex keeps them for the component's ref,
     * styles and attributes.
     */
    public WXComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        mInstance = instance;
    }

    protected abstract T initComponentHostView(Context context);

    public void createView() {
        if (mHost == null) {
            mHost = initComponentHostView(mInstance.getContext());
        }
    }

    public T getHostView() {
        return mHost;
    }

    public WXSDKInstance getInstance() {
        return mInstance;
    }

    /**
     * Only logs and records the event; Weex would send it to the element's JS listeners.
     */
    public void fireEvent(String type, Map<String, Object> params) {
        Log.i("WXComponent", "event " + type + " " + params);
        events.add(new AbstractMap.SimpleEntry<>(type, params));
    }

    /** Releases the host view, as the host does when the element is removed. */
    public void destroy() {
        // Only drops the host view here, whereas Weex also unregisters and releases the component.
        mHost = null;
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityDestroy() {
    }
}
