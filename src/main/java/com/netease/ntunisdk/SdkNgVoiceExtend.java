/*
 * Bridges the game's JSON extension calls to a voice library: `extendFunc` parses each request,
 * dispatches on `methodId` to the shared `NgVoiceManager` or to static `NgVoiceSettings` fields,
 * and replies through `extendFuncCall`. Asynchronous outcomes arrive on `NgVoiceExtendCallback`,
 * registered on the manager, and pass through `backUserFuncCall` or `backFuncCall` into one common
 * reply envelope. `init` or an `ngVoiceInit` request must run first, because most request branches
 * use `mVoiceManager` without a null check. Microphone permission is requested by sending a
 * request to another channel through `SdkMgr`, and the answer comes back as a `requestPermission`
 * request addressed to this channel.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.unisdk.ngvoice2.NgVoiceCallback;
import com.netease.unisdk.ngvoice2.NgVoiceManager;
import com.netease.unisdk.ngvoice2.NgVoiceSettings;
import com.netease.unisdk.ngvoice2.SpeechToTextCallback;
import com.netease.unisdk.ngvoice2.TextToSpeechCallback;
import com.netease.unisdk.ngvoice2.log.L;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Login, payment and account hooks are empty, so all of this channel's work goes through
 * `extendFunc` and the manager callbacks.
 */
public class SdkNgVoiceExtend extends SdkBase {

    private static final String TAG = "NGV#SdkNgVoiceExtend";

    /**
     * Set by `init` or by the first `ngVoiceInit` request and null before that. A branch that uses
     * it too early throws, and the outer catch in `extendFunc` reports that as respCode 10000.
     */
    private NgVoiceManager mVoiceManager;

    public SdkNgVoiceExtend(Context ctx) {
        super(ctx);
        // Both properties are set to 1 in the constructor, before `init` or any request can run.
        setPropInt("INNER_MODE_SECOND_CHANNEL", 1);
        setPropInt("INNER_MODE_NO_PAY", 1);
    }

    @Override
    protected void doSepcialConfigVal(JSONObject jo) {
        // Copies only `SERVER_PATH` from the channel config into the property store, where
        // `ngVoiceInit` falls back to it when the request carries no url.
        doConfigVal(jo, "SERVER_PATH");
    }

    @Override
    public String getChannel() {
        return "ngvoice_extend";
    }


    @Override
    public String getSDKVersion() {
        return "1.2.9";
    }

    @Override
    public String getUniSDKVersion() {
        return "1.2.9";
    }

    /**
     * Returns the stored UIN only while `hasLogin()` is true and an empty string otherwise.
     */
    public String getLoginUid() {
        if (hasLogin()) {
            return getPropStr("UIN");
        }

        return "";
    }

    /**
     * Unlike `getLoginUid`, this returns the marker "not_login" rather than an empty string when
     * there is no login.
     */
    public String getLoginSession() {
        if (hasLogin()) {
            return getPropStr("SESSION");
        }

        return "not_login";
    }


    /**
     * Syncs the library's log switch with the UniSDK debug flag, takes the shared manager instance
     * and attaches the callback that turns its events into JSON replies. It reports init code 0 at
     * once, without waiting for anything asynchronous.
     */
    public void init(OnFinishInitListener listener) {
        UniSdkUtils.d(TAG, "init");

        L.setDebug(UniSdkUtils.isDebug);

        mVoiceManager = NgVoiceManager.getInstance(myCtx);
        mVoiceManager.setCallback(new NgVoiceExtendCallback());
        listener.finishInit(0);
    }


