/*
 * Stand-in for the old JavaCV FFmpeg bindings' avformat (see avcodec for why), with only what
 * GetCloudVideoThread calls. No container is read here: the H.264 decoder needs no registration, and
 * no format context is ever opened, so there is none to close.
 */
package com.googlecode.javacv.cpp;

import com.googlecode.javacpp.Pointer;

public class avformat {

    public static class AVFormatContext extends Pointer {
    }

    public static void av_register_all() {
    }

    public static void av_close_input_file(AVFormatContext s) {
    }
}
