/*
 * Holds one usage record read from JSON: ids, three time strings and create_model_id. Getters
 * return the stored values, and model_id is turned into text on the way out.
 */
package com.zallatec.xqb.model;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class UseRecords implements Serializable {
    private long recordId;
    private long modelId;
    private long userId;
    private String useDatetime;
    private String startUseTime;
    private String endUseTime;
    private String createModelId;

    public UseRecords() {
    }

    /**
     * Keys are read in order, and the first missing one stops the rest. Example: without
     * start_use_time, recordId, modelId, userId and useDatetime are set but the last three strings
     * stay null. The exception is only logged.
     */
    public UseRecords(JSONObject obj) {
        try {
            this.recordId = obj.getLong("id");
            this.modelId = obj.getLong("model_id");
            this.userId = obj.getLong("user_id");
            this.useDatetime = obj.getString("use_datetime");
            this.startUseTime = obj.getString("start_use_time");
            this.endUseTime = obj.getString("end_use_time");
            this.createModelId = obj.getString("create_model_id");

        } catch (Exception e) {
            Log.d("UseRecordsModel", "UseRecordsModel" + e.getMessage());
        }
    }


    public String getUseDatetime() {
        return this.useDatetime;
    }

    public String getStartUseTime() {
        return this.startUseTime;
    }

    public String getEndUseTime() {
        return this.endUseTime;
    }

    public String getCreateModelId() {
        return this.createModelId;
    }

    /**
     * model_id as text, the form requestModelCommands takes.
     */
    public String getModelId() {
        return String.valueOf(this.modelId);
    }

}
