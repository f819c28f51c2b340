/*
 * Plain holder for a package name, a file path and a cache time, read and written only through
 * getters and setters. No setter checks its argument, so a null path or a zero time is stored
 * exactly as given.
 */
package com.jalsaro.video.cache.model;

/**
 * A downloaded video, as the videoadfile table keeps it.
 */
public class CachedAdFile {

    private String packageName;
    private String filePath;
    private long cacheTime;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getCacheTime() {
        return cacheTime;
    }

    public void setCacheTime(long cacheTime) {
        this.cacheTime = cacheTime;
    }
}
