/*
 * Answers whether a service with the given full class name is in the list ActivityManager reports
 * as running.
 */
package com.melvarex.uniplugin_jz_video;

import android.app.ActivityManager;
import android.content.Context;

public class Utils {

    /**
     * 判断服务是否在运行
     *
     * @param className the service's full class name
     */
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every entry. On newer Android versions this list holds only
        // the calling app's own services. A name matches only if it is exactly equal, so a short
        // class name never matches.
        for (ActivityManager.RunningServiceInfo info : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
