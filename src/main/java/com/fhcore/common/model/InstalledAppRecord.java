package com.fhcore.common.model;

/**
 * An ad whose app was found installed when a campaign response came in.
 */
public class InstalledAppRecord {

    private final String id;
    private final String packageName;
    private final long time;

    public InstalledAppRecord(String id, String packageName, long time) {
        this.id = id;
        this.packageName = packageName;
        this.time = time;
    }

    public String getId() {
        return id;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getTime() {
        return time;
    }
}
