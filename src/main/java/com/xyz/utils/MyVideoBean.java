package com.xyz.utils;

/**
 * A local video picked for upload: its file path and its duration in milliseconds.
 */
public class MyVideoBean {
    private String path;
    /**
     * Milliseconds; a new bean holds 0 until setDuration is called.
     */
    private long duration;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
