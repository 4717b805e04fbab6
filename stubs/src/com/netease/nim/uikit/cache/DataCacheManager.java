// Stand-in for the NetEase NIM UIKit (com.netease.nim.uikit, not served by any registry): only the members the app calls.
package com.netease.nim.uikit.cache;

/** The UIKit's caches of users, friends and teams; the stand-in keeps those in the SDK's memory. */
public class DataCacheManager {

    private static volatile boolean built;

    /** (Re)builds the caches after login. */
    public static void buildDataCacheAsync() {
        built = true;
    }

    public static boolean isBuilt() {
        return built;
    }
}