    /**
     * Before the manager exists, activity results are dropped rather than queued.
     */
    @Override
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        if (mVoiceManager != null) {
            mVoiceManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Permission results are likewise dropped until `init` or `ngVoiceInit` has created the
     * manager.
     */
    @Override
    public void sdkOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (mVoiceManager != null) {
            mVoiceManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * Requests with an unknown `methodId` get no reply. Any `Throwable`, including a JSON parse
     * error or a null manager, is answered with success false, respCode 10000 and the exception
     * text. If parsing failed, `methodId` is still empty in that reply.
     */
    @Override
    public void extendFunc(String extendParams) {
        UniSdkUtils.d(TAG, "extendFunc: " + extendParams);
        String methodId = "";
        try {
            JSONObject jsonParams = new JSONObject(extendParams);
            methodId = jsonParams.optString("methodId");
            String paramsChannel = jsonParams.optString("channel");
            // An empty channel passes this filter. The comparison ignores case, so
            // "NgVoice_Extend" is accepted, while "other" returns with no reply at all.
            if (!TextUtils.isEmpty(paramsChannel) && !getChannel().equalsIgnoreCase(paramsChannel)) {
                return;
            }
            if ("ntStartRecord".equals(methodId)) {
                String voiceFileName = jsonParams.optString("voiceFileName");
                String enableDecibel = jsonParams.optString("enableDecibelCallback");
                String decibelInterval = jsonParams.optString("decibelCallbackInterval");
                // Defaults are decibel callbacks off (0) and an interval of 1. Both values are
                // parsed in one try, so a bad `enableDecibelCallback` also skips the interval. For
                // example, "x" and "5" give 0 and 1, and an interval below 1 such as "0" keeps 1.
                int enableDecibelInt = 0;
                int decibelIntervalInt = 1;
                try {
                    if (!TextUtils.isEmpty(enableDecibel)) {
                        enableDecibelInt = Integer.parseInt(enableDecibel);
                    }
                    if (!TextUtils.isEmpty(decibelInterval)) {
                        int tempDecibelIntervalInt = Integer.parseInt(decibelInterval);
                        if (tempDecibelIntervalInt >= 1) {
                            decibelIntervalInt = tempDecibelIntervalInt;
                        }
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }

                mVoiceManager.ntStartRecord(voiceFileName, enableDecibelInt, decibelIntervalInt);
            } else if ("ntStopRecord".equals(methodId)) {
                mVoiceManager.ntStopRecord();
            } else if ("ntCancelRecord".equals(methodId)) {
                mVoiceManager.ntCancelRecord();
            } else if ("ntUploadVoiceFile".equals(methodId)) {
                String filePath = jsonParams.optString("filePath");
                mVoiceManager.ntUploadVoiceFile(filePath);
            } else if ("ntDownloadVoiceFile".equals(methodId)) {
                String key = jsonParams.optString("key");
                String voiceFileName = jsonParams.optString("voiceFileName");
                mVoiceManager.ntDownloadVoiceFile(key, voiceFileName);
            } else if ("ntGetTranslation".equals(methodId)) {
                String key = jsonParams.optString("key");
                mVoiceManager.ntGetTranslation(key);
            } else if ("ntStartPlayback".equals(methodId)) {
                String voiceFilePath = jsonParams.optString("voiceFilePath");
                // `optInt` yields 0 when `seekTo` is absent or not numeric, so playback then
                // starts from 0.
                int seekTo = jsonParams.optInt("seekTo");
                mVoiceManager.ntStartPlayback(voiceFilePath, seekTo);
            } else if ("ntStopPlayback".equals(methodId)) {
                String voiceFilePath = jsonParams.optString("voiceFilePath");
                mVoiceManager.ntStopPlayback(voiceFilePath);
            } else if ("ntPausePlayback".equals(methodId)) {
                String voiceFilePath = jsonParams.optString("voiceFilePath");
                mVoiceManager.ntPausePlayback(voiceFilePath);
            } else if ("ntResumePlayback".equals(methodId)) {
                String voiceFilePath = jsonParams.optString("voiceFilePath");
                mVoiceManager.ntResumePlayback(voiceFilePath);
            } else if ("ntClearVoiceCache".equals(methodId)) {
                // `optLong` gives 0 when `time` is missing, and that 0 is passed through
                // unchanged.
                long time = jsonParams.optLong("time");
                mVoiceManager.ntClearVoiceCache(time);
            } else if ("ntSetPlaybackVolume".equals(methodId)) {
                String voiceFilePath = jsonParams.optString("voiceFilePath");
                int volume = jsonParams.optInt("volume");

                // The volume arrives as a percentage and is scaled to a fraction without clamping.
                // For example, 50 gives 0.5f, 150 gives 1.5f and a missing value gives 0f.
                mVoiceManager.ntSetVolume(voiceFilePath, volume / 100f);
            } else if ("ntSetSeekTo".equals(methodId)) {
                String voiceFilePath = jsonParams.optString("voiceFilePath");
                int seekTo = jsonParams.optInt("seekTo");
                mVoiceManager.ntSeekTo(voiceFilePath, seekTo);
            } else if ("ntGetVoiceAmplitude".equals(methodId)) {

                // The envelope is built inline here, not through `backUserFuncCall`, so `result`
                // is a bare number rather than an object. The reply is sent synchronously, and
                // errors are only printed.
                try {
                    float amplitude = mVoiceManager.ntGetVoiceAmplitude();
                    JSONObject jo = new JSONObject();
                    jo.put("methodId", "ntGetVoiceAmplitude");
                    jo.put("channel", getChannel());
                    jo.put("respCode", 0);
                    jo.put("respMsg", "success");
                    jo.put("errorCode", 0);
                    jo.put("errMsg", "");
                    jo.put("result", amplitude);
                    extendFuncCall(jo.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }


            } else if ("hasPermissions".equals(methodId)) {
                // Answers at once with the current permission state as `success`, without
                // prompting the user.
                boolean hasPermissions = mVoiceManager.hasPermissions();
                JSONObject jsonRet = new JSONObject();
                try {
                    jsonRet.put("success", hasPermissions);
                    backUserFuncCall("hasPermissions", jsonRet, 0, "success", 0, "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("requestPermissions".equals(methodId)) {
                // The setting is static and only ever raised here, so once set to 1 it stays on
                // for later permission requests.
                if ("1".equals(SdkMgr.getInst().getPropStr("ENABLE_UNISDK_PERMISSION_TIPS"))) {
                    NgVoiceSettings.ENABLE_UNISDK_PERMISSION_TIPS = 1;
                }

                sendToRequestPermissions();
            } else if ("requestPermission".equals(methodId)
                    && getChannel().equals(paramsChannel)) {
                // This branch needs an exact, case-sensitive channel match, so a
                // `requestPermission` with no channel falls through every branch with no reply. A
                // result of "0" maps to success true with errorCode 0. Any other value, absent
                // included, maps to success false with errorCode -1.
                String result = jsonParams.optString("result", "");
                backFuncCall("onRequestPermissions", "0".equals(result),
                        0, "success",
                        "0".equals(result) ? 0 : -1,
                        "0".equals(result) ? "" : "请求权限失败"
                );


            } else if ("clear".equals(methodId)) {
                // The reply always reports success true, with errMsg "success" rather than an
                // empty string.
                NgVoiceManager.clear();
                JSONObject jsonRet = new JSONObject();
                try {
                    jsonRet.put("success", true);
                    backUserFuncCall("clear", jsonRet, 0, "success", 0, "success");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("ngVoiceInit".equals(methodId)) {
                // Creates the manager only if `init` has not run, so this request can stand in for
                // `init`. An existing manager is never replaced.
                if (mVoiceManager == null) {
                    mVoiceManager = NgVoiceManager.getInstance(myCtx);
                    mVoiceManager.setCallback(new NgVoiceExtendCallback());
                }
                String url = jsonParams.optString("url");
                String useragent = jsonParams.optString("useragent");
                String uid = jsonParams.optString("uid");
                // The url is taken from `url`, then the request's `SERVER_PATH`, then the
                // configured `SERVER_PATH` property. The useragent falls back only to the
                // request's `USER_AGENT`. All three settings are written even when empty, unlike
                // in `ngVoiceSetProp`.
                if (TextUtils.isEmpty(url)) {
                    url = jsonParams.optString("SERVER_PATH");
                }
                if (TextUtils.isEmpty(url)) {
                    url = getPropStr("SERVER_PATH");
                }
                UniSdkUtils.d(TAG, "SERVER_PATH:" + getPropStr("SERVER_PATH"));
                if (TextUtils.isEmpty(useragent)) {
                    useragent = jsonParams.optString("USER_AGENT");
                }
                UniSdkUtils.d(TAG, "NgVoiceSettings.url:" + url);
                NgVoiceSettings.url = url;
                NgVoiceSettings.useragent = useragent;
                NgVoiceSettings.uid = uid;
                UniSdkUtils.d(TAG, "NgVoiceSettings.finish init:" + NgVoiceSettings.settingToString());
                backFuncCall("ngVoiceInit", true, 0, "success", 0, "");

            } else if ("ngVoiceSetProp".equals(methodId)) {
                // Each string setting is applied only when non-empty, so omitted keys keep earlier
                // values. `USE_AMRWB` is applied only when non-zero, so it cannot be set back to 0
                // here, and `SUPPORT_MULTI_PLAY` can only turn multi-play on.
                String USERINFO_UID = jsonParams.optString("USERINFO_UID");
                String SERVER_HOST = jsonParams.optString("SERVER_HOST");
                String SERVER_PATH = jsonParams.optString("SERVER_PATH");
                String SERVER_TOUSER = jsonParams.optString("SERVER_TOUSER");
                String KEEP_TYPE = jsonParams.optString("KEEP_TYPE");
                String USER_AGENT = jsonParams.optString("USER_AGENT");
                String LANGUAGE = jsonParams.optString("LANGUAGE");
                String LOCAL_PATH = jsonParams.optString("LOCAL_PATH");
                int USE_AMRWB = jsonParams.optInt("USE_AMRWB");

                if (!TextUtils.isEmpty(USERINFO_UID)) {
                    NgVoiceSettings.uid = USERINFO_UID;
                }
                // The durations arrive in seconds and are stored as truncated milliseconds, so 1.5
                // gives 1500 and 0.0005 gives 0. A present but non-numeric value makes `optDouble`
                // return NaN, and the int cast turns that into 0.
                if (jsonParams.has("MAX_DURATION")) {
                    double max = jsonParams.optDouble("MAX_DURATION");
                    NgVoiceSettings.maxDuration = (int) (max * 1000);
                }

                if (jsonParams.has("MIN_DURATION")) {
                    double min = jsonParams.optDouble("MIN_DURATION");
                    NgVoiceSettings.minDuration = (int) (min * 1000);
                }

                if (!TextUtils.isEmpty(SERVER_HOST)) {
                    NgVoiceSettings.host = SERVER_HOST;
                }
                if (!TextUtils.isEmpty(SERVER_TOUSER)) {
                    NgVoiceSettings.tousers = SERVER_TOUSER;
                }
                if (!TextUtils.isEmpty(KEEP_TYPE)) {
                    NgVoiceSettings.keep_type = KEEP_TYPE;
                }
                if (!TextUtils.isEmpty(SERVER_PATH)) {
                    NgVoiceSettings.url = SERVER_PATH;
                }
                if (!TextUtils.isEmpty(USER_AGENT)) {
                    NgVoiceSettings.useragent = USER_AGENT;
                }
                if (!TextUtils.isEmpty(LANGUAGE)) {
                    NgVoiceSettings.lang = LANGUAGE;
                }
                if (!TextUtils.isEmpty(LOCAL_PATH)) {
                    NgVoiceSettings.local_path = LOCAL_PATH;
                }
                if (USE_AMRWB != 0) {
                    NgVoiceSettings.use_AMRWB = USE_AMRWB;
                }
                if ("1".equals(jsonParams.optString("SUPPORT_MULTI_PLAY"))) {
                    NgVoiceSettings.supportMultiPlay = true;
                }

                UniSdkUtils.d(TAG, "NgVoiceSettings.finish setting:" + NgVoiceSettings.settingToString());
                backFuncCall("ngVoiceSetProp", true, 0, "success", 0, "");
            } else if ("textToSpeechAvailable".equals(methodId)) {
                backFuncCall("textToSpeechAvailable", mVoiceManager.textToSpeechAvailable(), 0, "success", 0, "");
            } else if ("speechToTextAvailable".equals(methodId)) {
                backFuncCall("speechToTextAvailable", mVoiceManager.speechToTextAvailable(), 0, "success", 0, "");
            } else if ("textToSpeech".equals(methodId)) {
                String textParams = jsonParams.optString("text");
                // Only 1 enables file generation. `optInt` also turns the string "1" into 1, while
                // a missing key gives 0.
                boolean needGenerateVoiceFile = jsonParams.optInt("needGenerateVoiceFile") == 1;

                // The reply is sent from inside the callback, so it arrives asynchronously. It
                // always carries success true, and nothing is sent unless the library calls
                // `onResult`.
                mVoiceManager.textToSpeech(textParams, needGenerateVoiceFile, new TextToSpeechCallback() {
                    @Override
                    public void onResult(String voiceFile) {
                        JSONObject jsonRet = new JSONObject();
                        try {
                            jsonRet.put("success", true);
                            jsonRet.put("voiceFile", voiceFile);
                            backUserFuncCall("textToSpeech", jsonRet, 0, "success", 0, "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else if ("speechToText".equals(methodId)) {
                mVoiceManager.speechToText(new SpeechToTextCallback() {
                    @Override
                    public void onResult(List<String> textResult) {
                        JSONObject jsonRet = new JSONObject();
                        try {
                            jsonRet.put("success", true);
                            // `texts` holds a JSON array serialized to a string, not a nested
                            // array. A null list gives null, and `JSONObject.put` with null
                            // removes the key, so `texts` is then absent.
                            jsonRet.put("texts", getSpeechToText(textResult));
                            backUserFuncCall("speechToText", jsonRet, 0, "success", 0, "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else if ("setSpeechToTextLanguage".equals(methodId)) {
                String lan = jsonParams.optString("lan");
                mVoiceManager.setSpeechToTextLanguage(lan);
                backFuncCall("setSpeechToTextLanguage", true, 0, "success", 0, "");
            } else if("initVM".equals(methodId)){
                // These voice-match branches send no reply themselves. The callback class reports
                // outcomes only through its `onVM...` handlers.
                String token = jsonParams.optString("token");
                mVoiceManager.initVoiceMatchModule(token);
            } else if("startRegister".equals(methodId)){
                int id = jsonParams.optInt("id");
                mVoiceManager.startRegister(id);
            } else if("stopRegister".equals(methodId)){
                mVoiceManager.stopRegister();
            } else if("startRecognize".equals(methodId)){
                mVoiceManager.startRecognize();
            } else if("stopRecognize".equals(methodId)){
                mVoiceManager.stopRecognize();
            } else if("deleteVoiceCmd".equals(methodId)){
                int id = jsonParams.optInt("id");
                mVoiceManager.delete(id);
            } else if("stopDecoder".equals(methodId)){
                mVoiceManager.stopDecoder();
            } else if("setVMOption".equals(methodId)){
                // Hands over the whole raw request string, `methodId` and channel included, rather
                // than parsed fields.
                mVoiceManager.setOption(extendParams);
            } else if("getCacheCmd".equals(methodId)){
                // The reply uses `methodId` "onGetCacheCmdFinish", not the request's id. A null
                // map leaves out `result` entirely. Otherwise each entry becomes an object with
                // `id` and `path`, so {3:"p"} gives [{"id":3,"path":"p"}]. Failures while building
                // the reply are swallowed and nothing is sent.
                Map<Integer,String> files = mVoiceManager.getCacheCmdFiles();
                try {

                    JSONObject jo = new JSONObject();
                    jo.put("methodId","onGetCacheCmdFinish");
                    jo.put("channel",getChannel());
                    jo.put("respCode",0);
                    jo.put("respMsg","success");
                    jo.put("errorCode",0);
                    jo.put("errMsg","");

                    if(files != null){
                        JSONArray array = new JSONArray();
                        //遍历 {id,file}
                        Iterator<Integer> it = files.keySet().iterator();
                        while (it.hasNext()){
                            Integer key = it.next();
                            JSONObject cmdFile = new JSONObject();
                            cmdFile.put("id",key);
                            cmdFile.put("path",files.get(key));
                            array.put(cmdFile);
                        }
                        jo.put("result",array);
                    }
                    extendFuncCall(jo.toString());
                }catch (Exception e){ }
            }
        } catch (Throwable ex) {
            // The outer errorCode stays 0 here. The failure shows only through success false and
            // respCode 10000.
            backFuncCall(methodId, false, 10000, "Error:" + ex.toString(), 0, "");
        }
    }

    /**
     * Returns the texts as a JSON array string, for example ["a","b"], or null when the library
     * gave no list.
     */
    private String getSpeechToText(List<String> textResult) {
        if (textResult == null) {
            return null;
        }

        JSONArray array = new JSONArray();
        for (String s : textResult) {
            array.put(s);
        }

        return array.toString();
    }

    /**
     * Every handler wraps its data in a result object and sends it through `backUserFuncCall` with
     * respCode 0 and "success". Failures show only in errorCode and errMsg, which several handlers
     * also copy inside the result.
     */
    class NgVoiceExtendCallback implements NgVoiceCallback {

        /**
         * The recorder's errorCode and errMsg go only inside the result. The envelope's errorCode
         * stays 0 even when success is false.
         */
        public void onRecordFinish(boolean success, String voiceFilePath, float voiceDuration, int errorCode, String errMsg) {
            //通知游戏,
            JSONObject jsonRet = new JSONObject();
            try {
                jsonRet.put("success", success);
                jsonRet.put("voiceFilePath", voiceFilePath);
                jsonRet.put("duration", voiceDuration);
                jsonRet.put("errorCode", errorCode);
                jsonRet.put("errMsg", errMsg);
                backUserFuncCall("onRecordFinish", jsonRet, 0, "success", 0, "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Sent under `methodId` "decibelCallback" and carries only the decibel text.
         */
        public void onRecordVolumeData(String decibelInfo, int volume) {
            JSONObject jsonRet = new JSONObject();
            try {
                jsonRet.put("decibel", decibelInfo);
                backUserFuncCall("decibelCallback", jsonRet, 0, "success", 0, "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * A failed upload gets errorCode 12 both inside the result and in the envelope, and errMsg
         * is added to the result only on failure.
         */
        public void onUploadFinish(boolean success, String filePath, String key) {
            JSONObject jsonRet = new JSONObject();
            try {
                jsonRet.put("success", success);
                jsonRet.put("filePath", filePath);
                jsonRet.put("key", key);

                if (success) {
                    jsonRet.put("errorCode", 0);
                } else {
                    jsonRet.put("errorCode", 12);
                    jsonRet.put("errMsg", "上传失败");
                }

                backUserFuncCall("onUploadFinish", jsonRet, 0, "success", !success ? 12 : 0, success ? "" : "上传失败");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The callback carries no success flag, so success depends on the text alone: null or
         * empty gives errorCode 12. Exceptions here are swallowed without printing.
         */
        public void onTranslateFinish(String key, String translatedText) {
            JSONObject jsonRet = new JSONObject();
            try {
                boolean success = false;
                jsonRet.put("key", key);
                jsonRet.put("translatedText", translatedText);
                UniSdkUtils.i(TAG, "translatedText:" + translatedText);

                if (TextUtils.isEmpty(translatedText)) {
                    jsonRet.put("errorCode", 12);
                    jsonRet.put("errMsg", "转换失败，内容为空");
                } else {
                    success = true;
                    jsonRet.put("errorCode", 0);
                }
                backUserFuncCall("onTranslateFinish", jsonRet, 0,
                        "success",
                        !success ? 12 : 0,
                        success ? "" : "转换失败，内容为空");
            } catch (Exception e) {
            }
        }

        public void onDownloadFinish(boolean success, String key, String voiceFilePath) {
            JSONObject jsonRet = new JSONObject();
            UniSdkUtils.d(TAG, "success:" + success);
            UniSdkUtils.d(TAG, "voiceFilePath:" + voiceFilePath);
            try {
                jsonRet.put("success", success);
                jsonRet.put("key", key);
                if (success) {
                    jsonRet.put("voiceFilePath", voiceFilePath);
                } else {
                    jsonRet.put("voiceFilePath", "");
                }

                // Failure text "404" maps to errorCode 2, "400" maps to 1, and any other text maps
                // to 12, while success gives 0. On failure the result's path is blanked and the
                // text moves to errMsg in both places.
                int errorCode = 12;
                if (success) {
                    errorCode = 0;
                    jsonRet.put("errorCode", 0);
                } else {
                    // on failure the path argument carries the error text
                    if ("404".equals(voiceFilePath)) {
                        errorCode = 2;
                        jsonRet.put("errorCode", errorCode);
                        jsonRet.put("errMsg", voiceFilePath);
                    } else if ("400".equals(voiceFilePath)) {
                        errorCode = 1;
                        jsonRet.put("errorCode", errorCode);
                        jsonRet.put("errMsg", voiceFilePath);
                    } else {
                        errorCode = 12;
                        jsonRet.put("errorCode", errorCode);
                        jsonRet.put("errMsg", voiceFilePath);
                    }

                }

                backUserFuncCall("onDownloadFinish", jsonRet, 0,
                        "success",
                        success ? 0 : errorCode,
                        !success ? voiceFilePath : "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void onPlaybackFinish(boolean success, String voiceFilePath, int errorCode) {
            UniSdkUtils.d(TAG, "onPlaybackFinish,voiceFilePath = " + voiceFilePath);
            JSONObject jsonRet = new JSONObject();
            try {
                jsonRet.put("success", success);
                jsonRet.put("voiceFilePath", voiceFilePath);
                if (success) {
                    jsonRet.put("errorCode", 0);
                } else {
                    // A failure reported with code 0 is raised to 12 so that failures never carry
                    // 0. For example, (false, p, 0) gives 12 and (false, p, 5) gives 5.
                    if (errorCode == 0) {
                        errorCode = 12;
                    }
                    jsonRet.put("errorCode", errorCode);
                    jsonRet.put("errMsg", "播放失败");
                }
                backUserFuncCall("onPlaybackFinish", jsonRet, 0,
                        "success",
                        success ? 0 : errorCode,
                        success ? "" : "播放失败");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Uses the same reply shape as the `requestPermission` branch in `extendFunc`, so the game
         * receives `onRequestPermissions` the same way from either path.
         */
        public void onRequestPermissions(boolean success) {
            backFuncCall("onRequestPermissions", success,
                    0, "success",
                    success ? 0 : -1, success ? "" : "请求权限失败");


        }

        /**
         * The envelope's errorCode is `ret` itself, so any non-zero `ret` marks a failure. The
         * message text is chosen only on whether `ret` is 0.
         */
        @Override
        public void onVMInitFinish(int ret) {
            try {
                JSONObject json = new JSONObject();
                json.put("code", ret);
                backUserFuncCall("onVMInitFinish", json,0, "success",ret,ret == 0 ? "初始化成功" : "初始化失败");
            }catch (Exception e){ e.printStackTrace(); }
        }

        /**
         * As with init, `code` is copied into errorCode and 0 alone counts as success. Exceptions
         * here are swallowed without printing.
         */
        @Override
        public void onVMRegisterFinish(int code) {
            try {
                JSONObject json = new JSONObject();
                json.put("code", code);
                backUserFuncCall("onVMRegisterFinish", json,0, "success",code,code == 0 ? "注册成功" : "注册失败");
            }catch (Exception e){ }
        }

        /**
         * The recognized `id` travels beside `code` in the result, and errorCode repeats `code`,
         * so 0 alone means success.
         */
        @Override
        public void onVMRecognizeFinish(int code, int id) {
            try {
                JSONObject json = new JSONObject();
                json.put("code", code);
                json.put("id",id);
                backUserFuncCall("onVMRecognizeFinish", json,0, "success",code,code == 0 ? "识别成功" : "识别失败");
            }catch (Exception e){ }
        }
    }


    /**
     * Builds the one envelope every reply shares: `methodId`, channel, respCode, respMsg,
     * errorCode, errMsg and the nested result object. If building it throws, the error is printed
     * and no reply is sent.
     */
    private void backUserFuncCall(String methodId, JSONObject result, int resultCode, String resultMsg, int errorCode, String errMsg) {
        try {
            JSONObject jsonRet = new JSONObject();
            jsonRet.put("methodId", methodId);
            jsonRet.put("channel", getChannel());
            jsonRet.put("respCode", resultCode);
            jsonRet.put("respMsg", resultMsg);
            jsonRet.put("errorCode", errorCode);
            jsonRet.put("errMsg", errMsg);
            jsonRet.put("result", result);
            UniSdkUtils.d(TAG, "backUserFuncCall: " + jsonRet.toString());
            extendFuncCall(jsonRet.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps a bare flag as the result object, so replies carry a result of {"success":true} or
     * {"success":false}.
     */
    private void backFuncCall(String methodId, boolean success, int resultCode, String resultMsg, int errorCode, String errMsg) {
        try {
            JSONObject jsonRet = new JSONObject();
            jsonRet.put("success", success);
            backUserFuncCall(methodId, jsonRet, resultCode, resultMsg, errorCode, errMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a microphone permission request to another channel through `SdkMgr`. `requestChannel`
     * names this channel, which matches the `requestPermission` branch in `extendFunc` that
     * handles replies addressed here.
     */
    private void sendToRequestPermissions() {

        try {
            JSONObject jo = new JSONObject();
            jo.put("methodId", "requestPermission");
            jo.put("channel", "netease_permission_kit");
            jo.put("requestChannel", getChannel());
            jo.put("isCallGame", true);
            jo.put("permissionName", "android.permission.RECORD_AUDIO");
            // With tips enabled, a non-empty `UNISDK_NGVOICE_PERMISSION_TIPS` property replaces
            // the default first text. Otherwise the default from `NgVoiceSettings` is sent.
            if (NgVoiceSettings.ENABLE_UNISDK_PERMISSION_TIPS == 1) {
                String text = SdkMgr.getInst().getPropStr("UNISDK_NGVOICE_PERMISSION_TIPS");
                jo.put("firstText", TextUtils.isEmpty(text) ? NgVoiceSettings.UNISDK_PERMISSION_TIPS : text);
            } else {
                jo.put("firstText", NgVoiceSettings.UNISDK_PERMISSION_TIPS);
            }
            // The settings reason is read from the `TIP_SETPERMISSIONINAPPSETTING` property as is,
            // even when it is empty.
            jo.put("gotoSettingReason", SdkMgr.getInst().getPropStr("TIP_SETPERMISSIONINAPPSETTING"));

            UniSdkUtils.d(TAG, "sendToRequestPermissions: " + jo.toString());
            SdkMgr.getInst().ntExtendFunc(jo.toString());

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Login, logout, order checks, user info upload and the manager screen all do nothing for this
     * channel.
     */
    public void login() {
    }

    public void logout() {
    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {
    }

    public void upLoadUserInfo() {
    }

    public void openManager() {
    }



}
