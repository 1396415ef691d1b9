package com.netease.unisdk.ngvoice2;

// Replacement of the voice library's settings, read by NgVoiceManager.
public class NgVoiceSettings {
    public static String url = "";
    public static String useragent = "";
    public static String uid = "";
    public static String host = "";
    public static String tousers = "";
    public static String keep_type = "";
    public static String lang = "";
    /** The voice folder; empty: <cache dir>/ngvoice. */
    public static String local_path = "";
    /** 1: record at 16000 Hz, else 8000 Hz. */
    public static int use_AMRWB = 0;
    /** Without it a playback stops the others. */
    public static boolean supportMultiPlay = false;
    /** in ms */
    public static int maxDuration = 60000;
    public static int minDuration = 1000;
    public static int ENABLE_UNISDK_PERMISSION_TIPS = 0;
    public static String UNISDK_PERMISSION_TIPS = "发送语音消息需要使用麦克风，请允许录音权限";

    public static String settingToString() {
        return "url=" + url + ", useragent=" + useragent + ", uid=" + uid + ", host=" + host
                + ", tousers=" + tousers + ", keep_type=" + keep_type + ", lang=" + lang
                + ", local_path=" + local_path + ", use_AMRWB=" + use_AMRWB
                + ", supportMultiPlay=" + supportMultiPlay + ", maxDuration=" + maxDuration
                + ", minDuration=" + minDuration;
    }
}
