package com.tapsdk.tapad;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Picks the report URLs of an ad's reward rules for one popup step; rules under step 0 apply to
 * every step.
 */
public final class RewardFilter {
    private RewardFilter() {
    }

    public static List<String> filter(int step, Map<Integer, List<String>> rules) {
        List<String> urls = new ArrayList<>();
        if (rules.get(0) != null) {
            urls.addAll(rules.get(0));
        }
        if (step != 0 && rules.get(step) != null) {
            urls.addAll(rules.get(step));
        }
        return urls;
    }
}
