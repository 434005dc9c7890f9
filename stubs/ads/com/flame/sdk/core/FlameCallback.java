// Stand-in for the Flame ad SDK (not available here): a plain ad service with only the members
// AdsUrge calls. Init succeeds, load reports loaded, show reports shown; every callback comes on
// the main thread.
package com.flame.sdk.core;

public interface FlameCallback {
    void success();

    void fail(String code, String message);
}
