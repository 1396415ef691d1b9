package com.netease.unisdk.ngvoice2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;

import com.netease.unisdk.ngvoice2.log.L;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.DoubleStream;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Replacement of the voice library's manager. Voice commands (initVoiceMatchModule to stopDecoder)
 * use a plain stand-in for its native decoder: a command matches when its loudness envelope is
 * close to the one just heard.
 */
public class NgVoiceManager {

    private static final String TAG = "NGV#NgVoiceManager";
    private static final int REQUEST_SPEECH = 0x5e1;
    private static final String SPEAK = "speak:";

    // onRecordFinish error codes
    public static final int RECORD_NO_PERMISSION = 1;
    public static final int RECORD_TOO_SHORT = 2;
    public static final int RECORD_FAILED = 3;
    // voice command codes; 0 is success
    public static final int VM_NOT_INIT = 1;
    public static final int VM_RECORD_FAILED = 2;
    public static final int VM_NO_MATCH = 3;

    private static final int RECORD = 0;
    private static final int REGISTER = 1;
    private static final int RECOGNIZE = 2;

    private static NgVoiceManager instance;

    private final Context ctx;
    private NgVoiceCallback callback;
    private volatile Recorder recorder;
    private final Map<String, MediaPlayer> players = new HashMap<>();
    private final TextToSpeech tts;
    private volatile boolean ttsReady;
    private final Map<String, TextToSpeechCallback> speeches = new ConcurrentHashMap<>();
    private SpeechToTextCallback speechCallback;
    private String speechLanguage;
    /** Voice commands, id to file; null until the module is initialised. */
    private volatile Map<Integer, String> commands;
    private volatile double threshold = 0.2;

    private NgVoiceManager(Context ctx) {
        this.ctx = ctx;
        tts = new TextToSpeech(ctx, status -> ttsReady = status == TextToSpeech.SUCCESS);
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                speechDone(utteranceId, true);
            }

