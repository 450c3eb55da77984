package com.tapsdk.tapad;

import java.util.List;

public interface Content {
    String getName();

    /** Tells a content of its group's others: before are the ones that act on it (later in JSON). */
    void setContents(List<Content> contentsBefore, List<Content> contentsAfter);
}
