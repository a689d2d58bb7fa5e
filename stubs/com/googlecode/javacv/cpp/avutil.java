/*
 * Stand-in for the old JavaCV FFmpeg bindings' avutil (see avcodec for why), with only what
 * GetCloudVideoThread calls. Memory here is Java's, so freeing leaves it to the garbage collector.
 */
package com.googlecode.javacv.cpp;

import com.googlecode.javacpp.Pointer;

public class avutil {

    public static void av_free(Pointer ptr) {
    }
}
