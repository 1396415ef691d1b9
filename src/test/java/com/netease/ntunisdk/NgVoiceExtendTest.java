/*
 * Robolectric tests that drive the ngvoice_extend channel as a game would, through a fresh
 * NgVoiceGame.Host built before each test and stopped after it. Each test sends JSON calls with
 * host.call and takes the channel's replies back from host.replies by methodId, so a reply one
 * check takes is gone for the next. The helpers send, result and record wrap that exchange. A
 * helper waiting for a reply that never comes returns null after 5 s, and several tests use that
 * to show no reply was sent.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.unisdk.ngvoice2.NgVoiceSettings;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The channel's jobs as the host joins it (NgVoiceGame.Host), then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class NgVoiceExtendTest {

    /**
     * Loudness patterns for the Host's microphone, one amplitude per 100 ms window, so each lasts
     * 1 s and then falls silent; they mirror each other, which the voice-command test relies on to
     * tell two commands apart.
     */
    private static final int[] LOUD_FIRST = {9000, 9000, 9000, 9000, 9000, 1000, 1000, 1000, 1000, 1000};
    private static final int[] LOUD_LAST = {1000, 1000, 1000, 1000, 1000, 9000, 9000, 9000, 9000, 9000};

    /**
     * Temporary folder handed to the VoiceServer, which keeps uploads there under their keys; the
     * upload test reads them back from it.
     */
    private File voices;
    private NgVoiceGame.Host host;
    /**
     * The code the channel's init reported in start, checked by the first test.
     */
    private int initCode;

    @Before
    public void start() throws Exception {
        voices = Files.createTempDirectory("voices").toFile();
        host = new NgVoiceGame.Host(voices);
        initCode = host.init();
    }

    @After
    public void stop() {
        // Cancels any recording and playback and stops the server, so the next test's Host begins
        // without a running recorder or player.
        host.stop();
    }

    /** Sends {"methodId": method, more} and takes the reply to replyTo, if one is named. */
    private JSONObject send(String method, String more, String replyTo) throws Exception {
        // Builds the call with single quotes, which org.json accepts; more must start with a
        // comma, as in ",'id':1".
        host.call("{'methodId':'" + method + "'" + more + "}");
        // An empty replyTo sends without waiting; otherwise this waits up to 5 s and gives null
        // when no reply to replyTo came.
        return replyTo.isEmpty() ? null : host.reply(replyTo, 5000);
    }

    private JSONObject result(String method, String more, String replyTo) throws Exception {
        // Throws a NullPointerException when no reply came, so it is used only where a reply is
        // expected.
        return send(method, more, replyTo).getJSONObject("result");
    }

    /**
     * The default voice folder under the cache directory, where the tests expect recordings and
     * downloads to land.
     */
    private File folder() {
        return new File(host.activity.getCacheDir(), "ngvoice");
    }

    /**
     * Writes 44 zero header bytes plus 16 bytes a millisecond, the size the Host's media-info
     * provider turns back into a duration: 300 ms gives 4844 bytes and (4844 - 44) / 16 = 300.
     * Only the length is read.
     */
    private File voiceFile(String name, int ms) throws Exception {
        File file = new File(folder(), name);
        folder().mkdirs();
        Files.write(file.toPath(), new byte[44 + 16 * ms]);
        return file;
    }

    /**
     * Sets the pattern the next AudioRecord takes, starts the job without waiting, lets 1100 ms
     * pass so the whole 1 s pattern and some silence are heard, then sends the matching stop
     * (startRegister becomes stopRegister, startRecognize becomes stopRecognize) and returns the
     * result from replyTo.
     */
    private JSONObject record(String method, String more, String replyTo, int... mic) throws Exception {
        host.mic = mic;
        send(method, more, "");
        host.waitMs(1100);
        return result(method.replace("start", "stop").replace("Start", "Stop"), "", replyTo);
    }

    @Test
    public void startReadsConfigInitsAndFollowsLogin() {
        // The Host loads the channel with SERVER_PATH pointing at the test server.
        assertEquals(host.server.url(), host.channel.getPropStr("SERVER_PATH"));
        assertEquals(0, initCode);
        // Before the host sets UIN and SESSION, the channel gives an empty uid and the session
        // "not_login".
        assertEquals(" not_login", host.channel.getLoginUid() + " " + host.channel.getLoginSession());
        host.channel.setPropStr("UIN", "u1");
        host.channel.setPropStr("SESSION", "s1");
        assertEquals("u1 s1", host.channel.getLoginUid() + " " + host.channel.getLoginSession());
    }

    @Test
    public void ngVoiceInitTakesUrlThenServerPathThenConfig() throws Exception {
        // When both come, url wins over SERVER_PATH; useragent and uid are taken too.
        assertTrue(result("ngVoiceInit", ",'url':'http://a','SERVER_PATH':'http://b','useragent':'ua','uid':'p'", "ngVoiceInit").getBoolean("success"));
        assertEquals("http://a ua p", NgVoiceSettings.url + " " + NgVoiceSettings.useragent + " " + NgVoiceSettings.uid);
        send("ngVoiceInit", ",'SERVER_PATH':'http://b'", "ngVoiceInit");
        assertEquals("http://b", NgVoiceSettings.url + NgVoiceSettings.uid);
        // With neither, the URL comes from the channel's SERVER_PATH config, the test server.
        send("ngVoiceInit", "", "ngVoiceInit");
        assertEquals(host.server.url(), NgVoiceSettings.url);
    }

    @Test
    public void ngVoiceSetPropChangesOnlyWhatItCarries() throws Exception {
        // Durations arrive in seconds and are expected in milliseconds: 1.5 becomes 1500 and 0.2
        // becomes 200.
        send("ngVoiceSetProp", ",'USERINFO_UID':'p','MAX_DURATION':1.5,'MIN_DURATION':0.2,'USE_AMRWB':1,'SUPPORT_MULTI_PLAY':'1'", "ngVoiceSetProp");
        // This call carries USE_AMRWB 0 and SUPPORT_MULTI_PLAY '0', yet the assertion expects 1
        // and true to stay, along with uid and the durations; only host changes, to 'h'.
        send("ngVoiceSetProp", ",'SERVER_HOST':'h','USE_AMRWB':0,'SUPPORT_MULTI_PLAY':'0'", "ngVoiceSetProp");
        assertEquals("p 1500 200 1 true h", NgVoiceSettings.uid + " " + NgVoiceSettings.maxDuration + " " + NgVoiceSettings.minDuration
                + " " + NgVoiceSettings.use_AMRWB + " " + NgVoiceSettings.supportMultiPlay + " " + NgVoiceSettings.host);
    }

    @Test
    public void permissionsThroughThePermissionKit() throws Exception {
        // Robolectric grants no permission by default, so RECORD_AUDIO is missing at first.
        assertFalse(result("hasPermissions", "", "hasPermissions").getBoolean("success"));
        SdkMgr.getInst().setPropStr("UNISDK_NGVOICE_PERMISSION_TIPS", "tip");
        // The channel asks the fake permission kit, which grants and answers "0"; that comes back
        // as errorCode 0 with an empty errMsg.
        JSONObject reply = send("requestPermissions", "", "onRequestPermissions");
        assertEquals("0", reply.getInt("errorCode") + reply.getString("errMsg"));
        // Until ENABLE_UNISDK_PERMISSION_TIPS is "1", the request's firstText is the
        // NgVoiceSettings constant, not the UNISDK_NGVOICE_PERMISSION_TIPS prop set above.
        assertEquals("ngvoice_extend " + Manifest.permission.RECORD_AUDIO + " " + NgVoiceSettings.UNISDK_PERMISSION_TIPS,
                host.permissionRequest.getString("requestChannel") + " " + host.permissionRequest.getString("permissionName")
                + " " + host.permissionRequest.getString("firstText"));
        assertTrue(result("hasPermissions", "", "hasPermissions").getBoolean("success"));

        SdkMgr.getInst().setPropStr("ENABLE_UNISDK_PERMISSION_TIPS", "1");
        // A refusal is reported as -1; the permission granted earlier in this test stays granted
        // in the shadow application.
        host.grant = false;
        assertEquals(-1, send("requestPermissions", "", "onRequestPermissions").getInt("errorCode"));
        assertEquals("tip", host.permissionRequest.getString("firstText"));

        // A direct permission result is read at the RECORD_AUDIO entry, not the first one: {-1, 0}
        // grants it and {0, -1} refuses it.
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        host.channel.sdkOnRequestPermissionsResult(1, permissions, new int[]{-1, 0});
        reply = host.reply("onRequestPermissions", 0);
        assertEquals("0", reply.getInt("errorCode") + reply.getString("errMsg"));
        host.channel.sdkOnRequestPermissionsResult(1, permissions, new int[]{0, -1});
        assertEquals(-1, host.reply("onRequestPermissions", 0).getInt("errorCode"));
    }

    @Test
    public void otherChannelsBadJsonAndCallsBeforeInit() throws Exception {
        // A second channel object that was never initialised still answers through SdkMgr's
        // listener, with respCode 10000.
        new SdkNgVoiceExtend(host.activity).extendFunc("{'methodId':'hasPermissions'}");
        assertEquals(10000, host.reply("hasPermissions", 0).getInt("respCode"));
        // A call addressed to another channel gets no reply within 5 s.
        assertNull(send("hasPermissions", ",'channel':'other'", "hasPermissions"));
        host.call("not json");
        // Text that is not JSON gets a respCode 10000 reply without a methodId; reply("") matches
        // it because optString gives "".
        assertEquals(10000, host.reply("", 0).getInt("respCode"));
    }

    @Test
    public void recordsWavWithDecibelsAndAmplitude() throws Exception {
        send("requestPermissions", "", "onRequestPermissions");
        // Decibels are reported once per 1 s of samples.
        host.call("{'methodId':'ntStartRecord','voiceFileName':'a.wav','enableDecibelCallback':'1','decibelCallbackInterval':'1'}");
        host.waitMs(600);
        // After 600 ms the recorder is running, so the peak of its latest buffer is above zero.
        assertTrue(send("ntGetVoiceAmplitude", "", "ntGetVoiceAmplitude").getDouble("result") > 0);
        // The default tone is 2000 for the first 500 ms and 3500 for the next. The first second's
        // RMS is sqrt((2000²/2 + 3500²/2) / 2) ≈ 2016, about 66 dB, above 60.
        assertTrue(host.reply("decibelCallback", 1000).getJSONObject("result").getDouble("decibel") > 60);
        JSONObject result = result("ntStopRecord", "", "onRecordFinish");
        double duration = result.getDouble("duration");
        // Recording runs until the decibel reply at the 1 s mark and the stop that follows, so the
        // duration is expected between 1 and 1.6 s.
        assertTrue(result.getBoolean("success") && duration >= 1 && duration < 1.6);
        byte[] wav = Files.readAllBytes(new File(result.getString("voiceFilePath")).toPath());
        assertEquals(folder(), new File(result.getString("voiceFilePath")).getParentFile());
        // Bytes 24 to 27 of the WAV header hold the sample rate; with USE_AMRWB at its default,
        // 8000 Hz is expected.
        assertEquals(8000, ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(24));
        // At 8000 Hz, 16-bit mono is 16000 bytes a second after the 44-byte header; for example,
        // 1.05 s gives 44 + 16800 bytes.
        assertEquals(44 + Math.round(duration * 16000), wav.length);
        // Once recording has finished, the amplitude falls back to 0.
        assertEquals(0, send("ntGetVoiceAmplitude", "", "ntGetVoiceAmplitude").getDouble("result"), 0);
    }

    @Test
    public void recordingRules() throws Exception {
        // Without RECORD_AUDIO the start fails at once with onRecordFinish.
        assertFalse(result("ntStartRecord", ",'voiceFileName':'none.wav'", "onRecordFinish").getBoolean("success"));
        send("requestPermissions", "", "onRequestPermissions");
        host.call("{'methodId':'ntStartRecord','voiceFileName':'short.wav'}");
        host.waitMs(300);
        // A 300 ms take is expected to fail as shorter than the minimum duration.
        assertFalse(result("ntStopRecord", "", "onRecordFinish").getBoolean("success"));
        host.call("{'methodId':'ntStartRecord','voiceFileName':'gone.wav'}");
        host.waitMs(1200);
        // A cancelled recording sends no onRecordFinish. The folder check shows its file is
        // deleted, like those of the failed takes.
        assertNull(send("ntCancelRecord", "", "onRecordFinish"));
        assertEquals(0, folder().list().length);

        // With USE_AMRWB 1 the rate is 16000 Hz. A 0.5 s limit is then 8000 samples, so the
        // recording ends by itself at exactly 8000 / 16000 = 0.5 s.
        send("ngVoiceSetProp", ",'MAX_DURATION':0.5,'MIN_DURATION':0.1,'USE_AMRWB':1", "ngVoiceSetProp");
        host.call("{'methodId':'ntStartRecord','voiceFileName':'max.wav'}");
        assertEquals(0.5, host.reply("onRecordFinish", 2000).getJSONObject("result").getDouble("duration"), 0);
        byte[] wav = Files.readAllBytes(new File(folder(), "max.wav").toPath());
        assertEquals(16000, ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(24));
    }

    @Test
    public void playsOneAtATimePausesAndResumes() throws Exception {
        String first = ",'voiceFilePath':'" + voiceFile("first.wav", 300) + "'";
        String second = ",'voiceFilePath':'" + voiceFile("second.wav", 300) + "'";
        // Multi-play is off here, so starting the second file stops the first, which then never
        // reports.
        send("ntStartPlayback", first, "");
        send("ntStartPlayback", second, "");
        // Pausing sends no finish within 5 s.
        assertNull(send("ntPausePlayback", second, "onPlaybackFinish"));
        send("ntResumePlayback", second, "");
        send("ntSetPlaybackVolume", second + ",'volume':50", "");
        // Seeking 100 ms into the 300 ms file lets it finish; the finish carries the second file's
        // path with errorCode 0.
        JSONObject reply = send("ntSetSeekTo", second + ",'seekTo':100", "onPlaybackFinish");
        assertEquals(second, ",'voiceFilePath':'" + reply.getJSONObject("result").getString("voiceFilePath") + "'");
        assertEquals(0, reply.getInt("errorCode"));
        // Nothing else finishes afterwards, so the first player, stopped by the second start,
        // never reports.
        assertNull(host.reply("onPlaybackFinish", 300));
        // A path with no file fails at once, with errorCode 12 expected.
        assertEquals(12, send("ntStartPlayback", ",'voiceFilePath':'/no/such.wav'", "onPlaybackFinish").getInt("errorCode"));
        // Every reply in this test has been taken.
        assertTrue(host.replies.isEmpty());
    }

    @Test
    public void clearStopsPlaybackAndCacheKeepsNewerFiles() throws Exception {
        File old = voiceFile("old.wav", 300);
        File fresh = voiceFile("new.wav", 1);
        send("ntStartPlayback", ",'voiceFilePath':'" + old + "'", "");
        // clear stops the playing file without an onPlaybackFinish.
        assertTrue(result("clear", "", "clear").getBoolean("success"));
        assertNull(host.reply("onPlaybackFinish", 500));
        // The cleared file can be played again and finishes normally.
        assertEquals(0, send("ntStartPlayback", ",'voiceFilePath':'" + old + "'", "onPlaybackFinish").getInt("errorCode"));

        // Aging old.wav by 2 minutes puts it past the 60 s limit, while new.wav, just written,
        // stays inside it.
        old.setLastModified(System.currentTimeMillis() - 120000);
        send("ntClearVoiceCache", ",'time':60000", "");
        assertFalse(old.exists());
        assertTrue(fresh.exists());
        // A time of 0 deletes every file regardless of age.
        send("ntClearVoiceCache", ",'time':0", "");
        assertFalse(fresh.exists());
    }

    @Test
    public void uploadsDownloadsAndTranslates() throws Exception {
        send("ngVoiceInit", "", "ngVoiceInit");
        File file = voiceFile("up.wav", 100);
        byte[] bytes = Files.readAllBytes(file.toPath());
        String key = result("ntUploadVoiceFile", ",'filePath':'" + file + "'", "onUploadFinish").getString("key");
        // The server keeps each upload in the voices folder under the returned key.
        assertArrayEquals(bytes, Files.readAllBytes(new File(voices, key).toPath()));
        String path = result("ntDownloadVoiceFile", ",'key':'" + key + "','voiceFileName':'down.wav'", "onDownloadFinish").getString("voiceFilePath");
        assertEquals(new File(folder(), "down.wav").getPath(), path);
        assertArrayEquals(bytes, Files.readAllBytes(new File(path).toPath()));
        // The translation of a key is expected to be the UTF-8 text stored beside the upload as
        // key + ".txt".
        Files.write(new File(voices, key + ".txt").toPath(), "你好".getBytes("UTF-8"));
        assertEquals("你好", result("ntGetTranslation", ",'key':'" + key + "'", "onTranslateFinish").getString("translatedText"));
    }

    @Test
    public void voiceServerErrors() throws Exception {
        send("ngVoiceInit", "", "ngVoiceInit");
        // Expected error codes: 12 for a missing upload file, 2 for an unknown key, 1 for a key
        // with a space and '!', and 12 for the translation of an unknown key.
        assertEquals(12, send("ntUploadVoiceFile", ",'filePath':'/no/such.wav'", "onUploadFinish").getInt("errorCode"));
        assertEquals(2, send("ntDownloadVoiceFile", ",'key':'nokey'", "onDownloadFinish").getInt("errorCode"));
        assertEquals(1, send("ntDownloadVoiceFile", ",'key':'bad key!'", "onDownloadFinish").getInt("errorCode"));
        assertEquals(12, send("ntGetTranslation", ",'key':'nokey'", "onTranslateFinish").getInt("errorCode"));
    }

    @Test
    public void textToSpeechToFileAndSpoken() throws Exception {
        // Available because Host.init has already reported the TTS engine ready.
        assertTrue(result("textToSpeechAvailable", "", "textToSpeechAvailable").getBoolean("success"));
        String file = result("textToSpeech", ",'text':'hi','needGenerateVoiceFile':1", "textToSpeech").getString("voiceFile");
        assertTrue(new File(file).isFile());
        // Speaking aloud, without generating a file, gives an empty voiceFile.
        assertEquals("", result("textToSpeech", ",'text':'hi'", "textToSpeech").getString("voiceFile"));
    }

    @Test
    public void speechToTextAndCancelled() throws Exception {
        assertTrue(result("speechToTextAvailable", "", "speechToTextAvailable").getBoolean("success"));
        // Host.call answers the recogniser at once with this speech.
        host.speech = "打开地图";
        assertEquals("[\"打开地图\"]", result("speechToText", "", "speechToText").getString("texts"));
        host.speech = null;
        // A null speech is sent as a cancelled result, and the reply then has no texts.
        assertFalse(result("speechToText", "", "speechToText").has("texts"));
    }

    @Test
    public void voiceCommandsRegisterRecognizeAndDelete() throws Exception {
        send("requestPermissions", "", "onRequestPermissions");
        assertEquals(0, send("initVM", ",'token':'t'", "onVMInitFinish").getInt("errorCode"));
        // Registering keeps the recorded pattern as the command's sample; the recordings match
        // only by loudness envelope.
        assertEquals(0, record("startRegister", ",'id':1", "onVMRegisterFinish", LOUD_FIRST).getInt("code"));
        assertEquals(0, record("startRegister", ",'id':2", "onVMRegisterFinish", LOUD_LAST).getInt("code"));
        assertEquals(2, send("getCacheCmd", "", "onGetCacheCmdFinish").getJSONArray("result").length());
        // A loud-last recording is closest to command 2.
        assertEquals(2, record("startRecognize", "", "onVMRecognizeFinish", LOUD_LAST).getInt("id"));
        send("deleteVoiceCmd", ",'id':1", "");
        JSONArray commands = send("getCacheCmd", "", "onGetCacheCmdFinish").getJSONArray("result");
        // After deleting 1, one command is left and its id is 2, hence "12".
        assertEquals("12", commands.length() + "" + commands.getJSONObject(0).getInt("id"));
        // Only the loud-last command remains. In each loud window it differs from the loud-first
        // envelope by about 8000/9000 of the peak, a distance near 0.8, above the default 0.2. So
        // there is no match: code 3, id -1.
        JSONObject result = record("startRecognize", "", "onVMRecognizeFinish", LOUD_FIRST);
        assertEquals("3 -1", result.getInt("code") + " " + result.getInt("id"));
        // A threshold of 2 admits that distance, so command 2 matches.
        send("setVMOption", ",'threshold':2", "");
        assertEquals(2, record("startRecognize", "", "onVMRecognizeFinish", LOUD_FIRST).getInt("id"));
    }

    @Test
    public void voiceCommandsBeforeInit() throws Exception {
        send("requestPermissions", "", "onRequestPermissions");
        // Before initVM there is no command list to return.
        assertFalse(send("getCacheCmd", "", "onGetCacheCmdFinish").has("result"));
        assertEquals(1, send("startRegister", ",'id':1", "onVMRegisterFinish").getInt("errorCode"));
        assertEquals(-1, result("startRecognize", "", "onVMRecognizeFinish").getInt("id"));
        // An empty token fails initVM with errorCode 1.
        assertEquals(1, send("initVM", ",'token':''", "onVMInitFinish").getInt("errorCode"));
    }
}
