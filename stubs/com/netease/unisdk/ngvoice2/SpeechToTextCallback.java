package com.netease.unisdk.ngvoice2;

import java.util.List;

// Replacement of the voice library: the recogniser's texts, null when it was cancelled.
public interface SpeechToTextCallback {
    void onResult(List<String> textResult);
}
