package com.talrabex.radar.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

/**
* 微信授权回调
*/
public class WXEntryActivity extends AbsWXCallbackActivity {
	
}
