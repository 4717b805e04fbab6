/*
 * Reads a package index and its commands string from JSON. package_index is read first, so if it
 * is missing both fields keep their defaults. A failure is only logged.
 */
package com.zallatec.xqb.model;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class PackageCommands implements Serializable {
    private long packageIndex;
    private String commands;
    public PackageCommands() {
    }

    public PackageCommands(JSONObject obj) {
        try {
            this.packageIndex = obj.getLong("package_index");
            this.commands = obj.getString("commands");
        } catch (Exception e) {
            Log.d("PackageCommandsModel", "PackageCommandsModel" + e.getMessage());
        }
    }

    public long getPackageIndex() {
        return this.packageIndex;
    }

    public String getCommands() {
        return this.commands;
    }

}
