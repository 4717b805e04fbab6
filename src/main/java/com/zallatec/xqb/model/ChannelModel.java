/*
 * Holds one channel, filled from JSON keys such as parent_name and id. selected starts false.
 */
package com.zallatec.xqb.model;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class ChannelModel implements Serializable {
    public int channelId;
    public String parentName;
    public String name;
    public String title;
    public String littleTitle;
    public String portrait;
    public boolean selected = false;

    public ChannelModel() {

    }

    public ChannelModel(JSONObject obj) {
        try {
            this.parentName = obj.getString("parent_name");
            this.name = obj.getString("name");
            this.title = obj.getString("title");
            this.littleTitle = obj.getString("little_title");
            this.portrait = obj.getString("portrait");
            // id is read last, so any missing key before it leaves channelId at 0. The exception
            // is only logged, and the object is kept half-filled.
            this.channelId = obj.getInt("id");
        } catch (Exception e) {
            Log.d("ChannelModel", "ChannelModel" + e.getMessage());
        }
    }

}
