package com.netease.ntunisdk.piclib.constant;

public class ConstLegacy {
    /**
     * The kinds of media a load asks for. Any other value, null among them, loads images and
     * videos together.
     */
    public enum MediaType {
        SINGLE_FRAME_IMAGE,
        VIDEO
    }
}
