/*
 * Maps a few standard Bluetooth GATT service and characteristic UUID strings to names people can
 * read.
 */
package com.zallatec.xqb.blelib;

import java.util.HashMap;

/**
 * This class includes a small subset of GATT attributes.
 */
public class GattAttributes {
    /**
     * Filled once in the static block. The keys are full 128-bit UUID strings in lowercase.
     */
    private static HashMap<String, String> attributes = new HashMap();
    public static String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";

    public static String CHARACTERISTIC_2A01 = "00002a01-0000-1000-8000-00805f9b34fb";

    public static String CHARACTERISTIC_2A02 = "00002a02-0000-1000-8000-00805f9b34fb";


    static {
        // Services.
        attributes.put("0000180d-0000-1000-8000-00805f9b34fb", "Heart Rate Service");
        attributes.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");
        // Characteristics.
        attributes.put(HEART_RATE_MEASUREMENT, "Heart Rate Measurement");

        attributes.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");

    }

    /**
     * Uses an exact string match, so a UUID in another case, or one that is not in the map such as
     * CHARACTERISTIC_2A01, returns defaultName.
     */
    public static String lookupName(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
