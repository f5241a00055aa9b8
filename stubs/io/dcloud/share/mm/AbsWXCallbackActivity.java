/*
 * Stand-in for DCloud's WeChat sign-in callback (a sign-in service, not rebuilt): it takes
 * WeChat's callback intent and finishes.
 */
package io.dcloud.share.mm;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class AbsWXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only logs and finishes; DCloud's passes the intent to the WeChat SDK.
        Log.i("AbsWXCallbackActivity", "WeChat callback: " + getIntent());
        finish();
    }
}
