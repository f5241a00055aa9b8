/* Stand-in for uni-app's Weex runtime: the data a component is created with. */
package com.taobao.weex.ui.action;

/**
 * Carries no data, unlike Weex's, which holds the element's ref, type, styles and attributes.
 */
public class BasicComponentData {
}
