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
}
