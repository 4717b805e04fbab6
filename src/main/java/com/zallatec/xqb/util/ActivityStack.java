/*
 * A process-wide singleton holds soft references to registered activities, keyed by their toString
 * value, so that finishAll can close every one still alive and then forget them all.
 */
package com.zallatec.xqb.util;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ActivityStack {

    private final HashMap<String,SoftReference<Activity>> activities = new HashMap<String,SoftReference<Activity>>();
    private static ActivityStack instance = null;
    private Context context;

    public static ActivityStack getInstance(Context context){
        // Not synchronized, and only the context from the first call is kept; later arguments are
        // ignored.
        if(instance == null){
            instance = new ActivityStack(context);
        }
        return instance;
    }

    private ActivityStack(Context context){
        this.context = context;
    }

    public final void finishAll(){
        Set<Map.Entry<String,SoftReference<Activity>>> entrys = activities.entrySet();
        for (Map.Entry<String,SoftReference<Activity>> entry :
                entrys){
            // The collector may already have cleared a reference; such entries are skipped here
            // and removed by the clear below.
            Activity activity = entry.getValue().get();
            if(activity != null){
                activity.finish();
            }
        }
        activities.clear();
    }

    public final void addActivity(Activity activity) {
        // Adding the same activity twice replaces its entry, because the key is the same string.
        activities.put(activity.toString(), new SoftReference<Activity>(activity));
    }
}
