/*
 * Checks that the WeChat sign-in and pay callback activities, built with an intent carrying the
 * command-type extra, are already finishing after Robolectric's setup(), so neither stays on
 * screen.
 */
package com.talrabex.radar.wxapi;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WXCallbackActivitiesTest {

    private static boolean opensAndFinishes(Class<? extends Activity> cls) {
        Intent callback = new Intent().putExtra("_wxapi_command_type", 1);
        return Robolectric.buildActivity(cls, callback).setup().get().isFinishing();
    }

    @Test
    public void signInAndPayCallbacksOpenAndFinish() {
        assertTrue(opensAndFinishes(WXEntryActivity.class));
        assertTrue(opensAndFinishes(WXPayEntryActivity.class));
    }
}
