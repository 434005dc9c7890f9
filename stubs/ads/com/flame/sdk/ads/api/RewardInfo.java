// Stand-in for the Flame ad SDK (not available here): a plain ad service with only the members
// AdsUrge calls. Init succeeds, load reports loaded, show reports shown; every callback comes on
// the main thread.
package com.flame.sdk.ads.api;

public final class RewardInfo {
    private final String transId;

    public RewardInfo(String transId) {
        this.transId = transId;
    }

    public String getTransId() {
        return transId;
    }
}