            @Override
            public void onError(String utteranceId) {
                speechDone(utteranceId, false);
            }
        });
    }

    public static synchronized NgVoiceManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new NgVoiceManager(ctx);
        }
        return instance;
    }

    public static void clear() {
        NgVoiceManager manager = instance;
        if (manager != null) {
            manager.ntCancelRecord();
            manager.stopAllPlayback();
        }
    }

    public void setCallback(NgVoiceCallback callback) {
        this.callback = callback;
    }

    public boolean hasPermissions() {
        return ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length; i++) {
            if (Manifest.permission.RECORD_AUDIO.equals(permissions[i])) {
                callback.onRequestPermissions(grantResults[i] == PackageManager.PERMISSION_GRANTED);
                return;
            }
        }
    }

    private File voiceDir() {
        File dir = TextUtils.isEmpty(NgVoiceSettings.local_path)
                ? new File(ctx.getCacheDir(), "ngvoice") : new File(NgVoiceSettings.local_path);
        dir.mkdirs();
        return dir;
    }

    // ---- recording

    public void ntStartRecord(String voiceFileName, int enableDecibel, int decibelInterval) {
        record(new File(voiceDir(), voiceFileName), enableDecibel == 1 ? decibelInterval : 0, RECORD, 0);
    }

    public void ntStopRecord() {
        Recorder r = recorder;
        if (r != null) {
            r.stopped = true;
        }
    }

    public void ntCancelRecord() {
        Recorder r = recorder;
        if (r != null) {
            r.cancelled = true;
            r.stopped = true;
            recorder = null;
        }
    }

    public float ntGetVoiceAmplitude() {
        Recorder r = recorder;
        return r == null ? 0 : r.amplitude;
    }

    private void record(File file, int decibelInterval, int kind, int id) {
        ntCancelRecord();
        Recorder r = new Recorder(file, decibelInterval, kind, id);
        if (!hasPermissions()) {
            r.finish(false, 0, RECORD_NO_PERMISSION, "no RECORD_AUDIO permission", null);
            return;
        }
        recorder = r;
        r.start();
    }

    /** Records the microphone, 16-bit mono, in 100 ms buffers, until stopped or maxDuration. */
    private class Recorder extends Thread {
        final File file;
        final int decibelInterval;
        final int kind;
        final int id;
        volatile boolean stopped;
        volatile boolean cancelled;
        volatile float amplitude;

        Recorder(File file, int decibelInterval, int kind, int id) {
            this.file = file;
            this.decibelInterval = decibelInterval;
            this.kind = kind;
            this.id = id;
        }

        @Override
        public void run() {
            int rate = NgVoiceSettings.use_AMRWB == 1 ? 16000 : 8000;
            long limit = (long) NgVoiceSettings.maxDuration * rate / 1000;
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            short[] buffer = new short[rate / 10];
            long total = 0;
            String error = null;
            byte[] wav = null;
            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, rate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, rate * 2);
            try {
                audioRecord.startRecording();
                double stretchSquares = 0;
                int stretchSamples = 0;
                int stretchPeak = 0;
                while (!stopped && total < limit) {
                    int n = audioRecord.read(buffer, 0, (int) Math.min(buffer.length, limit - total));
                    if (n <= 0) {
                        throw new IOException("AudioRecord.read: " + n);
                    }
                    int peak = 0;
                    for (int i = 0; i < n; i++) {
                        pcm.write(buffer[i]);
                        pcm.write(buffer[i] >> 8);
                        peak = Math.max(peak, Math.abs(buffer[i]));
                        stretchSquares += (double) buffer[i] * buffer[i];
                    }
                    amplitude = Math.min(1f, peak / 32767f);
                    total += n;
                    stretchSamples += n;
                    stretchPeak = Math.max(stretchPeak, peak);
                    if (decibelInterval > 0 && stretchSamples >= decibelInterval * rate) {
                        double db = 20 * Math.log10(Math.sqrt(stretchSquares / stretchSamples));
                        callback.onRecordVolumeData(String.format(Locale.US, "%.1f", db), stretchPeak);
                        stretchSquares = 0;
                        stretchSamples = 0;
                        stretchPeak = 0;
                    }
                }
                wav = wav(pcm.toByteArray(), rate);
                if (file != null && !cancelled) {
                    Files.write(file.toPath(), wav);
                }
            } catch (IOException | RuntimeException e) {
                error = e.toString();
            } finally {
                audioRecord.release();
            }
            if (recorder == this) {
                recorder = null;
            }
            float seconds = total / (float) rate;
            if (cancelled) {
                if (file != null) {
                    file.delete();
                }
            } else if (error != null) {
                finish(false, seconds, RECORD_FAILED, error, null);
            } else if (total * 1000 < (long) NgVoiceSettings.minDuration * rate) {
                finish(false, seconds, RECORD_TOO_SHORT, "shorter than minDuration", null);
            } else {
                finish(true, seconds, 0, "", wav);
            }
        }

        void finish(boolean success, float seconds, int errorCode, String errMsg, byte[] wav) {
            if (!success && file != null) {
                file.delete();
            }
            if (kind == RECORD) {
                callback.onRecordFinish(success, file.getPath(), seconds, errorCode, errMsg);
            } else if (kind == REGISTER) {
                if (success) {
                    commands.put(id, file.getPath());
                }
                callback.onVMRegisterFinish(success ? 0 : VM_RECORD_FAILED);
            } else if (success) {
                recognize(wav);
            } else {
                callback.onVMRecognizeFinish(VM_RECORD_FAILED, -1);
            }
        }
    }

    private static byte[] wav(byte[] pcm, int rate) {
        ByteBuffer b = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length).put(pcm);
        return b.array();
    }

    // ---- playback

    public void ntStartPlayback(String voiceFilePath, int seekTo) {
        if (NgVoiceSettings.supportMultiPlay) {
            ntStopPlayback(voiceFilePath);
        } else {
            stopAllPlayback();
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(voiceFilePath);
            player.prepare();
        } catch (IOException | RuntimeException e) {
            L.d(TAG, "playback: " + e);
            player.release();
            callback.onPlaybackFinish(false, voiceFilePath, 0);
            return;
        }
        player.setOnCompletionListener(p -> endPlayback(voiceFilePath, p, true, 0));
        player.setOnErrorListener((p, what, extra) -> endPlayback(voiceFilePath, p, false, what));
        player.seekTo(seekTo);
        player.start();
        players.put(voiceFilePath, player);
    }

    private boolean endPlayback(String voiceFilePath, MediaPlayer player, boolean success, int errorCode) {
        players.remove(voiceFilePath, player);
        player.release();
        callback.onPlaybackFinish(success, voiceFilePath, errorCode);
        return true;
    }

    public void ntStopPlayback(String voiceFilePath) {
        MediaPlayer player = players.remove(voiceFilePath);
        if (player != null) {
            player.release();
        }
    }

    private void stopAllPlayback() {
        for (MediaPlayer player : players.values()) {
            player.release();
        }
        players.clear();
    }

    public void ntPausePlayback(String voiceFilePath) {
        Optional.ofNullable(players.get(voiceFilePath)).ifPresent(MediaPlayer::pause);
    }

    public void ntResumePlayback(String voiceFilePath) {
        Optional.ofNullable(players.get(voiceFilePath)).ifPresent(MediaPlayer::start);
    }

    public void ntSetVolume(String voiceFilePath, float volume) {
        Optional.ofNullable(players.get(voiceFilePath)).ifPresent(p -> p.setVolume(volume, volume));
    }

    public void ntSeekTo(String voiceFilePath, int seekTo) {
        Optional.ofNullable(players.get(voiceFilePath)).ifPresent(p -> p.seekTo(seekTo));
    }

    public void ntClearVoiceCache(long time) {
        long now = System.currentTimeMillis();
        for (File file : voiceDir().listFiles(File::isFile)) {
            if (time == 0 || now - file.lastModified() > time) {
                file.delete();
            }
        }
    }

    // ---- the voice server

    public void ntUploadVoiceFile(String filePath) {
        new Thread(() -> {
            try {
                byte[] data = Files.readAllBytes(new File(filePath).toPath());
                String query = "?uid=" + encode(NgVoiceSettings.uid) + "&host=" + encode(NgVoiceSettings.host)
                        + "&tousers=" + encode(NgVoiceSettings.tousers)
                        + "&keep_type=" + encode(NgVoiceSettings.keep_type);
                String key = new String(request(NgVoiceSettings.url + query, data), StandardCharsets.UTF_8);
                callback.onUploadFinish(true, filePath, key);
            } catch (IOException e) {
                callback.onUploadFinish(false, filePath, "");
            }
        }).start();
    }

    public void ntDownloadVoiceFile(String key, String voiceFileName) {
        new Thread(() -> {
            try {
                File file = new File(voiceDir(), TextUtils.isEmpty(voiceFileName) ? key : voiceFileName);
                Files.write(file.toPath(), request(NgVoiceSettings.url + "/" + encode(key), null));
                callback.onDownloadFinish(true, key, file.getPath());
            } catch (IOException e) {
                callback.onDownloadFinish(false, key, e.getMessage());
            }
        }).start();
    }

    public void ntGetTranslation(String key) {
        new Thread(() -> {
            String text = "";
            try {
                String url = NgVoiceSettings.url + "/" + encode(key) + "/text?lang=" + encode(NgVoiceSettings.lang);
                text = new String(request(url, null), StandardCharsets.UTF_8);
            } catch (IOException e) {
                // the text stays ""
            }
            callback.onTranslateFinish(key, text);
        }).start();
    }

    private static String encode(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** GET, or POST with a body; an HTTP error throws with the status as its message. */
    private static byte[] request(String url, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("User-Agent", NgVoiceSettings.useragent);
        if (body != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        int status = connection.getResponseCode();
        if (status / 100 != 2) {
            throw new IOException(String.valueOf(status));
        }
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    // ---- text to speech, speech to text

    public boolean textToSpeechAvailable() {
        return ttsReady;
    }

    public void textToSpeech(String text, boolean generateVoiceFile, TextToSpeechCallback cb) {
        String id = generateVoiceFile
                ? new File(voiceDir(), "tts_" + System.nanoTime() + ".wav").getPath() : SPEAK + System.nanoTime();
        speeches.put(id, cb);
        int ret = generateVoiceFile
                ? tts.synthesizeToFile(text, null, new File(id), id) : tts.speak(text, TextToSpeech.QUEUE_ADD, null, id);
        if (ret != TextToSpeech.SUCCESS) {
            speechDone(id, false);
        }
    }

    private void speechDone(String id, boolean done) {
        TextToSpeechCallback cb = speeches.remove(id);
        if (cb != null) {
            cb.onResult(!done ? null : id.startsWith(SPEAK) ? "" : id);
        }
    }

    public boolean speechToTextAvailable() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        return !ctx.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public void setSpeechToTextLanguage(String language) {
        speechLanguage = language;
    }

    /** Starts the recogniser from the game's Activity; its result comes to onActivityResult. */
    public void speechToText(SpeechToTextCallback cb) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        if (!TextUtils.isEmpty(speechLanguage)) {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, speechLanguage);
        }
        speechCallback = cb;
        ((Activity) ctx).startActivityForResult(intent, REQUEST_SPEECH);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SpeechToTextCallback cb = speechCallback;
        if (requestCode == REQUEST_SPEECH && cb != null) {
            speechCallback = null;
            cb.onResult(resultCode == Activity.RESULT_OK && data != null
                    ? data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) : null);
        }
    }

    // ---- voice commands

    /** Needs a token; keeps the commands registered since the module was last released. */
    public void initVoiceMatchModule(String token) {
        if (TextUtils.isEmpty(token)) {
            callback.onVMInitFinish(VM_NOT_INIT);
            return;
        }
        if (commands == null) {
            commands = new ConcurrentSkipListMap<>();
        }
        callback.onVMInitFinish(0);
    }

    public void startRegister(int id) {
        if (commands == null) {
            callback.onVMRegisterFinish(VM_NOT_INIT);
            return;
        }
        File dir = new File(voiceDir(), "vm");
        dir.mkdirs();
        record(new File(dir, id + ".wav"), 0, REGISTER, id);
    }

    public void stopRegister() {
        ntStopRecord();
    }

    public void startRecognize() {
        if (commands == null) {
            callback.onVMRecognizeFinish(VM_NOT_INIT, -1);
            return;
        }
        record(null, 0, RECOGNIZE, -1);
    }

    public void stopRecognize() {
        ntStopRecord();
    }

    public void delete(int id) {
        Map<Integer, String> registered = commands;
        String path = registered == null ? null : registered.remove(id);
        if (path != null) {
            new File(path).delete();
        }
    }

    public Map<Integer, String> getCacheCmdFiles() {
        return commands;
    }

    public void setOption(String json) throws JSONException {
        threshold = new JSONObject(json).optDouble("threshold", threshold);
    }

    public void stopDecoder() {
        commands = null;
    }

    /** Reports the command whose envelope is closest to the one heard, if under the threshold. */
    private void recognize(byte[] wav) {
        double[] heard = envelope(wav);
        Integer best = null;
        double bestDistance = threshold;
        for (Map.Entry<Integer, String> command : commands.entrySet()) {
            try {
                double distance = distance(heard, envelope(Files.readAllBytes(new File(command.getValue()).toPath())));
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = command.getKey();
                }
            } catch (IOException e) {
                // a command whose file is gone matches nothing
            }
        }
        if (best == null) {
            callback.onVMRecognizeFinish(VM_NO_MATCH, -1);
        } else {
            callback.onVMRecognizeFinish(0, best);
        }
    }

    /** The RMS of each 100 ms of a 16-bit mono WAV file. */
    private static double[] envelope(byte[] wav) {
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int window = b.getInt(24) / 10;
        double[] envelope = new double[(wav.length - 44) / 2 / window];
        for (int i = 0; i < envelope.length; i++) {
            double squares = 0;
            for (int j = 0; j < window; j++) {
                short s = b.getShort(44 + 2 * (i * window + j));
                squares += s * s;
            }
            envelope[i] = Math.sqrt(squares / window);
        }
        return envelope;
    }

    /** The mean absolute difference over the shorter length, over the larger peak. */
    private static double distance(double[] a, double[] b) {
        int n = Math.min(a.length, b.length);
        double difference = 0;
        for (int i = 0; i < n; i++) {
            difference += Math.abs(a[i] - b[i]);
        }
        double peak = DoubleStream.concat(Arrays.stream(a), Arrays.stream(b)).max().orElse(0);
        return n == 0 || peak == 0 ? Double.MAX_VALUE : difference / n / peak;
    }
}
