/*
 * Stand-in for DCloud's WeChat payment callback (a payment service, not rebuilt): it takes
 * WeChat's callback intent, answers unpaid and finishes.
 */
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class AbsWXPayCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("AbsWXPayCallbackActivity", "WeChat pay callback, unpaid: " + getIntent());
        // Always answers canceled without reading the intent; DCloud's hands it to the WeChat SDK
        // for the real result.
        setResult(RESULT_CANCELED);
        finish();
    }
}
