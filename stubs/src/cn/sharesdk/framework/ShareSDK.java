// Stand-in for ShareSDK (cn.sharesdk.framework, not served by any registry): only what the app uses.
package cn.sharesdk.framework;

import android.content.Context;

/** ShareSDK's entry point: the stand-in needs no app key or platform setup. */
public class ShareSDK {

    private static Context context;

    private ShareSDK() {
    }

    /** Initialises the SDK (once is enough; later calls are harmless). */
    public static void initSDK(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static boolean isInitialized() {
        return context != null;
    }
}
