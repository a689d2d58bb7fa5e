/*
 * Stand-in for the old JavaCV FFmpeg bindings' swscale (see avcodec for why), with only what
 * GetCloudVideoThread calls. It converts YUV420P to RGB24 (bytes R, G, B) at the same size, handing the
 * conversion on to jcodec 0.1.9's Yuv420pToRgb, whose RGB picture holds B, G, R.
 */
package com.googlecode.javacv.cpp;

import com.googlecode.javacpp.Pointer;
import com.googlecode.javacpp.PointerPointer;

import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.Yuv420pToRgb;

public class swscale {

    public static class SwsContext extends Pointer {
        private final int width;

        SwsContext(int width) {
            this.width = width;
        }
    }

    /** Null, as in FFmpeg, for a conversion it cannot make: only YUV420P to RGB24 without scaling. */
    public static SwsContext sws_getContext(int srcW, int srcH, int srcFormat, int dstW, int dstH,
            int dstFormat, int flags, Pointer srcFilter, Pointer dstFilter, Pointer param) {
        if (srcFormat != avcodec.PIX_FMT_YUV420P || dstFormat != avcodec.PIX_FMT_RGB24 || srcW != dstW
                || srcH != dstH) {
            return null;
        }
        return new SwsContext(srcW);
    }

    public static void sws_freeContext(SwsContext swsContext) {
    }

    /** Converts the rows srcSliceY to srcSliceY + srcSliceH; returns how many rows it wrote. */
    public static int sws_scale(SwsContext c, PointerPointer srcSlice, int[] srcStride, int srcSliceY,
            int srcSliceH, PointerPointer dst, int[] dstStride) {
        avcodec.AVPicture src = (avcodec.AVPicture) srcSlice.get();
        avcodec.AVPicture out = (avcodec.AVPicture) dst.get();
        Picture yuv = Picture.create(c.width, srcSliceH, ColorSpace.YUV420);
        for (int plane = 0; plane < 3; plane++) {
            int shift = plane == 0 ? 0 : 1;
            int width = yuv.getPlaneWidth(plane);
            byte[] bytes = new byte[yuv.getPlaneHeight(plane) * srcStride[plane]];
            src.data(plane).position((srcSliceY >> shift) * srcStride[plane]).get(bytes, 0, bytes.length)
                    .position(0);
            int[] samples = yuv.getPlaneData(plane);
            for (int i = 0; i < samples.length; i++) {
                samples[i] = bytes[i / width * srcStride[plane] + i % width] & 0xFF;
            }
        }
        Picture rgb = Picture.create(c.width, srcSliceH, ColorSpace.RGB);
        new Yuv420pToRgb(0, 0).transform(yuv, rgb);
        int[] bgr = rgb.getPlaneData(0);
        byte[] bytes = new byte[srcSliceH * dstStride[0]];
        for (int i = 0; i < bgr.length; i += 3) {
            int at = i / 3 / c.width * dstStride[0] + i % (3 * c.width);
            bytes[at] = (byte) bgr[i + 2];
            bytes[at + 1] = (byte) bgr[i + 1];
            bytes[at + 2] = (byte) bgr[i];
        }
        out.data(0).position(srcSliceY * dstStride[0]).put(bytes, 0, bytes.length).position(0);
        return srcSliceH;
    }
}
