/*
 * Stand-in for the old JavaCV FFmpeg bindings' avcodec, with only the members GetCloudVideoThread calls.
 * Why a stand-in: no registry serves com.googlecode.javacv, and today's FFmpeg bindings lack
 * avcodec_alloc_context2, avcodec_open and avcodec_alloc_frame. H.264 decoding is handed on to jcodec
 * 0.1.9's H264Decoder, one per opened codec context, kept across packets so that P frames decode.
 */
package com.googlecode.javacv.cpp;

import com.googlecode.javacpp.BytePointer;
import com.googlecode.javacpp.Pointer;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

public class avcodec {

    static final int CODEC_ID_H264 = 28;
    static final int PIX_FMT_YUV420P = 0;
    static final int PIX_FMT_RGB24 = 2;
    static final int AVERROR_INVALIDDATA = -1094995529;
    static final int AVERROR_EINVAL = -22;

    public static class AVCodec extends Pointer {
    }

    public static class AVCodecContext extends Pointer {
        private int width, height, pix_fmt;
        private H264Decoder decoder;

        public int width() { return width; }
        public AVCodecContext width(int width) { this.width = width; return this; }
        public int height() { return height; }
        public AVCodecContext height(int height) { this.height = height; return this; }
        public int pix_fmt() { return pix_fmt; }
        public AVCodecContext pix_fmt(int pix_fmt) { this.pix_fmt = pix_fmt; return this; }
    }

    /** Plane pointers and line sizes come first, as in FFmpeg, so that an AVFrame is also an AVPicture. */
    public static class AVPicture extends Pointer {
        final BytePointer[] data = new BytePointer[4];
        final int[] linesize = new int[4];

        public BytePointer data(int i) { return data[i]; }
        public int linesize(int i) { return linesize[i]; }
        public int[] linesize() { return linesize; }
    }

    public static class AVFrame extends AVPicture {
    }

    public static class AVPacket extends Pointer {
        private BytePointer data;
        private int size;

        public BytePointer data() { return data; }
        public AVPacket data(BytePointer data) { this.data = data; return this; }
        public int size() { return size; }
        public AVPacket size(int size) { this.size = size; return this; }
    }

    public static AVCodec avcodec_find_decoder(int id) {
        return id == CODEC_ID_H264 ? new AVCodec() : null;
    }

    public static AVCodecContext avcodec_alloc_context2(int codec_type) {
        return new AVCodecContext();
    }

    public static AVFrame avcodec_alloc_frame() {
        return new AVFrame();
    }

    public static int avcodec_open(AVCodecContext avctx, AVCodec codec) {
        avctx.decoder = new H264Decoder();
        return 0;
    }

    public static int avcodec_close(AVCodecContext avctx) {
        avctx.decoder = null;
        return 0;
    }

    public static void av_init_packet(AVPacket pkt) {
        pkt.data(null).size(0);
    }

    /** Decodes one packet of Annex B H.264 into the frame's YUV420P planes; negative on an error. */
    public static int avcodec_decode_video2(AVCodecContext avctx, AVFrame picture, int[] got_picture_ptr,
            AVPacket avpkt) {
        got_picture_ptr[0] = 0;
        byte[] packet = new byte[avpkt.size()];
        avpkt.data().get(packet, 0, packet.length);
        Picture decoded;
        try {
            // a new buffer each time: the decoder keeps the pictures it has returned as references
            int[][] buffer = Picture.create((avctx.width() + 15) & ~15, (avctx.height() + 15) & ~15,
                    ColorSpace.YUV420).getData();
            decoded = avctx.decoder.decodeFrame(ByteBuffer.wrap(packet), buffer);
        } catch (RuntimeException e) {
            return AVERROR_INVALIDDATA;
        }
        if (decoded == null) {
            return AVERROR_INVALIDDATA;
        }
        for (int plane = 0; plane < 3; plane++) {
            int[] samples = decoded.getPlaneData(plane);
            byte[] bytes = new byte[decoded.getPlaneWidth(plane) * decoded.getPlaneHeight(plane)];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) samples[i];
            }
            picture.data[plane] = new BytePointer(bytes);
            picture.linesize[plane] = decoded.getPlaneWidth(plane);
        }
        got_picture_ptr[0] = 1;
        return packet.length;
    }

    /** Allocates an RGB24 picture, 3 bytes a pixel; other formats are not needed here. */
    public static int avpicture_alloc(AVPicture picture, int pix_fmt, int width, int height) {
        if (pix_fmt != PIX_FMT_RGB24) {
            return AVERROR_EINVAL;
        }
        picture.data[0] = new BytePointer(new byte[3 * width * height]);
        picture.linesize[0] = 3 * width;
        return 0;
    }

    public static void avpicture_free(AVPicture picture) {
        Arrays.fill(picture.data, null);
        Arrays.fill(picture.linesize, 0);
    }
}
