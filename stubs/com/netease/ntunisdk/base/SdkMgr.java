package com.netease.ntunisdk.base;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.json.JSONObject;

// Stand-in for the SDK host: its own props, the channels it has loaded, the game's calls to them
// and their replies to the game.
public class SdkMgr {

    private static SdkMgr inst = new SdkMgr();

    private final Map<String, String> props = Collections.synchronizedMap(new HashMap<String, String>());
    private final List<SdkBase> channels = new CopyOnWriteArrayList<>();
    private volatile Consumer<String> extendListener = json -> { };

    private SdkMgr() {
    }

    public static SdkMgr getInst() {
        return inst;
    }

    public String getPropStr(String key) {
        return props.getOrDefault(key, "");
    }

    public void setPropStr(String key, String value) {
        props.put(key, value);
    }

    /** Loads a channel: hands it its config, then takes it into the calls. */
    public void loadChannel(SdkBase channel, JSONObject config) {
        channel.doSepcialConfigVal(config);
        channels.add(channel);
    }

    public List<SdkBase> getChannels() {
        return channels;
    }

    /** The game's listener for the channels' replies. */
    public void setExtendListener(Consumer<String> listener) {
        extendListener = listener;
    }

    /** Hands a game's call to every loaded channel; each one filters by "channel" itself. */
    public void ntExtendFunc(String json) {
        for (SdkBase channel : channels) {
            channel.extendFunc(json);
        }
    }

    void extendFuncCall(String json) {
        extendListener.accept(json);
    }
}
