package com.fhcore.common.core;

public final class Constants {

    /** Shared preferences of the SDK: paging offsets, slot config and app settings. */
    public static final String SP_NAME = "jalsaro_sdk";

    private Constants() {
    }

    public static final class Paths {
        /** Below the cache dir: downloaded videos, named by the hash of their URL. */
        public static final String VIDEO_DIR = "jalsaro_video/";
        /** Below the server address the host gives at start. */
        public static final String CAMPAIGNS = "/campaigns";
        public static final String EVENT = "/event";
        public static final String S2S = "/s2s";

        private Paths() {
        }
    }
}
