/* Stand-in for uni-app's Weex runtime: a JS function handed to a native method. */
package com.taobao.weex.bridge;

/**
 * Lacks invokeAndKeepAlive, unlike Weex's JSCallback.
 */
public interface JSCallback {
    void invoke(Object data);
}
