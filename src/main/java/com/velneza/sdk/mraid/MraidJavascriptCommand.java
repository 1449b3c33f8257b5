/*
 * Maps the command names that ad pages send as URI hosts to enum constants and back, with
 * UNSPECIFIED returned for any name that matches no other constant.
 */
package com.velneza.sdk.mraid;

import android.support.annotation.NonNull;

/**
 * This class contains enumeration of all commands of Mraid
 */

public enum MraidJavascriptCommand {
    CLOSE("close"),
    OPEN("open"),
    VIDEO_MUTE("videoMute"),
    VIDEO_UNMUTE("videoUnmute"),
    VIDEO_ENDED("videoEnded"),
    VIDEO_MAXIMIZED("videoMaximized"),
    VIDEO_MINIMIZED("videoMinimized"),
    ICON_VIDEO_PLAY("iconVideoPlay"),
    VIDEO_REPLAYED("videoReplayed"),
    UNSPECIFIED("");

    @NonNull private final String javascriptString;

    MraidJavascriptCommand(@NonNull String javascriptString) {
        this.javascriptString = javascriptString;
    }

    /**
     * Linear search in declaration order; a null or unknown name equals no stored string, so the
     * result is UNSPECIFIED, which Mraid.dispatchCommand has no case for and so ignores.
     */
    public static MraidJavascriptCommand fromJavascriptString(@NonNull final String string) {
        for (final MraidJavascriptCommand c : MraidJavascriptCommand.values()) {
            if (c.javascriptString.equals(string)) {
                return c;
            }
        }
        return UNSPECIFIED;
    }

    public String toJavascriptString() {
        return javascriptString;
    }
}
