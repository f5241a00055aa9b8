/* Stand-in for uni-app's Weex runtime: the container a component is created in. */
package com.taobao.weex.ui.component;

/**
 * A plain empty class here, whereas Weex's WXVContainer is a WXComponent that holds child
 * components.
 */
public class WXVContainer {
}
