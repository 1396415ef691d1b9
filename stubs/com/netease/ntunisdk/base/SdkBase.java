package com.netease.ntunisdk.base;

import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

// Stand-in for the SDK host's channel base class: a channel's props, config hook and replies.
public abstract class SdkBase {

    protected Context myCtx;

    private final Map<String, String> props = Collections.synchronizedMap(new HashMap<String, String>());

    public SdkBase(Context ctx) {
        myCtx = ctx;
    }

    public abstract String getChannel();

    public abstract void init(OnFinishInitListener listener);

    public abstract void extendFunc(String extendParams);

    public String getSDKVersion() {
        return "";
    }

    public String getUniSDKVersion() {
        return "";
    }

    /** The host hands the channel's config here as it loads it. */
    protected void doSepcialConfigVal(JSONObject jo) {
    }

    protected void doConfigVal(JSONObject jo, String key) {
        if (jo.has(key)) {
            setPropStr(key, jo.optString(key));
        }
    }

    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void sdkOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void checkOrder(OrderInfo orderInfo) {
    }

    /** The host sets props such as UIN and SESSION through this. */
    public void setPropStr(String key, String value) {
        props.put(key, value);
    }

    public void setPropInt(String key, int value) {
        setPropStr(key, String.valueOf(value));
    }

    public String getPropStr(String key) {
        return props.getOrDefault(key, "");
    }

    /** Logged in once the host has set a UIN. */
    public boolean hasLogin() {
        return !getPropStr("UIN").isEmpty();
    }

    /** Hands a reply to the game. */
    public void extendFuncCall(String json) {
        SdkMgr.getInst().extendFuncCall(json);
    }
}
