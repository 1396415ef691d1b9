package com.netease.ntunisdk.base;

// Stand-in for the SDK host: how a channel tells the host that its init is done.
public interface OnFinishInitListener {
    void finishInit(int code);
}
