/*
 * Plays a scripted session against the ngvoice_extend channel and provides Host, the harness the
 * tests share. Host resets static state as a new process would and starts a local VoiceServer. It
 * loads the channel and a fake permission kit into SdkMgr and stands in Robolectric shadows for
 * the microphone, media player and speech recogniser. Game calls go out through Host.call, which
 * hands the JSON to every loaded channel, answers a started recogniser and runs the main looper.
 * Replies gather in Host.replies, where reply takes one and latest reads one. The order of use is
 * construction, init, calls, then stop.
 */
package com.netease.ntunisdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioRecord;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.unisdk.ngvoice2.NgVoiceManager;
import com.netease.unisdk.ngvoice2.NgVoiceSettings;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import voiceserver.VoiceServer;

/** The example: plays the game's and the host's part for the channel; see the README. */
@RunWith(RobolectricTestRunner.class)
public class NgVoiceGame {

    /**
     * Reads the session from the calls system property, one JSON object a line, and keeps uploads
     * in the folder named by the voices property or in a temporary one.
     */
    @Test
    public void play() throws Exception {
        String voices = System.getProperty("voices");
        Host host = new Host(voices == null ? Files.createTempDirectory("voices").toFile() : new File(voices));
        System.out.println("init: " + host.init());
        // Matches $method.field, such as $onUploadFinish.key. Each match is replaced by that field
        // of the result of the latest reply to the method, so such a line must come after that
        // reply, or latest gives null.
        Pattern field = Pattern.compile("\\$(\\w+)\\.(\\w+)");
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.jsonl")))) {
            JSONObject jo = new JSONObject(line);
            // A {"wait": ms} line lets time pass, a {"mic": [...]} line sets the next recording's
            // loudness pattern, and any other line is a call.
            if (jo.has("wait")) {
                host.waitMs(jo.getLong("wait"));
            } else if (jo.has("mic")) {
                // Joins the array and splits it again to get plain ints: [9000,1000] gives {9000,
                // 1000}.
                host.mic = Arrays.stream(jo.getJSONArray("mic").join(",").split(",")).mapToInt(Integer::parseInt).toArray();
            } else {
                Matcher m = field.matcher(line);
                StringBuffer call = new StringBuffer();
                while (m.find()) {
                    // quoteReplacement keeps a $ or backslash in the value from being read as a
                    // group reference.
                    m.appendReplacement(call, Matcher.quoteReplacement(host.latest(m.group(1)).optString(m.group(2))));
                }
                host.call(m.appendTail(call).toString());
            }
        }
        host.stop();
    }

    /** The host's part, with the permission kit and the devices stood in for; the tests use it too. */
    public static class Host {
        /**
         * Snapshot of NgVoiceSettings' public static fields, taken once at class load before any
         * call has changed them; each Host restores it.
         */
        private static final Map<Field, Object> SETTINGS = new HashMap<>();

        static {
            for (Field f : NgVoiceSettings.class.getFields()) {
                SETTINGS.put(f, ReflectionHelpers.getStaticField(f));
            }
        }

        public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        public final VoiceServer server;
        public final SdkNgVoiceExtend channel;
        public final List<String> replies = new CopyOnWriteArrayList<>();
        /** What the microphone hears next: an amplitude each 100 ms, then silence. */
        public volatile int[] mic;
        /** What the recogniser hears; null: it is cancelled. */
        public String speech = System.getProperty("speech", "你好");
        /** Whether the permission kit's user grants RECORD_AUDIO, and the last request it got. */
        public boolean grant = true;
        public JSONObject permissionRequest;
        private final Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> microphones =
                Collections.synchronizedMap(new WeakHashMap<>());

        public Host(File voices) throws Exception {
            // as a new process starts
            SETTINGS.forEach(ReflectionHelpers::setStaticField);
            // Dropping the manager singleton lets the next getInstance build one on this Host's
            // activity. A new SdkMgr from its private constructor forgets the channels, props and
            // listener of any earlier Host.
            ReflectionHelpers.setStaticField(NgVoiceManager.class, "instance", null);
            ReflectionHelpers.setStaticField(SdkMgr.class, "inst", ReflectionHelpers.callConstructor(SdkMgr.class));
            server = new VoiceServer(voices);
            // Set before the channel loads, so every reply, including those sent during init,
            // lands in replies.
            SdkMgr.getInst().setExtendListener(json -> {
                System.out.println("< " + json);
                replies.add(json);
            });
            channel = new SdkNgVoiceExtend(activity);
            // loadChannel hands this config to the channel's doSepcialConfigVal before adding it
            // to the calls.
            SdkMgr.getInst().loadChannel(channel, new JSONObject().put("SERVER_PATH", server.url()));
            // The fake permission kit answers only requestPermission calls addressed to
            // netease_permission_kit. It records the request, grants RECORD_AUDIO in the shadow
            // application if grant is set, and replies through ntExtendFunc to the requesting
            // channel with "0" or "-1". A refusal does not revoke an earlier grant. Its own reply
            // reaches it too, but is addressed to the requesting channel and ignored.
            SdkMgr.getInst().loadChannel(new SdkBase(activity) {
                @Override
                public String getChannel() {
                    return "netease_permission_kit";
                }

                @Override
                public void init(OnFinishInitListener listener) {
                    listener.finishInit(0);
                }

                @Override
                public void extendFunc(String json) {
                    try {
                        JSONObject request = new JSONObject(json);
                        if ("requestPermission".equals(request.optString("methodId"))
                                && getChannel().equals(request.optString("channel"))) {
                            permissionRequest = request;
                            if (grant) {
                                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
                            }
                            SdkMgr.getInst().ntExtendFunc(new JSONObject().put("methodId", "requestPermission")
                                    .put("channel", request.getString("requestChannel")).put("result", grant ? "0" : "-1").toString());
                        }
                    } catch (JSONException notForTheKit) {
                        // the kit, as the channel, answers only what it can read
                    }
                }
            }, new JSONObject());

            // Each AudioRecord gets one tone source, made on its first read and held under a weak
            // key, so a pattern set in mic goes to exactly one recording.
            ShadowAudioRecord.setSourceProvider(record -> microphones.computeIfAbsent(record, r -> tone(r.getSampleRate())));
            // as 8000 Hz 16-bit mono WAV: 16 bytes a ms
            ShadowMediaPlayer.setMediaInfoProvider(source -> {
                File file = new File((String) ReflectionHelpers.getField(source, "dataSource"));
                return file.isFile() ? new ShadowMediaPlayer.MediaInfo((int) (file.length() - 44) / 16, 0) : null;
            });
            // Registers a recogniser activity so a query for ACTION_RECOGNIZE_SPEECH finds one.
            ResolveInfo recogniser = new ResolveInfo();
            recogniser.activityInfo = new ActivityInfo();
            recogniser.activityInfo.packageName = "speech.recogniser";
            recogniser.activityInfo.name = "speech.recogniser.Recognise";
            shadowOf(activity.getPackageManager())
                    .addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recogniser);
        }

        /** A tone at 440 Hz; without a mic setting its loudness changes every 500 ms. */
        private ShadowAudioRecord.AudioRecordSource tone(int rate) {
            // Takes the pending pattern and clears it, so later recordings hear the default tone.
            int[] amplitudes = mic;
            mic = null;
            return new ShadowAudioRecord.AudioRecordSource() {
                // Samples produced so far; it carries the sine's phase and the window count across
                // reads.
                long n;

                @Override
                public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                    for (int i = 0; i < size; i++, n++) {
                        // The 100 ms window of sample n: at 8000 Hz, sample 4000 is window 5.
                        int window = (int) (n * 10 / rate);
                        // The default loudness steps every 500 ms through 2000, 3500, 5000 and
                        // 6500, repeating every 2 s. A pattern gives its window's value, and 0
                        // after its end.
                        int a = amplitudes == null ? 2000 + 1500 * (window / 5 % 4)
                                : window < amplitudes.length ? amplitudes[window] : 0;
                        buffer[offset + i] = (short) (a * Math.sin(2 * Math.PI * 440 * n / rate));
                    }
                    // Sleeps for the time the samples would take, so recordings run in real time:
                    // 800 samples at 8000 Hz is 100 ms.
                    LockSupport.parkNanos(size * 1000000000L / rate);
                    return size;
                }
            };
        }

        /** Calls the channel's init, as the host does, and starts the TTS engine; the init code. */
        public int init() {
            // Stays -1 if init does not call back before returning.
            int[] code = {-1};
            channel.init(c -> code[0] = c);
            // The last TextToSpeech created must exist once init has returned. Marking it
            // initialised and making synthesizeToFile succeed lets the TTS calls work.
            ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
            tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
            tts.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
            return code[0];
        }

        /** The game's call through the host; a recogniser started for result answers at once. */
        public void call(String json) {
            System.out.println("> " + json);
            SdkMgr.getInst().ntExtendFunc(json);
            // A call that started the recogniser is answered here at once. The only result is
            // speech, or the answer is cancelled with no data when speech is null; every loaded
            // channel gets it.
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null && RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(started.intent.getAction())) {
                Intent result = speech == null ? null : new Intent().putStringArrayListExtra(
                        RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Collections.singletonList(speech)));
                for (SdkBase c : SdkMgr.getInst().getChannels()) {
                    c.sdkOnActivityResult(started.requestCode, speech == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
                }
            }
            // Runs what the call posted to the main thread, such as replies.
            shadowOf(Looper.getMainLooper()).idle();
        }

        /** Lets ms pass, in real time for background threads and on the main looper's clock. */
        public void waitMs(long ms) throws InterruptedException {
            // Advances in 10 ms steps, so 1100 ms is 110 sleeps and idles, and a value not a
            // multiple of 10 rounds up. Background threads such as the recorder run on the real
            // clock while the main looper's clock keeps pace, so posted replies and player
            // completions come due.
            for (long t = 0; t < ms; t += 10) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            }
        }

        /** Takes the first reply to methodId, waiting up to ms for it; null if none came. */
        public JSONObject reply(String methodId, long ms) throws Exception {
            // Checks once before any wait, so ms 0 looks only at replies already there. The
            // earliest matching reply is removed and returned, so each reply is taken once.
            for (long t = 0; ; t += 10) {
                for (String r : replies) {
                    JSONObject reply = new JSONObject(r);
                    if (methodId.equals(reply.optString("methodId"))) {
                        replies.remove(r);
                        return reply;
                    }
                }
                if (t >= ms) {
                    return null;
                }
                waitMs(10);
            }
        }

        /** The result of the latest reply to methodId. */
        JSONObject latest(String methodId) throws JSONException {
            // Leaves replies in place and keeps the last match; a matching reply without a result
            // throws.
            JSONObject latest = null;
            for (String r : replies) {
                JSONObject reply = new JSONObject(r);
                latest = methodId.equals(reply.optString("methodId")) ? reply.getJSONObject("result") : latest;
            }
            return latest;
        }

        public void stop() {
            // Cancels recording and stops playback on the manager, if one was made, before
            // stopping the server.
            NgVoiceManager.clear();
            server.stop();
        }
    }
}
