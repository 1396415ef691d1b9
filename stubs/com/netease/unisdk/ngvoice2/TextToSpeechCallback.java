package com.netease.unisdk.ngvoice2;

// Replacement of the voice library: the synthesized file's path, "" when the text was spoken.
public interface TextToSpeechCallback {
    void onResult(String voiceFile);
}
