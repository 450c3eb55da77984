package com.tapsdk.tapad.model.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * One ad of a bid answer, as the SDK's views and trackers read it.
 */
public class AdInfo {
    public String requestId;
    public String trackId;
    public String title;
    public String desc;
    public String iconUrl;
    public String logoUrl;
    public String deepLink;
    public int interactionType;
    public boolean downloadMode;
    public AppInfo appInfo;
    public InteractionInfo btnInteractionInfo;
    public TrackBackData trackBackData;
    public List<String> impressionUrls = new ArrayList<>();
    /** The reward popup's settings; null when the ad has none. */
    public com.tapsdk.tapad.RewardConfig rewardConfig;
    /** A special reward: pinning a shortcut to the ad's deep link earns it. */
    public boolean pinned;
    public String shortcutId;
    public String shortcutLabel;
    public String longLabel;
    public String disabledLabel;
    /** "update_if_pinned" refreshes a shortcut that is already pinned. */
    public String shortcutConfig;
    /** Report URLs by popup step (0: every step). */
    public java.util.Map<Integer, List<String>> rewardRules = new java.util.HashMap<>();
    /** Query parameters added to the reward reports. */
    public java.util.Map<String, String> extraRules = new java.util.HashMap<>();
}
