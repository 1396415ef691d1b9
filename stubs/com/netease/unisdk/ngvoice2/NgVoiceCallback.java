package com.netease.unisdk.ngvoice2;

// Replacement of the voice library: how NgVoiceManager reports its jobs.
public interface NgVoiceCallback {
    void onRecordFinish(boolean success, String voiceFilePath, float voiceDuration, int errorCode, String errMsg);

    void onRecordVolumeData(String decibelInfo, int volume);

    void onUploadFinish(boolean success, String filePath, String key);

    void onTranslateFinish(String key, String translatedText);

    /** On failure voiceFilePath carries the HTTP status or the error's text. */
    void onDownloadFinish(boolean success, String key, String voiceFilePath);

    void onPlaybackFinish(boolean success, String voiceFilePath, int errorCode);

    void onRequestPermissions(boolean success);

    void onVMInitFinish(int ret);

    void onVMRegisterFinish(int code);

    void onVMRecognizeFinish(int code, int id);
}
